import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Jobs 5, 13, 14, 15, 17 and 18: the menus, text pages, exit, the special menu and the wrong orientation. */
public class MenuTest
{
	@Test
	public void theMainMenuMovesWithKeysAndPicksByTap() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		// The cursor starts at -1, so the first DOWN selects item 0 and the second selects item 1.
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.getInt("cursor"));
		// UP goes from 1 to 0, then wraps to the last of the five items, 4.
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		assertEquals(4, phone.getInt("cursor"));
		phone.pick(2);
		phone.waitMenu(2);
	}

	@Test
	public void optionsChangeSoundLanguageStoryProgressAndShowCredits() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.pick(2);
		phone.waitMenu(2);
		assertArrayEquals(new int[] {12, 13, 14, 15, 16}, phone.items());
		phone.pick(0);
		phone.waitMenu(3);
		assertArrayEquals(new int[] {18, 19}, phone.items());
		// The menu stays open after each pick, and both items switch to their other text.
		phone.pick(0);
		phone.pick(1);
		assertArrayEquals(new int[] {17, 20}, phone.items());
		assertEquals(30, phone.getInt("volume"));
		assertFalse(phone.getBool("vibrationEnabled"));
		phone.pad(1);
		phone.waitMenu(2);

		phone.pick(1);
		phone.waitMenu(8);
		// The second language is Spanish, and the menu texts reload at once.
		phone.pick(1);
		phone.waitMenu(2);
		assertEquals("Opciones", ((String[]) phone.get("menuTexts"))[5]);

		phone.pick(2);
		phone.waitScreen(60);
		assertEquals(0, phone.getInt("chapterIndex"));
		phone.pad(1);
		phone.waitMenu(2);

		// A later day, so the reset below can be seen going back to 1.
		phone.set("day", 3);
		phone.pick(3);
		phone.waitMenu(5);
		// Confirming the reset returns to the main menu on day 1.
		phone.pick(0);
		phone.waitMenu(0);
		assertEquals(1, phone.getInt("day"));

		phone.pick(2);
		phone.waitMenu(2);
		phone.pick(4);
		phone.waitScreen(51);
		assertEquals(1, phone.getInt("textId"));
		phone.pad(1);
		phone.waitMenu(2);
	}

	@Test
	public void textPagesScrollByKeysAndThumb() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.pick(1);
		phone.waitScreen(51);
		assertEquals(2, phone.getInt("textId"));
		phone.waitReady();
		phone.press(Phone.DOWN);
		int byKey = (Integer) phone.call(phone.game(), "getScrollOffset");
		assertTrue(byKey > 0);
		Object thumb = phone.call(phone.game(), "getSlot", phone.getInt("highlightIndex"));
		int x = ((Number) Phone.get(thumb, "x")).intValue() + 6;
		int y = ((Number) Phone.get(thumb, "y")).intValue() + 6;
		phone.drag(x, y, y + 400);
		assertEquals(phone.getInt("totalTextHeight") - phone.getInt("lineHeight"), phone.call(phone.game(), "getScrollOffset"));
		phone.press(Phone.UP);
		phone.frames(4);
		assertTrue((Integer) phone.call(phone.game(), "getScrollOffset") < phone.getInt("totalTextHeight") - phone.getInt("lineHeight"));
		phone.pad(1);
		phone.waitMenu(0);

		phone.pick(3);
		phone.waitScreen(51);
		assertEquals(0, phone.getInt("textId"));
		assertTrue(((String[]) phone.get("helpTexts"))[0].contains("Version 1.0.0"));
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.pick(4);
		phone.waitMenu(4);
		// The second answer cancels the exit.
		phone.pick(1);
		phone.waitMenu(0);
		// A changed day gives Exit some progress to save.
		phone.set("day", 4);
		phone.pick(4);
		phone.waitMenu(4);
		// The thread is read before exiting, because game() is null afterwards.
		Thread loop = (Thread) phone.get("loopThread");
		phone.pick(0);
		// The game loop must end within 5 s of Exit.
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertNull(phone.game());
		// Exit leaves exactly one record in store RS.
		assertEquals(1, MIDletBridge.getRecordStoreManager().openRecordStore("RS", false).getNumRecords());
	}

	@Test
	public void typing1979UnlocksTheSpecialMenu() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		for (int key : new int[] {'1', '9', '7', '9'})
		{
			phone.press(key);
		}
		phone.waitMenu(0);
		assertArrayEquals(new int[] {2, 3, 5, 6, 7, 8}, phone.items());
		phone.pick(4);
		phone.waitMenu(7);
		// DOWN selects the sound test and RIGHT raises it to 1; picking the item raises it again.
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		assertEquals("Sound test: 1", phone.call(phone.game(), "optionLabel", 0));
		phone.pick(0);
		assertEquals("Sound test: 2", phone.call(phone.game(), "optionLabel", 0));
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		assertEquals("Free upgrades: Yes", phone.call(phone.game(), "optionLabel", 1));

		phone.pick(4);
		phone.waitScreen(3);
		phone.waitReady();
		// RIGHT raises the nose to 1; DOWN moves to the armour, and two RIGHTs raise it to 2.
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.getStatic("Ship", "noseLevel"));
		assertEquals(2, phone.getStatic("Ship", "armourLevel"));
		phone.pad(1);
		phone.waitMenu(7);

		phone.pick(5);
		phone.waitScreen(4);
		phone.waitReady();
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.call(phone.game(), "getSiteLevel"));
		phone.pad(1);
		phone.waitMenu(7);

		phone.pick(6);
		// From this menu the ending chapter plays, and afterwards the game returns here, not to
		// the main menu.
		phone.waitScreen(60);
		assertEquals(1, phone.getInt("chapterIndex"));
		phone.pad(1);
		phone.waitScreen(61);
		phone.pad(0);
		phone.waitMenu(7);
	}

	@Test
	public void aLandscapeScreenStopsTheGameUntilItTurnsBack() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		turn(phone, 640, 360);
		Phone.waitUntil("the landscape notice", () -> phone.getBool("landscape"));
		assertTrue(phone.getBool("unsupportedLandscape"));
		phone.press(Phone.DOWN);
		// While the landscape notice is up, keys are ignored and the cursor stays at -1.
		assertEquals(-1, phone.getInt("cursor"));
		turn(phone, 360, 640);
		Phone.waitUntil("the game again", () -> !phone.getBool("landscape"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.getInt("cursor"));
	}

	private static void turn(Phone phone, int width, int height)
	{
		// Both display rectangles are resized and the canvas is told, as when a phone turns.
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		display.setDisplayRectangle(new Rectangle(0, 0, width, height));
		display.setDisplayPaintable(new Rectangle(0, 0, width, height));
		phone.display().sizeChanged();
	}
}
