/*
 * List base with a deleteAll() that removes the front row until none remain, and a
 * setSelectCommand() that also adds the command to the list's commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class SimpleList extends List {
	
	public SimpleList(String title, int listType) {
		super(title, listType);
	}
	
	public final void deleteAll() {
		while (size() > 0) {
			delete(0);
		}
	}
	
	public final void setSelectCommand(Command selectAction) {
		super.setSelectCommand(selectAction);
		addCommand(selectAction);
	}
	
}
