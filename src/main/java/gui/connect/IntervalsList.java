/*
 * Shows the recorded intervals of one camera on one day and starts archive playback from the row
 * the user picks. init is called once for each side of an exchange. With null it sends an
 * ARCH_GET_INTERVALSREC request for the date and camera currently chosen in the mode menu and
 * shows a wait line; with the server's reply it rebuilds the rows from the intervals. The date and
 * camera of the last request are kept, so asking again for the same pair keeps the rows already
 * shown.
 */
package gui.connect;

import app.Main;
import app.session.Session;

import common.Cam;
import common.Msg;

import gui.Activatable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.MessageForm;
import unnamed.SimpleList;

public class IntervalsList extends SimpleList implements Activatable,CommandListener {
    
    private Activatable parent;
    private Session session;
    /**
     * False while the list holds only a wait or no-records line, so selecting that row does
     * nothing.
     */
    private boolean hasIntervals;
    /**
     * In DD.MM.YY form, taken from the date form, and reused as the date part of the playback
     * time.
     */
    private String date; // date of archive records
    private Cam cam; // selected cam

    public IntervalsList(Session session) {        
        super(Main.resource.get("rl.name"), SimpleList.IMPLICIT);
        this.session=session;
        hasIntervals=false;
        addCommand(MessageForm.backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command==List.SELECT_COMMAND){
            if (hasIntervals)
                activateInterval(getSelectedIndex());
        }else if (command==MessageForm.backCommand){ // If user go back, previous Dialog, list, etc.
            goBack();
        }
    }
    
    /**
     * Selects time interval for archive playback
     * @param index number of interval
     */
    public void activateInterval(int index){
        StringBuffer buf=new StringBuffer();
        // The playback time is the stored date, a space, and the first eight characters of the
        // selected row.
        buf.append(date).append(' ').append(getString(getSelectedIndex()).substring(0,8));
        session.monitor.init(session.modeMenu.cam,buf.toString());
        session.monitor.activate(this);
    }
    
    /**
     * Initializes archive intervals list.
     * @param msg null = send request to server. msg!=null = receive items from server
     */
    public void init(Msg msg){
        if (msg==null){ // отправка запроса на получение интервалов
            String ldate=session.modeMenu.dateForm.toString(true,false);
            // A request is sent only on the first call or when the date or camera differs from the
            // last request; otherwise the rows and title stay as they are and no message goes out.
            if (date==null || cam==null || !date.equals(ldate) || !cam.id.equals(session.modeMenu.cam.id)){
                hasIntervals=false;
                deleteAll();
                date=ldate;
                cam=session.modeMenu.cam;
                setTitle(new StringBuffer().append(date).append(" ").append(Main.resource.get("rl.name")).toString());
                append(new StringBuffer().append(Main.resource.get("rl.wait")).append(cam.name).append("...").toString(), null);
                Msg req=new Msg("CAM",cam.id,"ARCH_GET_INTERVALSREC");
                req.setParam("date",date);
                session.sendMsg(req);
            }
        }else{ // получение интервалов с сервера
            // A reply is applied only after a request has set both date and cam.
            if (date!=null && cam!=null){
                hasIntervals=false;
                deleteAll();
                String interv=msg.getParam("intervals");
                int len=interv.length();
                if (len>0){
                    hasIntervals=true;
                    // The intervals text is a run of fixed 18-character entries, one row each, so
                    // 36 characters make two rows. The loop needs the length to be a multiple of
                    // 18.
                    for(int start=0; start<len; start+=18){
                        append(interv.substring(start,start+18),null);
                    }
                }else
                    append(new StringBuffer().append(Main.resource.get("rl.norecs")).append(cam.name).toString(), null);
            }
        }
        // The first row is selected on every call, including when nothing was rebuilt.
        setSelectedIndex(0,true);
    }
        
    private void goBack(){
        parent.activate();
    }
    public void activate() {
        Main.show(this);
    }
    
// Переключить экран на данный обьект
    public void activate(Activatable parent) {
        // Remembers the screen to return to when Back is chosen.
        this.parent=parent;
        activate();
    }
    
}
