/*
 * Holds one saved connection's settings and serialises them as four UTF strings followed by three
 * ints; read and write must keep the same field order for stored records to decode.
 */
package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SessionSpec  {
   /**
    * Public mutable defaults; each new instance copies the values current when it is created.
    */
   public static String PORT = "5003";
   public static int COMPRATE = 4;
   public static int PTZ_SPEED = 6;
   public static int PTZ_DELAY = 300;
   public String alias;
   public String password;
   public String host;
   public String port = PORT;
   public int comprate = COMPRATE;
   public int telSpeed = PTZ_SPEED;
   public int telDelay = PTZ_DELAY;

   public void read(DataInputStream dis) throws IOException {
      alias = dis.readUTF();
      password = dis.readUTF();
      host = dis.readUTF();
      port = dis.readUTF();
      comprate = dis.readInt();
      telSpeed = dis.readInt();
      telDelay = dis.readInt();
   }

   public void write(DataOutputStream dos) throws IOException {
      dos.writeUTF(alias);
      dos.writeUTF(password);
      dos.writeUTF(host);
      dos.writeUTF(port);
      dos.writeInt(comprate);
      dos.writeInt(telSpeed);
      dos.writeInt(telDelay);
   }
}
