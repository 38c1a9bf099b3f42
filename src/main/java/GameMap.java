/*
 * Reads a map resource into a grid of screens, each a BoardGrid of 8 × 8 cells, and draws it with
 * J2ME graphics. loadMap picks the resource and its images; loadMapFile parses the file into the
 * parallel arrays tileIds, mirrored, revealed and tiles, all indexed row × width + column.
 * drawTile renders one screen into mapBuffer, which paint copies out below the top offset. The
 * scroll methods slide mapBuffer against the previous screen saved in frameBuffer. drawTiles and
 * drawCursor draw an overview of revealed screens, and canMove tests cells against the grid and
 * NpcList.npcs. playerX and playerY pick the current screen, and nothing in this class assigns
 * them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap {
    /**
     * Pixel size of one map cell in tileImage and in mapBuffer, so a screen of 8 cells spans 240
     * pixels.
     */
    public static final byte TILE_SIZE = 30;
    public static final byte MARKER_SIZE = 30;
    /**
     * Pixel size of one screen's square in the overview; drawTiles cuts these squares from
     * overlayImage and drawCursor places them.
     */
    public static final byte CELL_SIZE = 24;
    public static final byte CELL_PIXELS = CELL_SIZE;
    /**
     * paint and every scroll frame draw the map this many pixels down from the top.
     */
    public static final byte HUD_Y = 25;
    public int width;
    public int height;
    /**
     * Parallel to mirrored, revealed and tiles: each has width × height entries, is indexed row ×
     * width + column, and is rebuilt by every loadMapFile.
     */
    public byte[] tileIds;
    public boolean[] mirrored;
    /**
     * markRevealed sets these flags and drawTiles reads them; every load resets them all to false.
     */
    public boolean[] revealed;
    /**
     * One BoardGrid per screen, built from the file's templates; drawTile, canMove and tileValue
     * read it.
     */
    public BoardGrid[] tiles;
    private Image tileImage;
    /**
     * Strip of 24-pixel overview squares, and null for maps whose loadMap branch names no overlay
     * file.
     */
    private Image overlayImage;
    private Image cellImage;
    private Image markerImage;
    private Graphics cellGraphics = null;
    private Graphics markerGraphics = null;
    /**
     * Holds the rendered current screen: drawTile paints into it and paint copies it out.
     */
    private Image mapBuffer;
    private Graphics mapBufferGraphics = null;
    /**
     * Holds a snapshot of the screen being left while a scroll animation runs.
     */
    public Image frameBuffer;
    public Graphics frameGraphics = null;
    public int mapId = 0;
    /**
     * Screen last rendered into mapBuffer; a value of -1 forces paint to redraw.
     */
    private int lastX = -1;
    private int lastY = -1;
    public int playerX = 0;
    public int playerY = 0;
    public int bgType = 0;
    /**
     * loadMap sets this to 1 for maps 14, 15 and 17; while it is nonzero, drawTiles draws nothing.
     */
    public static int bossFlag = 0;
    /**
     * How NpcList.drawAll darkens the map: 0 lit, 1 dark but the hero, 2 a 3 × 3 lantern window.
     */
    public static int mapMode = 0;
    /**
     * Number of frames each scroll animation runs; both screens move TILE_PX pixels per frame.
     */
    public static final int SCROLL_FRAMES = 9;
    public static final int TILE_PX = 30;
    /**
     * Static animation counters shared by every instance, advanced once per drawCursor call.
     */
    private static int colorPhase = 0;
    private static int pulsePhase = 0;


    /**
     * These width and height are the pixel sizes of the two full-screen buffers and hide the
     * fields of the same name, which stay 0 until loadMapFile reads the map's size in screens. The
     * 30-pixel and 24-pixel images are scratch areas for cutting single cells out of image strips.
     */
    public GameMap(int width, int height) {
        markerImage = Image.createImage(TILE_SIZE, TILE_SIZE);
        cellImage = Image.createImage(CELL_PIXELS, CELL_PIXELS);
        cellGraphics = cellImage.getGraphics();
        markerGraphics = markerImage.getGraphics();
        mapBuffer = Image.createImage(width, height);
        frameBuffer = Image.createImage(width, height);
        frameGraphics = frameBuffer.getGraphics();
        mapBufferGraphics = mapBuffer.getGraphics();
    }

    /**
     * Saves the screen being left into frameBuffer, then renders the screen at playerY - 1 into
     * mapBuffer, so playerY must still name the old screen when this runs. Each frame moves the
     * old screen down by 30 and draws the new one canvasHeight above it. On the last frame (i = 8)
     * the offset is 240, so the new screen lands at HUD_Y only if canvasHeight is 240.
     */
    public void scrollUp(GameCanvas canvas) {
        frameGraphics.drawImage(mapBuffer, 0, 0, 0);
        drawTile(playerX, playerY - 1);
        for (int i = 0; i < SCROLL_FRAMES; i++) {
            GameCanvas.resetFrameTimer();
            GameCanvas.bufferGraphics.drawImage(frameBuffer, 0, i * TILE_PX + HUD_Y, 0);
            GameCanvas.bufferGraphics.drawImage(mapBuffer, 0, i * TILE_PX - BattleScreen.canvasHeight + HUD_Y, 0);
            NpcList.drawAll(GameCanvas.bufferGraphics);
            // NPCs are shifted after they are drawn, so the first frame shows them unshifted; the
            // offset returns to 0 after the loop.
            NpcList.offsetY += TILE_PX;
            BattleScreen.drawHud();
            canvas.flushFrame();
            GameCanvas.waitForNextFrame();
        }
        NpcList.offsetY = 0;
    }

    /**
     * Follows the same sequence as scrollUp for the screen at playerY + 1. The old screen moves up
     * by 30 per frame, and the new one trails canvasHeight below it.
     */
    public void scrollDown(GameCanvas canvas) {
        frameGraphics.drawImage(mapBuffer, 0, 0, 0);
        drawTile(playerX, playerY + 1);
        for (int i = 0; i < SCROLL_FRAMES; i++) {
            GameCanvas.resetFrameTimer();
            GameCanvas.bufferGraphics.drawImage(frameBuffer, 0, -i * TILE_PX + HUD_Y, 0);
            GameCanvas.bufferGraphics.drawImage(mapBuffer, 0, -i * TILE_PX + BattleScreen.canvasHeight + HUD_Y, 0);
            NpcList.drawAll(GameCanvas.bufferGraphics);
            NpcList.offsetY -= TILE_PX;
            BattleScreen.drawHud();
            canvas.flushFrame();
            GameCanvas.waitForNextFrame();
        }
        NpcList.offsetY = 0;
    }

    /**
     * Renders the screen at playerX - 1 and slides both screens right by 30 per frame, with the
     * new one starting canvasWidth to the left.
     */
    public void scrollRight(GameCanvas canvas) {
        frameGraphics.drawImage(mapBuffer, 0, 0, 0);
        drawTile(playerX - 1, playerY);
        for (int i = 0; i < SCROLL_FRAMES; i++) {
            GameCanvas.resetFrameTimer();
            GameCanvas.bufferGraphics.drawImage(frameBuffer, i * TILE_PX, HUD_Y, 0);
            GameCanvas.bufferGraphics.drawImage(mapBuffer, i * TILE_PX - BattleScreen.canvasWidth, HUD_Y, 0);
            NpcList.drawAll(GameCanvas.bufferGraphics);
            NpcList.offsetX += TILE_PX;
            BattleScreen.drawHud();
            canvas.flushFrame();
            GameCanvas.waitForNextFrame();
        }
        NpcList.offsetX = 0;
    }

    /**
     * Renders the screen at playerX + 1 and slides both screens left, with the new one starting
     * canvasWidth to the right.
     */
    public void scrollLeft(GameCanvas canvas) {
        frameGraphics.drawImage(mapBuffer, 0, 0, 0);
        drawTile(playerX + 1, playerY);
        for (int i = 0; i < SCROLL_FRAMES; i++) {
            GameCanvas.resetFrameTimer();
            GameCanvas.bufferGraphics.drawImage(frameBuffer, -i * TILE_PX, HUD_Y, 0);
            GameCanvas.bufferGraphics.drawImage(mapBuffer, -i * TILE_PX + BattleScreen.canvasWidth, HUD_Y, 0);
            NpcList.drawAll(GameCanvas.bufferGraphics);
            NpcList.offsetX -= TILE_PX;
            BattleScreen.drawHud();
            canvas.flushFrame();
            GameCanvas.waitForNextFrame();
        }
        NpcList.offsetX = 0;
    }




    /**
     * Resets lastX and lastY to -1 so the next paint redraws. Every branch calls loadMapFile
     * before creating tileImage, because loadMapFile sets tileImage to null. An index outside -1
     * to 23 matches no branch, so no file is read and tileImage stays null. An exception, such as
     * a missing image, is printed, and the fields stay as far as loading got.
     */
    public void loadMap(int mapIndex) {
        lastX = -1;
        lastY = -1;
        tileImage = null;
        // Stays null for maps -1, 0, 10 and 18 to 23, whose branches load no overlay.
        overlayImage = null;
        // Requests a collection after the old images are dropped and before the new ones are
        // allocated.
        System.gc();
        bgType = 0;
        bossFlag = 0;
        System.out.println("loadMapType: " + mapIndex);

        try {
            if (mapIndex == -1) {
                loadMapFile(-1);
                tileImage = Image.createImage("/bg2");
                bgType = 2;
            } else if (mapIndex == 0) {
                loadMapFile(0);
                tileImage = Image.createImage("/bg1");
                bgType = 10;
            } else if (mapIndex == 1) {
                loadMapFile(1);
                tileImage = Image.createImage("/bg1");
                overlayImage = Image.createImage("/bg1s.png");
                bgType = 1;
            } else if (mapIndex == 2) {
                loadMapFile(2);
                tileImage = Image.createImage("/bg2.png");
                overlayImage = Image.createImage("/bg2s.png");
                bgType = 2;
            } else if (mapIndex == 3) {
                loadMapFile(3);
                tileImage = Image.createImage("/bg3.png");
                overlayImage = Image.createImage("/bg3s.png");
                bgType = 3;
            } else if (mapIndex == 4) {
                loadMapFile(4);
                tileImage = Image.createImage("/bg4.png");
                overlayImage = Image.createImage("/bg4s.png");
                bgType = 4;
            } else if (mapIndex == 5) {
                loadMapFile(5);
                tileImage = Image.createImage("/bg5.png");
                overlayImage = Image.createImage("/bg5s.png");
                bgType = 5;
            } else if (mapIndex == 6) {
                loadMapFile(6);
                tileImage = Image.createImage("/bg1");
                bgType = 1;
                overlayImage = Image.createImage("/s1.png");
            } else if (mapIndex == 7) {
                loadMapFile(7);
                tileImage = Image.createImage("/bg2");
                bgType = 2;
                overlayImage = Image.createImage("/s2.png");
            } else if (mapIndex == 8) {
                loadMapFile(8);
                tileImage = Image.createImage("/bg4");
                bgType = 4;
                overlayImage = Image.createImage("/s4.png");
            } else if (mapIndex == 9) {
                loadMapFile(9);
                tileImage = Image.createImage("/bg1");
                bgType = 1;
                overlayImage = Image.createImage("/s0.png");
            } else if (mapIndex == 10) {
                loadMapFile(10);
                tileImage = Image.createImage("/bg0");
                bgType = 0;
            } else if (mapIndex == 11) {
                loadMapFile(mapIndex);
                tileImage = Image.createImage("/bg3");
                bgType = 3;
                overlayImage = Image.createImage("/s3.png");
            } else if (mapIndex == 17) {
                loadMapFile(mapIndex);
                tileImage = Image.createImage("/bg3");
                bgType = 3;
                bossFlag = 1;
                overlayImage = Image.createImage("/s3.png");
            } else if (mapIndex == 12) {
                loadMapFile(mapIndex);
                tileImage = Image.createImage("/bg4");
                bgType = 4;
                overlayImage = Image.createImage("/s4.png");
            } else if (mapIndex == 13) {
                loadMapFile(mapIndex);
                tileImage = Image.createImage("/bg2");
                bgType = 2;
                overlayImage = Image.createImage("/s2.png");
            } else if (mapIndex == 14) {
                loadMapFile(mapIndex);
                tileImage = Image.createImage("/bg3");
                bgType = 3;
                bossFlag = 1;
                overlayImage = Image.createImage("/s5.png");
            } else if (mapIndex == 15) {
                loadMapFile(mapIndex);
                tileImage = Image.createImage("/bg3");
                bgType = 3;
                bossFlag = 1;
                overlayImage = Image.createImage("/s5.png");
            } else if (mapIndex == 16) {
                loadMapFile(mapIndex);
                tileImage = Image.createImage("/bg1");
                bgType = 1;
                overlayImage = Image.createImage("/s1.png");
            } else if (mapIndex >= 18 && mapIndex <= 23) {
                bgType = 20;
                loadMapFile(mapIndex);
                tileImage = Image.createImage("/bgnei");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void paint(Graphics graphics) {
        // Renders only when the player's screen has changed since the last render, but copies
        // mapBuffer out on every call.
        if (lastX != playerX || lastY != playerY) {
            drawTile(playerX, playerY);
            lastX = playerX;
            lastY = playerY;
        }
        graphics.drawImage(mapBuffer, 0, HUD_Y, 0);
    }

    /**
     * Each revealed screen becomes a 24-pixel square at column × 24, row × 24, cut from
     * overlayImage at tileIds × 24. For a mirrored screen, the source x is counted from the
     * strip's right edge. For example, tile id 2 gives 48, which in a 240-pixel strip becomes 240
     * - 48 - 24 = 168.
     */
    public void drawTiles(Graphics graphics) {
        if (bossFlag != 0) {
            return;
        }
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int mapIdx = i * width + j;
                if (revealed[mapIdx]) {
                    int srcX = tileIds[mapIdx] * CELL_PIXELS;
                    if (!mirrored[mapIdx]) {
                        cellGraphics.drawImage(overlayImage, -srcX, 0, 0);
                    } else {
                        srcX = overlayImage.getWidth() - srcX - CELL_PIXELS;
                        GraphicsUtil.drawDirectImage(cellGraphics, overlayImage, -srcX, 0, 20, SpriteSheet.getTransformFlags(mirrored[mapIdx], false));
                    }
                    graphics.drawImage(cellImage, j * CELL_PIXELS, i * CELL_PIXELS, 0);
                }
            }
        }
    }

    /**
     * Marks the screen at playerX, playerY on the overview with a 2 × 2 dot, placed at twice
     * npcs[0]'s cell column and row inside that square. It also draws a circle whose radius,
     * pulsePhase, grows by 1 per call and wraps from 25 to 0. Red and blue step by 25 modulo 255,
     * so 250 is followed by 20.
     */
    public void drawCursor(Graphics graphics) {
        graphics.setColor(colorPhase, 255, colorPhase);
        colorPhase += 25;
        colorPhase %= 255;
        graphics.fillRect(playerX * CELL_PIXELS + NpcList.npcs[0].tileCol * 2, playerY * CELL_PIXELS + NpcList.npcs[0].tileRow * 2, 2, 2);
        graphics.drawArc(playerX * CELL_PIXELS + NpcList.npcs[0].tileCol * 2 - pulsePhase, playerY * CELL_PIXELS + NpcList.npcs[0].tileRow * 2 - pulsePhase, pulsePhase * 2 + 1, pulsePhase * 2 + 1, 0, 360);
        ++pulsePhase;
        if (pulsePhase > 25) {
            pulsePhase = 0;
        }
    }

    /**
     * Flags the current screen so drawTiles includes it in the overview.
     */
    public void markRevealed() {
        System.out.println("X,Y: " + playerX + "," + playerY);
        revealed[playerY * width + playerX] = true;
    }

    /**
     * Renders the 8 × 8 cells of screen (tx, ty) into mapBuffer at 30-pixel steps. A cell value v
     * selects the slice of tileImage at v × 30, drawn into markerImage at a negative offset so
     * only that slice fits. With reverseFlags, the source x is mirrored first: cell 3 gives 90,
     * which in a 300-pixel strip becomes 300 - 90 - 30 = 180. Negative cells are skipped, so
     * mapBuffer keeps its earlier pixels there.
     */
    private void drawTile(int tx, int ty) {
        int mid = ty * width + tx;
        System.out.println("x,y:" + tx + "," + ty + " mid:" + mid);
        BoardGrid boardGrid = tiles[mid];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int index = i * 8 + j;
                if (boardGrid.cells[index] >= 0) {
                    int srcX = boardGrid.cells[index] * TILE_SIZE;
                    if (!boardGrid.reverseFlags[index] && !boardGrid.markFlags[index]) {
                        markerGraphics.drawImage(tileImage, -srcX, 0, 0);
                    } else {
                        if (boardGrid.reverseFlags[index]) {
                            srcX = tileImage.getWidth() - srcX - TILE_SIZE;
                        }
                        GraphicsUtil.drawDirectImage(markerGraphics, tileImage, -srcX, 0, 20, SpriteSheet.getTransformFlags(boardGrid.reverseFlags[index], boardGrid.markFlags[index]));
                    }
                    mapBufferGraphics.drawImage(markerImage, j * TILE_SIZE, i * TILE_SIZE, 20);
                }
            }
        }
    }

    /**
     * A target outside 0 to 7 wraps to the opposite edge of the neighbouring screen; for example,
     * column -1 on screen x 3 becomes column 7 of screen x 2. Only the first out-of-range axis, in
     * the order tested, is wrapped. The move fails off the map, when the screen's BoardGrid
     * refuses the cell, or when a visible entry among the first 160 of NpcList.npcs stands on that
     * screen and cell.
     */
    public boolean canMove(int targetCol, int targetRow) {
        int tx = playerX;
        int ty = playerY;
        int tcol = targetCol;
        int trow = targetRow;
        if (targetCol < 0) {
            tcol = 7;
            --tx;
        } else if (targetCol > 7) {
            tcol = 0;
            ++tx;
        } else if (targetRow < 0) {
            trow = 7;
            --ty;
        } else if (targetRow > 7) {
            trow = 0;
            ++ty;
        }
        if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
            return false;
        }
        int mapIdx = ty * width + tx;
        boolean ok = tiles[mapIdx].isOpen(tcol, trow);
        if (!ok) {
            return false;
        }
        for (int i = 0; i < NpcList.MAX_NPCS; ++i) {
            if (NpcList.npcs[i] != null && NpcList.npcs[i].visible && NpcList.npcs[i].tileX == tx && NpcList.npcs[i].tileY == ty && NpcList.npcs[i].tileCol == tcol && NpcList.npcs[i].tileRow == trow) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Returns -1 when the flattened index lies past the end of the map or the stored id is
     * negative; otherwise returns the BoardGrid's value at (col, row).
     */
    public int tileValue(int tx, int ty, int col, int row) {
        int sz = ty * width + tx;
        if (sz >= tileIds.length || tileIds[sz] < 0) {
            return -1;
        }
        return tiles[sz].getCell(col, row);
    }

    /**
     * Returns the template index of screen (col, row) with the mirror bit already masked off.
     */
    public int getTileId(int col, int row) {
        return tileIds[row * width + col];
    }

    /**
     * Several maps share one resource file, and skipIdx picks which entry of the file's offset
     * table to use. Maps 19 and 22 both use entry 3, and map 17 reads /o11.m at entry 0. Every
     * other index reads /o<mapIndex>.m.
     */
    private void loadMapFile(int mapIndex) {
        int skipIdx = 0;
        String fileName;
        if (mapIndex == 18 || mapIndex == 19 || mapIndex == 20 || mapIndex == 21 || mapIndex == 22 || mapIndex == 23) {
            fileName = "/o20.m";
            if (mapIndex == 20) {
                skipIdx = 1;
            } else if (mapIndex == 21) {
                skipIdx = 2;
            } else if (mapIndex == 19) {
                skipIdx = 3;
            } else if (mapIndex == 22) {
                skipIdx = 3;
            } else if (mapIndex == 23) {
                skipIdx = 4;
            }
        } else if (mapIndex == 6 || mapIndex == 16) {
            fileName = "/o6.m";
            if (mapIndex == 16) {
                skipIdx = 1;
            }
        } else if (mapIndex == 7 || mapIndex == 13) {
            fileName = "/o7.m";
            if (mapIndex == 13) {
                skipIdx = 1;
            }
        } else if (mapIndex == 8 || mapIndex == 12) {
            fileName = "/o8.m";
            if (mapIndex == 12) {
                skipIdx = 1;
            }
        } else if (mapIndex == 14 || mapIndex == 15) {
            fileName = "/o14.m";
            if (mapIndex == 15) {
                skipIdx = 1;
            }
        } else if (mapIndex == 17) {
            fileName = "/o11.m";
        } else {
            fileName = "/o" + mapIndex + ".m";
        }
        System.out.println("LoadFile /o" + mapIndex + ".m");
        tileImage = null;
        tiles = null;
        // Works out to mapIndex × 11; for example, map 3 gives 33.
        mapId = mapIndex * 11;
        try {
            // The file holds a count byte, that many BoardGrid templates, a table of unsigned
            // 16-bit offsets, and then the map sections. A missing resource or a short file throws
            // inside this block; the exception is printed, and tiles stays null if it came before
            // the grid was allocated.
            DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            int numTiles = dis.readUnsignedByte();
            BoardGrid[] tileTemplates = new BoardGrid[numTiles];
            for (int i = 0; i < numTiles; i++) {
                tileTemplates[i] = new BoardGrid(dis);
            }
            System.out.println("num=" + numTiles);
            // Skips skipIdx two-byte entries to reach this map's offset, which counts from the
            // byte after that entry. For example, map 21 skips 4 bytes and reads the third entry.
            dis.skip(skipIdx << 1);
            int mapOffset = dis.readUnsignedShort();
            System.out.println("skip=" + mapOffset);
            dis.skip(mapOffset);
            // The section's first two bytes are read and discarded; its width and height in
            // screens follow.
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            width = dis.readUnsignedByte();
            height = dis.readUnsignedByte();
            tileIds = new byte[width * height];
            mirrored = new boolean[width * height];
            revealed = new boolean[width * height];
            tiles = new BoardGrid[width * height];
            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = dis.readByte();
                mirrored[i] = false;
                revealed[i] = false;
                // bit 6 marks a mirrored tile, the low 6 bits hold the template index; a negative
                // id marks an empty screen and stays negative
                if ((tileIds[i] & 64) != 0) {
                    mirrored[i] = true;
                }
                tileIds[i] = (byte) (tileIds[i] < 0 ? tileIds[i] : tileIds[i] & 63);
                if (tileIds[i] >= 0) {
                    // Each position gets its own BoardGrid, built from its template with the
                    // mirror flag applied, and attr keeps the template index.
                    tiles[i] = new BoardGrid(tileTemplates[tileIds[i]], mirrored[i]);
                    tiles[i].attr = tileIds[i];
                }
            }
            dis.close();
            dis = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
