/*
 * Session list backed by SessionStore. Rows are rebuilt from stored profile names on each show,
 * and selecting a row starts a new ClientSession from that profile. Edit and add use two static
 * ServerForm instances shared by every list.
 */
package unnamed;

import app.Main;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class SessionListForm extends CrudList {

	private static Command connectCommand = new Command(
			Main.strings.lookup("c.connect"), Command.ITEM, 1);
	
	private static ServerForm newEditor = new ServerForm(false);
	private static ServerForm editEditor = new ServerForm(true);

	public SessionListForm() {
		super(Main.strings.lookup("sm.name"));
		setSelectAction(connectCommand);
	}
	

	public final void refreshItems() {
		deleteAll();
		Vector sessions = SessionStore.getSessions();
		if (sessions != null) {
			for (int i = 0; i < sessions.size(); i++) {
				append(((ConnectionSettings)sessions.elementAt(i)).sessionName, null);
			}
		}
	}
	
	public final void openItem(int i) {
		ConnectionSettings profile = null;
		if (i != -1 && (profile = SessionStore.getSession(i)) != null) {
			new ClientSession(profile).navigate(this);
		}
	}

	public final void editItem(int i) {
		if (i != -1) {
			editEditor.loadServer(i);
			editEditor.showFrom(this);
		}
	}
	
	public final void deleteItem(int i) {
		if (i != -1) {
			// The profile is removed from the store and from the visible list at the same index,
			// so rows stay aligned with stored profiles.
			SessionStore.removeSession(i);
			delete(i);
		}
	}
	
	public final void addItem() {
		newEditor.showFrom(this);
	}

	
}
