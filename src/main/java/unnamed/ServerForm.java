/*
 * Form for entering a server's alias, host, port, password and video quality, in either create or
 * edit mode, fixed at construction. In create mode show resets the fields to their defaults; in
 * edit mode the caller loads a stored entry with loadServer before showing. The save command
 * validates the required fields, then either replaces the entry at the loaded index or appends a
 * new one through SessionStore. It returns to the previous screen on success and shows an error
 * otherwise.
 */
package unnamed;

import app.Main;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Server creation and editing form.
 */
public final class ServerForm extends BaseForm {

	/** 'Apply editing' command. */
	public static final Command saveEditCommand = new Command(Main.strings.lookup("c.save"), Command.SCREEN, 1);
	/** 'Apply creation' command. */
	public static final Command saveNewCommand = new Command(Main.strings.lookup("c.save"), Command.SCREEN, 1);

	/**
	 * Index of the entry to overwrite in edit mode; loadServer sets it, and a value of -1 blocks
	 * saving.
	 */
	private int serverIndex = 1;
	private boolean editMode;

	private TextField aliasField;
	private TextField hostField;
	private TextField portField;
	private TextField passwordField;
	private ChoiceGroup qualityGroup;

	/**
	 * Creates new server form.
	 * 
	 * @param editMode If true edit form else creation form.
	 */
	public ServerForm(boolean editMode) {
		super(editMode ? Main.strings.lookup("sf.name.edit") : Main.strings.lookup("sf.name.new"));

		this.editMode = editMode;

		aliasField = new TextField(Main.strings.lookup("sf.alias"), null, 255, TextField.ANY);
		hostField = new TextField(Main.strings.lookup("sf.host"), null, 255, TextField.ANY);
		// The URL constraint replaces the ANY given above, so the host is entered as a URL-style
		// string.
		hostField.setConstraints(TextField.URL);
		portField = new TextField(Main.strings.lookup("sf.port"), null, 5, TextField.NUMERIC);
		passwordField = new TextField(Main.strings.lookup("sf.pwd"), null, 12, TextField.PASSWORD);

		qualityGroup = new ChoiceGroup(Main.strings.lookup("sf.vq"), ChoiceGroup.EXCLUSIVE);
		qualityGroup.append(Main.strings.lookup("sf.vq.low"), null);
		qualityGroup.append(Main.strings.lookup("sf.vq.norm"), null);
		qualityGroup.append(Main.strings.lookup("sf.vq.good"), null);

		append(aliasField);
		append(hostField);
		append(portField);
		append(passwordField);
		append(qualityGroup);

		// Both save commands share a label but are distinct objects, and commandAction tells them
		// apart by identity.
		addCommand(editMode ? saveEditCommand : saveNewCommand);
	}

	final public void show() {
		if (!editMode) {
			aliasField.setString("");
			hostField.setString("");
			portField.setString(ConnectionSettings.defaultPort);
			passwordField.setString("");
			// Quality choices map to compression rate as index = 5 - rate, so rates 5, 4 and 3
			// select low, normal and good; a rate outside 3 to 5 has no matching choice.
			qualityGroup.setSelectedIndex(5 - ConnectionSettings.defaultCompressRate, true);
		}

		super.show();
	}

	/**
	 * Loads the stored server into the form.
	 * 
	 * @param index Item index.
	 */
	public final void loadServer(int index) {
		this.serverIndex = index;

		ConnectionSettings session = SessionStore.getSession(index);

		// With no stored entry the fields keep their previous contents, though serverIndex has
		// still changed.
		if (session != null) {
			aliasField.setString(session.sessionName);
			hostField.setString(session.host);
			portField.setString(session.port);
			passwordField.setString(session.password);
			qualityGroup.setSelectedIndex(5 - session.compressRate, true);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == saveEditCommand) {
			saveServer();
		} else if (c == saveNewCommand) {
			saveNewServer();
		} else {
			super.commandAction(c, d);
		}
	}

	private void saveServer() {
		if (serverIndex != -1 && validate()) {
			String alias = aliasField.getString();
			String host = hostField.getString();
			String port = portField.getString();
			String password = passwordField.getString();
			// Inverse of the mapping in show: choosing good (index 2) stores compression rate 3.
			int quality = 5 - qualityGroup.getSelectedIndex();

			ConnectionSettings session = new ConnectionSettings();

			session.sessionName = alias;
			session.host = host;
			session.port = port;
			session.password = password;
			session.compressRate = quality;

			if (SessionStore.setSession(serverIndex, session)) {
				goBack();
			} else {
				showError(Main.strings.lookup("sf.err.save"));
			}
		}
	}

	private void saveNewServer() {
		if (validate()) {
			String alias = aliasField.getString();
			String host = hostField.getString();
			String port = portField.getString();
			String password = passwordField.getString();
			int quality = 5 - qualityGroup.getSelectedIndex();

			ConnectionSettings session = new ConnectionSettings();

			session.sessionName = alias;
			session.host = host;
			session.port = port;
			session.password = password;
			session.compressRate = quality;

			if (SessionStore.addSession(session)) {
				goBack();
			} else {
				showError(Main.strings.lookup("sf.err.save"));
			}
		}
	}

	private boolean validate() {
		String alias = aliasField.getString();
		String host = hostField.getString();
		String port = portField.getString();

		// Alias, host and port must be non-empty; the password may be blank.
		String errortext = alias.length() > 0 && host.length() > 0 && port.length() > 0 ? null : Main.strings.lookup("sf.err.empty");

		if (errortext != null) {
			showError(errortext);
			return false;
		}

		return true;
	}

}
