/*
 * Lets the user pick a moment in the archive as a fixed-format date-time text and one of two
 * modes. init fills the text field from a Date. On OK the field is checked against the layout
 * YYYY.MM.DD hh:mm:ss, and the form then either hands over to its IntervalsList to request the
 * recorded intervals for that day, or starts archive playback on the session's monitor. Other
 * screens read the chosen moment through toString(boolean,boolean), so the field's fixed layout is
 * a contract shared with them.
 */
package gui.connect;

import app.Main;
import app.session.Session;

import gui.EditableForm;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import unnamed.MessageForm;

public class DateSelectorForm extends EditableForm {

    /**
     * Exclusive choice where index 0 means list the recorded intervals and index 1 means play from
     * the entered time; commandAction branches on that index.
     */
    private ChoiceGroup modeChoice;
    private TextField dateField;
    private Session session;
    /**
     * Created once with the form and reused, so the date and camera it cached from its last
     * request carry over between visits.
     */
    public IntervalsList intervalsList;	// List of archive record intervals
    
    public DateSelectorForm(Session session) {
        super(Main.resource.get("ad.name"));
        intervalsList=new IntervalsList(session);
        this.session=session;
        modeChoice=new ChoiceGroup(null,ChoiceGroup.EXCLUSIVE);
        modeChoice.append(Main.resource.get("ad.m.recs"),null);
        modeChoice.append(Main.resource.get("ad.m.play"),null);
        modeChoice.setSelectedIndex(0,true);
        // The maximum size of 19 is exactly the length of the YYYY.MM.DD hh:mm:ss layout that
        // isValidDate requires.
        dateField=new TextField(Main.resource.get("ad.date"), null, 19,
                       TextField.ANY | TextField.NON_PREDICTIVE);
        append(dateField);
        append(modeChoice);
        // Fills the field with the current time so the form never opens empty.
        init(null);
        addCommand(MessageForm.okCommand);
        addCommand(MessageForm.backCommand);
    }
    
    /**
     * Initializes the date field.
     * @param defValue default date, current date if null
     */
    public void init(Date defValue) {
        Calendar cal=Calendar.getInstance();
        // A null default falls back to the current moment.
        cal.setTime(defValue==null? new Date(): defValue);
        StringBuffer buf=new StringBuffer();
        // The year is appended without padding, and isValidDate only accepts four-digit years from
        // 1970 to 2069.
        buf.append(cal.get(Calendar.YEAR));
        buf.append('.');
        // Calendar months start at zero, hence the +1, so month index 2 is written as 03.
        appendPadded(buf,cal.get(Calendar.MONTH)+1,2);
        buf.append('.');
        appendPadded(buf,cal.get(Calendar.DAY_OF_MONTH),2);
        buf.append(' ');
        appendPadded(buf,cal.get(Calendar.HOUR_OF_DAY),2);
        buf.append(':');
        appendPadded(buf,cal.get(Calendar.MINUTE),2);
        buf.append(':');
        appendPadded(buf,cal.get(Calendar.SECOND),2);
        dateField.setString(buf.toString());
    }
    
    /**
     * Checks if the contents of the date field are a valid date.
     * @return TRUE if valid
     */
    private boolean isValidDate() {
        String value=dateField.getString();
        // Each part is parsed at a fixed offset: year 0-3, month 5-6, day 8-9, hour 11-12, minute
        // 14-15, second 17-18, with separators at 4, 7, 10, 13 and 16. The length test runs first,
        // so no substring can run past the end.
        return value.length()==19
               && inRange(value.substring(0,4),1970,2069)
               && inRange(value.substring(5,7),1,12)
               && inRange(value.substring(8,10),1,31)
               && inRange(value.substring(11,13),0,23)
               && inRange(value.substring(14,16),0,59)
               && inRange(value.substring(17,19),0,59)
               && value.charAt(4)=='.' && value.charAt(7)=='.'
               && value.charAt(10)==' ' && value.charAt(13)==':' && value.charAt(16)==':';
    }
    
    private boolean inRange(String str,int min,int max) {
        try{
            // Any parse failure, such as letters in a numeric slot, counts as out of range.
            int num=Integer.parseInt(str);
            return num>=min && num<=max;
        }catch(Exception ex){
            return false;
        }
    }
    
    /**
     * Generates string representation of the date field.
     * @param showDate include date
     * @param showTime include time
     * @return string representation
     */
    public String toString(boolean showDate,boolean showTime) {
        StringBuffer buf=new StringBuffer();
        String value=dateField.getString();
        // Turns the stored year-first text into day-first with a two-digit year: YYYY.MM.DD
        // becomes DD.MM.YY, keeping only the last two year digits. Expects the field to hold a
        // valid 19-character value.
        if (showDate)
            buf.append(value.substring(8,10)).append('.').append(value.substring(5,7))
               .append('.').append(value.substring(2,4));
        // The time is copied from offset 11 as hh:mm:ss, so with both flags the result reads
        // DD.MM.YY hh:mm:ss.
        if (showTime){
            buf.append(' ');
            buf.append(value.substring(11));
        }
        return buf.toString();
    }
    
    // Appends val zero-padded to 2 or 3 digits; a zero value becomes "00" or "000"
    private static void appendPadded(StringBuffer buf,int val,int digits) {
        // vd is the digit count of val, with zero as its own case: 7 gives 1, 45 gives 2, 123
        // gives 3. Three or more digits are appended as they are, so 1234 stays 1234.
        int vd=val<100? (val<10?(val==0?0:1):2):3;
        if (vd==3)
            buf.append(val);
        else if (vd==2){
            if (digits==3)
                buf.append('0');
            buf.append(val);
        }else if (vd==1){
            if (digits==3)
                buf.append("00");
            else
                buf.append('0');
            // One-digit values get one or two leading zeros: 7 becomes "07" with two digits and
            // "007" with three.
            buf.append(val);
        }else{
            if (digits==3)
                buf.append("000");
            else
                buf.append("00");
        }
    }

    public void commandAction(Command cmd,Displayable dsp) {
        if (cmd==MessageForm.okCommand){
            if (isValidDate()){
                if (modeChoice.getSelectedIndex()==0){
                    // The list sends no new request when the date and camera match its previous
                    // one.
                    intervalsList.init(null); // Send request for getting intervals to server
                    intervalsList.activate(this);
                }else{ // Play video from selected date
                    // Plays from the entered moment on the camera chosen in the mode menu, passing
                    // the time as DD.MM.YY hh:mm:ss.
                    session.monitor.init(session.modeMenu.cam,toString(true,true));
                    session.monitor.activate(this);
                }
            }else
                showError(Main.resource.get("ad.err1"));
        }else
            super.commandAction(MessageForm.backCommand,dsp);
    }
}
