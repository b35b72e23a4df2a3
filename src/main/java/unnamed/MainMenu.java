/*
 * Home list offering sessions, help, info and quit. A selection is dispatched by comparing the
 * chosen row's text with the same localized strings used to build the rows, so rows and
 * comparisons must use matching keys. The session list is created once on first use and reused.
 * Help and info open a new MessageForm each time, with this menu as the screen to return to.
 */
package unnamed;

import app.Main;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends SimpleList implements CommandListener, Navigable {
	
	private static Command quitCommand = new Command(Main.strings.lookup("c.quit"), Command.EXIT, 2);
	
	private SessionListForm sessionList;
	
	public MainMenu() {
		super(Main.strings.lookup("name"), Choice.IMPLICIT);
		append(Main.strings.lookup("m.sessions"), null);
		append(Main.strings.lookup("m.help"), null);
		append(Main.strings.lookup("m.info"), null);
		append(Main.strings.lookup("m.quit"), null);
		
        addCommand(quitCommand);
        setCommandListener(this);
	}

	
    public final void commandAction(Command cmd, Displayable s) {
    	if (cmd == List.SELECT_COMMAND) {
    		String selected = getString(getSelectedIndex());
    		// Matching by text rather than by index means reordering the appended rows needs no
    		// change here.
    		if (selected.equals(Main.strings.lookup("m.sessions")))
    			openSessions();
    		else if (selected.equals(Main.strings.lookup("m.quit")))
    			Main.exit();
    		else if (selected.equals(Main.strings.lookup("m.help")))
    			showHelp();
    		else if (selected.equals(Main.strings.lookup("m.info")))
    			showInfo();
    	}
    	else if (cmd == quitCommand) {
    		Main.exit();
    	}
    }
    
    private void openSessions() {
    	// Lazy creation keeps one session list for the lifetime of the menu.
    	if (sessionList == null)
    		sessionList = new SessionListForm();
    	sessionList.showFrom(this);
    }
    
    /**
     * Free memory is shown in kilobytes, for example 2048000 free bytes shows as 2000. The last
     * line shows + or - depending on whether Main.splashLoaded is set.
     */
    private void showInfo() {
    	(new MessageForm(Main.strings.lookup("m.info"), new StringBuffer()
    			.append(Main.strings.lookup("m.i.prof")).append(System.getProperty("microedition.profiles")).append('\n')
    			.append(Main.strings.lookup("m.i.freemem")).append((Runtime.getRuntime().freeMemory()/1024l)).append(Main.strings.lookup("kb")).append('\n')
    			.append(Main.strings.lookup("m.i.loc")).append(System.getProperty("microedition.locale")).append('\n')
    			.append(Main.strings.lookup("m.i.enc")).append(System.getProperty("microedition.encoding")).append('\n')
    			.append(Main.strings.lookup("m.i.jpg")).append(Main.splashLoaded ? "+" : "-").toString())
    		).showFrom(this);
    }
    
    private void showHelp() {
    	(new MessageForm(Main.strings.lookup("m.help"), Main.strings.lookup("m.h.text"))).showFrom(this);
    }
    
    public final void show() {
    	Main.show(this);
    }
    
}
