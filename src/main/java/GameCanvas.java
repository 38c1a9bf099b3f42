/*
 * Runs the game's display, frame timing, key input and music through one shared canvas and a set
 * of static fields. Game code draws into the off-screen buffer through bufferGraphics, then
 * flushFrame paints that buffer at offsetX/offsetY, moved for one paint by a shake or revealed
 * step by step by a transition. Key events set bits in keyState, and the game loop calls pollKeys
 * once per frame to turn them into just-pressed edges. Sounds are MIDI players built from one
 * packed resource, and hideNotify and showNotify pause drawing and stop and replay the current
 * sound.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends FullCanvas {
    /**
     * Top of the 0 to 100 scale that VolumeControl.setLevel takes; volume starts at this level.
     */
    public static final int MAX_VOLUME = 100;

    public  static int screenWidth;
    public  static int screenHeight;
    /**
     * Screen position where paint places the buffer's top-left corner.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Set by hideNotify and cleared by showNotify; while it is true, flushFrame spins instead of
     * painting.
     */
    public static boolean paused = false;

    private static GameCanvas instance = null;

    public static Image buffer = null;
    public static Graphics bufferGraphics;
    public static Random random = new Random();

    /**
     * Scheduled time of the current frame in milliseconds, advanced in fixed steps rather than
     * read from the clock, so a late frame shortens the next wait.
     */
    private static long frameTime = 0;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int frameCount = 0;

    public static long frameStart = 0;
    /**
     * When false, paint draws only while transitioning is set, using transitionType and
     * transitionStep; with both false nothing is drawn.
     */
    public static boolean drawNormal = true;
    public static boolean transitioning = false;
    public static int transitionType = 0;
    public static int transitionStep = 0;

    /**
     * One bit per logical key, so held keys combine in one int; UP and FIRE held together give
     * 0x0101.
     */
    public static final int KEY_UP = 0x0001;
    public static final int KEY_3 = 0x0002;
    public static final int KEY_RIGHT = 0x0004;
    public static final int KEY_9 = 0x0008;
    public static final int KEY_DOWN = 0x0010;
    public static final int KEY_7 = 0x0020;
    public static final int KEY_LEFT = 0x0040;
    public static final int KEY_1 = 0x0080;
    public static final int KEY_FIRE = 0x0100;
    public static final int KEY_POUND = 0x0200;
    public static final int KEY_0 = 0x0400;
    public static final int KEY_STAR = 0x0800;
    public static final int KEY_ACTION_A = 0x1000;
    public static final int KEY_ACTION_B = 0x2000;
    /**
     * keyState holds keys currently down, lastKeyState is keyState as of the last poll,
     * keysPressed holds keys that went down between the last two polls, and keysReleased holds
     * keys released before any poll saw them.
     */
    private static int keyState = 0;
    private static int keysPressed = 0;
    private static int lastKeyState = 0;
    private static int keysReleased = 0;
    public static boolean altControls = false;

    public static String[] soundNames;
    public static byte volume = MAX_VOLUME;
    /**
     * Slots in soundPlayers; SOUND_2 and SOUND_2B share slot 2.
     */
    public  static final int SOUND_6 = 6;
    public  static final int SOUND_2 = 2;
    public  static final int SOUND_2B = 2;
    public  static final int SOUND_3 = 3;
    public  static final int SOUND_4 = 4;
    public  static final int SOUND_5 = 5;
    public  static final int SOUND_0 = 0;
    public  static final int SOUND_1 = 1;
    public  static final int SOUND_7 = 7;

    /**
     * Slot of the sound last asked for, or -1 for none; stopSound leaves it set so showNotify can
     * replay it.
     */
    private static int currentSoundId = -1;
    private static final String SOUND_RESOURCE = "/sa.bin";
    private static Player[] soundPlayers = new Player[8];

    /**
     * Call before the first wait: frameTime starts at 0, so without this every deadline lies in
     * the past and each wait returns at once.
     */
    public static void resetFrameTimer() {
        frameTime = System.currentTimeMillis();
        frameStart = frameTime;
    }

    /**
     * Advances the schedule by 100 ms and yields until the clock reaches it, about 10 frames per
     * second; when the loop is behind, it returns at once so later frames catch up.
     */
    public static void waitForNextFrame() {
        frameTime += 100;
        while (frameTime > System.currentTimeMillis()) {
            Thread.yield();
        }
    }

    /**
     * Same schedule with a custom duration, sleeping instead of yielding; with frameTime 1000 and
     * the clock at 1020, sleepFrame(50) sleeps about 30 ms.
     */
    public static void sleepFrame(int milliseconds) {
        frameTime += milliseconds;
        if (frameTime > System.currentTimeMillis()) {
            try {
                Thread.sleep(frameTime - System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Creates the off-screen buffer that all drawing goes through; reached only through
     * getInstance.
     */
    private GameCanvas(int width, int height, int x, int y) {
        try {
            buffer = Image.createImage(width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        bufferGraphics = buffer.getGraphics();
        screenWidth = width;
        screenHeight = height;
        offsetX = x;
        offsetY = y;
    }

    /**
     * Replaces the buffer with a new blank image; screenWidth and screenHeight keep their old
     * values.
     */
    public void resizeBuffer(int width, int height) {
        buffer = null;
        bufferGraphics = null;
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        fillBuffer(0);
    }

    /**
     * Only the first call's arguments take effect; later calls return the existing canvas
     * unchanged.
     */
    public static GameCanvas getInstance(int width, int height, int x, int y) {
        if (instance == null) {
            instance = new GameCanvas(width, height, x, y);
        }
        return instance;
    }

    /**
     * repaint only queues a paint; serviceRepaints makes this return after paint has run, so the
     * caller's next drawing does not overlap the buffer being shown.
     */
    public void flushFrame() {
        while (paused) {
            Thread.yield();
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Paints at once with the buffer displaced; paint then resets both amounts to 0, so each shake
     * lasts a single paint.
     */
    public void setShake(int xAmount, int yAmount) {
        shakeX = xAmount;
        shakeY = yAmount;
        repaint();
        serviceRepaints();
    }

    /**
     * transitionStep is the progress: on a 240-pixel-wide screen, step 8 uncovers the whole buffer
     * in each of cases 0 to 4, e.g. case 0 draws at offsetX - 240 + 30 × 8 = offsetX. Clip
     * rectangles are in screen coordinates and ignore offsetX; other transition types draw
     * nothing.
     */
    protected void paint(Graphics g) {
        if (drawNormal) {
            if (shakeX == 0 && shakeY == 0) {
                g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(buffer, offsetX + shakeX, offsetY + shakeY, Graphics.TOP | Graphics.LEFT);
                shakeX = 0;
                shakeY = 0;
            }
        } else if (transitioning) {
            switch (transitionType) {
                case 0:
                    // Slides the buffer in from the left edge, 30 pixels per step.
                    g.drawImage(buffer, offsetX - screenWidth + (30 * transitionStep), offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    // Fifteen 16-pixel columns span 240 pixels, each uncovered from its left edge
                    // by 2 pixels per step.
                    for (int i = 0; i < 15; i++) {
                        g.setClip(16 * i, 0, 2 * transitionStep, screenHeight);
                        g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 2:
                    // A window centred on the screen that widens by 15 pixels on each side per
                    // step.
                    g.setClip((screenWidth >> 1) - (15 * transitionStep), 0, 30 * transitionStep, screenHeight);
                    g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    for (int i = 0; i < 15; i++) {
                        // Each column grows outward from its centre at 16i + 8, one pixel each
                        // side per step; step 3 shows x 5 to 10 of the first column.
                        g.setClip((16 * i) + 8 - transitionStep, 0, 2 * transitionStep, screenHeight);
                        g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 4:
                    // Each half is clipped to itself while its copy of the buffer slides in from
                    // the centre line, 15 pixels per step: the left copy moves left, the right
                    // copy moves right.
                    g.setClip(0, 0, screenWidth >> 1, screenHeight);
                    g.drawImage(buffer, offsetX + (screenWidth >> 1) - (15 * transitionStep), offsetY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(screenWidth >> 1, 0, screenWidth >> 1, screenHeight);
                    g.drawImage(buffer, offsetX + (screenWidth >> 1) - screenWidth + (15 * transitionStep), offsetY, Graphics.TOP | Graphics.LEFT);
                default:
                    break;
            }
        }
    }

    public static void pollKeys() {
        // Edge detection, e.g. last 0x0010 and now 0x0110 gives 0x0100; a second call in the same
        // frame empties keysPressed.
        keysPressed = ~lastKeyState & keyState;
        lastKeyState = keyState;
    }

    public static void refreshKeys() {
        keysPressed = ~lastKeyState & keyState;
        lastKeyState = keyState;
    }

    /**
     * Drops keys whose release keyReleased deferred; call after pollKeys so their press has
     * already been reported.
     */
    public static void clearReleasedKeys() {
        keyState &= ~keysReleased;
        keysReleased = 0;
    }

    protected void keyPressed(int keyCode) {
        // Unknown key codes map to 0 and leave keyState unchanged.
        keyState |= keyCodeToMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // If the last poll saw the key down, it is cleared now; otherwise it stays down so the
        // next poll still reports a press made and ended between polls, and clearReleasedKeys
        // removes it afterwards.
        if ((lastKeyState & keyCodeToMask(keyCode)) != 0) {
            keyState &= ~keyCodeToMask(keyCode);
        } else {
            keysReleased |= keyCodeToMask(keyCode);
        }
    }

    /**
     * True while any bit of keyMask is down, whether or not a poll has run.
     */
    public static boolean isKeyHeld(int keyMask) {
        return (keyState & keyMask) != 0;
    }

    public static boolean isKeyJustPressed(int keyMask) {
        return (keysPressed & keyMask) != 0;
    }

    public void fillBuffer(int color) {
        bufferGraphics.setColor(color);
        // Fills a fixed 240 by 320 area from the buffer's corner, whatever the buffer's size.
        bufferGraphics.fillRect(0, 0, 240, 320);
    }

    public void fillBufferRgb(int r, int g, int b) {
        bufferGraphics.setColor(r, g, b);
        bufferGraphics.fillRect(0, 0, 240, 320);
    }

    public static void waitForKeyPress() {
        // A key pressed since the last poll ends the wait at once; the final poll moves the ending
        // press into lastKeyState so callers do not see it again as just pressed.
        pollKeys();
        while (!isAnyKeyPressed() && !isActionPressed() && !isConfirmPressed()) {
            pollKeys();
            Thread.yield();
        }
        pollKeys();
    }

    public static int absInt(int value) {
        return value < 0 ? -value : value;
    }

    public static boolean hasKeyState() {
        return keyState != 0;
    }

    // Every key mask below the two soft keys (KEY_UP through KEY_STAR)
    public static boolean isAnyKeyPressed() {
        return isKeyJustPressed(4095);
    }

    /**
     * Positive codes are the character values of the digits, '#' and '*', with 2, 4, 6, 8 and 5
     * doubling as the directions and fire; negative codes are device keys. Anything else gives 0.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case 56:
            case -2:
                return KEY_DOWN;
            case 50:
            case -1:
                return KEY_UP;
            case 52:
            case -3:
                return KEY_LEFT;
            case 54:
            case -4:
                return KEY_RIGHT;
            case 53:
            case -5:
            case -20:
            case 20:
                return KEY_FIRE;
            case 21:
            case -21:
            case -6:
                return KEY_ACTION_A;
            case 22:
            case -22:
            case -7:
                return KEY_ACTION_B;
            case 35:
                return KEY_POUND;
            case 42:
                return KEY_STAR;
            case 48:
                return KEY_0;
            case 49:
                return KEY_1;
            case 51:
                return KEY_3;
            case 55:
                return KEY_7;
            case 57:
                return KEY_9;
        }
        return 0;
    }

    public static boolean isActionPressed() {
        // altControls swaps the action keys; the one not used here counts as confirm in
        // isConfirmPressed.
        if (altControls) {
            return isKeyJustPressed(KEY_ACTION_A);
        }
        return isKeyJustPressed(KEY_ACTION_B);
    }

    public static boolean isConfirmPressed() {
        int secondaryAction = 0;
        if (altControls) {
            secondaryAction = KEY_ACTION_B;
        } else {
            secondaryAction = KEY_ACTION_A;
        }
        // Fire always confirms, along with whichever action key isActionPressed does not use.
        return isKeyJustPressed(KEY_FIRE | secondaryAction);
    }

    public static void setAltControls(boolean enabled) {
        altControls = enabled;
    }

    public static boolean isLeftPressed() {
        return isKeyJustPressed(KEY_LEFT);
    }

    public static boolean isRightPressed() {
        return isKeyJustPressed(KEY_RIGHT);
    }

    public static boolean isUpPressed() {
        return isKeyJustPressed(KEY_UP);
    }

    public static boolean isDownPressed() {
        return isKeyJustPressed(KEY_DOWN);
    }

    public static boolean isFirePressed() {
        return isKeyJustPressed(KEY_FIRE);
    }

    /**
     * Both bounds are inclusive and may come in either order: randomRange(5, 2) swaps to 2..5 and
     * returns |n| % 4 + 2.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        return (absInt(random.nextInt()) % (max - min + 1)) + min;
    }

    public static void loadAllSounds() {
        try {
            DataInputStream in = new DataInputStream(SOUND_RESOURCE.getClass().getResourceAsStream(SOUND_RESOURCE));

            // Layout: an int count, that many int offsets, then the sounds back to back, sound i
            // spanning offsets[i] to offsets[i + 1].
            int soundCount = in.readInt();
            int[] offsets = new int[soundCount];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }

            soundPlayers = new Player[8];
            // Reads slots 0 to 6 using offsets[i + 1], so the file needs at least eight offsets;
            // slot 7 stays empty for playSound to load on demand.
            for (int i = 0; i < 7; i++) {
                byte[] soundData = new byte[offsets[i + 1] - offsets[i]];
                in.readFully(soundData);
                InputStream stream = new ByteArrayInputStream(soundData);
                soundPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                stream.close();
                stream = null;
                soundData = null;
            }
            in.close();
            in = null;
        } catch (Exception ex) {
            System.out.println("loadSound: /sa.bin");
        }
    }

    /**
     * Opens a fresh stream, skips soundId × 2 bytes, reads a 16-bit count and skips that many
     * bytes, then gives the rest to the player; soundId 3 skips 6 bytes before the count.
     */
    private static void loadSound(int soundId) {
        try {
            DataInputStream in = new DataInputStream(SOUND_RESOURCE.getClass().getResourceAsStream(SOUND_RESOURCE));
            in.skip(soundId << 1);
            in.skip(in.readUnsignedShort());
            soundPlayers[soundId] = Manager.createPlayer(in, "audio/midi");
            soundPlayers[soundId].realize();
            soundPlayers[soundId].prefetch();
            in.close();
            in = null;
        } catch (Exception ex) {
            System.out.println("loadSound: soundID=" + soundId);
        }
    }

    public static void playSound(int soundId, int loopCount) {
        // With the volume muted or no sound requested, the playing sound stops and the id is still
        // recorded so that showNotify can resume the right sound once the canvas returns.
        if (volume <= 0 || soundId == -1) {
            stopSound();
            currentSoundId = soundId;
            return;
        }

        try {
            if (soundId != currentSoundId) {
                stopSound();
            }
            currentSoundId = soundId;
            if (soundPlayers[currentSoundId] == null) {
                loadSound(currentSoundId);
            }
            // Player.setLoopCount is not allowed on a started player, so a sound already playing
            // is stopped first.
            if (soundPlayers[currentSoundId].getState() == Player.STARTED) {
                soundPlayers[currentSoundId].stop();
            }
            soundPlayers[currentSoundId].setLoopCount(loopCount);
            // Saved so showNotify can replay with the same loop count.
            GameCanvas.loopCount = loopCount;
            // Volume is applied on every start; a player without a VolumeControl plays at its own
            // level.
            VolumeControl vc = (VolumeControl) ((Controllable) soundPlayers[currentSoundId]).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            soundPlayers[currentSoundId].start();
        } catch (Exception ex) {
            System.out.println("playSound: soundID=" + soundId);
        }
    }

    static int loopCount = -1;

    /**
     * Stops, deallocates and closes the player, then empties its slot so the next playSound
     * reloads it; currentSoundId is kept.
     */
    public static void stopSound() {
        if (currentSoundId == -1) {
            return;
        }
        if (soundPlayers[currentSoundId] == null) {
            return;
        }
        try {
            if (soundPlayers[currentSoundId].getState() == Player.STARTED) {
                soundPlayers[currentSoundId].stop();
            }
            if (soundPlayers[currentSoundId].getState() == Player.PREFETCHED) {
                soundPlayers[currentSoundId].deallocate();
            }
            soundPlayers[currentSoundId].close();
            soundPlayers[currentSoundId] = null;
        } catch (Exception ex) {
            System.out.println("stopSound: m_currentSoundID=" + currentSoundId);
        }
    }

    /**
     * Unlike stopSound, keeps the player so a later start resumes it.
     */
    public static void pauseSound() {
        if (currentSoundId == -1) {
            return;
        }
        if (soundPlayers[currentSoundId] == null) {
            return;
        }
        try {
            if (soundPlayers[currentSoundId].getState() == Player.STARTED) {
                soundPlayers[currentSoundId].stop();
            }
        } catch (Exception ex) {
            System.out.println("pauseSound: m_currentSoundID=" + currentSoundId);
        }
    }

    protected void hideNotify() {
        paused = true;
        // Clearing keyState means keys held when the canvas is hidden do not stay down on return.
        keyState = 0;
        stopSound();
    }

    protected void showNotify() {
        if (paused) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
        paused = false;
        if (volume > 0) {
            // Replays the remembered sound; with currentSoundId -1, playSound only stops and
            // returns.
            playSound(currentSoundId, loopCount);
        }
    }
}
