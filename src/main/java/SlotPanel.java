import javax.microedition.lcdui.Display;

/**
 * Extends {@link GameCanvas} with a pool of 32 {@link PointerSlot}s for
 * pointer input tracking.
 *
 * <p>Slot management:
 * <ul>
 *   <li>{@link #acquireSlot} — acquire a free slot</li>
 *   <li>{@link #setSlotKey} — set the kind and key of a slot</li>
 *   <li>{@link #setSlotRange} — give a slot a scroll thumb</li>
 *   <li>{@link #clearSlot} — clear a slot</li>
 *   <li>{@link #getSlotValue} — get the value of a slot</li>
 * </ul>
 *
 * <p>Each frame ({@link #onTick}), the slot results are accumulated and
 * fed into {@code cursor} and {@code activeKey}.
 */
public abstract class SlotPanel extends GameCanvas
{
    public SlotPanel(Display display)
    {
        super(display);
        // Field initializers run before this body, so the array already exists. Each slot is given
        // its own index.
        int index = 32;
        while (--index >= 0)
        {
            this.slots[index] = new PointerSlot(this, index);
        }
    }

    /**
     * Accumulate slot results into the cursor and active key, and fire key actions.
     */
    public final void onTick()
    {
        int previous = super.cursor;
        int index = 32;
        while (--index >= 0)
        {
            PointerSlot slot;
            // Slots are scanned from 31 down to 0. When several slots of one kind fire in the same
            // tick, the lowest index writes last and wins.
            if (PointerSlot.kind(slot = this.slots[index]) == 0)
            {
                if (PointerSlot.wasTapped(slot))
                {
                    super.activeKey = PointerSlot.key(slot);
                }
            }
            else if (PointerSlot.kind(slot) == 1)
            {
                if (PointerSlot.wasTapped(slot))
                {
                    // Updating previous as well means a tap on its own fires only action 5, not
                    // the change action 4 below.
                    super.cursor = previous = PointerSlot.key(slot);
                    this.onAction(5, super.cursor);
                }
                else if (slot.active)
                {
                    super.cursor = PointerSlot.key(slot);
                }
                else if (previous == PointerSlot.key(slot) && slot.pressed)
                {
                    super.cursor = -1;
                }
            }
            else if (PointerSlot.kind(slot) == 2)
            {
                // Kind 2 slots are forwarded as key press and key release events, using the slot
                // key as the key code.
                if (PointerSlot.wasTouched(slot))
                {
                    super.keyPressed(PointerSlot.key(slot));
                }
                else if (PointerSlot.wasTapped(slot))
                {
                    super.keyReleased(PointerSlot.key(slot));
                }
            }
        }

        // Action 4 fires at most once per tick, when the net cursor changed, including a change to
        // -1.
        if (super.cursor != previous)
        {
            this.onAction(4, super.cursor);
        }
    }

    /**
     * Pointer pressed — find nearest hittable slot under touch point,
     * or resume when modal is set.
     */
    @Override
    public void pointerPressed(int x, int y)
    {
        // While modal is set, a press only resumes. No slot receives it.
        if (SlotPanel.modal)
        {
            this.markResume();
            SlotPanel.modalDismissed = true;
            return;
        }

        int slot;
        if ((slot = this.findSlot(x, y, false)) >= 0)
        {
            PointerSlot.press(this.slots[slot], x, y, false);
        }
    }

    /**
     * Pointer released — release all slots.
     */
    @Override
    public void pointerReleased(int x, int y)
    {
        // Every slot is released, whatever the release coordinates.
        int index = 32;
        while (--index >= 0)
        {
            PointerSlot.release(this.slots[index], false);
        }
    }

    /**
     * Pointer dragged — update all slots' positions and
     * switch the active drag slot when the pointer leaves it.
     */
    @Override
    public void pointerDragged(int x, int y)
    {
        // All slots receive the drag position before the active slot's state is checked.
        int index = 32;
        while (--index >= 0)
        {
            PointerSlot.drag(this.slots[index], x, y);
        }

        // If the active slot is no longer active, the drag stops here and is not handed to another
        // slot.
        if (this.activeSlot >= 0
                && !PointerSlot.isActive(this.slots[this.activeSlot]))
        {
            return;
        }

        int slot;
        if ((slot = this.findSlot(x, y, true)) < 0)
        {
            return;
        }

        // Moving over a different slot releases the active one. No new slot is pressed in this
        // call.
        if (this.activeSlot >= 0)
        {
            if (slot != this.activeSlot)
            {
                PointerSlot.release(this.slots[this.activeSlot], true);
            }
        }
        else
        {
            // With no active slot, dragging onto a slot presses it as if it had just been touched.
            PointerSlot.press(this.slots[slot], x, y, false);
        }
    }

