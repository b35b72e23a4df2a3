/*
 * STAND-IN for the video surveillance server that the app connects to (socket://host:port).
 * The real server commands cameras and can't be had here; this plain replacement answers the
 * app's messages from a settings file and draws its own frames. JDK only.
 *
 * Run: java stubs/VideoServer.java [settings file] [port]
 *   The settings file defaults to stubs/server.properties; a port given here replaces the file's
 *   (0 takes a free one). It prints "listening on port N", then one line per message it receives.
 *
 * Wire format, as the app's common.CObject, Msg, VideoFrame and unnamed.StreamUtil define it:
 * little-endian; each object starts with short 0xFFFF, short version, byte name length, one
 * skipped byte and the ASCII class name.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class VideoServer {

    /** Frames per second of a live or playing stream. */
    static final int FRAME_DELAY_MS = 300;
    /** Frames in one archive file, sent as fileTotalCount. */
    static final int ARCHIVE_FILE_FRAMES = 100;
    /** Seconds that FF and REW move the playback time. */
    static final int SEEK_SECONDS = 60;
    static final int FORMAT_JPEG = 4;
    static final int FORMAT_PNG = 128;

    static final Properties settings = new Properties();
    static final List<Camera> cameras = new ArrayList<>();

    /** A camera: its settings, its state and its PTZ position, shared by all connections. */
    static final class Camera {
        int index;
        String id, name, ptz;
        int rights;
        boolean arm, alarm, detach, disable, siglost, rec;
        int pan, tilt, zoom = 1;

        String recordings(String date) {
            return settings.getProperty("cam." + index + ".rec." + date, "").trim();
        }
    }

    public static void main(String[] args) throws IOException {
        try (Reader in = new InputStreamReader(
                new FileInputStream(args.length > 0 ? args[0] : "stubs/server.properties"), "ISO-8859-1")) {
            settings.load(in);
        }
        int count = Integer.parseInt(settings.getProperty("cam.count", "0"));
        for (int i = 0; i < count; i++) {
            Camera cam = new Camera();
            cam.index = i;
            cam.id = setting("cam." + i + ".id");
            cam.name = setting("cam." + i + ".name");
            cam.ptz = settings.getProperty("cam." + i + ".ptz");
            cam.rights = Integer.parseInt(settings.getProperty("cam." + i + ".rights", "0"));
            cam.alarm = flag("cam." + i + ".alarm");
            cam.detach = flag("cam." + i + ".detach");
            cam.disable = flag("cam." + i + ".disable");
            cam.siglost = flag("cam." + i + ".siglost");
            cameras.add(cam);
        }
        int port = Integer.parseInt(args.length > 1 ? args[1] : settings.getProperty("port", "5003"));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on port " + server.getLocalPort());
            System.out.flush();
            while (true) {
                Socket socket = server.accept();
                new Thread(new Client(socket)).start();
            }
        }
    }

    static String setting(String key) {
        String value = settings.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("missing setting " + key);
        }
        return value;
    }

    static boolean flag(String key) {
        return "1".equals(settings.getProperty(key, "0").trim());
    }

    /** One connection of the app: reads its messages and streams frames to it. */
    static final class Client implements Runnable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;

        Camera current;
        /** Frames are sent while streaming, in archive mode only while playing too. */
        boolean streaming, archive, playing;
        Calendar playTime = Calendar.getInstance();
        int sequence;
        int width = 176, height = 144;
        boolean jpeg;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        public void run() {
            Thread streamer = new Thread(this::stream);
            streamer.setDaemon(true);
            streamer.start();
            try {
                while (true) {
                    if (readShort(in) != -1) {
                        throw new IOException("bad stream format");
                    }
                    readShort(in); // version
                    int nameLength = readByte(in);
                    readByte(in);
                    String type = readChars(in, nameLength);
                    String source = readString(in);
                    String destination = readString(in);
                    String command = readString(in);
                    int size = readShort(in);
                    if (size == -1) {
                        size = readInt(in);
                    }
                    Map<String, String> params = new TreeMap<>();
                    for (; size > 0; size--) {
                        params.put(readString(in), readString(in));
                    }
                    StringBuilder line = new StringBuilder("recv ").append(type).append(' ')
                            .append(source).append('/').append(destination).append('/').append(command);
                    params.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
                    System.out.println(line);
                    System.out.flush();
                    handle(source, destination, command, params);
                }
            } catch (IOException e) {
                System.out.println("connection closed: " + e);
            } finally {
                synchronized (this) {
                    streaming = false;
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        synchronized void handle(String source, String destination, String command, Map<String, String> params)
                throws IOException {
            if ("CLIENT".equals(source) && "CONNECTED".equals(command)) {
                if (!settings.getProperty("password", "").equals(params.get("pwd"))) {
                    Map<String, String> error = new LinkedHashMap<>();
                    error.put("errcode", "2");
                    send("ERROR", error);
                    return;
                }
                width = Math.max(16, Integer.parseInt(params.getOrDefault("width", "176")));
                height = Math.max(16, Integer.parseInt(params.getOrDefault("height", "144")));
                jpeg = (Integer.parseInt(params.getOrDefault("prefformat", "0")) & FORMAT_JPEG) != 0;
                Map<String, String> setup = new LinkedHashMap<>();
                setup.put("archive", settings.getProperty("archive", "0"));
                setup.put("control", settings.getProperty("control", "0"));
                setup.put("cam.count", Integer.toString(cameras.size()));
                for (Camera cam : cameras) {
                    String prefix = "cam." + cam.index + ".";
                    setup.put(prefix + "id", cam.id);
                    setup.put(prefix + "name", escape(cam.name));
                    setup.put(prefix + "rights", Integer.toString(cam.rights));
                    if (cam.ptz != null) {
                        setup.put(prefix + "ptz", cam.ptz);
                    }
                }
                send("SETUP", setup);
            } else if ("INIT".equals(command)) {
                current = find(params.get("cam"), false);
                archive = "1".equals(params.get("mode"));
                if (archive) {
                    try {
                        playTime.setTime(new SimpleDateFormat("dd.MM.yy HH:mm:ss").parse(params.get("time")));
                    } catch (ParseException | NullPointerException e) {
                        playTime.setTime(new Date());
                    }
                    sequence = 0;
                    playing = true;
                }
                streaming = current != null;
                if (current != null) {
                    sendState();
                }
            } else if ("STOP_ALL".equals(command)) {
                streaming = false;
            } else if ("PLAY".equals(command)) {
                playing = true;
            } else if ("PAUSE".equals(command) || "STOP".equals(command)) {
                playing = false;
            } else if ("FF".equals(command) || "REW".equals(command)) {
                playTime.add(Calendar.SECOND, "FF".equals(command) ? SEEK_SECONDS : -SEEK_SECONDS);
            } else if (("ARM".equals(command) || "REC".equals(command)) && current != null) {
                if ("ARM".equals(command)) {
                    current.arm = !current.arm;
                } else {
                    current.rec = !current.rec;
                }
                sendState();
            } else if ("PTZ".equals(source)) {
                Camera cam = find(destination, true);
                if (cam != null) {
                    switch (command) {
                        case "LEFT": cam.pan--; break;
                        case "RIGHT": cam.pan++; break;
                        case "UP": cam.tilt++; break;
                        case "DOWN": cam.tilt--; break;
                        case "ZOOM_IN": cam.zoom++; break;
                        case "ZOOM_OUT": cam.zoom = Math.max(1, cam.zoom - 1); break;
                        default: break;
                    }
                }
            } else if ("ARCH_GET_INTERVALSREC".equals(command)) {
                Camera cam = find(destination, false);
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("intervals", cam == null ? "" : cam.recordings(params.getOrDefault("date", ""))
                        .replace(" ", ""));
                send("SET_INTERVALSREC", reply);
            }
        }

        Camera find(String id, boolean byPtz) {
            for (Camera cam : cameras) {
                if (id != null && id.equals(byPtz ? cam.ptz : cam.id)) {
                    return cam;
                }
            }
            return null;
        }

        void sendState() throws IOException {
            Map<String, String> state = new LinkedHashMap<>();
            state.put("arm", current.arm ? "1" : "0");
            state.put("alarm", current.alarm ? "1" : "0");
            state.put("detach", current.detach ? "1" : "0");
            state.put("disable", current.disable ? "1" : "0");
            state.put("siglost", current.siglost ? "1" : "0");
            state.put("rec", current.rec ? "1" : "0");
            send("STATE", state);
        }

        void send(String command, Map<String, String> params) throws IOException {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            writeHeader(msg, 1, "Msg");
            writeString(msg, "SERVER");
            writeString(msg, current == null ? "" : current.id);
            writeString(msg, command);
            writeShort(msg, params.size());
            for (Map.Entry<String, String> e : params.entrySet()) {
                writeString(msg, e.getKey());
                writeString(msg, e.getValue());
            }
            write(msg);
        }

        /** Sends a frame every FRAME_DELAY_MS while the app watches a camera. */
        void stream() {
            try {
                while (!socket.isClosed()) {
                    Thread.sleep(FRAME_DELAY_MS);
                    synchronized (this) {
                        if (streaming && (!archive || playing)) {
                            sendFrame();
                        }
                    }
                }
            } catch (InterruptedException | IOException e) {
                System.out.println("stream ended: " + e);
            }
        }

        void sendFrame() throws IOException {
            Calendar time = archive ? playTime : Calendar.getInstance();
            byte[] image = draw(current, time.getTime());
            ByteArrayOutputStream frame = new ByteArrayOutputStream(image.length + 128);
            writeHeader(frame, 2, "VideoFrame");
            writeString(frame, "");
            writeInt(frame, current.index);
            writeString(frame, archive ? current.id + ".rec" : "");
            writeShort(frame, time.get(Calendar.YEAR));
            writeShort(frame, time.get(Calendar.MONTH) + 1);
            writeShort(frame, time.get(Calendar.DAY_OF_MONTH));
            writeShort(frame, time.get(Calendar.HOUR_OF_DAY));
            writeShort(frame, time.get(Calendar.MINUTE));
            writeShort(frame, time.get(Calendar.SECOND));
            writeInt(frame, time.get(Calendar.MILLISECOND));
            writeInt(frame, FRAME_DELAY_MS);
            writeInt(frame, archive ? sequence % ARCHIVE_FILE_FRAMES : 0);
            writeInt(frame, archive ? ARCHIVE_FILE_FRAMES : 0);
            writeInt(frame, 1);
            writeInt(frame, width);
            writeInt(frame, height);
            writeInt(frame, jpeg ? FORMAT_JPEG : FORMAT_PNG);
            byte[] tag = (jpeg ? "JPEG" : "PNG").getBytes("US-ASCII");
            writeInt(frame, image.length + tag.length);
            frame.write(image);
            frame.write(tag);
            writeString(frame, "");
            write(frame);
            if (archive) {
                sequence++;
                playTime.add(Calendar.SECOND, 1);
            }
        }

        /** Draws the camera's name, the time and its PTZ position. */
        byte[] draw(Camera cam, Date time) throws IOException {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x20 + 0x30 * (cam.index % 4), 0x40, 0x60));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.YELLOW);
            int x = width / 2 + cam.pan * 4, y = height / 2 - cam.tilt * 4, r = 4 * cam.zoom;
            g.drawOval(x - r, y - r, 2 * r, 2 * r);
            g.setColor(Color.WHITE);
            g.drawString(cam.name, 4, height / 2 - 14);
            g.drawString(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(time), 4, height / 2);
            g.drawString("pan " + cam.pan + " tilt " + cam.tilt + " zoom " + cam.zoom, 4, height / 2 + 14);
            g.dispose();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ImageIO.write(image, jpeg ? "jpg" : "png", data);
            return data.toByteArray();
        }

        void write(ByteArrayOutputStream message) throws IOException {
            synchronized (out) {
                message.writeTo(out);
                out.flush();
            }
        }
    }

    /** Letters outside ASCII as \\uXXXX, which the app decodes. */
    static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 0x20 || c > 0x7E) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static void writeHeader(OutputStream out, int version, String name) throws IOException {
        writeShort(out, 0xFFFF);
        writeShort(out, version);
        out.write(name.length());
        out.write(0);
        out.write(name.getBytes("US-ASCII"));
    }

    static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >>> 8);
    }

    static void writeInt(OutputStream out, int value) throws IOException {
        writeShort(out, value);
        writeShort(out, value >>> 16);
    }

    static void writeString(OutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes("ISO-8859-1");
        if (bytes.length < 0xFF) {
            out.write(bytes.length);
        } else {
            out.write(0xFF);
            if (bytes.length < 0xFFFF) {
                writeShort(out, bytes.length);
            } else {
                writeShort(out, 0xFFFF);
                writeInt(out, bytes.length);
            }
        }
        out.write(bytes);
    }

    static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    static int readShort(InputStream in) throws IOException {
        return (short) (readByte(in) | (readByte(in) << 8));
    }

    static int readInt(InputStream in) throws IOException {
        return (readShort(in) & 0xFFFF) | (readShort(in) << 16);
    }

    static String readChars(InputStream in, int length) throws IOException {
        StringBuilder sb = new StringBuilder(length);
        for (; length > 0; length--) {
            sb.append((char) readByte(in));
        }
        return sb.toString();
    }

    static String readString(InputStream in) throws IOException {
        int length = readByte(in);
        if (length == 0xFF) {
            length = readShort(in) & 0xFFFF;
            if (length == 0xFFFF) {
                length = readInt(in);
            }
        }
        return readChars(in, length);
    }
}
