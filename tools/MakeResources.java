import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes the game's resource files from the plain-text sources in
 * src/main/assets. The build runs it: java tools/MakeResources.java SOURCES OUTPUT
 *
 * <ul>
 * <li>strings/NAME.txt: a string table NAME.bin, one string a line (readStrings).</li>
 * <li>images.txt: plain PNG files, one flat colour each.</li>
 * <li>fonts.txt: the .cf bitmap fonts, glyphs drawn from a standard font.</li>
 * <li>every other NAME.txt: the pack NAME.bin, one record a line: png W H COLOUR,
 * sin|cos N SCALE, midi, scenes FILE (the scene records).</li>
 * </ul>
 */
public class MakeResources
{
	/** The characters of the fonts: printable ASCII and the Spanish letters. */
	static final String CHARS;

	static
	{
		StringBuilder chars = new StringBuilder();
		for (char c = '!'; c <= '~'; c++)
		{
			chars.append(c);
		}
		CHARS = chars.append("¡¿ÁÉÍÑÓÚÜáéíñóúü").toString();
	}

	public static void main(String[] args) throws IOException
	{
		File in = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		for (File f : new File(in, "strings").listFiles())
		{
			List<String> lines = lines(f);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeInt(lines.size());
			for (String line : lines)
			{
				data.writeUTF(line.trim());
			}
			write(new File(out, f.getName().replace(".txt", ".bin")), bytes.toByteArray());
		}
		for (File f : in.listFiles())
		{
			String name = f.getName();
			if (name.equals("images.txt"))
			{
				for (String[] w : entries(f))
				{
					write(new File(out, w[0]), png(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]));
				}
			}
			else if (name.equals("fonts.txt"))
			{
				for (String[] w : entries(f))
				{
					write(new File(out, w[0]), font(w));
				}
			}
			else if (name.endsWith(".txt") && !name.equals("scenes.txt"))
			{
				write(new File(out, name.replace(".txt", ".bin")), pack(in, f));
			}
		}
	}

	static byte[] pack(File dir, File f) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (String[] w : entries(f))
		{
			byte[] record;
			switch (w[0])
			{
			case "png":
				record = png(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]);
				break;
			case "sin":
			case "cos":
				int n = Integer.parseInt(w[1]);
				record = new byte[n];
				for (int i = 0; i < n; i++)
				{
					double a = 2 * Math.PI * i / n;
					record[i] = (byte) Math.round(Integer.parseInt(w[2]) * (w[0].equals("sin") ? Math.sin(a) : Math.cos(a)));
				}
				break;
			case "midi":
				// header: format 0, one track, 96 ticks a beat; the track holds only its end
				record = new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
					'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
				break;
			case "scenes":
				List<String[]> scenes = entries(new File(dir, w[1]));
				data.writeInt(scenes.size());
				for (String[] scene : scenes)
				{
					byte[] s = scene(scene);
					data.writeByte(s.length);
					data.write(s);
				}
				continue;
			default:
				throw new IOException(f + ": unknown entry " + w[0]);
			}
			data.writeInt(record.length);
			data.write(record);
		}
		return bytes.toByteArray();
	}

	/** A scene record: 9 header bytes, then each frame record as its length, flags, mode and values. */
	static byte[] scene(String[] words)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Integer> record = null;
		for (String word : words)
		{
			if (word.equals("|"))
			{
				flush(bytes, record);
				record = new ArrayList<>();
			}
			else if (record != null)
			{
				record.add(Integer.parseInt(word));
			}
			else
			{
				bytes.write(Integer.parseInt(word));
			}
		}
		flush(bytes, record);
		return bytes.toByteArray();
	}

	static void flush(ByteArrayOutputStream bytes, List<Integer> record)
	{
		if (record != null)
		{
			bytes.write(record.size() + 1);
			for (int v : record)
			{
				bytes.write(v);
			}
		}
	}

	static byte[] png(int width, int height, String colour) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		long argb = Long.parseLong(colour, 16);
		int fill = colour.length() > 6 ? (int) argb : 0xFF000000 | (int) argb;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				image.setRGB(x, y, fill);
			}
		}
		return encode(image);
	}

	static byte[] encode(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** file, point size, height, line spacing, space width, char spacing, bold, glyph colour, outline colour */
	static byte[] font(String[] w) throws IOException
	{
		int height = Integer.parseInt(w[2]);
		Font font = new Font(Font.SANS_SERIF, Boolean.parseBoolean(w[6]) ? Font.BOLD : Font.PLAIN, Integer.parseInt(w[1]));
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
		int[] widths = new int[CHARS.length()];
		int total = 0;
		for (int i = 0; i < widths.length; i++)
		{
			widths[i] = metrics.charWidth(CHARS.charAt(i)) + 2;
			total += widths[i];
		}
		BufferedImage image = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int baseline = (height + metrics.getAscent() - metrics.getDescent()) / 2;
		int x = 0;
		for (int i = 0; i < widths.length; i++)
		{
			GlyphVector glyph = font.createGlyphVector(g.getFontRenderContext(), CHARS.substring(i, i + 1));
			java.awt.Shape shape = glyph.getOutline(x + 1, baseline);
			g.setColor(new Color(Integer.parseInt(w[8], 16)));
			g.setStroke(new BasicStroke(2f));
			g.draw(shape);
			g.setColor(new Color(Integer.parseInt(w[7], 16)));
			g.fill(shape);
			x += widths[i];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeUTF(CHARS);
		data.writeByte(height);
		data.writeByte(Integer.parseInt(w[3]));
		data.writeByte(Integer.parseInt(w[4]));
		data.writeByte(Integer.parseInt(w[5]));
		for (int width : widths)
		{
			data.writeByte(width);
		}
		byte[] png = encode(image);
		data.writeInt(png.length);
		data.write(png);
		return bytes.toByteArray();
	}

	/** The lines of a text file, comments (#) and blank lines left out. */
	static List<String> lines(File f) throws IOException
	{
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
		{
			if (!line.isEmpty() && !line.startsWith("#"))
			{
				lines.add(line);
			}
		}
		return lines;
	}

	static List<String[]> entries(File f) throws IOException
	{
		List<String[]> entries = new ArrayList<>();
		for (String line : lines(f))
		{
			entries.add(line.trim().split("\\s+"));
		}
		return entries;
	}

	static void write(File f, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(data);
		}
	}
}
