/*
 * Shows a modal text-entry form and hands the typed text back to a caller that blocks until the
 * user finishes. waitForInput puts the form on the display and waits on the form's monitor;
 * commandAction checks the text on OK and calls notify, or on Back sets an empty result and
 * notifies, after which waitForInput restores returnCanvas and returns result. The type given at
 * construction sets the field's constraints, its first input mode and which characters OK accepts,
 * with rejected text kept in place behind an alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InputForm extends Form implements CommandListener {
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_DIGITS = 1;
    public static final byte TYPE_ALPHANUMERIC = 2;
    public static final byte TYPE_CHINESE_ALNUM = 3;
    Command confirmCommand = new Command("确定", Command.OK, 0);
    Command backCommand = new Command("返回", Command.BACK, 0);
    /**
     * One of the TYPE_ constants; TYPE_NONE and unknown values skip the character check.
     */
    int inputType;
    TextField textField;
    Display display;
    Canvas returnCanvas;
    /**
     * Text returned by waitForInput: the field's text on an accepted OK, or an empty string on
     * Back.
     */
    String result;

    /**
     * The initial text shows the length limit where the field takes it: not in a digits field, nor
     * in one shorter than the hint.
     */
    public InputForm(String title, String prompt, int maxLength, int type, Display display, Canvas returnCanvas) {
        super(title);
        this.display = display;
        this.returnCanvas = returnCanvas;
        inputType = type;
        // maxLength 8 gives a 3-character hint that fits, while maxLength 2 leaves the field
        // empty. The hint becomes the field's text, not a label, so getString returns it unless
        // edited.
        String hint = "限" + maxLength + "字";
        textField = new TextField(null, type == TYPE_DIGITS || hint.length() > maxLength ? null : hint,
                maxLength, type == TYPE_DIGITS ? TextField.NUMERIC : TextField.ANY);
        // Digits start in the full-width digit mode, alphanumerics in Latin and the rest in Hanzi.
        textField.setInitialInputMode(type == TYPE_DIGITS ? "IS_FULLWIDTH_DIGITS"
                : (type == TYPE_ALPHANUMERIC ? "IS_LATIN_DIGITS" : "IS_SIMPLIFIED_HANZI"));
        // A height of -1 leaves the height to the implementation.
        textField.setPreferredSize(120, -1);
        append(prompt);
        append(textField);
        addCommand(confirmCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public InputForm(String title, String prompt, String initialValue, int maxLength, int type, Display display, Canvas returnCanvas) {
        this(title, prompt, maxLength, type, display, returnCanvas);
        // Replaces any hint the other constructor put in the field.
        textField.setString(initialValue);
    }

    public String waitForInput() {
        display.setCurrent(this);
        // Waits on the same lock commandAction takes before calling notify.
        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }
        // Reached after notify or an interrupt; an interrupt returns whatever result already
        // holds.
        display.setCurrent(returnCanvas);
        return result;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == confirmCommand) {
            boolean invalid = false;
            String value = textField.getString();
            String errorMessage = "";
            switch (inputType) {
                case TYPE_ALPHANUMERIC:
                    // Scans from the end and stops at the first character outside 0-9, a-z and
                    // A-Z; an empty string passes.
                    for (int i = value.length() - 1; i >= 0; i--) {
                        if ((value.charAt(i) < '0' || value.charAt(i) > '9')
                                && (value.charAt(i) < 'a' || value.charAt(i) > 'z')
                                && (value.charAt(i) < 'A' || value.charAt(i) > 'Z')) {
                            errorMessage = "不能输入数字和英文以外的字符！";
                            invalid = true;
                            break;
                        }
                    }
                    break;
                case TYPE_CHINESE_ALNUM:
                    // Also accepts U+4E00 to U+9FA5, the CJK unified ideographs block.
                    for (int i = value.length() - 1; i >= 0; i--) {
                        if ((value.charAt(i) < '0' || value.charAt(i) > '9')
                                && (value.charAt(i) < 'a' || value.charAt(i) > 'z')
                                && (value.charAt(i) < 'A' || value.charAt(i) > 'Z')
                                && (value.charAt(i) < '一' || value.charAt(i) > '龥')) {
                            errorMessage = "只能输入数字、英文和中文字符！";
                            invalid = true;
                            break;
                        }
                    }
                    break;
                case TYPE_DIGITS:
                    for (int i = value.length() - 1; i >= 0; i--) {
                        if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                            errorMessage = "不能输入非数字字符！";
                            invalid = true;
                            break;
                        }
                    }
                    break;
            }
            // Rejected text stays in the field and the caller keeps waiting.
            if (invalid) {
                showError(errorMessage);
            } else {
                result = textField.getString();
                synchronized (this) {
                    notify();
                }
            }
        } else if (command == backCommand) {
            result = "";
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * When dismissed, the alert returns the display to this form.
     */
    private void showError(String message) {
        display.setCurrent(new Alert("", message, null, AlertType.INFO), this);
    }
}
