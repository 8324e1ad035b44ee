/*
 * Checks the game's building blocks one at a time. Some tests drive a running game from the main
 * menu. Others build Scroller, PointerSlot and Animation objects through the emulator's class
 * loader and call their methods directly by reflection. Each expected number follows from the
 * arguments the test passes in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

/** The rules the jobs rest on: text layout, keys and menus, the shop, Scroller, PointerSlot and Animation. */
public class RulesTest
{
	@Test
	public void textWrapsAtWordsBreaksLinesAndCutsLongWords() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		Object font = phone.get("bodyFont");
		// The width limit is exactly the width of "Grandpa always", so that pair must fit on one
		// line and "said" must not.
		int max = (Integer) phone.call(font, "stringWidth", "Grandpa always");
		int[] layout = layout(phone, font, "Grandpa always said the sky<brk>has a top", max);
		int spacing = ((Number) Phone.get(font, "lineSpacing")).intValue();
		assertEquals("Grandpa always|said the sky|has a top", lines(layout, "Grandpa always said the sky<brk>has a top"));
		// Index 2 + 2*4 + 1 is the second value of the third line's entry, which must equal three
		// line spacings.
		assertEquals(3 * spacing, layout[2 + 8 + 1]);
		for (int i = 2; layout[i] >= 0; i += 4)
		{
			assertTrue(layout[i] <= max);
		}
		// "Grandpa" has no space, so at the width of "Gran" the word is cut after four letters
		// rather than left overlong.
		int narrow = (Integer) phone.call(font, "stringWidth", "Gran");
		assertEquals("Gran|dpa", lines(layout(phone, font, "Grandpa", narrow), "Grandpa"));
	}

	/**
	 * GameCanvas.layoutText is static, so it is invoked on null, with a 64-int buffer for the
	 * entries.
	 */
	private static int[] layout(Phone phone, Object font, String text, int width) throws Exception
	{
		return (int[]) phone.gameClass("GameCanvas").getMethod("layoutText", font.getClass(), String.class, int.class,
			int[].class).invoke(null, font, text, width, new int[64]);
	}

	/**
	 * Rebuilds the lines joined by "|". Entries start at index 2, four ints each: width, a second
	 * value, start offset, length. The first negative width ends the list. The "<brk>" tag never
	 * shows, because no entry's range covers it.
	 */
	private static String lines(int[] layout, String text)
	{
		StringBuilder lines = new StringBuilder();
		for (int i = 2; layout[i] >= 0; i += 4)
		{
			lines.append(lines.length() > 0 ? "|" : "").append(text, layout[i + 2], layout[i + 2] + layout[i + 3]);
		}
		return lines.toString();
	}

	@Test
	public void numberKeysMoveMenusAndSoftKeysGoBack() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		// Menu 0 has five items. '2' takes the cursor from 0 to 4 and '8' from 4 back to 0, so the
		// cursor wraps at both ends.
		phone.press('2');
		assertEquals(4, phone.getInt("cursor"));
		phone.press('8');
		assertEquals(0, phone.getInt("cursor"));
		phone.pick(2);
		phone.waitMenu(2);
		// The right soft key leaves menu 2 for menu 0.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitMenu(0);
	}

	@Test
	public void theShopStopsAtTheMaxLevelAndFreeUpgradesCostNothing() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		int[] levels = (int[]) phone.get("upgradeLevels");
		// Level 5 is treated here as the top level, so buying upgrade 0 must change neither the
		// level nor the points.
		levels[0] = 5;
		// On day 2, Play leads to screen 11 rather than the story screen 60 that launch waits for
		// on day 1.
		phone.set("day", 2);
		phone.set("points", 5000);
		phone.pick(0);
		phone.waitScreen(11);
		phone.tapSlot(((int[]) phone.get("slotIds"))[0]);
		phone.pad(0);
		assertEquals(5, levels[0]);
		assertEquals(5000, phone.getInt("points"));
		// RIGHT moves to upgrade 1, whose first level costs 80 points.
		phone.press(Phone.RIGHT);
		phone.pad(0);
		assertEquals(1, levels[1]);
		assertEquals(5000 - 80, phone.getInt("points"));
		((int[]) phone.get("specialValues"))[1] = 1;
		// With specialValues[1] set to 1, the next level of upgrade 1 is given without taking
		// points.
		phone.pad(0);
		assertEquals(2, levels[1]);
		assertEquals(5000 - 80, phone.getInt("points"));
	}

	@Test
	public void theViewWrapsAroundTheWorldAndStopsAtTheTop() throws Exception
	{
		Phone phone = Phone.start();
		Constructor<?> make = phone.gameClass("Scroller").getConstructor(int.class, int.class, int.class, int.class);
		Object view = make.newInstance(360, 500, 180, 400);
		phone.call(view, "tick", 700, 0);
		// After tick(700, 0), x 700 shows at 180, so the view's left edge is at 520. The world
		// wraps every 720: x 10 lies left of 520 and shows at 10 - 520 + 720 = 210.
		assertEquals(180, phone.call(view, "toScreenX", 700));
		assertEquals(10 - 520 + 720, phone.call(view, "toScreenX", 10));
		phone.call(view, "tick", 100, 0);
		// Now the left edge is 100 - 180 = -80, and 700 is taken as 700 - 720 = -20, which shows
		// at 60.
		assertEquals(700 - 720 - (100 - 180), phone.call(view, "toScreenX", 700));
		phone.call(view, "tick", 0, 80000);
		// Asking for 80000 leaves the position at 75000, where topScreenY is 0.
		assertEquals(75000, Phone.get(view, "position"));
		assertEquals(0, phone.call(view, "topScreenY"));

		phone.call(view, "freeze");
		// Releasing 300 below the position keeps the view frozen, while 100 below frees it.
		phone.call(view, "release", 75000 - 300, 200);
		assertTrue((Boolean) Phone.get(view, "frozen"));
		phone.call(view, "release", 75000 - 100, 200);
		assertFalse((Boolean) Phone.get(view, "frozen"));
	}

	@Test
	public void touchAreasHitTapDragAndRelease() throws Exception
	{
		Phone phone = Phone.start();
		Class<?> type = phone.gameClass("PointerSlot");
		Object slot = type.getConstructor(phone.gameClass("SlotPanel"), int.class).newInstance(phone.game(), 31);
		// The area spans x 10 to 40 and y 20 to 60, with its centre at (25, 40). The distance is
		// |dx| + |dy|: (20, 38) gives 5 + 2 = 7. x 9 misses, and y 60 lies on the excluded bottom
		// edge.
		phone.call(slot, "start", slot, 10, 20, 30, 40);
		assertEquals(-1, phone.call(slot, "hitDistance", slot, 9, 30));
		assertEquals(-1, phone.call(slot, "hitDistance", slot, 20, 60));
		assertEquals(0, phone.call(slot, "hitDistance", slot, 25, 40));
		assertEquals(7, phone.call(slot, "hitDistance", slot, 20, 38));

		phone.call(slot, "press", slot, 20, 30, false);
		// wasTouched and wasTapped report an event once, then read false until the next one.
		assertTrue((Boolean) phone.call(slot, "wasTouched", slot));
		assertFalse((Boolean) phone.call(slot, "wasTouched", slot));
		phone.call(slot, "release", slot, false);
		assertTrue((Boolean) phone.call(slot, "wasTapped", slot));
		assertFalse((Boolean) phone.call(slot, "wasTapped", slot));

		phone.call(slot, "press", slot, 20, 30, false);
		// Dragging out of the area drops it, so the release reports no tap.
		phone.call(slot, "drag", slot, 100, 30);
		assertFalse((Boolean) Phone.get(slot, "active"));
		phone.call(slot, "release", slot, false);
		assertFalse((Boolean) phone.call(slot, "wasTapped", slot));
		// After setKey(2, -3), a release with the flag true reports a tap.
		phone.call(slot, "setKey", slot, 2, -3);
		phone.call(slot, "press", slot, 20, 30, false);
		phone.call(slot, "release", slot, true);
		assertTrue((Boolean) phone.call(slot, "wasTapped", slot));

		phone.call(slot, "setRange", slot, 0, 100);
		phone.call(slot, "press", slot, 20, 90, false);
		assertEquals(50, phone.call(slot, "value", slot));
		// The value is clamped to the range set above: y 500 gives 100 and y -50 gives 0.
		phone.call(slot, "drag", slot, 300, 500);
		assertEquals(100, phone.call(slot, "value", slot));
		phone.call(slot, "drag", slot, 300, -50);
		assertEquals(0, phone.call(slot, "value", slot));
	}

	@Test
	public void sequencesPlayOnceLoopOrSwingAndHold() throws Exception
	{
		Phone phone = Phone.start();
		Object once = phone.gameClass("Animation").getConstructor().newInstance();
		phone.call(once, "load", new byte[] {5, 6, 7}, 1);
		// Played once, the sequence shows 5, 6, 7 and then holds 7 with animDone set.
		assertArrayEquals(new int[] {5, 6, 7, 7, 7}, play(phone, once, 5));
		assertTrue((Boolean) Phone.get(once, "animDone"));

		Object loop = phone.gameClass("Animation").getConstructor().newInstance();
		phone.call(loop, "load", new byte[] {1, 2}, 2);
		phone.call(loop, "setPlayMode", 2, 2);
		// Mode 2 with count 2 runs 1, 2 twice, then holds 2.
		assertArrayEquals(new int[] {1, 2, 1, 2, 2}, play(phone, loop, 5));
		assertTrue((Boolean) Phone.get(loop, "animDone"));

		Object swing = phone.gameClass("Animation").getConstructor().newInstance();
		Phone.field(swing.getClass(), "frameCount").set(swing, 3);
		phone.call(swing, "load", null, 3);
		phone.call(swing, "setFlags", 1);
		// With frameCount 3 and flag 1, the values go 0 to 2 and back, two ticks each, and never
		// finish.
		assertArrayEquals(new int[] {0, 0, 1, 1, 2, 2, 1, 1, 0, 0, 1}, play(phone, swing, 11));
		assertFalse((Boolean) Phone.get(swing, "animDone"));

		// setPlayMode(0, 0) turns the value from 1 to 0, where it stays.
		phone.call(swing, "setPlayMode", 0, 0);
		assertArrayEquals(new int[] {0, 0, 0}, play(phone, swing, 3));
	}

	/** The values a sequence shows: the current one, then one after each tick. */
	private static int[] play(Phone phone, Object sequence, int count) throws Exception
	{
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
		{
			// The value is read before each tick, so the first entry is the value before any
			// animate call.
			values[i] = ((Number) Phone.get(sequence, "anchorOffset")).intValue();
			phone.call(sequence, "animate");
		}
		return values;
	}
}
