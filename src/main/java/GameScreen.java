/*
 * Runs the screens, HUD and menus of a touch game through one integer screen id. changeScreen and
 * enterScreen set that id, clear input and slots, compute box and list layouts, and may register
 * pad keys and tap areas through initSlots. tick advances the shared timers and the per-screen
 * state machine once a frame: intro, bonus bar rounds, score drain, results tips, story playback
 * and splash countdowns. render paints the screen that matches the id and then the pad-key
 * buttons. Fields such as currentText, textTimer, delay and the curtain slide values carry state
 * between these calls. Subclasses supply runAction, optionLabel and onFinish.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen sizes such as shortSide and longSide, and the slot, pad and menu calls (acquireSlot,
 * setPadKey, setItems, itemTotal, cursor) come from the supertypes.
 */
public abstract class GameScreen extends SlotPanel implements Config {
	/*-------------------------------------------------------[   Fields    ]---*/

	/**
	 * Enables the extra menu entry with id 36.
	 */
	public boolean isUnlocked = false;

	/**
	 * Prefix of the localized resource files.
	 */
	public String localePrefix;

	/*-----------------------------------------------------[ Layout Vars ]---*/

	/**
	 * Inner horizontal margin.
	 */
	private static final int margin = Resources.borderColors.length << 1;

	/**
	 * Space between two ui elements.
	 */
	private static final int gap = Resources.borderColors.length;

	/**
	 * Border stripes are one pixel per colour horizontally and two vertically, so margin is twice
	 * the colour count and gap equals it. With three colours: margin 6, gap 3, innerMargin 12.
	 */
	private static final int innerMargin = margin + 6;

	/*---------------------------------------------------[ Tables Vars ]---*/

	public static final int[] sideOrder = new int[]{1, 0};

	/**
	 * Text ids of the rows shown on the statistics screen.
	 */
	private static int[] statIds = new int[]{7, 8, 9, 10};

	/**
	 * Menu layout table. Index here is menu id and inner array contains
	 * the text ids of the menu items.
	 */
	private static int[][] menuItems = new int[][]{
		{ 2, 3, 5, 6, 7, 8 },
		{ 9, 12, 10, 11 },
		{ 12, 13, 14, 15, 16 },
		{ 18, 20 },
		{ 0, 1 },
		{ 0, 1 },
		{ 17, 18 },
		{ 21, 22, 23, 24, 25, 26, 27 },
		{ 0, 1 },
		{ 0, 1 }
	};

	/**
	 * Indexed by menu id. Gives the menuTexts index that changeScreen puts in titleIndex for
	 * screen 50.
	 */
	private static final int[] pageIcons = new int[]{ 11, 28, 5, 12, 30, 31, 29, 7, 13, 13 };

	/**
	 * miscTexts index of the subtitle shown under each menu, or -1 for none. Only menus 4 and 5
	 * have one.
	 */
	private static int[] pageTextIds = new int[]{ -1, -1, -1, -1, 12, 13, -1, -1, -1, -1 };

	/**
	 * Copied to isSpecialScreen by openMenu. When set, initSlots gives menu screen 50 pad key 4.
	 */
	private static boolean[] transientFlags = new boolean[]{ false, false, true, true, false, false, false, true, false, false };

	/**
	 * Menus whose entry plays looped sound 1, but only outside a game (menus 0, 2 and 3).
	 */
	private static boolean[] actionFlags = new boolean[]{ true, false, true, true, false, false, false, false, false, false };

	/**
	 * Title text per help page, picked by textId when screen 51 opens.
	 */
	private static final int[] upgradeIcons = new int[]{ 6, 16, 3 };

	/*------------------------------------------------[ Animation Tables ]---*/

	/**
	 * Icon frame for each pad key action.
	 */
	private static final int[] dotFrames = new int[]{0, 0, 0, 2, 1, 3, 4, 5};

	/**
	 * Key value bound to each of the four strip buttons on screen 2, in column order.
	 */
	private static final int[] bottomOffsets = new int[]{ -3, -4, 48, -5 };

	/*-----------------------------------------------------[ Game Tables ]---*/

	public static final int[] moneyTiers = new int[]{
		20000,
		40000,
		60000,
		80000,
		100000,
		125000,
		150000,
		175000,
		200000,
		250000,
		300000
	};

	/*-----------------------------------------------------[ Story Tables ]---*/

	private static int[] chapterStart = new int[]{0, 4};

	/**
	 * A chapter plays chapterTexts tracks from chapterStart to chapterEnd inclusive. Chapter 0
	 * plays tracks 0 to 3 and chapter 1 only track 4, because nextStoryLine stops once
	 * chapterFirst passes chapterLast.
	 */
	private static int[] chapterEnd = new int[]{3, 4};

	/**
	 * Each track lists storyTexts indices shown one after another. A new track closes the curtain
	 * and loads the board image named after the track index.
	 */
	private static int[][] chapterTexts = new int[][]{{0, 1}, {2, 3}, {4}, {5, 6}, {7, 8, 9, 10, 11, 12, 13}};

	/*-----------------------------------------------------[ Count Tables ]---*/

	private static final int[] scoreSteps = new int[]{1, 10, 100, 200, 1000};

	/**
	 * Paired with scoreSteps. Each tick takes the largest step not above |displayLag| and moves
	 * the lag toward zero by the matching delta. Lag 1234 becomes 734, lag 150 becomes 100, lag 7
	 * becomes 6.
	 */
	private static final int[] scoreDeltas = new int[]{1, 10, 50, 100, 500};

	/**
	 * Vertical text offsets. bounceIndex counts from 4 down to 0, so text moves -4, -6, -4, +1, 0.
	 */
	private static final byte[] bounceTable = new byte[]{0, 1, -4, -6, -4};

	/**
	 * Horizontal offsets for the menu cursor arrows, one step per tick over seven frames.
	 */
	private static final byte[] PULSE_FRAMES = new byte[]{-2, -4, -5, -6, -6, -2, 0};

	private static final char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

	/*-----------------------------------------------------[ Inner Vars ]---*/

	/**
	 * Just link to main <code>MIDlet</code> class.
	 */
	public Main app;

	/*----------------------------------------------------[ Helper Vars ]---*/

	/**
	 * Current active screen id, and the time the last frame took.
	 */
	public int screen, workTime;

	public int menuIndex;

	/**
	 * Resources are loaded and layout is calculated.
	 */
	private boolean ready;

	/**
	 * Public flag with no reads in this class.
	 */
	public boolean loaded;

	/**
	 * Set by markPending. Makes screen 92 draw the loading text.
	 */
	private boolean isPending;

	/**
	 * Drives the number of loading dots drawn on screen 92.
	 */
	public int loadPhase;

	/**
	 * Splash timer. Screen 90 subtracts frameTime from it each tick. Screen 91 only changes
	 * through markPending. A negative value moves to screen 92.
	 */
	private int countdown;

	/**
	 * Inner delay value in number of frames.
	 */
	private int delay;

	/*-----------------------------------------------------[ Menu Vars ]---*/

	public boolean hasSpecial = false;

	/**
	 * Taken from transientFlags when a menu opens. Adds pad key 4 to the menu screen.
	 */
	private boolean isSpecialScreen;

	/** Font used for screen titles and menu items. */
	private BitmapFont titleFont;

	/** Font used for all other texts. */
	private BitmapFont bodyFont;

	/*-----------------------------------------------------[ Locale Vars ]---*/

	/** Menu / header texts. */
	public String[] menuTexts;

	/** Help pages. */
	private String[] helpTexts;

	/** Miscellaneous texts. */
	private String[] miscTexts;

	/** Upgrade names and descriptions. */
	private String[] upgradeTexts;

	/** Story texts. */
	private String[] storyTexts;

	public String[] localeCodes;

	/**
	 * Language names. More than one entry shows menu item 13 and fills menus 8 and 9.
	 */
	public String[] altTexts;

	/**
	 * Output buffer for layoutText. Index 0 is read back as the text width and index 1 as its
	 * total height.
	 */
	private int[] lineWidths = new int[256];

	/**
	 * 256-entry tables from ui.bin, indexed by the wrapped needleAngle in renderHud.
	 */
	private byte[] sinTable;

	private byte[] cosTable;

	/**
	 * Converts the player ship's position into screen coordinates for text and the bonus bar.
	 */
	public Scroller scroller;

	/*-----------------------------------------------------[ Story Vars ]---*/

	public int chapterIndex;

	public boolean chapterDone;

