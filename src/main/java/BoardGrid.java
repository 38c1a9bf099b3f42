/*
 * Keeps an 8 by 8 board as 64 row-major cells (index y * 8 + x), each a 6-bit value with separate
 * reverse and mark flags. One constructor unpacks them from a stream, and the other copies a grid
 * and can mirror it; isOpen compares a cell against a threshold picked from the shared board's
 * bgType.
 */
import java.io.DataInputStream;

public class BoardGrid
{
    public byte[] cells;
    
    public boolean[] reverseFlags;
    
    public boolean[] markFlags;
    
    public int cursor = 0;
    
    public int attr;
    
    public BoardGrid(final DataInputStream src) {
        try {
            // Four leading bytes are skipped before the 64 cell bytes.
            src.readByte();
            src.readByte();
            src.readByte();
            src.readByte();
            this.reverseFlags = new boolean[64];
            this.markFlags = new boolean[64];
            this.cells = new byte[64];
            for (int i = 0; i < this.cells.length; ++i) {
                this.cells[i] = src.readByte();
                // Bit 0x40 sets reverse, and bit 7 sets mark; the 0xFFFFFF80 mask catches bit 7
                // after sign extension. Only the low six bits remain, so a cell holds 0 to 63.
                // Example: byte 0xC5 gives both flags and value 5.
                if ((this.cells[i] & 0x40) != 0) {
                    this.reverseFlags[i] = true;
                }
                if ((this.cells[i] & 0xFFFFFF80) != 0) {
                    this.markFlags[i] = true;
                }
                this.cells[i] &= 0x3F;
            }
        }
        catch (final Exception ex) {}
    }
    
    public BoardGrid(final BoardGrid src, final boolean mirror) {
        this.reverseFlags = new boolean[64];
        this.markFlags = new boolean[64];
        this.cells = new byte[64];
        // The new grid gets its own arrays, so mirroring it does not touch src; cursor and attr
        // start at their defaults rather than src's.
        System.arraycopy(src.reverseFlags, 0, this.reverseFlags, 0, 64);
        System.arraycopy(src.markFlags, 0, this.markFlags, 0, 64);
        System.arraycopy(src.cells, 0, this.cells, 0, 64);
        if (mirror) {
            this.mirror();
        }
    }
    
    public int getCell(final int x, final int y) {
        // Out-of-range coordinates read as 0; e.g. getCell(8, 0) is 0 while getCell(7, 1) reads
        // index 15.
        if (y <= 7 && x <= 7 && y >= 0 && x >= 0) {
            return this.cells[y * 8 + x];
        }
        return 0;
    }
    
    /**
     * This does not check bounds. A cell is open when its value is below the gate threshold for
     * the map's bgType, and unlisted types use 11.
     */
    public boolean isOpen(final int x, final int y) {
        final int i = y * 8 + x;
        int gateBar = 11;
        if (BattleScreen.board.bgType == -1) {
            gateBar = 23;
        }
        else if (BattleScreen.board.bgType == 0) {
            gateBar = 11;
        }
        else if (BattleScreen.board.bgType == 1) {
            gateBar = 9;
        }
        else if (BattleScreen.board.bgType == 2) {
            gateBar = 23;
        }
        else if (BattleScreen.board.bgType == 3) {
            gateBar = 10;
        }
        else if (BattleScreen.board.bgType == 4) {
            gateBar = 20;
        }
        else if (BattleScreen.board.bgType == 10) {
            gateBar = 9;
        }
        // Example: bgType 3 sets the bar to 10, so a cell of 9 is open and a cell of 10 is not.
        if (this.cells[i] < gateBar) {
            return true;
        }
        return false;
    }
    
    // mirrors each row horizontally and inverts the reverse flags
    public void mirror() {
        final boolean[] saveReverse = new boolean[64];
        final boolean[] saveMark = new boolean[64];
        final byte[] saveBoard = new byte[64];
        // The snapshot is needed because in-place writes would overwrite cells before they are
        // read; x = 2 and x = 5 swap within a row. Mirroring twice restores everything, flags
        // included.
        for (int i = 0; i < 64; ++i) {
            saveReverse[i] = this.reverseFlags[i];
            saveMark[i] = this.markFlags[i];
            saveBoard[i] = this.cells[i];
        }
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                final int from = x + y * 8;
                final int to = 7 - x + y * 8;
                this.cells[to] = saveBoard[from];
                this.reverseFlags[to] = !saveReverse[from];
                this.markFlags[to] = saveMark[from];
            }
        }
    }
}
