/*
 * Draws composite sprites cut from one sheet image, using layout data from a matching binary
 * resource. load reads the PNG once, then parses three tables: frame rectangles, sequences of
 * parts that place those rectangles at offsets, and the public frameIndices lists. drawFrame walks
 * one sequence, mirrors offsets and source rectangles for the requested flips, skips parts off
 * screen and draws each part through a clip. With no layout loaded it draws the whole image
 * instead.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    /**
     * Bits of the file's first byte: a set bit widens a field from one byte to a 16-bit short,
     * bits 0 to 3 for the four rectangle values and bits 4 and 5 for a part's x and y offsets.
     */
    private static final int FLAG_WIDE_0 = 1;
    private static final int FLAG_WIDE_1 = 2;
    private static final int FLAG_WIDE_2 = 4;
    private static final int FLAG_WIDE_3 = 8;
    private static final int FLAG_WIDE_4 = 16;
    private static final int FLAG_WIDE_5 = 32;
    private static final int FLAG_WIDE_6 = 64;
    private static final int FLAG_WIDE_7 = 128;
    /**
     * Four shorts per frame rectangle: source x, y, width and height in the sheet.
     */
    private short[] frameData;
    /**
     * Per sequence, four shorts per part: frame index, flags, x offset and y offset.
     */
    private short[][] sequences;
    public short[][] frameIndices;
    private Image spriteImage;

    public void load(String binName, String imageName) throws Exception {
        // The image survives later loads, so loading with another imageName keeps the first image
        // until release.
        if (spriteImage == null) {
            spriteImage = Image.createImage("/" + imageName + ".png");
        }
        String binPath = "/" + binName + ".bin";
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(binPath));
        readData(in);
        in.close();
        in = null;
    }

    private void readData(DataInputStream in) throws Exception {
        // Narrow rectangle values are unsigned (0 to 255), while narrow offsets below are signed
        // (-128 to 127), so parts can sit left of or above the anchor.
        byte flags = in.readByte();
        int frameCount = in.readUnsignedShort();
        frameData = new short[4 * frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameData[4 * i] = ((flags & FLAG_WIDE_0) != 0 ? in.readShort() : (short) in.readUnsignedByte());
            frameData[4 * i + 1] = ((flags & FLAG_WIDE_1) != 0 ? in.readShort() : (short) in.readUnsignedByte());
            frameData[4 * i + 2] = ((flags & FLAG_WIDE_2) != 0 ? in.readShort() : (short) in.readUnsignedByte());
            frameData[4 * i + 3] = ((flags & FLAG_WIDE_3) != 0 ? in.readShort() : (short) in.readUnsignedByte());
        }

        int sequenceCount = in.readUnsignedByte();
        sequences = new short[sequenceCount][];
        for (int i = 0; i < sequenceCount; i++) {
            int partCount = in.readUnsignedByte();
            sequences[i] = new short[partCount * 4];
            for (int j = 0; j < partCount; j++) {
                int k = j << 2;
                // The part index is unsigned, so a byte of 200 is frame 200; the part flags are
                // read as a signed byte, which drawFrame masks with 0xFFFF.
                sequences[i][k] = ((short) in.readUnsignedByte());
                sequences[i][(++k)] = in.readByte();
                if ((flags & FLAG_WIDE_4) != 0) {
                    sequences[i][(++k)] = in.readShort();
                } else {
                    sequences[i][(++k)] = in.readByte();
                }
                if ((flags & FLAG_WIDE_5) != 0) {
                    sequences[i][(++k)] = in.readShort();
                } else {
                    sequences[i][(++k)] = in.readByte();
                }
            }
        }


        int frameIndexCount = in.readUnsignedByte();
        frameIndices = new short[frameIndexCount][];
        for (int i = 0; i < frameIndexCount; i++) {
            int indexCount = in.readUnsignedByte();
            frameIndices[i] = new short[indexCount];
            for (int j = 0; j < indexCount; j++) {
                int low = in.readUnsignedByte();
                int high = in.readUnsignedByte();
                // Little-endian, unlike readShort above: bytes 0x34 then 0x12 give 0x1234.
                frameIndices[i][j] = ((short) ((high << 8) + low));
            }
        }
    }

    /**
     * Once released, drawFrame draws nothing until load runs again.
     */
    public void release() {
        frameIndices = null;
        sequences = null;
        frameData = null;
        spriteImage = null;
    }

    public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int sequenceIndex) {
        if (spriteImage == null) {
            return;
        }

        int drawX;
        int drawY;
        // sequenceIndex must lie within sequences; part offsets are relative to (x, y).
        if (sequences != null && frameData != null && sequences[sequenceIndex] != null) {
            short[] part = sequences[sequenceIndex];
            for (int i = 0; i < part.length; i += 4) {
                int partIndex = part[i] & 0xFFFF;
                int partFlags = part[i + 1] & 0xFFFF;
                int sourceX = frameData[(partIndex << 2)];
                int sourceY = frameData[(partIndex << 2) + 1];
                short width = frameData[(partIndex << 2) + 2];
                short height = frameData[(partIndex << 2) + 3];
                // A part's flag bits 1 and 2 flip it on top of the whole-sprite flip, so two flips
                // cancel.
                boolean flipPartX = flipX ^ ((partFlags & 1) != 0);
                boolean flipPartY = flipY ^ ((partFlags & 2) != 0);
                // The whole-sprite flip mirrors the offset about the anchor: an offset of 12 lands
                // 12 pixels left of x.
                if (flipX) {
                    drawX = x - part[i + 2];
                } else {
                    drawX = x + part[i + 2];
                }

                if (flipY) {
                    drawY = y - part[i + 3];
                } else {
                    drawY = y + part[i + 3];
                }

                // A flipped part extends back from its position and its source rectangle is
                // mirrored in the sheet: sheet width 128, sourceX 10 and width 20 give 98.
                if (flipPartX) {
                    drawX -= width;
                    sourceX = spriteImage.getWidth() - sourceX - width;
                }

                if (flipPartY) {
                    drawY -= height;
                    sourceY = spriteImage.getHeight() - sourceY - height;
                }

                int transform = getTransformFlags(flipPartX, flipPartY);
                // Parts wholly above or left of the screen, or starting past its width or height,
                // are skipped.
                if (drawY + height >= 0 && drawX + width >= 0 && drawX <= BattleScreen.screenWidth && drawY <= BattleScreen.screenHeight) {
                    g.setClip(drawX, drawY, width, height);
                    if (transform == 0) {
                        // Shifts the whole sheet so the source rectangle lands at drawX, drawY and
                        // the clip hides the rest; sourceX 40 and drawX 100 draw the sheet at 60.
                        g.drawImage(spriteImage, drawX - sourceX, drawY - sourceY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        GraphicsUtil.drawImageClipped(g, spriteImage, drawX, drawY, sourceX, sourceY, width, height, Graphics.TOP | Graphics.LEFT, transform);
                    }
                }
            }
            return;
        }

        // With no sequence data, the whole image is drawn as one frame.
        int transform = getTransformFlags(flipX, flipY);
        if (transform == 0) {
            g.drawImage(spriteImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            GraphicsUtil.drawDirectImage(g, spriteImage, x, y, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    /**
     * Flipping on both axes equals a half turn, so that case maps to the rotation.
     */
    public static int getTransformFlags(boolean flipX, boolean flipY) {
        if (!flipX && !flipY) {
            return 0;
        } else if (flipX && !flipY) {
            return GraphicsUtil.toTransform(GraphicsUtil.flipX);
        } else if (!flipX && flipY) {
            return GraphicsUtil.toTransform(GraphicsUtil.flipY);
        } else {
            return GraphicsUtil.toTransform(GraphicsUtil.rotate180);
        }
    }
}