    /**
     * Returns the slot with the smallest non-negative hitDistance, or -1 when none is hit. On a
     * tie the higher index is kept, because the scan runs downward and only a strictly closer slot
     * replaces the best.
     */
    private int findSlot(int x, int y, boolean onlyActive)
    {
        int best = -1;
        int bestDist = 0;
        int index = 32;
        while (--index >= 0)
        {
            PointerSlot slot = this.slots[index];
            int dist;
            if (onlyActive && !PointerSlot.isActive(slot)
                    || (dist = PointerSlot.hitDistance(slot, x, y)) < 0
                    || best >= 0 && dist >= bestDist)
            {
                continue;
            }

            best = index;
            bestDist = dist;
        }
        return best;
    }

    /**
     * Reset all slots and clear the active drag slot.
     */
    public final void resetSlots()
    {
        int index = 32;
        while (--index >= 0)
        {
            PointerSlot.reset(this.slots[index]);
        }
        this.activeSlot = -1;
    }

    /**
     * Release all slots and clear the active drag slot.
     */
    public final void onReset()
    {
        int index = 32;
        while (--index >= 0)
        {
            // Unlike resetSlots, this releases each slot with the true flag instead of resetting
            // it.
            PointerSlot.release(this.slots[index], true);
        }
        this.activeSlot = -1;
    }

    /**
     * Acquire a free slot and start tracking it.
     *
     * @param x      slot x
     * @param y      slot y
     * @param width  slot width
     * @param height slot height
     * @return slot index (0-31), or -1 if all slots are busy
     */
    public final int acquireSlot(int x, int y, int width, int height)
    {
        int found = -1;
        // The scan runs upward, so the lowest free index is handed out.
        for (int index = 0; index < 32; index++)
        {
            if (!PointerSlot.isBusy(this.slots[index]))
            {
                found = index;
                break;
            }
        }

        if (found >= 0)
        {
            PointerSlot.start(this.slots[found], x, y, width, height);
        }

        // On -1 nothing is started. The slot accessors index the array directly and throw
        // ArrayIndexOutOfBoundsException for -1, so callers must check the result.
        return found;
    }

    /**
     * Set the kind of a slot and the key or item it stands for.
     */
    public final void setSlotKey(int slot, int kind, int key)
    {
        PointerSlot.setKey(this.slots[slot], kind, key);
    }

    /**
     * Give a slot a scroll thumb at value that moves range pixels down.
     */
    public final void setSlotRange(int slot, int value, int range)
    {
        PointerSlot.setRange(this.slots[slot], value, range);
    }

    /**
     * Clear a slot.
     */
    public final void clearSlot(int slot)
    {
        PointerSlot.clearSlot(this.slots[slot]);
    }

    /**
     * Get the PointerSlot instance.
     */
    public final PointerSlot getSlot(int slot)
    {
        return this.slots[slot];
    }

    /**
     * Get the value of a slot.
     */
    public final int getSlotValue(int slot)
    {
        return PointerSlot.value(this.slots[slot]);
    }

    /**
     * Check if a slot is active.
     */
    public final boolean isSlotActive(int slot)
    {
        return this.slots[slot].active;
    }

    /** Array of 32 slots for pointer tracking. */
    private PointerSlot[] slots = new PointerSlot[32];
    /** Index of the currently active drag slot, or -1. */
    private int activeSlot;
    /** When set, a pointer press resumes instead of hitting a slot. */
    public static boolean modal;
    /** Set when a pointer press resumed while modal was set. */
    public static boolean modalDismissed;

    static int setActiveSlot(SlotPanel panel, int index)
    {
        panel.activeSlot = index;
        return index;
    }

    static int getActiveSlot(SlotPanel panel)
    {
        return panel.activeSlot;
    }
}
