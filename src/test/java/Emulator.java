import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the MIDlet GP in a headless MicroEmulator inside the test JVM, started as
 * the real program starts it, and gives tests the device's keys and the game's pixels.
 * Surefire runs each test class in a JVM of its own (the game and the emulator are static).
 */
public class Emulator {
    /**
     * Starts the emulator and GP once per JVM and waits until the game has made its canvas and
     * shows something: the canvas, or at a new game the pet's InputForm right after it. Tests
     * then waitFor what they expect.
     */
    public static synchronized Displayable start() throws InterruptedException {
        if (GP.instance == null) {
            // Returns once GP.startApp has returned; the game goes on in its own thread.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "GP"});
        }
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.buffer == null && System.currentTimeMillis() < end) Thread.sleep(20);
        return waitFor(Displayable.class, 30000);
    }

    /** Waits until the Display shows a Displayable of this type, and returns it. */
    public static Displayable waitFor(Class type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            sync();
            Displayable d = GP.display.getCurrent();
            if (type.isInstance(d) && d.isShown()) return d;
            if (System.currentTimeMillis() > end) throw new AssertionError("not shown: " + type.getName() + ", current: " + d);
            Thread.sleep(20);
        }
    }

    /**
     * Presses a device key by its MIDP key code (-1..-4 arrows, -5 FIRE, -6/-7 soft keys, '0'..'9',
     * '*', '#'), as the emulator's window does: on a Form or Alert a soft key runs its Command.
     */
    public static void press(int keyCode) throws InterruptedException {
        input().buttonPressed(button(keyCode), '\0');
        sync();
    }

    /** Releases a key; the device delivers the release about 50 ms later. */
    public static void release(int keyCode) throws InterruptedException {
        input().buttonReleased(button(keyCode), '\0');
        Thread.sleep(80);
        sync();
    }

    /** Presses, holds for the given time so that the game loop sees the key, and releases. */
    public static void tap(int keyCode, long holdMillis) throws InterruptedException {
        press(keyCode);
        Thread.sleep(holdMillis);
        release(keyCode);
    }

    /** One pixel of the game's frame buffer, 0xAARRGGBB. */
    public static int pixel(int x, int y) {
        int[] p = new int[1];
        GameCanvas.buffer.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** Waits until the device's event queue has handled every event put into it so far. */
    public static void sync() throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            GP.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) done.wait(100);
        }
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == keyCode) return b;
        }
        throw new IllegalArgumentException("no device key " + keyCode);
    }
}
