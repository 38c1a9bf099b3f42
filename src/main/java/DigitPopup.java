/*
 * Keeps up to 30 floating number popups in a shared static slot array and animates them one frame
 * per updateAndDraw call. spawn fills a free slot, and updateAndDraw draws each live entry with
 * one of three BattleScreen digit strips, moves it and counts its life down until the slot is
 * cleared. isEmpty reports whether any slot is still occupied.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DigitPopup {
    private int value;
    private int velocityX;
    private int velocityY;
    private int life;
    private int posX;
    private int posY;
    /**
     * Shared by all callers; a null entry is a free slot, and the loops use the literal 30 as its
     * length.
     */
    public static DigitPopup[] slots = new DigitPopup[30];
    public static final int SENTINEL = -3;

    private DigitPopup(int value, int x, int y, int vx, int vy, int life) {
        this.value = value;
        this.posX = x;
        this.posY = y;
        this.velocityX = vx;
        this.velocityY = vy;
        this.life = life;
    }

    /**
     * Takes the lowest-index null slot; when all 30 are occupied the call returns without storing
     * anything.
     */
    public static void spawn(int value, int x, int y, int vx, int vy, int life) {
        for (int i = 0; i < 30; i++) {
            if (slots[i] == null) {
                slots[i] = new DigitPopup(value, x, y, vx, vy, life);
                return;
            }
        }
    }

    public static boolean isEmpty() {
        boolean empty = true;
        for (int i = 0; i < 30; i++) {
            if (slots[i] != null) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    public static void updateAndDraw(Graphics g) {
        for (int i = 0; i < 30; i++) {
            // Only entries with life zero or above are drawn and advanced.
            if (slots[i] != null && slots[i].life >= 0) {
                // Zero down to -499 uses the medium strip, -500 and below the small one, positive
                // values the large one; each helper draws the absolute value.
                if (slots[i].value <= 0 && slots[i].value > -500) {
                    drawMediumDigits(g, slots[i].posX, slots[i].posY, slots[i].value);
                } else if (slots[i].value <= -500) {
                    drawSmallDigits(g, slots[i].posX, slots[i].posY, slots[i].value);
                } else {
                    drawLargeDigits(g, slots[i].posX, slots[i].posY, slots[i].value);
                }
                slots[i].posX += slots[i].velocityX;
                slots[i].posY += slots[i].velocityY;

                // Screen y grows downward, so a vertical speed of 6 moves the popup 6, 3, 0, -3
                // pixels on successive frames.
                slots[i].velocityY -= 3;
                // Life is counted after drawing, so a popup spawned with life 2 is drawn on three
                // frames.
                slots[i].life--;
                if (slots[i].life < 0) {
                    removeSlot(i);
                }
            }
        }
    }

    private static void drawSmallDigits(Graphics g, int x, int y, int value) {
        if (value < 0) {
            value = -value;
        }
        // index is the digit count, capped at four.
        int index = 1;
        int x1 = -2;
        int[] digits = {0, 0, 0, 0};
        if (value >= 10) {
            index = 2;
        }
        if (value >= 100) {
            index = 3;
        }
        if (value >= 1000) {
            index = 4;
        }
        // Ones first: for 347 these steps give 7, 40 and 300, which the divisions below reduce to
        // 7, 4, 3.
        digits[0] = value % 10;
        digits[1] = value % 100 - digits[0];
        digits[2] = (value % 1000 - digits[1]) - digits[0];
        digits[3] = value / 1000;
        digits[1] = digits[1] / 10;
        digits[2] = digits[2] / 100;
        Image digitsImage = BattleScreen.smallDigits;
        // draw from the most significant digit, left to right
        for (int digit = index - 1; digit >= 0; digit--) {
            // x1 starts at -2, so the first digit sits 38 pixels left of x.
            int drawX = x + x1++ * 19;
            g.setClip(drawX, y, 16, 18);
            // Shifting the strip left by digit*16 puts that digit's cell under the clip window;
            // digit 3 shows columns 48 to 63.
            g.drawImage(digitsImage, drawX - (digits[digit] * 16), y, 0);
        }
        // Reset to a full-screen clip so later drawing is not confined to the last digit cell.
        g.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
        digitsImage = null;
    }

    private static void drawMediumDigits(Graphics g, int x, int y, int value) {
        if (value < 0) {
            value = -value;
        }
        int index = 1;
        int x1 = -1;
        int[] digits = {0, 0, 0, 0};
        if (value >= 10) {
            index = 2;
        }
        if (value >= 100) {
            index = 3;
        }
        if (value >= 1000) {
            index = 4;
        }
        digits[0] = value % 10;
        digits[1] = value % 100 - digits[0];
        digits[2] = (value % 1000 - digits[1]) - digits[0];
        digits[3] = value / 1000;
        digits[1] = digits[1] / 10;
        digits[2] = digits[2] / 100;
        Image digitsImage = BattleScreen.mediumDigits;
        // draw from the most significant digit, left to right
        for (int digit = index - 1; digit >= 0; digit--) {
            // Cells are 17 pixels apart; the 12x16 window shows strip columns from digit*12.
            int drawX = x + x1++ * 17;
            g.setClip(drawX, y, 12, 16);
            g.drawImage(digitsImage, drawX - (digits[digit] * 12), y, 0);
        }
        g.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
        digitsImage = null;
    }

    private static void drawLargeDigits(Graphics g, int x, int y, int value) {
        if (value < 0) {
            value = -value;
        }
        int index = 1;
        int x1 = -1;
        int[] digits = {0, 0, 0, 0};
        if (value >= 10) {
            index = 2;
        }
        if (value >= 100) {
            index = 3;
        }
        if (value >= 1000) {
            index = 4;
        }
        digits[0] = value % 10;
        digits[1] = value % 100 - digits[0];
        digits[2] = (value % 1000 - digits[1]) - digits[0];
        digits[3] = value / 1000;
        digits[1] = digits[1] / 10;
        digits[2] = digits[2] / 100;
        Image digitsImage = BattleScreen.largeDigits;
        // draw from the most significant digit, left to right
        for (int digit = index - 1; digit >= 0; digit--) {
            int drawX = x + x1++ * 17;
            g.setClip(drawX, y, 12, 16);
            // This strip is indexed 16 pixels per digit while the window stays 12 wide.
            g.drawImage(digitsImage, drawX - (digits[digit] * 16), y, 0);
        }
        g.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
        digitsImage = null;
    }

    private static void removeSlot(int index) {
        slots[index] = null;
    }

}