	/**
	 * Current track index in chapterTexts. It rises until it passes chapterLast.
	 */
	private int chapterFirst;

	private int chapterLast;

	/**
	 * Index of the next line inside the current track.
	 */
	private int storyLine;

	/*-----------------------------------------------------[ Text Vars ]---*/

	public int titleIndex = -1;

	/**
	 * Wrapped text shown in a box under the menu items. Null when the menu has none.
	 */
	private String subtitle;

	/**
	 * Message slot shared by all screens: intro text, bonus prompt, store description, results
	 * tip, story line or splash label.
	 */
	private String currentText;

	/**
	 * layoutText output for currentText. Index 1 is read as its height.
	 */
	private int[] textMetrics = new int[32];

	/**
	 * Frames left for currentText. tick clears the text when the timer reaches zero, but only
	 * after any bounce has ended.
	 */
	private int textTimer;

	/**
	 * Number of characters of the story line revealed so far.
	 */
	private int textPos;

	/**
	 * Tips cycled on the results screen. openResults adds at most two.
	 */
	private String[] queue = new String[8];

	private int queueSize;

	/**
	 * Starts at -1 so the first advance shows entry 0.
	 */
	private int queueIndex;

	/*-----------------------------------------------------[ Game Vars ]---*/

	public int day;

	public int points;

	/**
	 * When above zero, the intro shows it, and passing it switches the altitude marker to
	 * gaugeAlert.
	 */
	public int bestAltitude;

	public int goal;

	/**
	 * Store levels, one per slot. Entry 5 selects the bonus bar tables and entry 2 sets the bonus
	 * round count. A level of 5 stops further purchase.
	 */
	public int[] upgradeLevels = new int[12];

	/**
	 * When set, menu item 2 is shown as item 9.
	 */
	public boolean canContinue;

	public boolean inGame;

	public int altitude;

	public int needleAngle;

	public int money;

	/**
	 * Part of money not yet shown. The HUD draws money - displayLag, and screen 2 drains the lag
	 * step by step.
	 */
	public int displayLag;

	public int bestMoney;

	public int clearCharges;

	/**
	 * When set, openResults queues the altitude record tip (miscTexts[18]).
	 */
	public boolean altitudeRecordShown;

	/**
	 * When set, openResults queues the money record tip (miscTexts[19]).
	 */
	public boolean moneyRecordShown;

	public boolean fuelRanOut;

	public int textCenterX;

	public int bestScore;

	public int bestDay;

	/*-----------------------------------------------------[ Upgrade Vars ]---*/

	private int bonusPending;

	/**
	 * True while the bonus bar moves. renderHud draws the bar only then.
	 */
	private boolean isUpgrading;

	/**
	 * Bar fill, held between 0 and progressMax.
	 */
	private int progress;

	/**
	 * Bar length from Config.barTops for the level in upgradeLevels[5].
	 */
	private int progressMax;

	/**
	 * Signed step added to progress each tick. It switches at the ends, and 0 means the round has
	 * been collected.
	 */
	private int progressRate;

	/**
	 * Store slot 0 to 11. Slot 11 is an exit slot with no price or description.
	 */
	public int selectedSlot;

	public int selectedPage;

	/*--------------------------------------------[ Animation Timers Vars ]---*/

	/**
	 * Blink phase counter (0 - 11).
	 */
	private int blinkStep;

	/**
	 * Set to 2 by flash and counted down per tick. Passed to Background.render and
	 * Ship.sortDrawOrder.
	 */
	private int fadeStep;

	/**
	 * The sprite frame of the animated sprite.
	 */
	private int spriteFrame;

	/**
	 * Frame of the menu cursor pulse.
	 */
	private int pulseIndex;

	/**
	 * Header shake counter.
	 */
	private int shakeTimer;

	/**
	 * Set to 6 when a non-reversed screen is entered. Counts down only while slots are enabled.
	 */
	private int flashTimer;

	/**
	 * Bounce animation frame id.
	 */
	private int bounceIndex;

	/**
	 * Current frame of smooth transition.
	 */
	private int slideOffset;

	/**
	 * Current frame step on smooth transition.
	 */
	private int slideSpeed;

	/**
	 * Top of the band that the curtain covers.
	 */
	private int slideY;

	/**
	 * Height of that band. The top and bottom curtain pieces each grow to half of it.
	 */
	private int slideHeight;

	/*----------------------------------------------------[ Draw Scenario Vars ]---*/

	public int viewWidth;

	/**
	 * Bottom of the world view. renderFrame fills everything below it with black.
	 */
	public int splitY;

	/**
	 * Screen space held back at the bottom: bottomY is longSide minus this.
	 */
	private int topBarHeight;

	private int bottomY;

	private int midY;

	/**
	 * Vertical centre used for the stats and help boxes. It sits below midY by half of the title
	 * band.
	 */
	private int centerY;

	private int listStartY;

	private int boxWidth;

	private int sliderWidth;

	private int textWidth;

	private int labelX;

	private int valueX;

	/**
	 * Text height beyond one visible line block. Above zero, screen 51 shows a scroll bar and a
	 * draggable thumb.
	 */
	private int remaining;

	private int subtitleWidth;

	private int boxX;

	private int boxY;

	private int boxW;

	private int boxH;

	/**
	 * Scroll thumb column. The thumb moves down by up to pickRange pixels from pickY.
	 */
	private int pickX;

	private int pickY;

	private int pickRange;

	/**
	 * Left edge of the store grid. With 76 px columns and 64 px slots, the grid is 292 px wide.
	 */
	private int slotX;

	private int slotY;

	/**
	 * Spare height shared equally by the four gaps around the three 84 px store rows.
	 */
	private int slotGap;

	/**
	 * Left edge of the first 48 px strip button on screen 2. columnStep is the distance between
	 * buttons.
	 */
	private int columnX;

	private int stripY;

	private int columnStep;

	/**
	 * Top of the 276 px story board, lifted when the board plus three text lines would pass
	 * bottomY.
	 */
	private int dialogY;

	/**
	 * Top of the story text under the board. It moves up when the laid-out lines would pass
	 * bottomY.
	 */
	private int dialogTextY;

	/*--------------------------------------------[ Sprites & Images Vars ]---*/

	private Image splash;

	private Image background;

	private Image background2;

	private Image titleBar;

	private Sprite animSprite;

	private Sprite cursorSprite;

	private Sprite iconSprite;

	/**
	 * Button corner frames for the released state. cornerSprite is used while pressed.
	 */
	private Sprite cornerSpriteOff;

	private Sprite cornerSprite;

	/**
	 * Icons over the action buttons.
	 */
	private Sprite slotSprite;

	/**
	 * Fuel gauge frame. It swaps with buttonOn on blink frames when Ship.isNearEnd().
	 */
	private Image panelImage;

	private Sprite slotIdle;

	/** The highlighted store slot icons. */
	private Sprite slotActive;

	/** The selection mark of the store slot. */
	private Image slotMarker;

	/** The border of the store slot. */
	private Image slotBorder;

	private Image slotBar;

	/**
	 * One store level mark. Marks are drawn 12 px apart, one per upgrade level.
	 */
	private Image levelPip;

	private Image tileImage;

	private Sprite frameSprite;

	private Sprite dotSprite;

	private Sprite arrowSprite;

	private Image headerImage;

	private Image dividerImage;

	private Image panelEdge;

	private Image buttonOn;

	private Image gaugeBack;

	private Image gaugeFill;

	private Image gaugeAlert;

	private Image barLeft;

	private Image barFill;

	/**
	 * Header icons. Frames 0 to 3 sit beside the four HUD numbers.
	 */
	private Sprite digitSprite;

	/**
	 * Board for the current story track. It is cleared while the curtain is closed, so the next
	 * track loads its own.
	 */
	private Image boardImage;

	/**
	 * Slot ids of the two bottom pad buttons, set in initSlots when the pad key exists.
	 */
	private int leftIconSlot, rightIconSlot;

	/**
	 * Slot id of the help scroll thumb, or -1 when the page fits.
	 */
	private int highlightIndex;

	private int[] slotIds = new int[12];

	/**
	 * Slot ids of the four strip buttons on screen 2.
	 */
	private int[] buttonIds = new int[4];

	/*------------------------------------------------------[ Ctor ]---*/

	public GameScreen(Main app, Display display) {
		super(display);
		this.app = app;
	}

	/*------------------------------------------------------[ Tick ]---*/

