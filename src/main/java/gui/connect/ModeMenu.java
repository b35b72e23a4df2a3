/*
 * Two-level menu driven by the cam field. With no camera chosen it lists the session's cameras;
 * once one is picked it offers live video and, if the session allows archives, the records and
 * playback entry. Selecting an item either moves down a level or hands the camera to the monitor
 * or the date form. Back moves up a level, and from the top level it disconnects the session and
 * returns to the parent. Other screens read cam and dateForm from this menu through the session.
 */
package gui.connect;

import app.Main;
import app.session.Session;

import common.Cam;

import gui.Activatable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.MessageForm;
import unnamed.SimpleList;

public class ModeMenu extends SimpleList implements Activatable,CommandListener {
    
    /**
     * Null at the camera-list level and set to the chosen camera at the mode level; init builds
     * the rows from this state.
     */
    public Cam cam; //камера
    
    private Activatable parent;
    private Session session;
    public DateSelectorForm dateForm;

    public ModeMenu(Session session) {
        super("", SimpleList.IMPLICIT);
        dateForm=new DateSelectorForm(session);
        this.session=session;
        cam=null;
        init();
        addCommand(MessageForm.backCommand);
        setCommandListener(this);
    }

    public void init(){
        deleteAll();
        if (cam==null){
            setTitle(Main.resource.get("mm.name.1"));
            // While the session has no cameras, a single waiting line is shown.
            if (session.getCams().isEmpty())
                append(Main.resource.get("mm.wait"),null);
            else
                for(int i=0; i<session.getCams().size(); i++)
                    append(((Cam)session.getCams().elementAt(i)).name,null);
        }else{
            setTitle(Main.resource.get("mm.name.2"));
            append(Main.resource.get("mm.video"),null);
            // The archive row is added only when archives are enabled, so index 1 exists only
            // then.
            if (session.isArchiveEnabled())
                append(Main.resource.get("mm.arch"),null);
        }
        setSelectedIndex(0,true);
    }
                
    public void commandAction(Command command, Displayable displayable) {
        if (command==List.SELECT_COMMAND){
            onItemSelected(getSelectedIndex());
        }else if (command==MessageForm.backCommand){ // If user go back, previous form, list, etc.
            goBack();
        }
    }
    
    /**
     * Обработка события выбора одного из пунктов меню
     * @param index номер выбранного пункта
     */
    public void onItemSelected(int index) {
        // With no cameras the only row is the waiting line, so a selection is ignored.
        if (session.getCams().isEmpty()) return;
        if (cam==null){ // Click on camera item
            if (session.getCams().size()>index){
                // Rows were appended in the session's list order, so the row index is also the
                // camera's position in that list.
                cam=(Cam)session.getCams().elementAt(index);
                init();
            }
        }else if (index==0) { // Click on 'Live' item
            session.monitor.init(cam,null);
            session.monitor.activate(this);
        }else if (index==1) { //Click on 'Records and Playback' item
            // The date form opens for the camera stored in cam, which the form and its interval
            // list read back through the session.
            dateForm.activate(this);
        }
    }
    
    private void goBack() {
        if (cam==null){
            // Back at the top level ends the session before returning to the parent.
            session.disconnect();
            parent.activate();
        }else{
            cam=null;
            init();
        }
    }

    public void activate(){
        // If the chosen camera has been flagged disabled since, for example by a STATE message in
        // the monitor, the menu falls back to the camera list.
        if (cam!=null && cam.disabled){
            cam=null;
            init();
        }
        Main.show(this);
    }
    
// Переключить экран на данный обьект
    public void activate(Activatable parent){
        this.parent=parent;
        activate();
    }
    
}
