import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scroller implements Config, Resources
{
    /**
     * Shake offsets that tick copies into delta. extendHold sets the index to the table length,
     * and tick decrements before reading, so the first value read is index 11 (4). While a hold
     * lasts, indices cycle from 11 down to 6, giving 4, -1, 2, -2, 3, -1.
     */
    private static final int[] steps = { 0, 1, 0, 1, -1, 2, -1, 3, -2, 2, -1, 4 };

    /** Horizontal offset subtracted from world X when converting to screen X. */
    private int offset;
    /** Vertical position, capped at 75000. */
    public int position;
    /** Viewport width in pixels. */
    public int span;
    /** Viewport height in pixels. */
    public int height;
    /** Subtracted from the tick input when computing the horizontal offset. */
    private int baseOffset;
    /** Added to the tick input when computing the position. */
    private int margin;

    /** Current animated scroll target (moves towards goal by 6 per tick). */
    private int current;
    /** Desired scroll target. */
    private int goal;
    /** When true, tick leaves offset and position unchanged. */
    public boolean frozen;

    /** Shift added to converted X coordinates, taken from the step table. */
    private int delta;
    /** Current index into the step table. */
    private int stepIndex;
    /** Remaining ticks for an extended hold. */
    private int holdTimer;

    public Scroller(int span, int height, int baseOffset, int margin)
    {
        this.span = span;
        this.height = height;
        this.baseOffset = baseOffset;
        this.margin = margin;
    }

    // ---- Scroll Target ----

    /** Set the scroll target. If instant is true, snap immediately. */
    public final void setTarget(int target, boolean instant)
    {
        if (instant)
        {
            this.current = target;
        }
        goal = target;
    }

    // ---- Goal Mode ----

    /**
     * Unfreeze and return the target to 0 when the position is closer than
     * the given distance to worldY.
     */
    public final void release(int worldY, int distance)
    {
        int localY = position - worldY;
        if (localY < distance)
        {
            frozen = false;
            // The next tick then gives position = buffer + localY, and current eases back to 0 at
            // 6 per tick.
            this.current = localY - margin;
            goal = 0;
        }
    }

    // ---- Smooth Scroll Helpers ----

    /**
     * Reset the step table index.
     */
    public final void resetStep()
    {
        stepIndex = 0;
    }

    /**
     * Freeze offset and position.
     */
    public final void freeze()
    {
        frozen = true;
    }

    // ---- Update ----

    /**
     * Update tick: advance the scroll animation, recompute offset and position,
     * and step through the step table.
     *
     * @param worldWidth value the horizontal offset is derived from
     * @param buffer     value the position is derived from
     */
    public final void tick(int worldWidth, int buffer)
    {
        // While frozen, offset and position keep their last values, but the step table below still
        // advances, so delta keeps changing.
        if (!frozen)
        {
            // Steps of 6 are clamped so current never overshoots goal. From 20 towards 0 it goes
            // 14, 8, 2, 0.
            if (goal < this.current)
            {
                this.current -= 6;
                if (this.current < goal)
                {
                    this.current = goal;
                }
            }
            else if (goal > this.current)
            {
                this.current += 6;
                if (this.current > goal)
                {
                    this.current = goal;
                }
            }

            offset = worldWidth - baseOffset;
            position = buffer + margin + this.current;
            // The cap keeps topScreenY() at or below 0 whenever position comes from here.
            if (position > 75000)
            {
                position = 75000;
            }
        }

        // Step table advance
        if (stepIndex > 0)
        {
            // The decrement runs before the hold check, so the index 12 set by extendHold is never
            // read.
            stepIndex--;
        }
        if (holdTimer > 0)
        {
            holdTimer--;
            // The index is reloaded only after the cycle drops below 6, so a hold keeps repeating
            // indices 11 to 6. After the hold ends, the index runs down to 0, where delta is 0.
            if (stepIndex < 6)
            {
                stepIndex = steps.length - 1;
            }
        }
        delta = steps[stepIndex];
    }

    /**
     * Convert world X to screen X, wrapping at view boundaries for seamless looping.
     * If the view straddles the wrap point, coordinates are offset by ±720.
     *
     * @param worldX world X
     * @return corrected screen X for seamless wrapping
     */
    public final int toScreenX(int worldX)
    {
        int result = worldX + delta - offset;
        // The 720-wide world is split at 360. When the view starts left of 0, right-half points
        // are placed one world width to the left. For example, offset -40, delta 0 and worldX 700
        // give 20.
        if (offset < 0 && worldX >= 360)
        {
            result -= 720;
        }
        // Likewise, when the view's right edge reaches 720, left-half points are placed one world
        // width to the right.
        if (offset + span >= 720 && worldX < 360)
        {
            result += 720;
        }
        return result;
    }

    // ---- Coordinate Conversion ----

    /**
     * Convert world Y to screen Y.
     */
    public final int toScreenY(int worldY)
    {
        return position - worldY;
    }

    /**
     * Convert world X to screen X without wrapping.
     */
    public final int toScreenXUnwrapped(int worldX)
    {
        return worldX + delta - offset;
    }

    /**
     * Convert world X to screen X.
     * Handles world wrapping for the 720-wide world.
     */
    public final int toScreenXInView(int worldX)
    {
        int result;
        // At most one correction applies, because a value >= span minus 720, plus 720, is still >=
        // span. For example, span 240, offset 600, delta 0 and worldX 100 give -500, then 220.
        if ((result = worldX + delta - offset) >= span)
        {
            result -= 720;
        }
        if (result + 720 < span)
        {
            result += 720;
        }
        return result;
    }

    /** Screen Y of the top of the world. */
    public final int topScreenY()
    {
        return position - 75000;
    }

    public final void extendHold(int steps)
    {
        // Only a fresh hold restarts the cycle. A hold already running keeps its phase.
        if (this.holdTimer == 0)
        {
            stepIndex = Scroller.steps.length;
        }

        // A hold never shortens. The longer of the remaining and the requested tick counts wins.
        if (this.holdTimer < steps)
        {
            this.holdTimer = steps;
        }
    }

    /**
     * Draw an image at (x, y) only if it's within the viewport.
     *
     * @return true if the image was drawn
     */
    public final boolean drawIfVisible(Graphics g, Image img, int x, int y)
    {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        boolean visible;
        // The edge tests are inclusive, so an image whose right edge touches x = 0 still counts as
        // visible and is drawn.
        if (visible = x + imgW >= 0 && x < span && y + imgH >= 0 && y < height)
        {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return visible;
    }
}
