/**
 * Data holder for a text box or a selectable list. Only list mode allocates items and itemValues.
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
    
    /**
     * Releases the item strings but keeps the arrays. Non-list boxes are skipped because items is
     * null.
     */
    public void clearItems() {
        if (this.items == null) {
            return;
        }
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i] = null;
        }
    }
    
    public MenuBox(final int px, final int py, final int lr, final int tb, final int color1, final int color2, final int color3, final int type, final int count, final boolean enable) {
        this.textColor = 0;
        this.normalColor = 0;
        this.boxColor = 0;
        this.posX = 0;
        this.posY = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
        this.mode = 0;
        this.itemCount = 0;
        this.selectedIndex = 0;
        this.visible = false;
        this.hasHeader = false;
        this.items = null;
        this.itemValues = null;
        this.mode = type;
        if (this.mode == 1) {
            this.items = new String[this.itemCount = count];
            this.itemValues = new int[count];
        }
        this.posX = px;
        this.posY = py;
        this.boxWidth = lr;
        this.boxHeight = tb;
        this.textColor = color1;
        this.normalColor = color2;
        this.boxColor = color3;
        this.visible = enable;
    }
    
    public void setItem(final int slot, final String text) {
        if (this.mode == 0) {
            return;
        }
        if (slot >= this.itemCount) {
            return;
        }
        this.items[slot] = text;
    }
    
    public void setItemWithValue(final int slot, final String text, final int data) {
        if (this.mode == 0) {
            return;
        }
        if (slot >= this.itemCount) {
            return;
        }
        this.items[slot] = text;
        this.itemValues[slot] = data;
    }
    
    /**
     * Discards the old arrays and allocates new ones of the given size. The cursor returns to 0,
     * and runMenu moves it off a header row. Non-list boxes are left unchanged.
     */
    public void resetItems(final int count) {
        if (this.mode == 0) {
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
     * Hint labels make typewriteText draw corner buttons and wait with no timeout. typewriteText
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
