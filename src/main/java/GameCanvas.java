/*
 * Provides the base for a full-screen game screen: it lays out and draws wrapped bitmap-font text,
 * turns key events into menu, scroll and action events, plays sounds through the media API, reads
 * length-prefixed resources and keeps one save record. The host calls update once per tick. update
 * reads the keys that keyPressed and keyReleased collected, calls onTick, then passes at most one
 * action code to onAction. The state field picks how keys are read: 1 for a menu set up by
 * setItems, 2 for a scrolling text set up by setText. Subclasses supply render, renderRotated,
 * onReset, onTick, onAction, onKeyTrigger and canResume.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements PlayerListener, SpeedTable, Resources
{

	/**
	 * Set by sizeChanged when the canvas is more than 12 pixels wider than tall; paint then draws
	 * only a notice.
	 */
	private boolean unsupportedLandscape = false;

	public String[] loadedStrings = null;

	/**
	 * Maps a pad key index (0 to 7) to one of the two groups in padKeys and padEnabled.
	 */
	private static final int[] keyGroups = {0, 0, 0, 1, 1, 1, 1, 0};

	/**
	 * Each row lists key masks that must be pressed in order; by keyToMask these are keys 1, 9, 7
	 * and 9. cheatProgress holds how far each row has matched.
	 */
	private static int[][] cheatSequences = 
	{{2, 512, 128, 512}};

	private Display display;

	public int shortSide;

	public int longSide;

	public int halfShortSide;

	public int halfLongSide;

	public long lastTime;

	/**
	 * 0 means no input mode, 1 a menu driven by cursor, 2 a scrolling text.
	 */
	public int state;

	public int menuId;

	public int itemTotal;

	/**
	 * Starts at -1 so that no item is highlighted; the first up press wraps to the last item and
	 * the first down press goes to 0.
	 */
	public int cursor;

	public int[] itemValues;

	public int textId;

	private int textWidth;

	public int lineHeight;

	public int totalTextHeight;

	private String text;

	private int[] lineLayout;

	private BitmapFont font;

	/**
	 * Pixel offset of the text top inside the window; it already includes bounceOffset.
	 */
	private int scrollOffset;

	/**
	 * Counts down each update after a single scroll press, so holding the key only repeats once it
	 * reaches 0.
	 */
	private int repeatTimer;

	/**
	 * Lag between the logical scroll and the drawn one. A held scroll moves both by one line, and
	 * update then eases it back to 0 by 6 pixels per tick, so the text glides instead of jumping.
	 */
	private int bounceOffset;

	private boolean hidden;

	private boolean pendingResume;

	public boolean enabled;

	private boolean landscape;

	private int[] cheatProgress;

	/**
	 * Bits of keys that are down now; cleared by keyReleased.
	 */
	public int heldKeys;

	/**
	 * Bits pressed since the last update. They stay set after release until update handles them.
	 */
	private int pressedKeys;

	/**
	 * Masks that keyToMask gives the left and right soft keys.
	 */
	private static final int[] softKeyMasks = 
	{32768, 65536};

	public int activeKey;

	/**
	 * Pad key index chosen for each group, or -1 for none; FIRE and the soft keys report these as
	 * activeKey.
	 */
	private int[] padKeys;

	private boolean[] padEnabled;

	private static final String[] mimeTypes = 
	{"audio/midi", "audio/amr", "audio/x-wav"};

	private String mimeType;

	private byte[][] soundData;

	private Player[] soundPlayers;

	private Player currentPlayer;

	private int currentSound;

	private int loopCount;

	/**
	 * Index of a looping sound now playing, else -1; it lets playSoundLoop skip restarting the
	 * same loop.
	 */
	private int playingSound;

	public int volume;

	public boolean vibrationEnabled;

	/**
	 * Set to 1 after a sound starts and counted down in update, so only one sound can start per
	 * tick.
	 */
	private int cooldown;

	/**
	 * Records whether a looping sound was playing when the canvas was hidden, so that markResume
	 * can restart it.
	 */
	private boolean resumeSound;

	/**
	 * The one open resource stream, shared by openResource, the read methods and closeResource.
	 */
	private DataInputStream resourceStream;

	private static Random random;

	public GameCanvas(Display display)
	{
		this.cheatProgress = new int[1];
		this.activeKey = -1;
		this.padKeys = new int[]{-1, -1};
		this.padEnabled = new boolean[]{true, true};
		this.currentSound = -1;
		this.playingSound = -1;
		this.volume = 30;
		this.vibrationEnabled = true;
		this.display = display;
		setFullScreenMode(true);
		display.setCurrent(this);
	}

	/**
	 * Stores the sides in portrait order whatever the rotation, e.g. 320x240 gives shortSide 240,
	 * longSide 320, halves 120 and 160.
	 */
	public final void updateLayout()
	{
		int tempW = getWidth();
		int tempH = getHeight();
		shortSide = tempW;
		longSide = tempH;
		shortSide = tempW < tempH ? tempW : tempH;
		longSide = tempW < tempH ? tempH : tempW;
		halfShortSide = shortSide >> 1;
		halfLongSide = longSide >> 1;
	}

	public final void setClipToCanvas(final Graphics g)
	{
		g.setClip(0, 0, shortSide, longSide);
	}

	public void paint(final Graphics g)
	{
		if(unsupportedLandscape)
		{
			String[][] strings = 
			{{"Landscape mode", "not supported!", "Return to normal",
				"mode to continue."},
					{"Modo paisaje no soportado! Volver a modo normal para continuar."},
					{"Landscape mode", "not supported!", "Return to normal",
						"mode to continue."},
					{"Le mode Paysage", "n'est pas pris en",
						"charge. Pour continuer,", "revenir en mode normal."},
					{"Formato orizzontale", "non supportato! Torna",
						"al modo normale", "per continuare."},
					{"Landscape mode", "not supported!", "Return to normal",
						"mode to continue."}};
			// Only the first group of lines is drawn, centred, 20 pixels apart from y 10.
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			for (int i = 0; i < strings[0].length; i++)
			{
				g.drawString(strings[0][i], getWidth() >> 1, 10 + i * 20,
					Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		if(landscape)
		{
			renderRotated(g);
			return;
		}
		render(g);
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so the frame is on screen when
	 * this returns.
	 */
	public final void repaintNow()
	{
		Thread.yield();
		repaint();
		serviceRepaints();
	}

	public abstract void render(Graphics g);

	public abstract void renderRotated(Graphics g);

	public final void resetState()
	{
		state = 0;
	}

	/**
	 * Draws lines from a layoutText array, at most i characters in all (every character when i is
	 * negative). For example, i = 5 with lines of 3 and 4 characters draws 3 and then 2. align 1
	 * centres each line on resX.
	 */
	public static void drawText(final Graphics g, final BitmapFont font,
		final String s, final int[] layout, int i, final int resX,
			final int resY, final int align, final boolean clipped)
	{
		int clipY1 = 0;
		int clipY2 = 0;
		if(clipped)
		{
			clipY1 = g.getClipY();
			clipY2 = clipY1 + g.getClipHeight();
		}
		if(i < 0)
		{
			i = s.length();
		}
		int j = 2;
		int k = i;
		while (k > 0 && j < layout.length)
		{
			final int lineW = layout[j++];
			final int lineY = resY + layout[j++];
			if(lineW < 0)
			{
				break;
			}
			final int start = layout[j++];
			int len = layout[j++];
			if(len > k)
			{
				len = k;
			}
			// With clipping on, lines wholly above the clip are skipped and drawing stops at the
			// first line starting below it.
			if(clipped)
			{
				final int fSize = lineY + font.height;
				if(fSize < clipY1)
				{
					continue;
				}
				if(lineY >= clipY2)
				{
					break;
				}
			}
			final int lineX = (align == 1) ? resX - (lineW >> 1) : resX;
			font.drawChars(g, s.substring(start, start + len).toCharArray(), lineX,
				lineY, Graphics.TOP | Graphics.LEFT);
			k -= len;
		}
	}

	// Fills layout with the text's max width and height at [0] and [1], then
	// width, y, start and length for each line, ended by -1.
	public static int[] layoutText(final BitmapFont font, final String text,
		final int maxW, final int[] layout)
	{
		// Line groups start after the width and height slots.
		int offset = 2;
		final char[] chr = text.toCharArray();
		boolean wrapped = false;
		boolean EOL = false;
		boolean wordWrap = false;
		int wrapSL = 0;
		int wordLoc = 0;
		int wordEnd = 0;
		int lastChar = 0;
		int lineLen = 0;
		int lineW = 0;
		int totalW = 0;
		int lineY = 0;
		int totalH = 0;
		int loc = 0;
		while (true)
		{
			// Writes the line that has just ended: it breaks after wordEnd, and the next line
			// starts at wordLoc.
			if(wrapped)
			{
				wrapped = false;
				if(wordEnd <= wrapSL)
				{
					// no word break on this line, cut before the current character
					wordEnd = loc - 1;
					wordLoc = loc;
				}
				layout[offset++] = lineLen;
				layout[offset++] = totalH;
				layout[offset++] = wrapSL;
				layout[offset++] = (wordEnd + 1) - wrapSL;
				wrapSL = wordLoc;
				if(lineLen > totalW)
				{
					totalW = lineLen;
				}
				lineY = totalH + font.height;
				totalH += font.lineSpacing;
				wordWrap = true;
				continue;
			}
			// Rewinds to the start of the new line, so characters after the break are measured
			// again.
			if(wordWrap)
			{
				wordWrap = false;
				loc = wrapSL;
				lineW = 0;
				lineLen = 0;
			}
			if(EOL)
			{
				layout[0] = totalW;
				layout[1] = lineY;
				layout[offset] = -1;
				return layout;
			}
			final char curr = chr[loc];
			if(wrapSL != loc)
			{
				lineW += font.charSpacing;
			}
			// A tag between '<' and '>' ends the line when text comes before it. At a line start
			// it is skipped, and a tag named brk adds one blank line spacing.
			if(curr == '<')
			{
				if(wrapSL < loc)
				{
					wrapped = true;
					wordLoc = loc;
					wordEnd = lastChar;
					lineLen = lineW;
					continue;
				}
				final String cmd = new String(chr, loc + 1, 3);
				if(cmd.equals("brk"))
				{
					totalH += font.lineSpacing;
				}
				while (chr[loc] != '>')
				{
					loc++;
				}
				wrapSL = loc + 1;
			}
			else if(curr == ' ')
			{
				// A space marks the end of a word. lineLen keeps the width up to that word without
				// the trailing spacing, and spaces at a line start are skipped.
				if(wordEnd != lastChar)
				{
					wordEnd = lastChar;
					lineLen = lineW - font.charSpacing;
				}
				if(wrapSL == loc)
				{
					wrapSL++;
					wordEnd = wrapSL;
				}
				else
				{
					lineW += font.spaceWidth;
				}
			}
			else
			{
				lastChar = loc;
				final int linCharW = font.charWidth(curr);
				lineW += linCharW;
				// A maxW of zero or less turns off wrapping. For example, "ab cd" that overflows
				// at 'd' breaks after "ab": the first line is start 0, length 2, and the second is
				// start 3, length 2.
				if(maxW > 0 && lineW > maxW)
				{
					wrapped = true;
					wordLoc = wordEnd + 1;
					if(wordEnd <= wrapSL)
					{
						lineLen = lineW - linCharW;
					}
					continue;
				}
			}
			// Reaching the end flushes the last line and sets EOL, so the next pass writes the
			// totals and the -1 end mark.
			loc++;
			if(loc >= chr.length)
			{
				wrapped = true;
				EOL = true;
				wordEnd = lastChar;
				lineLen = lineW;
			}
		}
	}

	protected void sizeChanged(final int width, final int height)
	{
		if(width > height + 12)
		{
			unsupportedLandscape = true;
		}
		else
		{
			unsupportedLandscape = false;
		}
	}

	/**
	 * Enters menu mode; values is kept by reference, so setItemValue writes into the caller's
	 * array.
	 */
	public final void setItems(final int id, final int[] values,
		final int items)
	{
		menuId = id;
		itemValues = values;
		itemTotal = items;
		cursor = -1;
		state = 1;
	}

	public final void setItemValue(final int item, final int val)
	{
		itemValues[item] = val;
		state = 1;
	}

	/**
	 * Enters text mode. The window height is font.linesHeight(18) but no taller than the text, so
	 * a short text gets a window that just fits it.
	 */
	public final void setText(final int num, final BitmapFont textFont,
		final String str, final int[] layout, final int maxW, final int h)
	{
		textId = num;
		font = textFont;
		text = str;
		lineLayout = layoutText(textFont, str, maxW, layout);
		textWidth = maxW;
		lineHeight = textFont.linesHeight(18);
		if(layout[1] < lineHeight)
		{
			lineHeight = layout[1];
		}
		scrollOffset = 0;
		totalTextHeight = layout[1];
		bounceOffset = 0;
		state = 2;
	}

	/**
	 * Clips to the window and draws the whole text centred on it, shifted by the scroll and the
	 * ease-back lag.
	 */
	public final void drawTextWindow(final Graphics g, final int x, final int y,
		final int flags)
	{
		g.setClip(x, y, textWidth, lineHeight);
		final int centerX = x + (textWidth >> 1);
		drawText(g, font, text, lineLayout, -1, centerX, (y + bounceOffset)
			- scrollOffset, 1, true);
	}

	/**
	 * Bit 1 means the text can scroll up, and bit 2 means it can scroll down.
	 */
	private int scrollFlags()
	{
		int flags = 0;
		if(scrollOffset > 0)
		{
			flags = 1;
		}
		if((scrollOffset + lineHeight) < totalTextHeight)
		{
			flags |= 2;
		}
		return flags;
	}

	/**
	 * Maps a fraction to the scroll range; e.g. 1/2 with a 200-pixel text in an 80-pixel window
	 * gives 60, plus the current lag.
	 */
	public final void setScrollFraction(final int num, final int denom)
	{
		scrollOffset = (((num * (totalTextHeight - lineHeight)) / denom)
			+ bounceOffset);
	}

	/**
	 * Returns the scroll position as drawn, without the lag that is still being eased out.
	 */
	public final int getScrollOffset()
	{
		return scrollOffset - bounceOffset;
	}

	public void hideNotify()
	{
		hidden = true;
	}

	public abstract boolean canResume();

	public final void markResume()
	{
		pendingResume = true;
	}

	public abstract void onReset();

	public abstract void onTick();

	public final void update()
	{
		int newWidth = getWidth();
		int newHeight = getHeight();
		// A square canvas counts as portrait.
		boolean newLand = false;
		if(newWidth < newHeight)
		{
			newLand = false;
		}
		else if(newWidth > newHeight)
		{
			newLand = true;
		}
		// A rotation drops pending keys and resets the subclass.
		if(newLand != landscape)
		{
			clearInput();
			onReset();
			landscape = newLand;
		}
		// Only a looping sound counts as playing, since playingSound is set only for loops below
		// 0.
		if(hidden)
		{
			if(canResume())
			{
				resumeSound = playingSound >= 0;
				stopPlayer();
				clearInput();
				onReset();
			}
			hidden = false;
		}
		if(pendingResume)
		{
			if(resumeSound)
			{
				resumePlayer();
			}
			pendingResume = false;
		}
		// In landscape no ticks or input are processed.
		if(landscape)
		{
			return;
		}
		if(cooldown > 0)
		{
			cooldown--;
		}
		if(repeatTimer >= 0)
		{
			repeatTimer--;
		}
		onTick();
		int action = -1;
		int argument = 0;
		// Walks every pressed bit from lowest to highest. When several bits set an action, the
		// last one wins, and only that action reaches onAction.
		for (int bit = 1; bit > 0; bit <<= 1)
		{
			if((pressedKeys & bit) != 0)
			{
				if((bit & 1024) > 0)
				{
					if(state == 1)
					{
						cursor--;
						action = 0;
						if(cursor < 0)
						{
							cursor = itemTotal - 1;
						}
					}
					else if(state == 2)
					{
						if((scrollFlags() & 1) > 0 && bounceOffset == 0)
						{
							scrollOffset -= font.lineSpacing;
							repeatTimer = 3;
							action = 10;
						}
					}
				}
				if((bit & 2048) > 0)
				{
					if(state == 1)
					{
						cursor++;
						action = 1;
						if(cursor >= itemTotal)
						{
							cursor = 0;
						}
					}
					else if(state == 2)
					{
						if((scrollFlags() & 2) > 0)
						{
							if(bounceOffset == 0)
							{
								scrollOffset += font.lineSpacing;
								repeatTimer = 3;
							}
							action = 11;
						}
					}
				}
				if((bit & 4096) > 0)
				{
					if(state == 1)
					{
						action = 2;
						argument = cursor;
					}
				}
				if((bit & 8192) > 0)
				{
					if(state == 1)
					{
						action = 3;
						argument = cursor;
					}
				}
				if((bit & 16384) > 0)
				{
					activeKey = padKeys[0];
				}
				if((bit & softKeyMasks[0]) > 0)
				{
					activeKey = padKeys[0];
				}
				if((bit & softKeyMasks[1]) > 0)
				{
					activeKey = padKeys[1];
				}
				// Checks each pressed bit against every sequence. A match advances its progress;
				// completing it reports action 20 with the sequence index, and then, like any
				// mismatch, resets progress to 0.
				int cheat = cheatSequences.length;
				while (pressedKeys != 0 && --cheat >= 0)
				{
					final int[] sequence = cheatSequences[cheat];
					int index = cheatProgress[cheat];
					if((bit & sequence[index]) > 0)
					{
						if(++index == sequence.length)
						{
							action = 20;
							argument = cheat;
						}
						else
						{
							cheatProgress[cheat]++;
							continue;
						}
					}
					cheatProgress[cheat] = 0;
				}
				onKeyTrigger(bit);
				pressedKeys &= ~bit;
			}
		}
		// A pad key from a disabled group is dropped.
		if(activeKey >= 0)
		{
			final int group = keyGroups[activeKey];
			if(!padEnabled[group])
			{
				activeKey = -1;
			}
		}
		if(activeKey >= 0)
		{
			// Menu: keys 0 and 2 select (5), key 1 gives 6, and keys 3 to 5 give 7; text: keys 3
			// to 5 give 12; any other state reports the key itself as 30.
			final int bit = 1 << activeKey;
			if(state == 1)
			{
				if((bit & 5) > 0)
				{
					action = 5;
					argument = cursor;
				}
				else if((bit & 2) > 0)
				{
					action = 6;
					argument = menuId;
				}
				else if((bit & 56) > 0)
				{
					action = 7;
					argument = menuId;
				}
			}
			else if(state == 2)
			{
				if((bit & 56) > 0)
				{
					action = 12;
					argument = textId;
				}
			}
			else
			{
				action = 30;
				argument = activeKey;
			}
			pressedKeys = 0;
			activeKey = -1;
		}
		// Held keys only matter in text mode. There they repeat scrolling once repeatTimer runs
		// out, with the lag kept within about one line.
		for (int bit = 1; bit > 0; bit <<= 1)
		{
			if((heldKeys & bit) != 0)
			{
				if(state != 2)
				{
					continue;
				}
				if((bit & 1024) > 0)
				{
					if(repeatTimer <= 0 && (scrollFlags() & 1) > 0
						&& bounceOffset >= -6)
					{
						scrollOffset -= font.lineSpacing;
						bounceOffset -= font.lineSpacing;
					}
				}
				if((bit & 2048) > 0)
				{
					if(repeatTimer <= 0 && (scrollFlags() & 2) > 0
						&& bounceOffset <= 6)
					{
						scrollOffset += font.lineSpacing;
						bounceOffset += font.lineSpacing;
					}
				}
			}
		}
		// Eases the lag back by 6 pixels and keeps reporting a scroll action (11 down, 10 up)
		// until it reaches 0.
		if(bounceOffset > 0)
		{
			bounceOffset -= 6;
			if(bounceOffset < 0)
			{
				bounceOffset = 0;
			}
			action = 11;
		}
		if(bounceOffset < 0)
		{
			bounceOffset += 6;
			if(bounceOffset > 0)
			{
				bounceOffset = 0;
			}
			action = 10;
		}
		if(action >= 0)
		{
			onAction(action, argument);
		}
	}

	public abstract void onAction(final int action, final int aux);

	public abstract void onKeyTrigger(final int key);

	/**
	 * A press is recorded twice: held until release, and pressed until update consumes it.
	 */
	public void keyPressed(final int key)
	{
		final int mask = keyToMask(key);
		heldKeys |= mask;
		pressedKeys |= mask;
	}

	public void keyReleased(final int key)
	{
		final int mask = keyToMask(key);
		heldKeys &= ~mask;
	}

	/**
	 * Combined masks let digit keys also act as directions. 2 gives 1028 (4 plus UP), 4 gives 4112
	 * (16 plus LEFT), 5 gives 16416 (32 plus FIRE), 6 gives 8256 (64 plus RIGHT) and 8 gives 2304
	 * (256 plus DOWN).
	 */
	private int keyToMask(final int key)
	{
		if(key == -6)
		{
			return 32768;
		}
		if(key == -7)
		{
			return 65536;
		}
		switch (key)
		{
			case KEY_NUM0:
				return 1;
			case KEY_NUM1:
				return 2;
			case KEY_NUM2:
				return 1028;
			case KEY_NUM3:
				return 8;
			case KEY_NUM4:
				return 4112;
			case KEY_NUM5:
				return 16416;
			case KEY_NUM6:
				return 8256;
			case KEY_NUM7:
				return 128;
			case KEY_NUM8:
				return 2304;
			case KEY_NUM9:
				return 512;
		}
		// Used for keys that are not digits, through the handset's game-action mapping.
		switch (getGameAction(key))
		{
			case UP:
				return 1024;
			case LEFT:
				return 4096;
			case RIGHT:
				return 8192;
			case DOWN:
				return 2048;
			case FIRE:
				return 16384;
		}
		// soft key codes of various handsets
		switch (key)
		{
			case -203:
			case -22:
			case -7:
			case -4:
			case 22:
			case 57346:
				return 65536;
			case -202:
			case -21:
			case -6:
			case -1:
			case 21:
			case 57345:
				return 32768;
		}
		return 0;
	}

	public final void clearInput()
	{
		pressedKeys = 0;
		heldKeys = 0;
		activeKey = -1;
	}

	public final void resetPad()
	{
		padKeys[0] = -1;
		padKeys[1] = -1;
		padEnabled[0] = true;
		padEnabled[1] = true;
	}

	/**
	 * Stores key in the slot of its group, replacing any earlier key of that group.
	 */
	public final void setPadKey(final int key)
	{
		final int group = keyGroups[key];
		padKeys[group] = key;
	}

	public final int getPadKey(final int group)
	{
		return padKeys[group];
	}

	/**
	 * Reads five length-prefixed sound blobs in order and plays them all as the first MIME type.
	 */
	public final void loadSounds()
	{
		openResource("/s.bin");
		int count = 5;
		int offset = 0;
		if(soundPlayers == null)
		{
			soundPlayers = new Player[count];
		}
		if(soundData == null)
		{
			soundData = new byte[count][];
		}
		mimeType = mimeTypes[0];
		while (--count >= 0)
		{
			soundData[offset] = readBytes();
			offset++;
		}
		closeResource();
	}

	public final void playSound(final int index)
	{
		playSoundLoop(index, 1);
	}

	/**
	 * Does nothing during the cooldown, or if the same looping sound is already playing; loops 0
	 * means loop forever.
	 */
	public final void playSoundLoop(final int index, final int loops)
	{
		if(cooldown > 0)
		{
			return;
		}
		if(playingSound == index)
		{
			return;
		}
		if(index >= 0 && mimeType != null)
		{
			startPlayer(index, loops);
			if(currentPlayer == null)
			{
				return;
			}
			resumePlayer();
			cooldown = 1;
		}
	}

	private void startPlayer(final int index, int loops)
	{
		if(soundData == null)
		{
			return;
		}
		if(index >= 0 && mimeType != null)
		{
			// The media API takes -1 as loop without end.
			if(loops == 0)
			{
				loops--;
			}
			boolean prefetched = false;
			// A player already prefetched for this sound is left as it is.
			if(currentPlayer != null)
			{
				if(index == currentSound)
				{
					if(currentPlayer.getState() == Player.PREFETCHED)
					{
						prefetched = true;
					}
				}
			}
			if(prefetched)
			{
				return;
			}
			try
			{
				// Changing sound releases the old player first; replaying the same sound only
				// stops it, so it restarts from its stopped state.
				if(currentPlayer == null || currentSound != index)
				{
					releasePlayer();
					if(null != soundPlayers[index])
					{
						currentPlayer = soundPlayers[index];
					}
					else
					{
						currentPlayer = Manager.createPlayer(
							new ByteArrayInputStream(soundData[index]),
								mimeType);
					}
				}
				else
				{
					stopPlayer();
				}
				if(currentPlayer == null)
				{
					return;
				}
				currentSound = index;
				if(currentPlayer.getState() == Player.UNREALIZED)
				{
					currentPlayer.realize();
				}
				if(currentPlayer.getState() == Player.REALIZED)
				{
					currentPlayer.prefetch();
				}
				currentPlayer.setLoopCount(loops);
				// Volume is set only for levels 1 to 99; at 0 resumePlayer never starts a player.
				if(volume > 0 && volume < 100)
				{
					VolumeControl volCtrl = null;
					final Control[] control =
						((Controllable) currentPlayer).getControls();
					int i = control != null ? control.length : 0;
					while (--i >= 0)
					{
						if(control[i] instanceof VolumeControl)
						{
							volCtrl = (VolumeControl) control[i];
							break;
						}
					}
					if(volCtrl != null)
					{
						volCtrl.setLevel(volume);
					}
				}
				loopCount = loops;
				return;
			}
			catch (final IOException e)
			{
				return;
			}
			catch (final IllegalStateException e)
			{
				return;
			}
			catch (final MediaException e)
			{
				return;
			}
		}
	}

	/**
	 * Rebuilds the player if it was released or not prefetched, then starts it; failures leave it
	 * silent.
	 */
	public final void resumePlayer()
	{
		if(volume == 0)
		{
			return;
		}
		if(currentPlayer == null)
		{
			startPlayer(currentSound, loopCount);
		}
		if(currentPlayer == null)
		{
			return;
		}
		if(currentPlayer.getState() == Player.STARTED)
		{
			return;
		}
		if(currentPlayer.getState() != Player.PREFETCHED)
		{
			startPlayer(currentSound, loopCount);
		}
		if(loopCount < 0)
		{
			playingSound = currentSound;
		}
		else
		{
			playingSound = -1;
		}
		try
		{
			currentPlayer.start();
		}
		catch (final IllegalStateException e)
		{
			return;
		}
		catch (final MediaException e)
		{
			return;
		}
	}

	/**
	 * Only players made on demand are deallocated and closed; one taken from soundPlayers is only
	 * stopped.
	 */
	public final void releasePlayer()
	{
		if(currentPlayer == null)
		{
			return;
		}
		final boolean deallocate = soundPlayers[currentSound] == null;
		stopPlayer();
		try
		{
			if(deallocate)
			{
				currentPlayer.deallocate();
			}
			if(deallocate)
			{
				currentPlayer.close();
			}
		}
		catch (final IllegalStateException ex)
		{
		}
		currentPlayer = null;
	}

	/**
	 * playingSound is cleared before stopping, so it is cleared even if stop throws.
	 */
	private void stopPlayer()
	{
		if(currentPlayer == null)
		{
			return;
		}
		try
		{
			playingSound = -1;
			currentPlayer.stop();
			return;
		}
		catch (final IllegalStateException e)
		{
			return;
		}
		catch (final MediaException e)
		{
			return;
		}
	}

	public final void stopSound()
	{
		stopPlayer();
	}

	public void playerUpdate(final Player player, final String event,
		final Object eventData)
	{
	}

	/**
	 * The exception that Display.vibrate throws for a negative duration is ignored.
	 */
	public final void vibrate(final int duration)
	{
		if(vibrationEnabled)
		{
			try
			{
				display.vibrate(duration);
			}
			catch (final IllegalArgumentException ex)
			{
			}
		}
	}

	/**
	 * When the resource is not found, resourceStream is left as it was and that is returned.
	 */
	public final DataInputStream openResource(final String path)
	{
		final InputStream is;
		if((is = path.getClass().getResourceAsStream(path)) != null)
		{
			resourceStream = new DataInputStream(is);
		}
		return resourceStream;
	}

	public final void closeResource()
	{
		try
		{
			if(resourceStream != null)
			{
				resourceStream.close();
			}
			resourceStream = null;
			collectGarbage();
		}
		catch (final Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Each record is an int length followed by that many bytes.
	 */
	public final void skipRecords(final int count)
	{
		for (int i = count; --i >= 0;)
		{
			readBytes();
		}
	}

	public final Image readImage()
	{
		final byte[] data = readBytes();
		return Image.createImage(data, 0, data.length);
	}

	public final Sprite readSprite(final int frameWidth, final int frameHeight)
	{
		return new Sprite(readImage(), frameWidth, frameHeight);
	}

	/**
	 * Format: an int count, then that many modified-UTF strings. If reading fails partway, the
	 * array comes back with its later entries null, or null if the count itself failed.
	 */
	public String[] readStrings(final String filename)
	{
		String[] strings = null;
		try
		{
			openResource(filename);
			if(resourceStream != null)
			{
				final int count = resourceStream.readInt();
				strings = new String[count];
				for (int j = 0; j < count; j++)
				{
					strings[j] = resourceStream.readUTF();
				}
			}
			closeResource();
		}
		catch (final Exception ex)
		{
		}
		return strings;
	}

	/**
	 * Reads an int length, big-endian, then that many bytes; I/O errors are rethrown unchecked.
	 */
	public final byte[] readBytes()
	{
		try
		{
			final int length = resourceStream.readInt();
			final byte[] data = new byte[length];
			readFully(data);
			return data;
		}
		catch (final Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * After a leading int, reads 19 entries, each a length byte from 0 to 255 followed by that
	 * many bytes.
	 */
	public final byte[][] readByteArrays(final int aux)
	{
		try
		{
			int len = resourceStream.readInt();
			final int count = 19;
			final byte[][] data = new byte[count][];
			for (int i = 0; i < count; i++)
			{
				len = resourceStream.readUnsignedByte();
				final byte[] temp = new byte[len];
				if(len > 0)
				{
					readFully(temp);
				}
				data[i] = temp;
			}
			return data;
		}
		catch (final Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked; at end of stream, the rest of data
	 * stays zero.
	 */
	private void readFully(final byte[] data) throws IOException
	{
		int offset = 0;
		while (offset < data.length)
		{
			final int read = resourceStream.read(data, offset, data.length - offset);
			if(read < 0)
			{
				break;
			}
			offset += read;
		}
	}

	public static String replaceInt(String source, final String search,
		final int val)
	{
		return replace(source, search, Integer.toString(val));
	}

	/**
	 * Replaces every match, scanning from the start each time; e.g. replaceInt("Lv N", "N", 3)
	 * gives "Lv 3".
	 */
	public static String replace(String source, final String search,
		final String rep)
	{
		int index;
		while ((index = source.indexOf(search)) >= 0)
		{
			final StringBuffer buf = new StringBuffer();
			buf.append(source.substring(0, index));
			buf.append(rep);
			buf.append(source.substring(index + search.length()));
			source = buf.toString();
		}
		return source;
	}

	/**
	 * Always reads record 1 of the store "RS", creating the store if needed; returns null if it is
	 * empty or on any error.
	 */
	public static byte[] loadRecord(final int id)
	{
		byte[] data = null;
		RecordStore rs = null;
		final String db = "RS";
		try
		{
			rs = RecordStore.openRecordStore(db, true);
			if(rs.getNumRecords() > 0)
			{
				data = rs.getRecord(1);
			}
		}
		catch (final Exception e)
		{
		}
		try
		{
			if(rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (final Exception e)
		{
		}
		collectGarbage();
		return data;
	}

	/**
	 * Overwrites record 1, or adds it when the store is empty and has room; returns false on any
	 * error. The store is closed in a separate step, so it is closed even after a failure.
	 */
	public static boolean saveRecord(final int id, final byte[] data)
	{
		boolean saved = false;
		RecordStore rs = null;
		final String db = "RS";
		try
		{
			rs = RecordStore.openRecordStore(db, true);
			if(rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data, 0, data.length);
				saved = true;
			}
			if(!saved)
			{
				if(rs.getSizeAvailable() >= data.length)
				{
					rs.addRecord(data, 0, data.length);
					saved = true;
				}
			}
		}
		catch (final Exception e)
		{
		}
		try
		{
			if(rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (final Exception e)
		{
		}
		collectGarbage();
		return saved;
	}

	/**
	 * Result has the sign of max and a magnitude below it; e.g. max -5 gives -4 to 0.
	 */
	public static int randomInt(final int max)
	{
		if(max == 0)
		{
			return 0;
		}
		if(random == null)
		{
			random = new Random(System.currentTimeMillis());
		}
		int rand;
		final int mod = max < 0 ? -max : max;
		if((rand = random.nextInt()) < 0)
		{
			rand = -rand;
		}
		rand %= mod;
		return max < 0 ? -rand : rand;
	}

	public static boolean coinFlip()
	{
		return randomInt(2) == 0;
	}

	/**
	 * Returns true with odds of 1 in chance; 1 is always true and 0 or less is never true.
	 */
	public static boolean chanceOf(final int chance)
	{
		return chance > 0 ? (chance == 1 || randomInt(chance) == 0) : false;
	}

	/**
	 * Picks an index with odds in proportion to its weight; e.g. {3, 1} draws 0 to 3, so 0 to 2
	 * give index 0 and 3 gives index 1.
	 */
	public static int weightedIndex(final int[] weights)
	{
		int total = 0;
		int i = weights.length;
		while (--i >= 0)
		{
			total += weights[i];
		}
		int target = randomInt(total);
		i = 0;
		int weight;
		while (target >= (weight = weights[i]))
		{
			target -= weight;
			i++;
		}
		return i;
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
		final Throwable thrown) throws T
	{
		// The cast is unchecked under erasure, so the original exception propagates unchanged; the
		// return type only lets callers write throw.
		throw (T) thrown;
	}
}