	public final void tick(int frameTime) throws IOException {
		// Counts 11 down to 0 and wraps, a 12-tick blink cycle.
		if (--blinkStep < 0)
			blinkStep = 11;

		if (fadeStep > 0)
			fadeStep--;

		// While text bounces, its timer holds. When the timer runs out, the text is cleared.
		if (bounceIndex > 0)
			bounceIndex--;
		else if (textTimer > 0 && --textTimer <= 0)
			currentText = null;

		// Header shake counts down only while slots are enabled and not on screens 0 or 1.
		if (shakeTimer > 0) {
			boolean intro = screen == 0 || screen == 1;

			if (enabled && !intro)
				shakeTimer--;
		}

		if (flashTimer > 0 && enabled)
			flashTimer--;

		// Update sprite animation.
		if (animSprite != null && ++spriteFrame >= animSprite.getFrameCount())
			spriteFrame = 0;

		if (++pulseIndex >= PULSE_FRAMES.length)
			pulseIndex = 0;

		// Update smooth transition.
		if (slideSpeed != 0) {
			slideOffset += slideSpeed;
			if (slideOffset < 0) {
				slideOffset = 0;
				slideSpeed = 0;
			} else if (slideOffset > 12) {
				slideOffset = 12;
				slideSpeed = 0;
			} else
				return;
		}

		switch (screen) {
		// Intro. The text set by enterScreen(0) clears when its timer ends, and then the first
		// bonus round is set up and screen 1 opens.
		case 0:
			if (!enabled)
				initSlots();

			if (currentText == null) {
				bonusPending = -1;
				progressRate = 0;

				// Bar level; it picks the bar length and the speed tables.
				final int card = upgradeLevels[5];

				progressMax = Config.barTops[card];

				currentText = miscTexts[15];
				delay = 10;
				changeScreen(1, true);
				return;
			}
			break;

		// Bonus rounds. With upgradeLevels[2] at 1, bonusPending goes from -1 to 0 to 1, giving
		// two rounds. Each runs until collectBonus sets the rate to 0.
		case 1: {
			final boolean hasNext = (bonusPending < upgradeLevels[2]);
			final int card = upgradeLevels[5];

			if (delay > 0) {
				delay--;
				return;
			}
			// progressRate 0 means collectBonus ended the round. Wait 12 frames before the next
			// round, or break so the next tick reaches changeScreen(2).
			if (isUpgrading) {
				if (progressRate == 0) {
					isUpgrading = false;
					currentText = null;

					if (hasNext) {
						delay = 12;
						return;
					}
					break;
				}
				// The bar holds still while the prompt bounces. At either end it is clamped and
				// the rate switches to the matching speed table.
				if (bounceIndex == 0) {
					progress += progressRate;

					if (progress <= 0) {
						progress = 0;
						progressRate = SpeedTable.upSpeeds[card];
						return;
					} else if (progress >= progressMax) {
						progress = progressMax;
						progressRate = SpeedTable.downSpeeds[card];
						return;
					}
				}
				break;
			}

			if (hasNext) {
				bounceIndex = bounceTable.length - 1;
				progress = 0;
				progressRate = SpeedTable.upSpeeds[card];
				bonusPending++;
				isUpgrading = true;
				// The first round uses miscTexts[17] and later rounds miscTexts[16]. %n% gets the
				// round number, starting at 1.
				currentText = miscTexts[bonusPending == 0 ? 17 : 16];
				currentText = replaceInt(currentText, "%n%", bonusPending + 1);
				delay = 10;
				return;
			}

			changeScreen(2, true);
			return;
		}

		// Drains displayLag by one scoreSteps step per tick. Once the curtain is fully closed,
		// onFinish runs.
		case 2: {
			if (isSlideDone()) {
				onFinish();
				return;
			}

			int i = scoreSteps.length;

			while (--i >= 0) {
				if (displayLag > 0) {
					if (displayLag >= scoreSteps[i]) {
						displayLag -= scoreDeltas[i];
						return;
					}
				} else if (displayLag < 0) {
					if (-displayLag >= scoreSteps[i]) {
						displayLag += scoreDeltas[i];
						break;
					}
				}
			}
			return;
		}

		// Results tips. Each queue entry is shown while textTimer runs (render slides it across
		// the box), followed by a short blank gap.
		case 10:
			if (textTimer > 0) {
				textTimer--;
				return;
			} else if (currentText == null) {
				if (++queueIndex >= queueSize)
					queueIndex = 0;

				currentText = queue[queueIndex];
				textTimer = 60;
				return;
			}

			currentText = null;
			textTimer = 4;
			return;

		// Story. With no line, the curtain closes; when closed, the board is dropped and the next
		// line is loaded. A line with no board opens the curtain and loads
		// board<chapterFirst>.png. Otherwise one more character is revealed per tick.
		case 60:
			if (chapterDone) break;

			if (currentText == null) {
				if (isSlideDone()) {
					boardImage = null;
					nextStoryLine();
					return;
				}

				startSlide(1, dialogY, 276);
				return;
			}

			if (boardImage == null) {
				startSlide(-1, dialogY, 276);
				boardImage = Image.createImage("/board" + chapterFirst + ".png");
				return;
			}

			textPos = advanceText(currentText, textPos, 1);

			if (!enabled) {
				initSlots();
				return;
			}
			break;

		// Registers slots after the delay (24 frames) set by enterScreen(61).
		case 61:
			if (delay > 0 && --delay <= 0)
				initSlots();
			break;

		// Screen 90 counts down by frame time and falls through to the shared exit check. Screen
		// 91 waits for markPending to push countdown below zero.
		case 90:
			if (countdown >= 0)
				countdown -= frameTime;
			// falls through

		case 91:
			if (countdown < 0) {
				changeScreen(92, false);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Moves the typing position to the next non-space character.
	 */
	private static int advanceText(String msg, int pos, int mode) {
		// Null text or a position at or past the end is returned unchanged. Otherwise it skips
		// spaces: on "a  b" from 0 it returns 3.
		if (msg == null || pos >= msg.length()) return pos;

		do {
			pos++;
		} while (pos < msg.length() && msg.charAt(pos) == ' ');

		return pos;
	}

	/*------------------------------------------------[ Screen Actions ]---*/

	public final void onAction(int p0, int p1) {
		// Hands pointer or key actions to the subclass, tagged with the current screen id.
		runAction(screen, p0, p1);
	}

	/*--------------------------------------------------------[ Cycle ]---*/

	public final void updatePointer() {
		// Store: an active slot becomes the selection, and moveCursor(0, 0) refreshes its
		// description. Help page: while the thumb is active, its slot value sets the scroll
		// position within pickRange.
		switch (screen) {
		case 11:
			for (int i = 0; i < 12; i++) {
				if (isSlotActive(slotIds[i])) {
					selectedSlot = i;
					moveCursor(0, 0);
				}
			}
			return;
		case 51:
			if (highlightIndex >= 0 && isSlotActive(highlightIndex))
				setScrollFraction(getSlotValue(highlightIndex), pickRange);
			break;
		default:
			break;
		}
	}

	/*-------------------------------------------------------[  Draw  ]---*/

	public final void render(Graphics g) {
		setClipToCanvas(g);

		// Blink is on when bit blinkStep of 0xFF0 is set, which is steps 4 to 11: 8 of every 12
		// ticks on, 4 off.
		boolean delta = ((1 << blinkStep) & 0xFF0) != 0;

		switch (screen) {
		case 0:
			renderFrame(g);

			if (currentText != null) {
				// Intro text is centred a quarter of the way down the view.
				int h = splitY >> 2;
				drawText(g, bodyFont, currentText, textMetrics, -1,
					textCenterX, h, 1, false);
			}

			renderHud(g, delta);
			renderBars(g);
			break;
		case 1:
			renderFrame(g);

			if (currentText != null) {
				// The bonus prompt sits under the player, below the bar height plus padding.
				int x = scroller.toScreenX(Ship.player.screenX);
				int y = scroller.toScreenY(Ship.player.screenY) + 8 + barLeft.getHeight() + 4;

				bodyFont.drawString(g, currentText, x, y, Graphics.TOP | Graphics.HCENTER);
			}

			renderHud(g, delta);
			break;
		case 2: {
			renderFrame(g);

			if (currentText != null) {
				int x = halfShortSide;
				int y = longSide - (bodyFont.height + 4);

				bodyFont.drawString(g, currentText, x,
						y + bounceTable[bounceIndex],
						Graphics.TOP | Graphics.HCENTER);
			}

			if (!Ship.ended) renderHud(g, delta);

			// Subtraction binds tighter than the shift, so this centres the tile vertically in the
			// 48 px strip.
			int t = 48 - tileImage.getHeight() >> 1;
			final int ty = stripY + t;

			for (int ex = 0; ex < shortSide; ex += tileImage.getWidth())
				g.drawImage(tileImage, ex, ty,
					Graphics.TOP | Graphics.LEFT);

			for (int i = 0, ex = columnX; i < 4; i++, ex += columnStep) {
				renderButton(g, buttonIds[i]);

				// Button icons show only between Ship.pastStart and Ship.finished.
				if (Ship.pastStart && !Ship.finished)
					slotSprite.draw(g, ex + 8, stripY + 8, i);
			}

			renderBars(g);
			break;
		}
		case 3:
		case 4:
			renderFrame(g);
			renderHud(g, delta);
			renderBars(g);
			break;
		case 10: {
			renderBackground(g);
			renderTitle(g);
			renderCorners(g);

			renderStatBox(g, 0, 0);

			int dy = boxY + 9;
			// The results title shows the day just finished, so day - 1.
			String title = replaceInt(miscTexts[4], "%day%", day - 1);

			bodyFont.drawString(g, title, halfShortSide, dy,
				Graphics.TOP | Graphics.HCENTER);

			dy += bodyFont.height + 20;

			for (int i = 0; i < statIds.length; i++) {
				final int id = statIds[i];
				String value = "";

				switch (id) {
				case 7:
					value = Integer.toString(altitude);
					break;
				case 8:
					// Percent of 400000: altitude 100000 shows 25.
					value = replaceInt(miscTexts[11], "%n%", altitude * 100 / 400000);
					break;
				case 9:
					value = Integer.toString(money);
					break;
				case 10:
					value = Integer.toString(points);
					break;
				default:
					break;
				}

				bodyFont.drawString(g, miscTexts[id], labelX,
					dy, Graphics.TOP | Graphics.LEFT);

				bodyFont.drawString(g, value, valueX,
					dy, Graphics.TOP | Graphics.RIGHT);

				dy += bodyFont.height;
				// Money and points rows are followed by a 20 px gap, the other rows by 5 px.
				dy = (id == 9 || id == 10) ? dy + 20 : dy + 5;
			}

			// Scroll the current tip through the box.
			if (currentText != null) {
				final int w = valueX - labelX;
				final int tw = bodyFont.stringWidth(currentText);

				int dx;
				// At textTimer 60 the tip starts at the box's right edge; at 0 it has left past
				// labelX. Clipping keeps it inside the box.
				dx = labelX + ((tw + w) * textTimer) / 60;
				dx -= tw;

				g.setClip(labelX, 0, w, longSide);
				bodyFont.drawString(g, currentText, dx, dy,
					Graphics.TOP | Graphics.LEFT);
				setClipToCanvas(g);
			}
			break;
		}
		case 11: {
			renderBackground(g);

			int spriteX = 0;
			int spriteY = 0;
			int t = slotY - 4;

			// Store grid: three rows of four slots. Each row sits on a band of tiles 84 px high.
			final int ty = (84 - tileImage.getHeight()) >> 1;
			for (int y = 0, ix = 0; y < 3; y++) {
				for (int ex = 0; ex < shortSide; ex += tileImage.getWidth())
					g.drawImage(tileImage, ex, t + ty,
						Graphics.TOP | Graphics.LEFT);

				for (int x = 0; x < 4; x++, ix++) {
					boolean blinking = (ix == selectedSlot);
					Sprite sprite = blinking ? slotActive : slotIdle;

					final int sx = slotX + x * 76;
					sprite.draw(g, sx, t + 4, ix);

					// Draw the slot level power bar.
					final int ex = sx - 4;

					setClipToCanvas(g);
					g.drawImage(slotBorder, ex, t,
						Graphics.TOP | Graphics.LEFT);

					int bx = ex + 7;
					int by = t + 71;

					// Slot 11 has no level bar.
					if (ix != 11)
						g.drawImage(slotBar, bx, by,
							Graphics.TOP | Graphics.LEFT);
					for (int i = 0, iex = upgradeLevels[ix]; i < iex; i++)
						g.drawImage(levelPip, bx + i * 12, by,
							Graphics.TOP | Graphics.LEFT);

					if (blinking) {
						spriteX = sx + 44;
						spriteY = t + 4 + 48;
					}
				}

				t += slotGap + 84;
			}

			final boolean exitSlot = (selectedSlot == 11);
			// Levels below 5 show the next price from Config.upgradePrices[slot][level]; maxed
			// slots show miscTexts[6].
			final boolean on = (upgradeLevels[selectedSlot] < 5);

			// Even upgradeTexts entries are the header lines here. Odd entries hold the
			// descriptions set by moveCursor.
			String info = upgradeTexts[selectedSlot << 1];
			String price = "";

			if (!exitSlot) {
				if (on)
					price = replaceInt(miscTexts[5], "%n%",
						Config.upgradePrices[selectedSlot][upgradeLevels[selectedSlot]]);
				else
					price = miscTexts[6];
			}

			if (!info.equals("")) renderStatBox(g, 0, 0);

			t = boxY + 6;
			bodyFont.drawString(g, info, boxX + 6, t,
				Graphics.TOP | Graphics.LEFT);

			t += (bodyFont.height + 5);

			if (currentText != null)
				bodyFont.drawString(g, currentText, boxX + 6, t,
					Graphics.TOP | Graphics.LEFT);

			t += (bodyFont.height + 5);
			bodyFont.drawString(g, price, boxX + 6, t,
				Graphics.TOP | Graphics.LEFT);

			if (delta)
				g.drawImage(slotMarker, spriteX, spriteY,
					Graphics.TOP | Graphics.LEFT);

			t = margin + 12;
			int middle = shortSide - (margin + 12 + 20);
			info = replaceInt(miscTexts[4], "%day%", day);

			g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			bodyFont.drawString(g, info, t, 6, Graphics.TOP | Graphics.LEFT);
			bodyFont.drawNumber(g, points, middle - 2, 6, Graphics.TOP | Graphics.RIGHT);

			digitSprite.draw(g, middle, 3, 1);
			break;
		}
		case 50: {
			renderBackground(g);
			renderTitle(g);

			// Row step must match initSlots so that tap areas sit over the drawn labels.
			final int itemStep = titleFont.height + 36;
			int ij = listStartY;

			for (int i = 0; i < itemTotal; i++) {
				final boolean focused = (i == cursor);
				final String text = optionLabel(i);

				final int tw0 = titleFont.stringWidth(text);
				final int dx = halfShortSide - (tw0 >> 1);

				titleFont.drawString(g, text, dx, ij,
					Graphics.TOP | Graphics.LEFT);

				if (focused) {
					// Pulse offsets are negative, so the left arrow shifts left and the right
					// arrow shifts right. At -6 each moves 6 px outward.
					byte offset = PULSE_FRAMES[pulseIndex];
					int dy = titleFont.height >> 1;

					cursorSprite.drawAnchored(g, dx + offset - 2, ij + dy, 0,
						Graphics.RIGHT | Graphics.VCENTER);

					cursorSprite.drawAnchored(g, dx + tw0 + 2 - offset, ij + dy, 1,
						Graphics.LEFT | Graphics.VCENTER);
				}

				ij += itemStep;
			}

			if (subtitle != null) {
				renderStatBox(g, 0, 0);
				drawText(g, bodyFont, subtitle, lineWidths, -1,
					halfShortSide, boxY + 9, 1, false);
			}

			if (background2 != null && menuId != 0) {
			}
			break;
		}
		case 51: {
			renderBackground(g);
			renderTitle(g);

			renderCorners(g);

			renderStatBox(g, getScrollOffset(), remaining);

			int t = 6;
			// With no scroll bar, the text shifts by half the slider width (6 + 9 = 15) so it
			// stays centred.
			if (remaining <= 0) t = 6 + (sliderWidth >> 1);

			drawTextWindow(g, boxX + t, boxY + 9, 1);
			setClipToCanvas(g);
			break;
		}
		case 60:
			g.setColor(0xFF000000);
			g.fillRect(0, 0, shortSide, longSide);

			if (boardImage != null) {
				g.drawImage(boardImage, halfShortSide, dialogY, Graphics.TOP | Graphics.HCENTER);

				g.setColor(0xFF000000);
				// Black band between the board and bottomY behind the typed text.
				g.fillRect(0, dialogTextY, shortSide, bottomY - dialogTextY);

				if (currentText != null) {
					drawText(g, bodyFont, currentText, textMetrics, textPos,
						6, dialogTextY + 6, 4, false);
				}
			}

			renderBars(g);
			break;
		case 61:
			g.setColor(0xFF000000);
			g.fillRect(0, 0, shortSide, longSide);

			if (currentText != null) {
				// Vertically centres the laid-out text using its measured height.
				int y = halfLongSide - (textMetrics[1] >> 1);
				drawText(g, bodyFont, currentText, textMetrics, -1, halfShortSide, y,
					1, false);
			}
			break;
		case 90:
		case 91:
			// Screen 91 has a black background, screen 90 a white one.
			g.setColor(screen == 91 ? 0xFF000000 : 0xFFFFFFFF);
			g.fillRect(0, 0, shortSide, longSide);
			g.drawImage(splash, halfShortSide, halfLongSide,
				Graphics.VCENTER | Graphics.HCENTER);

			if (screen == 91 && delta) {
				int h = splash.getHeight();
				int y;

				// A splash that fills the height puts the label at the centre. Otherwise the label
				// goes to the midpoint of the lower half plus a quarter of the image height:
				// longSide 640 and height 200 give 480 + 50 = 530.
				if (h >= longSide)
					y = halfLongSide;
				else {
					int longMid = (longSide + halfLongSide) >> 1;
					int imgMid = (h >> 2);

					y = longMid + imgMid;
				}

				titleFont.drawString(g, currentText, halfShortSide, y,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 92:
			if (isPending) {
				renderBackground(g);

				final int tw = titleFont.stringWidth(currentText);
				// For loadPhase 4 and up this cycles 1, 2, 3 dots, cutting 3 - index characters
				// off the end. Width comes from the full string so the text does not move.
				int index = (1 + ((loadPhase - 4) % 3));
				String dots = currentText.substring(0, currentText.length() + index - 3);
				titleFont.drawString(g, dots, halfShortSide - (tw >> 1), halfLongSide, Graphics.VCENTER | Graphics.LEFT);
			}
			break;
		case 93:
			SlotPanel.modal = true;
			setClipToCanvas(g);

			g.setColor(0xFF000000);
			g.fillRect(0, 0, shortSide, longSide);

			if (miscTexts != null) {
				titleFont.drawString(g, miscTexts[0], halfShortSide, halfLongSide - titleFont.height,
					Graphics.TOP | Graphics.HCENTER);

				titleFont.drawString(g, miscTexts[2], halfShortSide, halfLongSide,
					Graphics.TOP | Graphics.HCENTER);
			}
			break;
		default:
			break;
		}

		// A negative pad key means none. dotFrames maps each key to its icon frame.
		final int p0 = getPadKey(0);
		final int p1 = getPadKey(1);

		// Paint instruction buttons.
		if (ready) {
			int y = longSide - 40;

			if (p0 >= 0) {
				renderButton(g, leftIconSlot);
				iconSprite.drawAnchored(g, 16, y,
					dotFrames[p0],
					Graphics.TOP | Graphics.LEFT);
			}

			if (p1 >= 0) {
				renderButton(g, rightIconSlot);
				final int dx = shortSide + 12 - 28;
				iconSprite.drawAnchored(g, dx, y,
					dotFrames[p1],
					Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Paints the message shown when the screen has the wrong orientation.
	 */
	public final void renderRotated(Graphics g) {
		// Width and height are swapped for the rotated device.
		g.setClip(0, 0, longSide, shortSide);

		g.setColor(0xFF000000);
		g.fillRect(0, 0, longSide, shortSide);

		if (miscTexts != null)
			bodyFont.drawString(g, miscTexts[3], halfLongSide, halfShortSide,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	private void renderFrame(Graphics g) {
		// Paint background.
		Background.render(g, fadeStep);
		// fadeStep goes to both the background and the ship ordering before ships paint.
		Ship.sortDrawOrder(fadeStep);
		Ship.paintAll(g);

		final int ty = longSide - splitY;
		if (ty > 0) { // Fill empty screen bottom gap.
			g.setColor(0xFF000000);
			g.fillRect(0, splitY, shortSide, ty);
		}
	}

	private void renderHud(Graphics g, boolean blinking) {
		g.drawImage(
			Ship.isNearEnd() && blinking ? buttonOn : panelImage,
			2,
			56,
			Graphics.LEFT | Graphics.TOP);

		final int width = gaugeBack.getWidth();
		final int height = gaugeBack.getHeight();
		final int fy = 56;
		// Ship.fuelRatio returns filled pixels, and the clip shows that many from the bottom: 40
		// of 100 starts the clip 60 px down.
		final int scoreFill = Ship.fuelRatio(height);
		g.setClip(4, fy + height - scoreFill, width, scoreFill);
		g.drawImage(gaugeBack, 4, fy, Graphics.TOP | Graphics.LEFT);
		setClipToCanvas(g);

		// Shake header.
		int headerY = 0;
		// The header rises by its full edge height at shakeTimer 6 and settles back as the timer
		// falls.
		if (shakeTimer > 0)
			headerY = shakeTimer * panelEdge.getHeight() / 6;
		final int shake = -headerY;

		// Draw game panels.
		g.drawImage(headerImage, 0, shake, Graphics.LEFT | Graphics.TOP);
		// Wider spacing applies only to the four header numbers and is reset afterwards.
		bodyFont.charSpacing = 2;

			bodyFont.drawNumber(g, altitude, 126, shake + 6, Graphics.TOP | Graphics.RIGHT);
			bodyFont.drawNumber(g, money - displayLag, 198, shake + 6, Graphics.TOP | Graphics.RIGHT);
			bodyFont.drawNumber(g, clearCharges, 243, shake + 6, Graphics.TOP | Graphics.RIGHT);
			bodyFont.drawNumber(g, bestMoney, 283, shake + 6, Graphics.TOP | Graphics.RIGHT);

		bodyFont.charSpacing = 0;
		digitSprite.draw(g, 128, shake + 3, 0);
		digitSprite.draw(g, 200, shake + 3, 1);
		digitSprite.draw(g, 245, shake + 3, 2);
		digitSprite.draw(g, 285, shake + 3, 3);

		setClipToCanvas(g);

		int ix = shortSide - panelEdge.getWidth();
		int iy = -headerY;
		g.drawImage(panelEdge, ix, iy, Graphics.TOP | Graphics.LEFT);

		int dx = ix + 47;
		int dy = iy + 2;

		// Wrap the needle angle into the table range.
		int barOffset = needleAngle;
		for (; barOffset < 0; barOffset += 256) { }
		for (; barOffset >= 256; barOffset -= 256) { }

		// Table values are scaled by 44/64 to get the needle tip offset.
		final int dx2 = dx - (cosTable[barOffset] * 44 >> 6);
		final int dy2 = dy + (sinTable[barOffset] * 44 >> 6);

		// Dark copies offset by one pixel give the needle a shadow.
		g.setColor(0xFF101030);
		g.drawLine(dx + 1, dy, dx2 + 1, dy2);
		g.drawLine(dx, dy + 1, dx2, dy2 + 1);

		g.setColor(0xFFE2E8F0);
		g.drawLine(dx, dy, dx2, dy2);

		g.drawImage(dividerImage, 0, 0, Graphics.LEFT | Graphics.TOP);

		int height2 = panelImage.getHeight();
		// Altitude marker height, full scale at 400000. Past bestAltitude it uses the alert image.
		int drain = altitude * height2 / 400000;

		if (bestAltitude > 0 && altitude > bestAltitude)
			g.drawImage(gaugeAlert, 2 + panelImage.getWidth() + 1,
				height2 + 56 - drain, Graphics.BOTTOM | Graphics.HCENTER);
		else
			g.drawImage(gaugeFill, 2 + panelImage.getWidth() + 1,
				height2 + 56 - drain, Graphics.BOTTOM | Graphics.HCENTER);

		if (isUpgrading) {
			int x = scroller.toScreenX(Ship.player.screenX);
			int y = scroller.toScreenY(Ship.player.screenY) + 8 + bounceTable[bounceIndex];
			final int card = upgradeLevels[5];
			final int wi = Resources.barWidths[card];
			// Centres the bar on the player; wi is the bar width for this level plus 4 px caps.
			x = x - ((wi >> 1) + 4);

			g.setClip(x, y, wi + 4, barLeft.getHeight());
			g.drawImage(barLeft, x, y, Graphics.TOP | Graphics.LEFT);

			// The same cap image, right-aligned and clipped to 4 px, gives the closing end.
			g.setClip(x + wi + 4, y, 4, barLeft.getHeight());
			g.drawImage(barLeft, x + wi + 4 + 4, y, Graphics.TOP | Graphics.RIGHT);

			// Fill width: progress 30 of 60 on an 80 px bar gives 40 px.
			int barWidth = progress * wi / progressMax;
			g.setClip(x + 4, y + 4, barWidth, barFill.getHeight());
			g.drawImage(barFill, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);

			setClipToCanvas(g);
		}
	}

	private void renderButton(Graphics g, int index) {
		PointerSlot slot = getSlot(index);

		final int x = slot.x;
		final int y = slot.y;
		final int w = slot.width;
		final int h = slot.height;

		g.setColor(0xFF202050);
		g.fillRect(x, y, w, h);

		// Border bars are white while the slot is pressed.
		g.setColor(slot.pressed ? 0xFFFFFFFF : 0xFFED1A80);

		g.fillRect(x, y - 5, w, 5);
		g.fillRect(x, y + h, w, 5);
		g.fillRect(x - 5, y, 5, h);
		g.fillRect(x + w, y, 5, h);

		final Sprite corner = slot.pressed ? cornerSprite : cornerSpriteOff;

		corner.drawAnchored(g, x - 5, y - 5, 0, Graphics.TOP | Graphics.LEFT);
		corner.drawAnchored(g, x + w + 5, y - 5, 1, Graphics.TOP | Graphics.RIGHT);
		corner.drawAnchored(g, x - 5, y + h + 5, 2, Graphics.BOTTOM | Graphics.LEFT);
		corner.drawAnchored(g, x + w + 5, y + h + 5, 3, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void renderBackground(Graphics g) {
		Image img = background;
		// Screens 50 and 92 use the second background. A missing image falls back to a solid fill.
		if (screen == 50 || screen == 92)
			img = background2;

		if (img == null) {
			g.setColor(0xFF000022);
			g.fillRect(0, 0, shortSide, longSide);
			return;
		}
		g.drawImage(img, 0, longSide,
			Graphics.BOTTOM | Graphics.LEFT);
	}

	private void renderCorners(Graphics g) {
		// Four frame pieces sit gap pixels outside the box corners.
		frameSprite.drawAnchored(g, 0,
				boxY - gap, 0, Graphics.BOTTOM | Graphics.LEFT);

		frameSprite.drawAnchored(g, shortSide,
				boxY - gap, 1, Graphics.BOTTOM | Graphics.RIGHT);

		frameSprite.drawAnchored(g, 0, boxY + boxH + gap, 2, Graphics.TOP | Graphics.LEFT);
		frameSprite.drawAnchored(g, shortSide, boxY + boxH + gap, 3, Graphics.TOP | Graphics.RIGHT);
	}

	private void renderStatBox(Graphics g, int position, int maxRemains) {
		final int max = maxRemains;

		boolean vertical = (max > 0);

		g.setColor(0xFF202050);
		g.fillRect(boxX, boxY, boxW, boxH);

		final int sx = boxX + 1 - 8;
		final int sy = boxY + 1 - 5;
		final int sw = boxX + boxW - 1;
		final int sh = boxY + boxH - 1;
		final int w = boxW - 2;
		final int h = boxH - 2;

		final int[] os = Resources.borderColors;
		// Each border colour adds a 1 px row above and below and a 2 px column on each side,
		// stepping outward.
		for (int i = 0; i < os.length; i++) {
			g.setColor(os[i]);

			final int sdx = i;
			final int sdy = i << 1;

			g.fillRect(boxX + 1, boxY - (sdx + 1), w, 1);
			g.fillRect(boxX + 1, boxY + boxH + sdx, w, 1);

			g.fillRect(boxX - (sdy + 2), boxY + 1, 2, h);
			g.fillRect(boxX + boxW + sdy, boxY + 1, 2, h);
		}

		dotSprite.draw(g, sx, sy, 0);
		dotSprite.draw(g, sw, sy, 1);
		dotSprite.draw(g, sx, sh, 2);
		dotSprite.draw(g, sw, sh, 3);

		// Only a positive scroll range draws a bar, so the division below never sees zero.
		if (!vertical)
			return;

		// Draw scroll bar.
		final int delX = boxX + boxW - (sliderWidth + 1);
		final int delY = boxY + 1;
		final int delH = boxH - 2;

		g.setColor(0xFFED1A80);
		g.fillRect(delX, delY, sliderWidth, delH);
		g.setColor(0xFFFDFF80);
		g.fillRect(delX + 2, delY + 2, sliderWidth - 4, delH - 4);

		// Draw up & down arrows.
		arrowSprite.draw(g, delX + 3, delY + 2 + 1, 0);
		arrowSprite.draw(g, delX + 3, delY + delH - 10, 1);

		// Draw position cursor.
		final int cursorOffset = position * pickRange / max;

		g.setColor(0xFFED1A80);
		final boolean separator = isSlotActive(highlightIndex);
		if (separator) g.setColor(0xFFFFFFFF);
		g.fillRect(pickX, pickY + cursorOffset, 12, 12);
	}

	private void renderBars(Graphics g) {
		// At slideOffset 12 the side pieces each reach halfShortSide and the top and bottom pieces
		// each reach half the band, covering it. At 0 nothing is drawn.
		final int preW = halfShortSide * slideOffset / 12;
		final int postH = (slideHeight >> 1) * slideOffset / 12;

		g.setColor(0xFF000000);

		g.fillRect(0, slideY, preW, slideHeight);
		g.fillRect(0, slideY, shortSide, postH);
		g.fillRect(shortSide - preW, slideY, preW, slideHeight);
		g.fillRect(0, slideY + slideHeight - postH, shortSide, postH);
	}

	private void renderTitle(Graphics g) {
		if (titleIndex < 0)
			return;

		final int w = titleBar.getWidth();

		// The bar image is tiled across the full width.
		for (int i = 0; i < shortSide; i += w)
			g.drawImage(titleBar, i, 20, Graphics.TOP | Graphics.LEFT);

		titleFont.drawString(g, menuTexts[titleIndex], halfShortSide,
			25, Graphics.TOP | Graphics.HCENTER);
	}

	/*---------------------------------------------------------[ Local ]---*/

	public final void markPending() {
		// Lowers countdown by one, which is how screen 91 reaches its exit.
		countdown--;
		isPending = true;
	}

	public final boolean showSplash(int f) throws IOException {
		// The previous splash is dropped and garbage collected before the next image loads.
		splash = null;
		GameCanvas.collectGarbage();

		final boolean hm = (f >= 3);

		if (!hm) {
			// For splash 2, some Platform.model values use the image one or two entries further
			// on.
			if (f == 2 && Platform.model == 3)
				splash = Image.createImage(Resources.splashImages[f + 1]);
			else if (f == 2 && Platform.model == 5)
				splash = Image.createImage(Resources.splashImages[f + 2]);
			else
				splash = Image.createImage(Resources.splashImages[f]);

			countdown = Resources.splashDurations[f];

			if (f == 2) {
				changeScreen(91, true);
			} else {
				changeScreen(90, false);
			}
		}
		// Values 3 and up show nothing and return false.
		return hm ? false : true;
	}

	public final void enterScreen(int n) {
		// Screens 0, 60 and 61 register their slots later in tick. The others register at once and
		// skip the header shake.
		boolean reverse = (n != 0 && n != 60 && n != 61);

		changeScreen(n, reverse);

		switch (n) {
		case 0:
			playSound(2);

			// The intro names the best altitude once one exists, plus the day.
			if (bestAltitude > 0) {
				currentText = miscTexts[14];
				currentText = replaceInt(currentText, "%alt%", bestAltitude);
			} else
				currentText = miscTexts[4];

			currentText = replaceInt(currentText, "%day%", day);
			layoutText(bodyFont, currentText, shortSide, textMetrics);
			textTimer = 30;

			isUpgrading = false;
			startSlide(-1, 0, longSide);
			break;

		// Falls through so both screens open the curtain; only screen 3 resets the selection.
		case 3:
			selectedSlot = 0;
		case 4: {
			startSlide(-1, 0, longSide);
			break;
		}
		case 11:
			selectedSlot = 11;
			pulseIndex = 0;
			currentText = null;
			break;
		case 50:
			pulseIndex = 0;
			break;
		case 61:
			delay = 24;
			break;
		default:
			break;
		}

		if (!reverse) {
			shakeTimer = 6;
			flashTimer = 6;
		}
	}

	public final void changeScreen(int n, boolean anim) {
		// setState clears input, pad and slots. Each screen then sets its own title, sound and
		// layout.
		setState(n);
		titleIndex = -1;

		int sound = -1;

		switch (n) {
		case 1:
		case 2:
			sound = 0;
			break;

		case 10:
			titleIndex = 32;
			break;

		case 11:
			sound = 1;
			break;

		case 50: {
			titleIndex = pageIcons[menuId];

			int textId = pageTextIds[menuId];
			if (textId >= 0) {
				subtitle = miscTexts[textId];
				layoutText(bodyFont, subtitle, subtitleWidth, lineWidths);
			} else
				subtitle = null;

			if (!inGame && actionFlags[menuId])
				sound = 1;
			break;
		}
		case 51:
			// textId belongs to the supertype and selects the help page's title.
			titleIndex = upgradeIcons[textId];
			sound = 1;
			break;

		case 61:
			currentText = miscTexts[20];
			layoutText(bodyFont, currentText, textWidth, textMetrics);
			break;

		case 91:
			currentText = menuTexts[34];
			blinkStep = 11;
			break;

		case 92:
			if (isPending) currentText = menuTexts[35];
			break;

		default:
			break;
		}

		if (sound >= 0)
			playSoundLoop(sound, 0);

		// Init layout depending on current
		// game state.
		switch (n) {
		case 10: {
			final int rows = statIds.length;

			boxW = boxWidth;
			// With four rows: six line heights plus 60, 10 and 18 px of spacing.
			boxH = bodyFont.height * (rows + 2)
				+ 60
				+ (5 * (rows - 2))
				+ 18;

			boxX = 10 + margin;
			boxY = centerY - (boxH >> 1);
			break;
		}
		case 11: {
			int i = 10 + margin;

			boxW = shortSide - (i << 1);
			boxH = 3 * bodyFont.height + 10 + 12;
			boxX = i;
			boxY = bottomY - (boxH + 10 + gap);

			// 252 is three 84 px rows; the rest of the space down to the box is split into four
			// gaps.
			slotGap = (boxY - (gap + headerImage.getHeight() + 252)) / 4;
			slotX = (shortSide - 292) >> 1;
			slotY = headerImage.getHeight() + slotGap + 4;
			break;
		}
		case 50: {
			final int itemsWidth = (6 * titleFont.height) + 180;
			final int itemsHeight = (itemTotal * titleFont.height) + ((itemTotal - 1) * 36);

			// Compares the list with the height of six rows and pushes a short list down by half
			// the difference. With 21 px lines and 4 items, 306 minus 192 gives 57.
			final int yDiff = (itemsWidth - itemsHeight) >> 1;

			listStartY = titleBar.getHeight() + 28 + 20;

			if (yDiff > 0)
				listStartY += yDiff;

			if (subtitle == null) break;

			boxW = lineWidths[0] + 12;
			boxH = lineWidths[1] + 18;
			boxX = halfShortSide - (boxW >> 1);
			// Shift binds last, so the box is centred between the list end and bottomY.
			boxY = listStartY + itemsHeight + bottomY - boxH >> 1;
			break;
		}
		case 51:
			boxW = boxWidth;
			boxH = lineHeight + 18;
			boxX = 10 + margin;
			boxY = centerY - (boxH >> 1);
			// Height of the text that does not fit, from the page set by openPage.
			remaining = totalTextHeight - lineHeight;

			pickX = boxX + boxW - 16;
			pickY = boxY + 12;
			pickRange = boxH - 36;
			break;
		case 60: {
			int textH = bodyFont.linesHeight(3);
			dialogY = midY - 138;

			// Lifts the board when it, three text lines and 12 px would pass bottomY.
			int overflow = dialogY + 276 + textH + 12 - bottomY;
			if (overflow > 0)
				dialogY -= overflow;
			break;
		}
		default:
			break;
		}

		// Screens entered without animation register slots later in tick.
		if (anim)
			initSlots();
	}

	public final void startSlide(int mode, int y, int height) {
		// Positive mode starts open and closes; zero or negative starts covered and opens (zero
		// stays covered).
		if (mode > 0)
			slideOffset = 0;
		else
			slideOffset = 12;

		slideSpeed = mode;
		slideY = y;
		slideHeight = height;

		// Closing resets input and slots for the same screen, so taps do nothing until slots are
		// registered again.
		if (mode > 0)
			setState(screen);
	}

	/**
	 * Registers the pad keys and pointer areas of the current screen.
	 */
	private void initSlots() {
		switch (screen) {
		case 0:
		case 1:
		case 2:
			setPadKey(5);
			break;

		case 3:
		case 4:
		case 51:
			setPadKey(4);
			break;

		case 10:
		case 61:
			setPadKey(2);
			break;

		case 11:
			setPadKey(0);
			setPadKey(4);
			break;

		case 50:
			if (isSpecialScreen) setPadKey(4);
			break;

		case 60:
			setPadKey(7);
			setPadKey(6);
			break;

		default:
			break;
		}

		switch (screen) {
		case 1: {
			int tapArea = acquireSlot(0, 0, shortSide, splitY);

			setSlotKey(tapArea, 2, -5);
			break;
		}
		case 2: {
			int bx = columnX;
			for (int i = 0; i < 4; i++) {
				buttonIds[i] = acquireSlot(bx, stripY, 48, 48);
				setSlotKey(buttonIds[i], 2, bottomOffsets[i]);

				bx += columnStep;
			}
			break;
		}
		case 11: {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 4; j++) {
					int id = i * 4 + j;
					int sx = slotX + j * 76;
					int sy = slotY + i * (slotGap + 84);

					// Same grid positions as the store drawing: 76 px columns, rows 84 + slotGap
					// apart.
					slotIds[id] = acquireSlot(sx, sy, 64, 64);
					clearSlot(slotIds[id]);
				}
			}
			break;
		}
		case 50: {
			int y = listStartY;
			for (int i = 0; i < itemTotal; i++) {
				String text = optionLabel(i);
				int tw = titleFont.stringWidth(text);
				// Tap area is the centred label's box, matching render.
				int slot = acquireSlot(halfShortSide - (tw >> 1), y, tw, titleFont.height);

				setSlotKey(slot, 1, i);
				clearSlot(slot);

				y += titleFont.height + 36;
			}
			break;
		}
		case 51:
			if (remaining > 0) {
				highlightIndex = acquireSlot(pickX, pickY, 12, 12);
				setSlotRange(highlightIndex, 0, pickRange);
			} else {
				highlightIndex = -1;
			}
			break;
		case 91: {
			int tapArea = acquireSlot(0, 0, shortSide, longSide);
			setSlotKey(tapArea, 2, -5);
			break;
		}
		default:
			break;
		}

		int x0 = getPadKey(0);
		int x1 = getPadKey(1);

		int by = longSide - 46;
		if (x0 >= 0) {
			leftIconSlot = acquireSlot(10, by, 36, 36);
			setSlotKey(leftIconSlot, 0, x0);
		}
		if (x1 >= 0) {
			rightIconSlot = acquireSlot(shortSide - 46, by, 36, 36);
			setSlotKey(rightIconSlot, 0, x1);
		}
		// Marks slots as registered so tick does not call this again.
		enabled = true;
	}

	private void setState(int g) {
		screen = g;
		clearInput();
		resetPad();
		resetSlots();
		// Clearing enabled tells tick that slots must be registered again.
		enabled = false;
	}

	private boolean isSlideDone() {
		// True only when the curtain is fully closed and still.
		if (slideSpeed == 0 && slideOffset == 12) return true;
		return false;
	}

	public final void openMenu(int id) {
		// Builds the shown item list: some entries are swapped for another text id, others
		// skipped. aX counts the kept entries.
		isSpecialScreen = transientFlags[id];
		int[] labels = null;

		// Menus 8 and 9 list the loaded language names.
		boolean achieve = (id == 8 || id == 9);

		if (!achieve) {
			labels = menuItems[id];

			loadedStrings = null;
		} else if (altTexts != null && altTexts.length > 1) {
			labels = new int[altTexts.length];
			loadedStrings = new String[altTexts.length];
		}

		int count = labels.length;
		int[] keys = new int[count];
		int aX = 0;

		for (int i = 0; i < count; i++) {
			int n = labels[i];

			if (!achieve) {
				switch (n) {
				case 2:
					// A saved game turns item 2 into item 9.
					if (canContinue) n = 9;
					break;

				case 7:
					if (hasSpecial) break;
					continue;

				// Show the language entry only if more languages exist.
				case 13:
					if (altTexts != null && altTexts.length > 1) break;
					continue;

				case 18:
					// Sound and vibration items show their other text when the setting is on; menu
					// 6 always shows 18.
					if (id != 6 && volume > 0)
						n = 17;
					break;

				case 20:
					if (vibrationEnabled)
						n = 19;
					break;

				case 36:
					if (!isUnlocked) continue;
					break;

				default:
					break;
				}
			} else {
				// Language menus use the loaded names, so every key stays 0.
				loadedStrings[i] = altTexts[i];
			}

			keys[aX++] = n;
		}

		// Open menu.
		setItems(id, keys, aX);

		enterScreen(50);
	}

	public final void openPage(int id) {
		// Lays out the help page with a line height of 18 before screen 51 computes its scroll
		// range.
		setText(id, bodyFont, helpTexts[id], lineWidths, textWidth, 18);
		enterScreen(51);
	}

	public final void openResults() {
		currentText = null;
		textTimer = 12;

		queueSize = 0;
		// Only record tips are queued; queueIndex -1 makes the first advance show entry 0.
		queueIndex = -1;

		if (altitudeRecordShown)
			queue[queueSize++] = miscTexts[18];
		if (moneyRecordShown)
			queue[queueSize++] = miscTexts[19];

		enterScreen(10);
	}

	public final void showMessage(int id) {
		currentText = miscTexts[id];
		textTimer = 28;
		// The message bounces first, and its 28-tick timer starts after the bounce.
		bounceIndex = bounceTable.length - 1;
	}

	public final void startChapter(int id) {
		chapterIndex = id;
		chapterFirst = chapterStart[id];
		chapterLast = chapterEnd[id];
		storyLine = 0;
		chapterDone = false;
		// A null line makes tick close the curtain and then load the first line.
		currentText = null;

		enterScreen(60);
	}

	private void nextStoryLine() {
		if (chapterFirst > chapterLast) {
			chapterDone = true;
			return;
		}

		int[] track = chapterTexts[chapterFirst];
		if (storyLine >= track.length) {
			currentText = null;
			chapterFirst++;
			storyLine = 0;
			return;
		}

		currentText = storyTexts[track[storyLine]];
		textPos = 0;
		// Lines wrap to the width less 6 px each side. Text goes under the board, lifted if its
		// height plus 12 px would pass bottomY.
		int w = shortSide - 12;
		layoutText(bodyFont, currentText, w, textMetrics);
		dialogTextY = dialogY + 276;
		int offsetY = dialogTextY + textMetrics[1] + 12 - bottomY;
		if (offsetY > 0) dialogTextY -= offsetY;
		storyLine++;
	}

	public final void advanceStory() {
		if (currentText == null) return;

		// First tap reveals the whole line; a tap on a fully shown line moves to the next one.
		boolean typing = (textPos < currentText.length());
		textPos = currentText.length();
		if (!typing) nextStoryLine();
	}

	public final void skipStory() {
		// Puts the track past the end so the next nextStoryLine sets chapterDone; setState drops
		// the story slots.
		chapterFirst = chapterLast + 1;
		currentText = null;
		setState(60);
	}

	public final void moveCursor(int dx, int dy) {
		int slotIndex;

		switch (screen) {
		case 11:
			// Rows are four slots wide, so dy moves by four and dx moves by one. dx can step onto
			// the next row (slot 3 to 4). Moves leaving 0 to 11 are ignored.
			slotIndex = selectedSlot + dx + (dy << 2);
			if (slotIndex >= 0 && slotIndex < 12) {
				selectedSlot = slotIndex;

				if (selectedSlot == 11) {
					currentText = null;
					return;
				}

				currentText = upgradeTexts[(selectedSlot << 1) + 1];
				layoutText(bodyFont, currentText, boxW - 12, textMetrics);
				break;
			}
			return;
		default:
			break;
		}
	}

	public final void collectBonus() {
		// Works only while the bar moves. Fuel = barFuel * 1200 * (progress + 50) / 10000, so
		// barFuel 1 at progress 50 gives 12. The 16-frame delay then ends the round in tick.
		if (progressRate == 0) return;
		int value = Config.barFuel[bonusPending] * 1200
			* (progress + 50) / 10000;
		Ship.addFuel(value);

		progressRate = 0;
		delay = 16;
	}

	public final void flash() {
		fadeStep = 2;
	}

	/*-------------------------------------------------[ Resources ]---*/

	public final void loadCoreResources() {
		// The reads from preload.bin take no index, so their order follows the file.
		bodyFont = new BitmapFont("/font-micro_13x17.cf");
		bodyFont.setDigits(digits);

		titleFont = new BitmapFont("/font-colored_21x21.cf");

		openResource("/preload.bin");
		background = readImage();
		background2 = readImage();
		animSprite = readSprite(101, 62);
		titleBar = readImage();

		cursorSprite = readSprite(21, 21);
		iconSprite = readSprite(24, 24);
		cornerSpriteOff = readSprite(6, 6);
		cornerSprite = readSprite(6, 6);
		closeResource();

		updateLayout();
		viewWidth = shortSide;
		textCenterX = halfShortSide;
		splitY = longSide;

		topBarHeight = 56;
		// Four 48 px buttons use 192 px, and the rest is split into five gaps: shortSide 360 gives
		// 33, a step of 81.
		int paddingX = (shortSide - 192) / 5;
		columnX = paddingX;
		stripY = longSide - (topBarHeight + 48 + 5 + 10);

		columnStep = paddingX + 48;
		splitY = stripY - 15;
		bottomY = longSide - topBarHeight;

		midY = bottomY >> 1;
		// Shift binds last, so this is half of the title band below midY.
		centerY = midY + (20 + titleBar.getHeight() >> 1);

		sliderWidth = 18;
		boxWidth = shortSide - ((10 + margin) << 1);
		textWidth = boxWidth - (12 + sliderWidth + 1);
		labelX = 10 + innerMargin;
		valueX = 10 + margin + boxWidth - 6;
		subtitleWidth = shortSide - ((32 + innerMargin) << 1);

		ready = true;
	}

	public final void loadUiResources() {
		openResource("/ui.bin");
		slotIdle = readSprite(64, 64);
		slotActive = readSprite(64, 64);
		slotMarker = readImage();
		slotBorder = readImage();
		slotBar = readImage();
		levelPip = readImage();
		tileImage = readImage();

		frameSprite = readSprite(110, 50);
		dotSprite = readSprite(8, 5);
		arrowSprite = readSprite(12, 7);
		headerImage = readImage();
		dividerImage = readImage();
		panelEdge = readImage();
		panelImage = readImage();
		buttonOn = readImage();
		gaugeBack = readImage();
		gaugeFill = readImage();
		gaugeAlert = readImage();

		digitSprite = readSprite(20, 20);
		barLeft = readImage();
		barFill = readImage();
		readImage();

		sinTable = readBytes();
		cosTable = readBytes();

		slotSprite = readSprite(32, 32);
		closeResource();
	}

	public final void loadTexts() {
		// Old arrays are released before loading so both sets are never held at once.
		menuTexts = null;
		miscTexts = null;
		helpTexts = null;
		upgradeTexts = null;
		storyTexts = null;
		GameCanvas.collectGarbage();

		menuTexts = loadStrings("/menu.bin");
		miscTexts = loadStrings("/misc.bin");
		helpTexts = loadStrings("/help.bin");
		upgradeTexts = loadStrings("/upgrades.bin");
		storyTexts = loadStrings("/story.bin");

		String ver = "1.0.0";
		// Help page 0 has its %version% marker filled in.
		if (helpTexts != null)
			helpTexts[0] = replace(helpTexts[0], "%version%", ver);
	}

	/**
	 * Receives the screen id and the two action values passed to onAction.
	 */
	public abstract void runAction(int state, int p0, int p1);

	/**
	 * Label of menu item index. render and initSlots both measure it, so it must stay the same
	 * between them.
	 */
	public abstract String optionLabel(int index);

	/**
	 * Called from tick on screen 2 once the curtain has fully closed.
	 */
	public abstract void onFinish();

	public final String[] loadStrings(String fn) {
		// Apart from the two locale list files, names get the locale prefix: with prefix "en",
		// "/menu.bin" becomes "/en_menu.bin".
		if (fn != "/locales.bin" && fn != "/langs.bin" && localePrefix != null)
			fn = "/" + localePrefix + "_" + fn.substring(1);
		return readStrings(fn);
	}
}
