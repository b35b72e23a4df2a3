/*
 * Lists the recorded intervals of the session's current camera on the date chosen in the save
 * form. loadIntervals(null) sends an ARCH_GET_INTERVALSREC request and shows a waiting line. The
 * session later passes the server reply to loadIntervals, which replaces the list with one row per
 * interval. Selecting a row opens the video view at that date plus the row's first eight
 * characters.
 */
package unnamed;

import app.Main;

import common.Msg;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class IntervalList extends SimpleList implements Navigable, CommandListener {
	
	private Navigable parent;
	private ClientSession session;
	/**
	 * True only while the rows are real intervals rather than a waiting or no-records line, so
	 * selection is ignored otherwise.
	 */
	private boolean hasIntervals;
	
	private String date;
	private Channel camera;
	
	public IntervalList(ClientSession session) {
		super(Main.strings.lookup("rl.name"), Choice.IMPLICIT);
		this.session = session;
		hasIntervals = false;
		addCommand(MessageForm.backCommand);
		setCommandListener(this);
	}
	
	public final void commandAction(Command cmd, Displayable s) {
		if (cmd == List.SELECT_COMMAND) {
			if (hasIntervals)
				openInterval();
		}
		else if (cmd == MessageForm.backCommand) {
			goBack();
		}
	}
	
	private void openInterval() {
		int idx = getSelectedIndex();
		StringBuffer date = new StringBuffer();
		// The start point is the stored date, a space, then the first 8 characters of the selected
		// row.
		date.append(this.date).append(' ').append(getString(idx).substring(0, 8));
		session.videoView.open(session.controller.current, date.toString());
		session.videoView.showWith(this);
	}
	
	public final void loadIntervals(Msg msg) {
		if (msg == null) {
			String date = this.session.controller.saveForm.getFormattedDate(true, false);
			// A request is sent only when the date or camera differs from the last one, so
			// reopening with the same choice keeps the loaded list.
			if (this.date == null || camera == null || !this.date.equals(date) || 
					!camera.id.equals(session.controller.current.id)) {
				hasIntervals = false;
				deleteAll();
				this.date = date;
				this.camera = session.controller.current;
				setTitle(this.date + " " + Main.strings.lookup("rl.name"));
				append(Main.strings.lookup("rl.wait") + camera.name + "...", null);
				Msg requestIntervalsRec = new Msg("CAM", camera.id, "ARCH_GET_INTERVALSREC");
				requestIntervalsRec.setParam("date", this.date);
				session.send(requestIntervalsRec);
			}
		} else if (this.date != null && this.camera != null) {
			hasIntervals = false;
			deleteAll();
			String intervals = msg.getParam("intervals");
			int len = intervals.length();
			if (len > 0) {
				hasIntervals = true;
				// each interval takes 18 characters
				for (int i = 0; i < len; i += 18)
					append(intervals.substring(i, i + 18), null);
			} else {
				append(Main.strings.lookup("rl.norecs") + camera.name, null);
			}
		}
		// Selecting the first row leaves a valid index for openInterval() to read.
		if (size() > 0) {
			setSelectedIndex(0, true);
		}
	}
	
	private void goBack() {
		parent.show();
	}

	public final void show() {
		Main.show(this);
	}
	
	public final void showFrom(Navigable parent) {
		this.parent = parent;
		show();
	}
	
}
