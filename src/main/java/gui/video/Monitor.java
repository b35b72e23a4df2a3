/*
 * Full-screen canvas that shows the video of one camera, live or from the archive, and turns key
 * presses into server commands. init sends a CLIENT INIT request naming the camera, plus a start
 * time for archive playback. onReceive then gets video frames, which it decodes and labels under
 * frameLock, and STATE or ERROR messages, which update the camera's flags and the error code.
 * paint draws the latest frame with its stamp and file position, the camera name, either a status
 * icon or a colored border, and any error text. Live mode maps keys to PTZ moves, recording and
 * arming, archive mode maps them to playback control, and the star key switches between the two.
 */
package gui.video;

import app.Main;
import app.session.Session;

import common.CObject;
import common.Cam;
import common.Event;
import common.Msg;
import common.VideoFrame;

import gui.Activatable;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monitor extends Canvas implements Activatable,CommandListener {

    /**
     * Codes taken from server ERROR messages; paint shows any code above zero as localized text
     * found under its number.
     */
    public static final int ERROR_SUCCESS=0;
    public static final int ERROR_INVALID_PASSWORD=2;
    
    /**
     * Each Command initializer below increments this, so the four commands get priorities 1 to 4
     * in declaration order.
     */
    private static int commandPriority=1;

    /**
     * Two Back commands, one of ITEM type and one of BACK type; commandAction handles both the
     * same way.
     */
    private static final Command backOption=
       new Command(Main.resource.get("c.back"),Command.ITEM,commandPriority++);
    
    private static final Command backCommand=
       new Command(Main.resource.get("c.back"),Command.BACK,commandPriority++);

    private static final Command disconnectCommand=
       new Command(Main.resource.get("c.disconnect"),Command.ITEM,commandPriority++);

    private static final Command quitCommand=
       new Command(Main.resource.get("c.quit"),Command.STOP,commandPriority++);
    
    /**
     * Colors as 0xRRGGBB values used by paint for the background, status border and text.
     */
    public static int bgColor=0x60708F;
    public static int redColor=0xFF5400;
    public static int armedColor=0xFFE400;
    public static int idleColor=0x4E7F00;
    public static int whiteColor=0xFFFFFF;
    public static int blackColor=0x000000;
    
    public static Image detachedImage,disabledImage,signalLostImage;

    static{
        // Loaded once per class; if loading fails the exception is ignored and the images stay
        // null.
        try{
            detachedImage=Image.createImage("/img/csdt.png");
            disabledImage=Image.createImage("/img/csds.png");
            signalLostImage=Image.createImage("/img/cssl.png");
        }catch(IOException ex){}
    }    
                
    private Activatable parent;
    private Session session;
    private Image frameImage; //текущий кадр

    /**
     * Guards the frame image, its size and offsets and both text buffers, which onReceive writes
     * and paint reads.
     */
    private final Object frameLock=new Object();
    
    /**
     * Reused buffers for the frame's stamp line and its position in the archive file, cleared and
     * refilled for each frame.
     */
    private StringBuffer stampBuf, seqBuf;

    /**
     * paint reads this camera's fields without a null check, so init must run before the monitor
     * is shown.
     */
    private Cam cam=null; //текущая камера
    
    private int errorCode; //код ошибки
    
    private int frameWidth, frameHeight; //ширина и высота текущего кадра
    private int offsetX, offsetY;
    
    /**
     * Set by init; keyPressed picks the key handler from it.
     */
    private int mode; // 0=live, 1=archive
    
    private void disconnectToMenu(){
        session.disconnect();
        session.goMainMenu();
    }
    
    /**
     * Отправка на сервер запроса на инициализацию трансляции
     * @param cam выбранная камера
     * @param time время в формате dd.mm.yy hh:mm:ss, null если просмотр прямой
     */
    public void init(Cam cam, String time) {
        this.cam=cam;
        Msg msg=new Event("CLIENT",session.id,"INIT");
        msg.setParam("cam",cam.id);
        if (time==null){
            // The mode is set here, so key handling switches at once, before any frame of the new
            // stream arrives.
            mode=0;
            msg.setParam("mode",mode);
        }else{
            mode=1;
            msg.setParam("mode",mode);
            msg.setParam("time",time);
        }
        session.sendMsg(msg);
        
    }
    
    public void doPtzCmd(String cmd){
        // Sent only for cameras with PTZ, with speed and delay taken from the session settings.
        if (cam!=null && cam.isPtz()){
            Msg msg=new Msg("PTZ",cam.ptz,cmd);
            msg.setParam("speed",session.spec.telSpeed);
            msg.setParam("delay",session.spec.telDelay);
            session.sendMsg(msg);
        }
    }
    
    public void doCmd(String cmd){
        session.sendMsg(new Msg("CLIENT",session.id,cmd));
    }
    
    public static void appendPad2(StringBuffer buf,int x) {
        // xd is the digit count, with zero as its own case: 5 gives "05", 42 gives "42", 0 gives
        // "00".
        int xd=x<100? (x<10?(x==0?0:1):2):3;
        if (xd==2)
            buf.append(x);
        else if (xd==1)
            buf.append('0').append(x);
        else
            buf.append("00");
    }
    public static void appendPad3(StringBuffer buf,int x) {
        // Pads to three digits: 7 gives "007", 45 gives "045", 123 stays "123".
        int xd=x<100? (x<10?(x==0?0:1):2):3;
        if (xd==3)
            buf.append(x);
        else if (xd==2)
            buf.append('0').append(x);
        else if (xd==1)
            buf.append("00").append(x);
        else
            buf.append("000");
    }

    public Monitor(Session session) {
        this.session=session;
        stampBuf=new StringBuffer(32);
        seqBuf=new StringBuffer(7);
        addCommand(backOption);
        addCommand(backCommand);
        addCommand(disconnectCommand);
        addCommand(quitCommand);
        setCommandListener(this);
    }
        
    public void onReceive(CObject obj) {
        // Every received object clears the previous error before any new code is applied.
        errorCode=0;
        if (obj instanceof VideoFrame) { //получить кадр
            synchronized(frameLock){
                VideoFrame frm=(VideoFrame)obj;
                // Frames of four bytes or fewer leave the previous image and stamps in place.
                if (frm.dataSize>4){ //если данные не пустые
                    // The trailing bytes are not image data. When the last three bytes match this
                    // fixed marker only those three are dropped, otherwise four are dropped before
                    // decoding.
                    if (frm.data[frm.dataSize-3]==80 && frm.data[frm.dataSize-2]==78 && frm.data[frm.dataSize-1]==71)
                        frameImage=Image.createImage(frm.data,0,frm.dataSize-3);
                    else
                        frameImage=Image.createImage(frm.data,0,frm.dataSize-4);
                    frameWidth=frm.width;
                    frameHeight=frm.height;
                    // When the screen is larger than the frame, the image is shifted by a quarter
                    // of the spare space; a 176-pixel-wide screen and a 160-pixel-wide frame give
                    // (176-160)>>2 = 4.
                    offsetX=getWidth()>frameWidth ? (getWidth()-frameWidth)>>2 : 0;
                    offsetY=getHeight()>frameHeight ? (getHeight()-frameHeight)>>2 : 0;
                    stampBuf.delete(0,stampBuf.length());
                    // The stamp reads YYYY.MM.DD hh:mm:ss.mmm followed by the size.
                    stampBuf.append(frm.year).append('.');
                    appendPad2(stampBuf,frm.month);
                    stampBuf.append('.');
                    appendPad2(stampBuf,frm.day);
                    stampBuf.append(' ');
                    appendPad2(stampBuf,frm.hour);
                    stampBuf.append(':');
                    appendPad2(stampBuf,frm.minute);
                    stampBuf.append(':');
                    appendPad2(stampBuf,frm.second);
                    stampBuf.append('.');
                    appendPad3(stampBuf,frm.millisecond);
                    // Size as whole KB and a two-digit fraction: 2560 bytes gives "2,50".
                    stampBuf.append(" ").append(frm.dataSize/1024).append(',');
                    appendPad2(stampBuf,(frm.dataSize%1024)*100/1024);
                    stampBuf.append(Main.resource.get("kb"));
                    seqBuf.delete(0,seqBuf.length());
                    // The position counter is shown only when the server reports a file count. The
                    // sequence number starts at zero, so the first of 5 files shows 1/5.
                    if (frm.fileTotalCount>0)
                        seqBuf.append(frm.sequenceNumber+1).append('/').append(frm.fileTotalCount);
                }
            }
            // serviceRepaints makes paint run before onReceive returns, so each frame is drawn
            // before the next one is handled.
            repaint();
            serviceRepaints();
        }else if (obj instanceof Msg){
            Msg msg=(Msg)obj;
            // ERROR stores the server's code; STATE resets it and copies all six camera flags.
            if ("ERROR".equals(msg.command))
                errorCode=msg.getInt("errcode");
            else if ("STATE".equals(msg.command)){
                errorCode=ERROR_SUCCESS;
                cam.armed=msg.getBool("arm");
                cam.alarmed=msg.getBool("alarm");
                cam.detached=msg.getBool("detach");
                cam.disabled=msg.getBool("disable");
                cam.siglost=msg.getBool("siglost");
                cam.rec=msg.getBool("rec");
            }
            repaint();
            serviceRepaints();
        }
    }
    
    public void paint(Graphics gc){
        if (frameImage!=null){
            gc.setColor(blackColor);
            gc.fillRect(0,0,getWidth(),getHeight());
            // Each text is drawn twice, first in black one pixel down and right, then in white,
            // which gives a shadow that stays readable over any picture.
            synchronized(frameLock){
                gc.drawImage(frameImage,offsetX,offsetY,Graphics.TOP|Graphics.LEFT);
                gc.setColor(blackColor);
                gc.drawString(stampBuf.toString(),3,3,Graphics.TOP|Graphics.LEFT);
                gc.setColor(whiteColor);
                gc.drawString(stampBuf.toString(),2,2,Graphics.TOP|Graphics.LEFT);
                if (seqBuf.length()>0){
                    gc.setColor(blackColor);
                    gc.drawString(seqBuf.toString(),getWidth()-1,getHeight()-1,Graphics.BOTTOM|Graphics.RIGHT);
                    gc.setColor(whiteColor);
                    gc.drawString(seqBuf.toString(),getWidth()-2,getHeight()-2,Graphics.BOTTOM|Graphics.RIGHT);
                }
            }
        }else{
            gc.setColor(bgColor);
            gc.fillRect(0,0,getWidth(),getHeight());
        }
        synchronized(frameLock){
            // Later checks override earlier ones, so detached wins over disabled, which wins over
            // signal lost.
            Image tagImage=null;
            if (cam.siglost)
                tagImage=signalLostImage;
            if (cam.disabled)
                tagImage=disabledImage;
            if (cam.detached)
                tagImage=detachedImage;
            // Without an icon, the name turns red while recording and the border shows state: red
            // when alarmed, yellow when armed, green otherwise.
            if (tagImage==null){
                gc.setColor(blackColor);
                gc.drawString(cam.name,3,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
                if (cam.rec)
                    gc.setColor(redColor);
                else
                    gc.setColor(whiteColor);
                gc.drawString(cam.name,2,getHeight()-2,Graphics.BOTTOM|Graphics.LEFT);
                if (cam.alarmed)
                    gc.setColor(redColor);
                else if (cam.armed)
                    gc.setColor(armedColor);
                else
                    gc.setColor(idleColor);
                gc.drawRect(0,0,getWidth()-1,getHeight()-1);
            }else{
                // With an icon, the icon sits at the lower left and the name moves right to x=24
                // to clear it.
                gc.drawImage(tagImage, 2, getHeight()-2, Graphics.BOTTOM|Graphics.LEFT);
                gc.setColor(blackColor);
                gc.drawString(cam.name,25,getHeight()-1,Graphics.BOTTOM|Graphics.LEFT);
                gc.setColor(whiteColor);
                gc.drawString(cam.name,24,getHeight()-2,Graphics.BOTTOM|Graphics.LEFT);                
            }
        }
        if (errorCode>0){
            gc.setColor(redColor);
            // The text is looked up with the decimal code as its resource key, so code 2 uses key
            // "2".
            gc.drawString(Main.resource.get(Integer.toString(errorCode)),getWidth()/2,getHeight()/2,
                          Graphics.HCENTER|Graphics.BASELINE);
        }
    }
    
// Переключить экран на данный обьект
    public void activate() {
        Main.show(this);
    }
    public void activate(Activatable parent) {
        this.parent=parent;
        activate();
    }
    public void commandAction(Command cmd,Displayable dsp) {
        if (cmd==disconnectCommand){
            disconnectToMenu();
        }else if (cmd==quitCommand){
            // Quit first disconnects and returns to the main menu, then exits the application.
            disconnectToMenu();
            Main.exit();
        }else if (cmd==backCommand || cmd==backOption){
            // Stops all streams before leaving. If the session is disconnecting it goes to the
            // home screen instead of the parent.
            doCmd("STOP_ALL");
            if (session.slave.disconnecting)
                Main.showHome();
            else
                parent.activate();
        }
    }
    
    private void handlePlaybackKey(int keyCode){
        switch (keyCode){
            case KEY_STAR: //переключиться в живой режим
                // In archive mode, star returns to live video from the same camera.
                init(cam, null);
                break;
            case KEY_NUM1: //перемотка назад
                doCmd("REW");
                break;
            case KEY_NUM2: //воспроизведение
                doCmd("PLAY");
                break;
            case KEY_NUM3: //перемотка вперед
                doCmd("FF");
                break;
            case KEY_NUM5: //пауза
                doCmd("PAUSE");
                break;
            case KEY_NUM8: //стоп
                doCmd("STOP");
                break;
            default:
                break;
        }    
    }
    
    private void handleLiveKey(int keyCode){
        // Without control rights no live key does anything, star included.
        if (!session.isControlEnabled()) return;
        switch (keyCode){
            case KEY_STAR: //архив
                // Star switches to archive playback from the time currently in the shared date
                // form.
                init(cam, session.modeMenu.dateForm.toString(true, true));
                break;
            case KEY_NUM1: //влево
                doPtzCmd("LEFT");
                break;
            case KEY_NUM2: //вверх
                doPtzCmd("UP");
                break;
            case KEY_NUM3: //вправо
                doPtzCmd("RIGHT");
                break;
            case KEY_NUM4: 
                if (session.isControlEnabled())
                    doCmd("REC");
                break;
            case KEY_NUM5: //вниз
                doPtzCmd("DOWN");
                break;
            case KEY_NUM6: //приблизить
                doPtzCmd("ZOOM_IN");
                break;
            case KEY_NUM7: 
                if (session.isControlEnabled())
                    doCmd("ARM");
                break;
            case KEY_NUM9:
                doPtzCmd("ZOOM_OUT");
                break;
            default:
                break;
        }
    }
    
    public void keyPressed(int keyCode) {
        // Keys other than digits, star and pound are mapped through their game action, so a
        // navigation pad sends the same commands: left as 1, up as 2, right as 3, down as 5. Other
        // game actions leave the code unchanged, and it then matches no case.
        if (keyCode!=KEY_NUM0 && keyCode!=KEY_NUM1 && keyCode!=KEY_NUM2 && keyCode!=KEY_NUM3 && keyCode!=KEY_NUM4
            && keyCode!=KEY_NUM5 && keyCode!=KEY_NUM6 && keyCode!=KEY_NUM7 && keyCode!=KEY_NUM8 && keyCode!=KEY_NUM9
            && keyCode!=KEY_POUND && keyCode!=KEY_STAR){
            switch (getGameAction(keyCode)){
                case Canvas.LEFT:
                    keyCode=KEY_NUM1;
                    break;
                case Canvas.UP:
                    keyCode=KEY_NUM2;
                    break;
                case Canvas.RIGHT:
                    keyCode=KEY_NUM3;
                    break;
                case Canvas.DOWN:
                    keyCode=KEY_NUM5;
                    break;
            }
        }
        // Mode 0 is handled as live and mode 1 as archive.
        if ((mode&1)==0)
            handleLiveKey(keyCode);
        else
            handlePlaybackKey(keyCode);
    }
    public void keyReleased(int keyCode) {}
    
}
