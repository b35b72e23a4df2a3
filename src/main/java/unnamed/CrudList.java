/*
 * List screen that maps the new, edit, delete, select and back commands onto abstract item
 * handlers supplied by subclasses. show() calls refreshItems() before displaying, so the contents
 * are rebuilt each time the list becomes visible. showFrom() records the parent that goBack()
 * returns to. The open, edit and delete handlers run only when the current selection index falls
 * inside the list.
 */
package unnamed;

import app.Main;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Adds default CRUD commands and functionality to SimpleList. </p>
 * Derived classes must implement refreshItems(), openItem(), editItem(),
 * deleteItem() and addItem(). </p>
 */
public abstract class CrudList extends SimpleList implements CommandListener, Navigable {
	
	public static Command newCommand = new Command(Main.strings.lookup("c.new"), Command.SCREEN, 8);
	public static Command editCommand = new Command(Main.strings.lookup("c.edit"), Command.ITEM, 9);
	public static Command deleteCommand = new Command(Main.strings.lookup("c.del"), Command.ITEM, 10);
	
	/**
	 * Starts as the platform select command; setSelectAction() replaces it, so a custom command
	 * can open items too.
	 */
	public Command selectAction = List.SELECT_COMMAND;
	
	private Navigable parent;
	
	public CrudList(String title) {
		super(title, Choice.IMPLICIT);
        addCommand(newCommand);
        addCommand(editCommand);
        addCommand(deleteCommand);
        addCommand(MessageForm.backCommand);
        setCommandListener(this);
	}
	
	public final void setSelectAction(Command action) {
		this.selectAction = action;
        setSelectCommand(action);
	}
	
	/**
	 * Called before showing list. Derived class should clear and fill the list
	 * in this method.
	 */
	public abstract void refreshItems();
	
	// dispatches list commands to the item handlers
    public final void commandAction(Command cmd, Displayable s) {
 	   // The platform select and the custom select action both open the item, so either way of
 	   // choosing a row works.
 	   if (cmd == List.SELECT_COMMAND || cmd == selectAction) {
		   int idx = getSelectedIndex();
		   // getSelectedIndex() returns -1 on an empty list, so this check keeps the handler from
		   // getting an invalid index.
		   if (idx >= 0 && idx < size()) {
			   openItem(getSelectedIndex());
		   }
	   } else if (cmd == newCommand) {
		   addItem();
	   } else if (cmd == editCommand) {
		   int idx = getSelectedIndex();
		   if (idx >= 0 && idx < size()) {
		      editItem(idx);
		   }
	   } else if (cmd == deleteCommand) {
		   int idx = getSelectedIndex();
		   if (idx >= 0 && idx < size()) {
		      deleteItem(idx);
		   }
	   } else if (cmd == MessageForm.backCommand) {
		   goBack();
	   }
    }
	
	public final void show() {
		refreshItems();
		Main.show(this);
	}
	
	public final void showFrom(Navigable parent) {
		this.parent = parent;
		show();
	}
	
	public abstract void openItem(int idx);
	
	public abstract void editItem(int idx);
	
	public abstract void deleteItem(int idx);

	public abstract void addItem();
	
	public final void goBack() {
		parent.show();
	}
	   
}
