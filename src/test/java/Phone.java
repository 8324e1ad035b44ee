import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator (headless, 360x640, record store in
 * memory), driven as a player drives it. The game's classes belong to the
 * emulator's class loader, so its state is read by name.
 */
final class Phone
{
	/**
	 * Negative key codes for the direction, fire and soft keys, as the game receives them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Headless.main runs once per JVM; later starts restart the MIDlet in the running emulator.
	 */
	private static boolean booted;

	/** Starts the MIDlet on an empty record store. */
	static Phone start() throws Exception
	{
		return start(false);
	}

	/**
	 * Starts the MIDlet: the first time the emulator too; later it ends the
	 * running game as Exit does and starts the MIDlet again, on the same record
	 * store if keepStore is set.
	 */
	static Phone start(boolean keepStore) throws Exception
	{
		if (!booted)
		{
			booted = true;
			Headless.main(new String[] {"--resizableDevice", "360", "640", "Main"});
		}
		else
		{
			// The old game is ended and its loop thread awaited for up to 10 s plus 200 ms, so it
			// cannot run beside the new one.
			Object game = new Phone().game();
			if (game != null)
			{
				Thread loop = (Thread) get(game, "loopThread");
				MIDletBridge.getMIDletAccess().destroyApp(true);
				loop.join(10000);
				Thread.sleep(200);
			}
			if (!keepStore)
			{
				// Without keepStore, each start has no saved progress.
				MIDletBridge.getRecordStoreManager().deleteStores();
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		Phone phone = new Phone();
		// game() stays null until Main has built its game.
		waitUntil("the game screen", () -> phone.game() != null);
		return phone;
	}

	/** Starts the game and answers the first questions: English, the splash key, sound off; ends in the main menu. */
	static Phone toMainMenu() throws Exception
	{
		Phone phone = start();
		phone.waitScreen(50);
		// If menu 9 comes up first, its first item is taken.
		if (phone.menu() == 9)
		{
			phone.pick(0);
		}
		phone.waitScreen(91);
		phone.press(FIRE);
		phone.waitMenu(6);
		phone.pick(1);
		phone.waitMenu(0);
		return phone;
	}

	Object game()
	{
		Object main = MIDletBridge.getCurrentMIDlet();
		// Null when no MIDlet is current or the current one is not Main, as after Exit.
		return main == null || !main.getClass().getName().equals("Main") ? null : get(main, "game");
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	int screen()
	{
		return getInt("screen");
	}

	int menu()
	{
		return getInt("menuId");
	}

	/** The text ids of the items of the open menu. */
	int[] items()
	{
		// itemValues can be longer than the menu; only the first itemTotal entries are items.
		return java.util.Arrays.copyOf((int[]) get("itemValues"), getInt("itemTotal"));
	}

	int getInt(String name)
	{
		return ((Number) get(game(), name)).intValue();
	}

	boolean getBool(String name)
	{
		return (Boolean) get(game(), name);
	}

	Object get(String name)
	{
		return get(game(), name);
	}

	void set(String name, Object value) throws Exception
	{
		field(game().getClass(), name).set(game(), value);
	}

	/** A static field of one of the game's classes. */
	Object getStatic(String className, String name) throws Exception
	{
		return field(gameClass(className), name).get(null);
	}

	void setStatic(String className, String name, Object value) throws Exception
	{
		field(gameClass(className), name).set(null, value);
	}

	Class<?> gameClass(String name) throws Exception
	{
		// The class must come from the game's own loader; one loaded by the test's loader would
		// have separate statics.
		return Class.forName(name, true, game().getClass().getClassLoader());
	}

	/** Calls a method of the game (a helper the player reaches some other way). */
	Object call(Object target, String name, Object... args) throws Exception
	{
		// Superclasses are searched too, and methods match by name and argument count only, so the
		// first overload with that count wins.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object get(Object target, String name)
	{
		try
		{
			return field(target.getClass(), name).get(target);
		}
		catch (Exception e)
		{
			// Reflection failures become assertion errors, so lambdas can call this without
			// declaring exceptions.
			throw new AssertionError(e);
		}
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		// The nearest declaration up the class chain wins.
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A key pressed and released, with a few frames between. */
	void press(int key) throws Exception
	{
		display().keyPressed(key);
		// Two frames on each side, 150 ms at 75 ms a frame, so the game loop sees the key held and
		// then let go.
		frames(2);
		display().keyReleased(key);
		frames(2);
	}

	void hold(int key, int frames) throws Exception
	{
		display().keyPressed(key);
		frames(frames);
		display().keyReleased(key);
	}

	/** A tap held for two frames, as a finger does. */
	void tap(int x, int y) throws Exception
	{
		display().pointerPressed(x, y);
		frames(2);
		display().pointerReleased(x, y);
		frames(2);
	}

	void drag(int x, int y, int toY) throws Exception
	{
		display().pointerPressed(x, y);
		frames(2);
		// Four even steps: from y 100 to 500 the finger passes 200, 300, 400 and 500.
		for (int i = 1; i <= 4; i++)
		{
			display().pointerDragged(x, y + (toY - y) * i / 4);
			frames(1);
		}
		display().pointerReleased(x, toY);
		frames(2);
	}

	/** Taps the menu item with this place in the list on screen 50. */
	void pick(int index) throws Exception
	{
		waitReady();
		tapSlot(slotOfItem(index));
	}

	private int slotOfItem(int index) throws Exception
	{
		// Only a busy slot of kind 1 whose key is the wanted place is a menu item; the first 32
		// slots are searched.
		for (int i = 0; i < 32; i++)
		{
			Object slot = call(game(), "getSlot", i);
			if ((Boolean) call(slot, "isBusy", slot) && ((Number) call(slot, "kind", slot)).intValue() == 1
				&& ((Number) call(slot, "key", slot)).intValue() == index)
			{
				return i;
			}
		}
		throw new AssertionError("no menu item " + index + " on screen " + screen() + " menu " + menu());
	}

	/** Taps the middle of the touch area with this slot index. */
	void tapSlot(int slot) throws Exception
	{
		Object area = call(game(), "getSlot", slot);
		// Tapping the middle hits the area whatever its size.
		tap(((Number) get(area, "x")).intValue() + ((Number) get(area, "width")).intValue() / 2,
			((Number) get(area, "y")).intValue() + ((Number) get(area, "height")).intValue() / 2);
	}

	/** From the main menu on day 1: Play, skip the story, stop every power bar; ends when the rocket climbs. */
	void launch() throws Exception
	{
		pick(0);
		waitScreen(60);
		pad(1);
		waitScreen(1);
		// Each power bar gets six frames of travel before FIRE stops it, until the screen changes.
		while (screen() == 1)
		{
			frames(6);
			press(FIRE);
		}
		waitScreen(2);
		waitUntil("the climb", () -> (Boolean) getStatic("Ship", "pastStart"));
	}

	/** A field of the player's rocket. */
	int player(String name) throws Exception
	{
		return ((Number) get(getStatic("Ship", "player"), name)).intValue();
	}

	/** Taps the left (0) or right (1) pad key in the bottom corners. */
	void pad(int side) throws Exception
	{
		waitReady();
		// x 28 and 332 lie 28 px in from the sides of the 360 px screen, and y 612 lies 28 px
		// above the 640 px bottom.
		tap(side == 0 ? 28 : 332, 612);
	}

	/** Waits until the screen has set its pad keys and touch areas. */
	void waitReady() throws Exception
	{
		// Taps made before the screen is enabled would be missed.
		waitUntil("the touch areas of screen " + screen(), () -> getBool("enabled"));
	}

	void frames(int n) throws InterruptedException
	{
		// A frame is only 75 ms of wall time; nothing is stepped.
		Thread.sleep(75L * n);
	}

	void waitScreen(int screen) throws Exception
	{
		waitUntil("screen " + screen, () -> screen() == screen);
	}

	void waitMenu(int menu) throws Exception
	{
		waitUntil("menu " + menu, () -> screen() == 50 && menu() == menu);
		frames(2);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitUntil(String what, Condition condition) throws Exception
	{
		waitUntil(what, condition, 30000);
	}

	static void waitUntil(String what, Condition condition, long millis) throws Exception
	{
		// The condition is polled every 20 ms and fails with its description once the time is up.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
