/*
 * Lets the user enter a date and time and choose between listing recordings and playing back from
 * that moment. The text field starts at the current time and must match "yyyy.MM.dd HH:mm:ss" when
 * OK is pressed. A valid entry either loads and shows the interval list or opens the video view
 * for the camera currently selected in the session's controller, passing the date in "dd.MM.yy
 * HH:mm:ss" form. An invalid entry shows an error and stays on the form.
 */
package unnamed;

import app.Main;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class SaveForm extends BaseForm {
    private ChoiceGroup modeGroup;
    private TextField dateField;
    private ClientSession owner;

    public IntervalList intervalList;

    public SaveForm(ClientSession owner) {
        super(Main.strings.lookup("ad.name"));

        this.intervalList = new IntervalList(owner);
        this.owner = owner;

        modeGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        modeGroup.append(Main.strings.lookup("ad.m.recs"), null);
        modeGroup.append(Main.strings.lookup("ad.m.play"), null);
        modeGroup.setSelectedIndex(0, true);

        // Nineteen characters is exactly the length of "yyyy.MM.dd HH:mm:ss".
        dateField = new TextField(Main.strings.lookup("ad.date"), null, 19, TextField.NON_PREDICTIVE);

        append(dateField);
        append(modeGroup);

        // Prefills the field with the current time so the user only edits it.
        fillDate(null);

        addCommand(MessageForm.okCommand);
        addCommand(MessageForm.backCommand);
    }

    /**
     * Writes the date as "yyyy.MM.dd HH:mm:ss"; the year is appended unpadded and every other part
     * is padded to two digits.
     */
    private void fillDate(Date date) {
        Calendar calendar = Calendar.getInstance();

        if (date == null) {
            calendar.setTime(new Date());
        } else {
            calendar.setTime(date);
        }

        StringBuffer buffer = new StringBuffer();

        buffer.append(calendar.get(Calendar.YEAR));
        buffer.append('.');

        // Calendar months count from 0, so 1 is added; month value 2 is written as "03".
        appendPadded(buffer, calendar.get(Calendar.MONTH) + 1, 2);
        buffer.append('.');

        appendPadded(buffer, calendar.get(Calendar.DAY_OF_MONTH), 2);
        buffer.append(' ');

        appendPadded(buffer, calendar.get(Calendar.HOUR_OF_DAY), 2);
        buffer.append(':');

        appendPadded(buffer, calendar.get(Calendar.MINUTE), 2);
        buffer.append(':');

        appendPadded(buffer, calendar.get(Calendar.SECOND), 2);
        dateField.setString(buffer.toString());
    }

    /**
     * The date must be exactly 19 characters with the fixed separators. The year must be 1970–2069
     * and the day 1–31; the day is not checked against the length of the month. A non-numeric
     * field fails through isInRange.
     */
    private boolean isValidDate() {
        String date = dateField.getString();
        boolean valid = false;

        if ((date.length() == 19)
                && isInRange(date.substring(0, 4), 1970, 2069)
                && isInRange(date.substring(5, 7), 1, 12)
                && isInRange(date.substring(8, 10), 1, 31)
                && isInRange(date.substring(11, 13), 0, 23)
                && isInRange(date.substring(14, 16), 0, 59)
                && isInRange(date.substring(17, 19), 0, 59)
                && (date.charAt(4) == '.')
                && (date.charAt(7) == '.')
                && (date.charAt(10) == ' ')
                && (date.charAt(13) == ':')
                && (date.charAt(16) == ':')) {
            valid = true;
        }

        return valid;
    }

    /**
     * A parse failure, such as "ab" or an empty string, counts as out of range.
     */
    private static boolean isInRange(String string, int min, int max) {
        try {
            int value = Integer.parseInt(string);
            return (value >= min) && (value <= max);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reorders the field text from "yyyy.MM.dd HH:mm:ss" to "dd.MM.yy", optionally followed by "
     * HH:mm:ss". The substrings assume the 19-character layout, so a shorter text throws;
     * commandAction calls this only after isValidDate.
     */
    public final String getFormattedDate(boolean includeDate, boolean includeTime) {
        StringBuffer buffer = new StringBuffer();
        String dateStr = dateField.getString();

        if (includeDate) {
            buffer.append(dateStr.substring(8, 10));
            buffer.append('.').append(dateStr.substring(5, 7));
            buffer.append('.').append(dateStr.substring(2, 4));
        }

        if (includeTime) {
            buffer.append(' ').append(dateStr.substring(11));
        }

        return buffer.toString();
    }

    private static void appendPadded(StringBuffer buffer, int value, int maxLength) {
        // Picks a case by magnitude: 0 is zero, 1–9 is one digit, 10–99 is two digits, 100 and up
        // is three or more.
        int stage = (value < 100) ? ((value < 10) ? ((value == 0) ? 0 : 1) : 2) : 3;

        // With width 2, 7 gives "07" and 0 gives "00"; with width 3, 45 gives "045" and 7 gives
        // "007". Values of 100 or more are appended unpadded.
        switch (stage) {
            case 3:
                buffer.append(value);
                break;

            case 2:
                if (maxLength == 3) {
                    buffer.append('0');
                }
                buffer.append(value);
                break;

            case 1:
                if (maxLength == 3) {
                    buffer.append("00");
                } else {
                    buffer.append('0');
                }
                buffer.append(value);
                break;

            case 0:
            default:
                buffer.append((maxLength == 3) ? "000" : "00");
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == MessageForm.okCommand) {
            if (isValidDate()) {
                // Index 0 is the recordings entry, which lists intervals; index 1 starts playback
                // at the entered time.
                if (modeGroup.getSelectedIndex() == 0) {
                    intervalList.loadIntervals(null);
                    intervalList.showFrom(this);
                } else {
                    owner.videoView.open(owner.controller.current, getFormattedDate(true, true));
                    owner.videoView.showWith(this);
                }
            } else {
                showError(Main.strings.lookup("ad.err1"));
            }
        } else {
            // Every command other than OK is handled as Back by the base form.
            super.commandAction(MessageForm.backCommand, displayable);
        }
    }
}
