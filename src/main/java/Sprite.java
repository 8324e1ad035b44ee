import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equal frames cut from one image, left to right and then top to bottom.
 */
public final class Sprite
{
	/** Transform of a frame drawn mirrored (lcdui.game.Sprite.TRANS_MIRROR). */
	private static final int MIRROR = 2;

	private Image image;

	private int frameWidth;

	private int frameHeight;

	private int columns;

	/** The point of a frame that lands on the x, y given to draw. */
	private int offsetX;

	private int offsetY;

	public Sprite(final Image image, final int frameWidth, final int frameHeight)
	{
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		columns = image.getWidth() / frameWidth;
	}

	public final void setOffset(final int x, final int y)
	{
		offsetX = x;
		offsetY = y;
	}

	public final int getFrameCount()
	{
		return columns * (image.getHeight() / frameHeight);
	}

	public final void draw(final Graphics g, final int x, final int y,
		final int frame)
	{
		draw(g, x, y, frame, false);
	}

	public final void draw(final Graphics g, final int x, final int y,
		final int frame, final boolean mirrored)
	{
		final int left = mirrored ? x + offsetX - frameWidth : x - offsetX;
		drawFrame(g, frame, mirrored ? MIRROR : 0, left, y - offsetY,
			Graphics.TOP | Graphics.LEFT);
	}

	public final void drawAnchored(final Graphics g, final int x, final int y,
		final int frame, final int anchor)
	{
		drawFrame(g, frame, 0, x, y, anchor);
	}

	private void drawFrame(final Graphics g, final int frame,
		final int transform, final int x, final int y, final int anchor)
	{
		g.drawRegion(image, (frame % columns) * frameWidth,
			(frame / columns) * frameHeight, frameWidth, frameHeight,
				transform, x, y, anchor);
	}
}
