/*
 * MIDlet entry point: the first startApp call records the singleton instance and the Display, then
 * runs a BattleScreen on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GP extends MIDlet {
    public static GP instance = null;
    public static Display display;

    protected void startApp() throws MIDletStateChangeException {
        // The guard keeps a resume after pauseApp from starting a second BattleScreen thread.
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            BattleScreen screen = new BattleScreen(display);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
        notifyPaused();
    }

    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }
}
