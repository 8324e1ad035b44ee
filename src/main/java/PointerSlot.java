/**
 * One of SlotPanel's 32 touch areas: a rectangle that the pointer presses,
 * drags and releases. SlotPanel.onTick reads it once a frame: a tap
 * (wasTapped) and a touch (wasTouched) are each read once.
 */
public final class PointerSlot
{
	public int x;

	public int y;

	public int width;

	public int height;

	/** The pointer is down on this area. */
	public boolean pressed;

	/** The pointer is over this area, or drags its thumb. */
	public boolean active;

	private SlotPanel panel;

	private int index;

	private boolean busy;

	/** 0 = pad key, 1 = menu item, 2 = key code, -1 = plain area. */
	private int kind;

	private int key;

	/** A touch that onTick has not read yet. */
	private boolean touched;

	/** A tap (or, for a key code, the end of a touch) not read yet. */
	private boolean tapped;

	/** How far below y the thumb of a scroll bar moves; 0 for a plain area. */
	private int range;

	private int value;

	public PointerSlot(final SlotPanel panel, final int index)
	{
		this.panel = panel;
		this.index = index;
		reset(this);
	}

	static void start(final PointerSlot slot, final int x, final int y,
		final int width, final int height)
	{
		reset(slot);
		slot.busy = true;
		slot.x = x;
		slot.y = y;
		slot.width = width;
		slot.height = height;
	}

	static void setKey(final PointerSlot slot, final int kind, final int key)
	{
		slot.kind = kind;
		slot.key = key;
	}

	static void setRange(final PointerSlot slot, final int value, final int range)
	{
		slot.value = value;
		slot.range = range;
	}

	static int value(final PointerSlot slot)
	{
		return slot.value;
	}

	static void clearSlot(final PointerSlot slot)
	{
		slot.pressed = false;
		slot.active = false;
		slot.touched = false;
		slot.tapped = false;
	}

	static void reset(final PointerSlot slot)
	{
		clearSlot(slot);
		slot.busy = false;
		slot.kind = -1;
		slot.range = 0;
		slot.value = 0;
	}

	static boolean isBusy(final PointerSlot slot)
	{
		return slot.busy;
	}

	static void press(final PointerSlot slot, final int x, final int y,
		final boolean repeat)
	{
		slot.pressed = true;
		slot.touched = true;
		SlotPanel.setActiveSlot(slot.panel, slot.index);
		drag(slot, x, y);
	}

	static void drag(final PointerSlot slot, final int x, final int y)
	{
		if (!slot.pressed && slot.range > 0)
		{
			return;
		}
		if (slot.range > 0)
		{
			final int thumb = y - slot.y - (slot.height >> 1);
			slot.value = thumb < 0 ? 0 : thumb > slot.range ? slot.range : thumb;
			slot.active = true;
		}
		else
		{
			slot.active = hitDistance(slot, x, y) >= 0;
		}
	}

	static void release(final PointerSlot slot, final boolean cancel)
	{
		if (!slot.pressed)
		{
			slot.active = false;
			return;
		}
		slot.tapped = slot.kind == 2 || (slot.active && !cancel);
		slot.pressed = false;
		slot.active = false;
		if (SlotPanel.getActiveSlot(slot.panel) == slot.index)
		{
			SlotPanel.setActiveSlot(slot.panel, -1);
		}
	}

	/** Distance of x, y from the area's centre, or -1 outside the area. */
	static int hitDistance(final PointerSlot slot, final int x, final int y)
	{
		final int bottom = slot.y + slot.height + slot.range;
		if (!slot.busy || x < slot.x || x >= slot.x + slot.width || y < slot.y
			|| y >= bottom)
		{
			return -1;
		}
		return Math.abs(x - slot.x - (slot.width >> 1))
			+ Math.abs(y - ((slot.y + bottom) >> 1));
	}

	/** The area takes part in a slide: held, or under the pointer; never a thumb. */
	static boolean isActive(final PointerSlot slot)
	{
		return slot.range == 0 && (slot.active || slot.pressed);
	}

	static boolean wasTapped(final PointerSlot slot)
	{
		final boolean tapped = slot.tapped;
		slot.tapped = false;
		return tapped;
	}

	static boolean wasTouched(final PointerSlot slot)
	{
		final boolean touched = slot.touched;
		slot.touched = false;
		return touched;
	}

	static int kind(final PointerSlot slot)
	{
		return slot.kind;
	}

	static int key(final PointerSlot slot)
	{
		return slot.key;
	}
}
