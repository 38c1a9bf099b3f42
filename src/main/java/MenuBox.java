/**
 * Holds a box's position, size and colours plus, in list mode, item labels with a parallel int
 * value per item, the selection and a header flag. DialogRenderer reads these fields and changes
 * selectedIndex, textColor and the hints while it runs. Mode 1 allocates both arrays at
 * construction; in mode 0 they stay null and setItem, setItemWithValue and resetItems return at
 * once. resetItems reallocates to a new count and resets selection to 0, but does nothing until
 * arrays exist. The setters ignore slots at or past itemCount, and clearItems nulls labels but
 * keeps the count.
 */
public class MenuBox
{
    public int textColor;
    
    public int normalColor;
    
    public int boxColor;
    
    public int posX;
    
    public int posY;
    
    public int boxWidth;
    
    public int boxHeight;
    
    public int mode;
    
    public static final int MODE_NONE = 0;
    
    public static final int MODE_LIST = 1;
    
    public int itemCount;
    
    public int selectedIndex;
    
    public boolean visible;
    
    public boolean hasHeader;
    
    public String[] items;
    
    public int[] itemValues;
    
    public boolean hasHints;
    
    public String[] hintLabels;
    
    public void clearItems() {
        if (this.items == null) {
            return;
        }
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i] = null;
        }
    }
    
    public MenuBox(final int x, final int y, final int width, final int height, final int textColor, final int normalColor, final int boxColor, final int mode, final int count, final boolean visible) {
        this.mode = mode;
        if (this.mode == MODE_LIST) {
            this.items = new String[this.itemCount = count];
            this.itemValues = new int[count];
        }
        this.posX = x;
        this.posY = y;
        this.boxWidth = width;
        this.boxHeight = height;
        this.textColor = textColor;
        this.normalColor = normalColor;
        this.boxColor = boxColor;
        this.visible = visible;
    }
    
    public void setItem(final int slot, final String text) {
        if (this.mode == MODE_NONE) {
            return;
        }
        if (slot >= this.itemCount) {
            return;
        }
        this.items[slot] = text;
    }
    
    public void setItemWithValue(final int slot, final String text, final int data) {
        if (this.mode == MODE_NONE) {
            return;
        }
        if (slot >= this.itemCount) {
            return;
        }
        this.items[slot] = text;
        this.itemValues[slot] = data;
    }
    
    public void resetItems(final int count) {
        if (this.mode == MODE_NONE) {
            return;
        }
        if (this.items == null) {
            return;
        }
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i] = null;
        }
        this.itemValues = null;
        this.items = null;
        this.itemCount = count;
        this.selectedIndex = 0;
        this.items = new String[this.itemCount];
        this.itemValues = new int[this.itemCount];
    }
    
    /**
     * Hint labels make showPages draw corner buttons and wait with no timeout. showPages
     * clears them when it finishes.
     */
    public void setHints(final String left, final String right) {
        this.hintLabels = new String[2];
        this.hintLabels[0] = left;
        this.hintLabels[1] = right;
        this.hasHints = true;
    }
    
    public void clearHints() {
        this.hintLabels = null;
        this.hasHints = false;
    }
}
