import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 6 to 12 and the flight buttons of job 19: a day from the story to the shop. */
public class FlightTest
{
	@Test
	public void theFirstDayOpensWithTheStory() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.pick(0);
		phone.waitScreen(60);
		assertEquals(0, phone.getInt("chapterIndex"));
		// The line types out over time, so wait until typing has started and check it is still
		// unfinished; otherwise FIRE would have nothing to complete.
		Phone.waitUntil("the first line", () -> phone.get("currentText") != null && phone.getInt("textPos") > 0);
		String line = (String) phone.get("currentText");
		assertTrue(phone.getInt("textPos") < line.length());
		// The first FIRE completes the current line instead of moving on: the text stays the same
		// and textPos jumps to its end.
		phone.press(Phone.FIRE);
		assertEquals(line, phone.get("currentText"));
		assertEquals(line.length(), phone.getInt("textPos"));
		// Only after the line is complete does the left pad move to the next line.
		phone.pad(0);
		assertNotEquals(line, phone.get("currentText"));
		// The right pad skips the rest of the story; screen 0 shows before screen 1.
		phone.pad(1);
		phone.waitScreen(0);
		phone.waitScreen(1);
	}

	@Test
	public void everyPowerBarStoppedAddsFuel() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		((int[]) phone.get("upgradeLevels"))[2] = 2;
		phone.pick(0);
		phone.waitScreen(60);
		phone.pad(1);
		Phone.waitUntil("the day text", () -> phone.screen() == 0 && phone.get("currentText") != null);
		assertEquals("Day 1", phone.get("currentText"));
		phone.waitScreen(1);
		int bars = 0;
		while (phone.screen() == 1)
		{
			// The loop also ends when the screen moves on, so fewer bars than expected fail the
			// count below, not this wait.
			Phone.waitUntil("a moving bar", () -> phone.getBool("isUpgrading") && phone.getInt("progress") > 0 || phone.screen() != 1);
			if (phone.screen() != 1)
			{
				break;
			}
			int fuel = (Integer) phone.getStatic("Ship", "fuel");
			// A tap anywhere stops the bar, and every stopped bar must raise the fuel.
			phone.tap(180, 200);
			assertTrue((Integer) phone.getStatic("Ship", "fuel") > fuel);
			bars++;
			// Wait for the bar to stop first, or the same bar would be counted again.
			Phone.waitUntil("the next bar", () -> !phone.getBool("isUpgrading"));
		}
		assertEquals(3, bars);
		phone.waitScreen(2);
	}

	@Test
	public void theRocketSteersBoostsAndFallsWhenTheFuelRunsOut() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		int[] levels = (int[]) phone.get("upgradeLevels");
		// Set before launch so both count for this flight; FIRE and key 0 below are expected to
		// spend them down to zero.
		levels[4] = 1;
		levels[10] = 1;
		phone.launch();
		int x = phone.player("worldX");
		// Eight frames is 600 ms at 75 ms a frame, long enough for the tilt and the drift to show.
		phone.hold(Phone.LEFT, 8);
		assertTrue((Integer) phone.getStatic("Ship", "tilt") < 0);
		assertTrue(phone.player("worldX") < x);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.getInt("boostShots"));
		// While boosting, power goes above its normal maximum.
		assertTrue((Integer) phone.getStatic("Ship", "power") > (Integer) phone.getStatic("Ship", "powerMax"));
		phone.press('0');
		assertEquals(0, phone.getInt("clearCharges"));
		// The fuel has to burn out by itself, so this wait is 90 s instead of the usual 30 s.
		Phone.waitUntil("the end of the fuel", () -> (Boolean) phone.getStatic("Ship", "finished"), 90000);
		phone.waitScreen(10);
		// Ending a flight moves the day counter on.
		assertEquals(2, phone.getInt("day"));
	}

	@Test
	public void everyZoneHasItsHazardsAndPickups() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.launch();
		((int[]) phone.get("specialValues"))[2] = 1;
		int[] distances = (int[]) phone.getStatic("Config", "zoneDistances");
		int[][] hazards = (int[][]) phone.getStatic("Config", "zoneTrackIds");
		for (int zone = 0; zone < 5; zone++)
		{
			Object player = phone.getStatic("Ship", "player");
			// Each zone is tested 200 past its start distance, with the fuel refilled so the
			// flight cannot end during the wait.
			Phone.field(player.getClass(), "worldY").set(player, distances[zone] + 200);
			phone.setStatic("Ship", "fuel", 5000);
			int y = distances[zone] + 200;
			// The next event and enemy are made due at the rocket's height, so they are due
			// without further climbing.
			phone.setStatic("Background", "nextEventDistance", y);
			phone.setStatic("Background", "nextEnemyDistance", y);
			// The lambdas need an effectively final copy of the loop variable.
			int z = zone;
			Phone.waitUntil("zone " + zone, () -> (Integer) phone.getStatic("Background", "zoneIndex") == z);
			// Kinds collect over the whole wait, because the pool only holds what is alive at one
			// moment.
			Set<Integer> kinds = new HashSet<>();
			Phone.waitUntil("the hazards and pickups of zone " + zone, () -> {
				Object[] pool = (Object[]) phone.getStatic("Ship", "pool");
				// Only the first poolCount entries of the pool are in use.
				for (int i = (Integer) phone.getStatic("Ship", "poolCount"); --i >= 0;)
				{
					kinds.add((Integer) Phone.get(pool[i], "kind"));
				}
				// One of the zone's two hazard kinds, plus kind 6 or 8.
				return (kinds.contains(hazards[z][0]) || kinds.contains(hazards[z][1]))
					&& (kinds.contains(6) || kinds.contains(8));
			});
		}
	}

	@Test
	public void resultsCountTheMoneyAndShowTheRecords() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		// A record of 1 is beaten by any flight, so the record notice is sure to appear.
		phone.set("bestAltitude", 1);
		phone.launch();
		phone.call(phone.game(), "addMoney", 120);
		// With no fuel left, the flight ends at once.
		phone.setStatic("Ship", "fuel", 0);
		phone.waitScreen(10);
		assertEquals(120, phone.getInt("points"));
		assertTrue(phone.getInt("bestAltitude") > 1);
		// The notice is queued before it is shown.
		assertEquals("New altitude record!", ((String[]) phone.get("queue"))[0]);
		Phone.waitUntil("the record notice", () -> "New altitude record!".equals(phone.get("currentText")));
		phone.pad(0);
		phone.waitScreen(11);
	}

	@Test
	public void theShopSellsUpgradesAndLaunchesTheNextDay() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		// Day 2 makes Play open the shop. 150 points pay for one level at 100, leaving 50, which
		// is too little for the next.
		phone.set("day", 2);
		phone.set("points", 150);
		int[] levels = (int[]) phone.get("upgradeLevels");
		int[] slots = (int[]) phone.get("slotIds");
		phone.pick(0);
		phone.waitScreen(11);
		phone.waitReady();
		// The cursor starts on slot 11, which launches the day at the end of this test.
		assertEquals(11, phone.getInt("selectedSlot"));
		phone.tapSlot(slots[0]);
		assertEquals(0, phone.getInt("selectedSlot"));
		assertEquals("More top speed, longer boosts.", phone.get("currentText"));
		phone.pad(0);
		assertEquals(1, levels[0]);
		assertEquals(50, phone.getInt("points"));
		// The second buy fails, so the level and points stay as they were.
		phone.pad(0);
		assertEquals(1, levels[0]);
		assertEquals(50, phone.getInt("points"));
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		assertEquals(5, phone.getInt("selectedSlot"));
		// Leave to the main menu and come back; on day 2, Play opens the shop again.
		phone.pad(1);
		phone.waitMenu(0);
		phone.pick(0);
		phone.waitScreen(11);
		phone.press(Phone.LEFT);
		phone.press(Phone.UP);
		assertEquals(6, phone.getInt("selectedSlot"));
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(11, phone.getInt("selectedSlot"));
		// The left pad on slot 11 starts the day.
		phone.pad(0);
		Phone.waitUntil("the day text", () -> phone.screen() == 0 && phone.get("currentText") != null);
		assertEquals("Day 2", phone.get("currentText"));
	}

	@Test
	public void reachingTheTopPlaysTheEnding() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.launch();
		phone.setStatic("Background", "nextEventDistance", 0);
		phone.setStatic("Background", "nextEnemyDistance", 0);
		phone.setStatic("Background", "nextBonusDistance", 0);
		phone.setStatic("Ship", "fuel", 5000);
		Object player = phone.getStatic("Ship", "player");
		// The rocket starts high enough to reach the top within the wait.
		Phone.field(player.getClass(), "worldY").set(player, 199500);
		phone.waitScreen(60);
		// Reaching the top plays chapter 1, not the opening chapter 0.
		assertEquals(1, phone.getInt("chapterIndex"));
		phone.pad(1);
		phone.waitScreen(61);
		assertEquals("The End", phone.get("currentText"));
		phone.pad(0);
		phone.waitScreen(10);
		// The results show the full altitude of the top.
		assertEquals(400000, phone.getInt("altitude"));
		phone.pad(0);
		phone.waitMenu(0);
	}

	@Test
	public void pauseAndInterruptionsResumeTheFlight() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.launch();
		phone.pad(1);
		phone.waitMenu(1);
		assertArrayEquals(new int[] {9, 12, 10, 11}, phone.items());
		phone.pick(1);
		phone.waitMenu(3);
		phone.pick(0);
		// Turning sound on sets the volume to 30.
		phone.frames(3);
		assertEquals(30, phone.getInt("volume"));
		phone.pad(1);
		phone.waitMenu(1);
		phone.pick(0);
		phone.waitScreen(2);
		// The platform calls hideNotify when the canvas is hidden, for example by an incoming
		// call; the game then pauses on screen 93.
		phone.call(phone.game(), "hideNotify");
		phone.waitScreen(93);
		// A tap on the paused screen opens the pause menu.
		phone.tap(180, 300);
		phone.waitMenu(1);
		// Leave to the main menu. Its first item is then 9, and picking it returns to the flight.
		phone.pick(3);
		phone.waitMenu(0);
		assertEquals(9, phone.items()[0]);
		phone.pick(0);
		phone.waitScreen(2);
	}

	@Test
	public void theFlightButtonsSteerAndSpend() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		int[] levels = (int[]) phone.get("upgradeLevels");
		levels[4] = 1;
		levels[10] = 1;
		phone.launch();
		int[] buttons = (int[]) phone.get("buttonIds");
		Object left = phone.call(phone.game(), "getSlot", buttons[0]);
		// The press lands 20 px inside the left button's corner.
		phone.display().pointerPressed(((Number) Phone.get(left, "x")).intValue() + 20, ((Number) Phone.get(left, "y")).intValue() + 20);
		phone.frames(6);
		// Holding the left button sets bit 4096 of heldKeys.
		assertEquals(4096, phone.getInt("heldKeys") & 4096);
		assertTrue((Integer) phone.getStatic("Ship", "tilt") < 0);
		Object right = phone.call(phone.game(), "getSlot", buttons[1]);
		// Sliding the finger onto the right button swaps bit 4096 for 8192 without lifting it.
		for (int i = 0; i < 2; i++)
		{
			phone.display().pointerDragged(((Number) Phone.get(right, "x")).intValue() + 20, ((Number) Phone.get(right, "y")).intValue() + 20);
			phone.frames(2);
		}
		assertEquals(8192, phone.getInt("heldKeys") & (4096 | 8192));
		// A release anywhere clears every held bit.
		phone.display().pointerReleased(0, 0);
		phone.frames(2);
		assertEquals(0, phone.getInt("heldKeys"));
		phone.tapSlot(buttons[3]);
		assertEquals(0, phone.getInt("boostShots"));
		phone.tapSlot(buttons[2]);
		assertEquals(0, phone.getInt("clearCharges"));
	}
}
