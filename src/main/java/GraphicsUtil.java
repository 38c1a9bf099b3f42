import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{
	public static void initDisplay(Display display, final int expectedHeight)
	{
	}

	public static final void fillSolidRect(Graphics g, int x, int y, int width, int height)
	{
		// Negative sizes draw nothing; zero still reaches fillRect.
		if (width < 0 || height < 0)
			return;
		g.setColor(0x5181AA);
		g.fillRect(x, y, width, height);
	}
	
	
	/***
	 * cập nhật giá trị từ Image (hay nói cách khác tương đương getRGB)
	 * @param image
	 * @param rgbData
	 * @param offset ofset của array
	 * @param scanlength
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public static final void getImagePixels(Image image, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
			DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(image.getGraphics());
			// Pixels are read as 32-bit ARGB through the Nokia DirectGraphics of the image's own
			// Graphics, so the image must be mutable for getGraphics to succeed.
			dg.getPixels(rgbData, offset, scanlength, x, y, width, height, DirectGraphics.TYPE_INT_8888_ARGB);
	}
	
	/**
	 * draw Pixel data array dùng DirectGraphic
	 * @param g graphics
	 * @param array: ARGB 8888
	 * @param offset
	 * @param scanlength
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public static final void drawPixelArray(Graphics g, int[] array, int offset, int scanlength, int x, int y, int width, int height) {
		DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
		// The true flag keeps the alpha channel, so the array must hold ARGB 8888 values.
		dg.drawPixels(array, true, offset, scanlength, x, y, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
	}
	
	/**
	 * draw image sử dụng DirectGraphic
	 * @param g graphics
	 * @param image image
	 * @param x
	 * @param y
	 * @param anchor
	 * @param transform see ghi chú ở drawImageClipped
	 */
	public static final void drawDirectImage(Graphics g, Image image, int x, int y, int anchor, int transform) {
		DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
		dg.drawImage(image, x, y, anchor, transform);
	}
	/**
	 * draw image được cắt dùng DirectGraphic()
	 * @param g - graphics
	 * @param image - image
	 * @param x - tọa độ x
	 * @param y - tọa độ y
	 * @param srcX - vị trí x ở trên image
	 * @param srcY
	 * @param w - width được vẽ
	 * @param h
	 * @param anchor
	 * @param transform: transform của nokia (xem toTransform)
	 */
	public static final void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform) {
		// The caller's clip is saved here and restored after the draw, so this method leaves the
		// Graphics clip as it found it.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		
		// trong môi trường nokia, phải tự tính clip
		// và tính lại tọa độ bắt đầu draw
		int drawStartX = x;
		int drawStartY = y;
		
		// anchor xoay về RIGHT sẽ phải tính lại vị trí clip
		if ((anchor & Graphics.RIGHT) != 0) {
			// With a RIGHT anchor the drawn area ends at x, so the clip must start w pixels to its
			// left; for x=100, w=20 the clip spans 80 to 100.
			drawStartX -= w;
		}
		// anchor xoay về BOTTOM sẽ phải tính lại vị trí clip
		if ((anchor & Graphics.BOTTOM) != 0) {
			drawStartY -= h;
		}
				
		// The clip is the w by h window at the anchored position; shifting the image by srcX, srcY
		// below makes only that source region show through it.
		g.setClip(drawStartX, drawStartY, w, h);
		DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
		// draw image offset theo vị trí ánh xạ
		dg.drawImage(image, x - srcX, y - srcY, anchor, transform);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}


	//transform
	public static final int none = 0;
	public static final int flipX = 1;
	public static final int flipY = 2;
	public static final int rotate270 = 3;
	public static final int rotate180 = 4;
	public static final int rotate90 = 5;
	//convert từ transform constant sang transform của nokia
	public static final int toTransform(int value) {
		// None and unknown values map to no transform.
		final int defaultTrans = 0;
		switch (value) {
		case flipX:
			return DirectGraphics.FLIP_HORIZONTAL;
		case flipY:
			return DirectGraphics.FLIP_VERTICAL;
		case rotate90:
			return DirectGraphics.ROTATE_90;
		case rotate180:
			return DirectGraphics.ROTATE_180;
		case rotate270:
			return DirectGraphics.ROTATE_270;
		case none:
		default:
			return defaultTrans;
		}
	}
}
