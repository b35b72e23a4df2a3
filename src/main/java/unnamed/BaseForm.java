/*
 * Abstract form base that gives each subclass a back command, remembers the screen it was opened
 * from and returns there when back is pressed. The static showError() displays an error alert
 * through Main.
 */
package unnamed;

import app.Main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form with one predefined BACK command. </p>
 */
public abstract class BaseForm extends Form implements CommandListener, Navigable {
	
	private Navigable parent;

	public BaseForm(String title) {
        super(title);
        addCommand(MessageForm.backCommand);
        setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable s) {
        if (cmd == MessageForm.backCommand) {
    		goBack();
        }
	}
	
	/**
	 * The parent is set only by showFrom(), so a form shown with plain show() has no screen to
	 * return to.
	 */
	public final void goBack() {
		parent.show();
	}
	
    public static void showError(String message) {
    	Alert alert = new Alert(Main.strings.lookup("error"));
		alert.setString(message);
		alert.setType(AlertType.ERROR);
		Main.show(alert);
    }

	public void show() {
		Main.show(this);
	}
	
	public final void showFrom(Navigable parent) {
		this.parent = parent;
		show();
	}
	
}
