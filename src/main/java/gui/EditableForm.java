package gui;

import app.Main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import unnamed.MessageForm;

/**
 * Form with one predefined BACK command that returns to the screen it was activated from.
 */
public abstract class EditableForm extends Form implements CommandListener, Activatable {

	private Activatable parent;

	public EditableForm(String title) {
		super(title);
		addCommand(MessageForm.backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable s) {
		if (cmd == MessageForm.backCommand) {
			parent.activate();
		}
	}

	/**
	 * Shows an error alert with the given message.
	 */
	public final void showError(String message) {
		Alert alert = new Alert(Main.resource.get("error"));
		alert.setString(message);
		alert.setType(AlertType.ERROR);
		Main.show(alert);
	}

	public void activate() {
		Main.show(this);
	}

	public final void activate(Activatable parent) {
		this.parent = parent;
		activate();
	}

}
