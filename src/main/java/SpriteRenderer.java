import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a base image with 38 animated sprites placed on it.
 */
public final class SpriteRenderer implements Resources
{
    private static Game host;
    private static Scroller scroller;

    /** Base image the sprites are drawn on. */
    public static Image siteImage;

    /** The 38 animated sprites. */
    private static Sprite[] sprites = new Sprite[38];
    /** Per-sprite current frame index (advances every 2 ticks). */
    private static int[] frameIndex = new int[38];
    /** Frame countdown timer: when 0, advance all frame indices. */
    private static int frameTick;

    public static void initialize(Game main)
    {
        host = main;
        scroller = main.scroller;
        int z = 38;
        while (--z >= 0)
        {
            frameIndex[z] = 0;
        }
        // Starting at 2 makes the first frame advance happen on the second call.
        frameTick = 2;
    }

    /**
     * Advance all sprite frame indices (called once per tick).
     * Frames advance every 2 ticks.
     */
    public static void advanceFrames()
    {
        // Frames change on every second call. All sprites advance together, and each wraps at the
        // length of its own frame list.
        if (--frameTick > 0)
        {
            return;
        }
        int z = 38;
        while (--z >= 0)
        {
            int[] frames = Resources.crowdFrames[z];
            if (++frameIndex[z] >= frames.length)
            {
                frameIndex[z] = 0;
            }
        }
        frameTick = 2;
    }

    /**
     * Paint the base image and the sprites enabled for the current level.
     */
    public static void paint(Graphics g, int x, int y)
    {
        // The caller passes an anchor point. The base image's top-left corner lies 216 left of it
        // and 292 above it, and sprite positions are relative to that corner.
        x -= 216;
        y -= 292;
        // When the base image is off-screen, its sprites are skipped as well, without a visibility
        // check of their own.
        if (!scroller.drawIfVisible(g, siteImage, x, y))
        {
            return;
        }

        // Draw sprites
        int level = host.getSiteLevel();
        // A row of 38 flags for the current level, where zero hides that sprite.
        int[] enabled = Resources.crowdLevels[level];
        for (int z = 0; z < 38; z++)
        {
            if (enabled[z] != 0)
            {
                int px = Resources.crowdX[z] + x;
                int py = Resources.crowdY[z] + y;
                int frame = Resources.crowdFrames[z][frameIndex[z]];
                // sprites entries stay null until loadSprites has run, so paint must not be called
                // before it.
                sprites[z].draw(g, px, py, frame);
            }
        }
    }

    /**
     * Load the base image and the 38 sprites.
     */
    public static void loadSprites(Game screen)
    {
        // The base image is read first, then the sprites in index order, each with the frame size
        // stored for its index.
        siteImage = screen.readImage();
        for (int z = 0; z < 38; z++)
        {
            int frameWidth = Resources.crowdFrameWidths[z];
            int frameHeight = Resources.crowdFrameHeights[z];
            sprites[z] = screen.readSprite(frameWidth, frameHeight);
        }
    }
}
