/*
 * Shows a two-level menu on one List: first the cameras of the session, then, for the chosen
 * camera, a video entry and, when the session has an archive, an archive entry. current selects
 * the level, and rebuildList redraws the items to match it. Selecting an item moves down a level
 * or opens the video view or save form; Back moves up a level or, at the top, disconnects and
 * returns to the screen given to open.
 */
package unnamed;

import app.Main;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuList extends SimpleList implements Navigable, CommandListener {
    
    /**
     * Null while the camera list is shown; otherwise the camera whose menu is shown.
     */
    public Channel current;
    /**
     * Set by open; goBack at the top level needs it to be set.
     */
    private Navigable parent;       
    private ClientSession app;  
    public SaveForm saveForm;
 
    public MenuList(ClientSession app) {
        super("", List.IMPLICIT);
        saveForm = new SaveForm(app);
        this.app = app;
        this.current = null;
        rebuildList();
        
        this.addCommand(MessageForm.backCommand);
        setCommandListener(this);
    }
    
    public final void rebuildList() {
        deleteAll();
        
        if (current == null) {
            // Cameras list:
            setTitle(Main.strings.lookup("mm.name.1"));
            
            if(!app.cameras.isEmpty()) {
                Channel channel;
                Vector list = app.cameras;
                int size = list.size();
                
                for(int i = 0; i < size; i++) {
                    channel = (Channel)list.elementAt(i);
                    this.append(channel.name, null);
                }
            } else {
                // A placeholder item while no cameras are known; selecting it does nothing because
                // onItemSelected checks for an empty list.
                this.append(Main.strings.lookup("mm.wait"), null);
            }
            
        } else {
            // Single camera menu:
            setTitle(Main.strings.lookup("mm.name.2"));
            this.append(Main.strings.lookup("mm.video"), null);
      
            // The archive item exists only when the session reports an archive, so index 1 is
            // valid only then.
            if(app.archive) {
                this.append(Main.strings.lookup("mm.arch"), null);
            }
        }
        this.setSelectedIndex(0, true);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        if(command == List.SELECT_COMMAND) {
            this.onItemSelected(this.getSelectedIndex());
        } else if(command == MessageForm.backCommand) {
            this.goBack();
        }
    }
	     
    private void onItemSelected(int index) {
        // Also covers the placeholder item, which has no camera behind it.
        if(app.cameras.isEmpty()) {
            return;
        }
        
        if(current == null) {
            // Cameras list:
            if (app.cameras.size() > index) {
                current = (Channel)app.cameras.elementAt(index);
                rebuildList();
            }
        } else {
            if(index == 0) {
                // A null second argument opens live video rather than a recording at a given time.
                app.videoView.open(current, null);
                app.videoView.showWith(this);
            } else if(index == 1) {
                saveForm.showFrom(this);
            }
        }
    }
    
    private void goBack() {
        if(current == null) {
            app.disconnect();
            parent.show();
        } else {
            // Back from a camera menu returns to the camera list instead of leaving the session.
            current = null;
            rebuildList();
        }
    }
    
    public final void show() {
        // A disabled camera sends the user back to the camera list instead of its menu.
        if((current != null) && (current.disabled)) {
            current = null;
            rebuildList();
        }
        Main.show(this);
    }
	
    public final void open(Navigable caller) {
        parent = caller;
        this.show();
    }
}
