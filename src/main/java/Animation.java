/**
 * A sequence of byte values played one tick at a time: Ship's base class and
 * the animators of a Ship's head and tail.
 *
 * <p>Play modes: 0 holds the first value, 1 plays the values once, 2 plays
 * them over and over, 3 plays them forward and back again. For modes 2 and 3
 * the argument of setPlayMode is how many times they play (0: for ever).
 * The flags are the number of extra ticks each value is held.
 */
public class Animation
{
	/** The values, or null for 0 .. frameCount - 1. */
	public byte[] animData;

	/** Number of values in the sequence. */
	public int frameCount;

	/** The current value. */
	public int anchorOffset;

	/** A sequence that plays a limited number of times has ended. */
	public boolean animDone;

	private int playMode;

	private int playsLeft;

	private int position;

	private int direction;

	private int holdTicks;

	private int holdLeft;

	public final void load(final byte[] values, final int mode)
	{
		animData = values;
		if(values != null)
		{
			frameCount = values.length;
		}
		setPlayMode(mode, 0);
	}

	public final void setPlayMode(final int mode, final int plays)
	{
		playMode = mode;
		playsLeft = plays;
		position = 0;
		direction = 1;
		holdLeft = holdTicks;
		animDone = false;
		anchorOffset = valueAt(0);
	}

	public final void setFlags(final int flags)
	{
		holdTicks = flags;
		holdLeft = flags;
	}

	public final void animate()
	{
		if(playMode == 0 || animDone)
		{
			return;
		}
		if(holdLeft > 0)
		{
			holdLeft--;
			return;
		}
		holdLeft = holdTicks;
		int next = position + direction;
		if(playMode == 3 && next >= frameCount && frameCount > 1)
		{
			direction = -1;
			next = position - 1;
		}
		if(next < 0 || next >= frameCount)
		{
			if(playMode == 1 || (playsLeft > 0 && --playsLeft == 0))
			{
				animDone = true;
				return;
			}
			direction = 1;
			next = playMode == 3 && frameCount > 1 ? 1 : 0;
		}
		position = next;
		anchorOffset = valueAt(position);
	}

	private int valueAt(final int index)
	{
		if(animData == null)
		{
			return index;
		}
		return index < animData.length ? animData[index] : 0;
	}
}
