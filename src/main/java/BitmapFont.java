import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of glyphs cut from one image, read from a .cf resource: the
 * characters (UTF), then the bytes height, line spacing, space width and
 * char spacing, one width byte a character, and the glyph image (an int
 * length and a PNG with the glyphs side by side in the order of the
 * characters).
 */
public final class BitmapFont
{
	/** Height of a glyph. */
	public int height;

	/** Distance from one line's top to the next one's. */
	public int lineSpacing;

	/** Extra space between two characters. */
	public int charSpacing;

	public int spaceWidth;

	private String chars;

	private byte[] widths;

	private int[] glyphX;

	private Image glyphs;

	private char[] digits;

	public BitmapFont(final String path)
	{
		try
		{
			final DataInputStream in = new DataInputStream(
				path.getClass().getResourceAsStream(path));
			chars = in.readUTF();
			height = in.readByte();
			lineSpacing = in.readByte();
			spaceWidth = in.readByte();
			charSpacing = in.readByte();
			widths = new byte[chars.length()];
			in.readFully(widths);
			glyphX = new int[widths.length];
			for (int i = 1; i < widths.length; i++)
			{
				glyphX[i] = glyphX[i - 1] + widths[i - 1];
			}
			final byte[] png = new byte[in.readInt()];
			in.readFully(png);
			in.close();
			glyphs = Image.createImage(png, 0, png.length);
		}
		catch (final IOException e)
		{
			throw new RuntimeException(path);
		}
	}

	public final void setDigits(final char[] digits)
	{
		this.digits = digits;
	}

	public final int charWidth(final char c)
	{
		final int index = chars.indexOf(c);
		return index < 0 ? spaceWidth : widths[index];
	}

	public final int stringWidth(final String s)
	{
		int width = 0;
		for (int i = 0; i < s.length(); i++)
		{
			width += charWidth(s.charAt(i)) + (i > 0 ? charSpacing : 0);
		}
		return width;
	}

	public final int linesHeight(final int lines)
	{
		return (lines - 1) * lineSpacing + height;
	}

	public final void drawString(final Graphics g, final String s, final int x,
		final int y, final int anchor)
	{
		drawChars(g, s.toCharArray(), x, y, anchor);
	}

	public final void drawNumber(final Graphics g, final int n, final int x,
		final int y, final int anchor)
	{
		final String number = Integer.toString(n);
		final char[] text = number.toCharArray();
		for (int i = 0; i < text.length; i++)
		{
			if (text[i] >= '0' && text[i] <= '9')
			{
				text[i] = digits[text[i] - '0'];
			}
		}
		drawChars(g, text, x, y, anchor);
	}

	public final void drawChars(final Graphics g, final char[] text, int x,
		int y, final int anchor)
	{
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
		{
			final int width = stringWidth(new String(text));
			x -= (anchor & Graphics.RIGHT) != 0 ? width : width >> 1;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= height >> 1;
		}
		for (int i = 0; i < text.length; i++)
		{
			final int index = chars.indexOf(text[i]);
			if (index >= 0)
			{
				g.drawRegion(glyphs, glyphX[index], 0, widths[index], height,
					0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(text[i]) + charSpacing;
		}
	}
}
