/*
 * Read-only text screen that returns to the screen it was opened from. OK and back share one
 * handler, so any command on the form calls goBack(). The static okCommand and backCommand are
 * also used by other screens to recognise back presses.
 */
package unnamed;

import app.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class MessageForm extends Form implements Navigable, CommandListener {
	
	public static final Command okCommand = new Command(Main.strings.lookup("c.ok"), Command.OK, 1);
	public static final Command backCommand = new Command(Main.strings.lookup("c.back"), Command.BACK, 2);

	private Navigable parent;
	
	public MessageForm(String title, String message) {
		super(title);
		this.append(new StringItem(null, message));
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable s) {
		goBack();
	}
	
	public final void show() {
		Main.show(this);
	}
	
	public final void showFrom(Navigable parent) {
		this.parent = parent;
		show();
	}
	
	private void goBack() {
		parent.show();
	}
	
}
