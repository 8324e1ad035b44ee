/*
 * Follows a fresh start from the language menu (9) through the splash screens (90, 91) and the
 * loading screen (92) to the sound question (menu 6) and the main menu (0). Each test starts on an
 * empty record store, except for the restart that keeps it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Jobs 1 to 4: loading, the first language choice, the splash screens, the sound question. */
public class StartTest
{
	@Test
	public void loadsEveryStepAndEndsInTheMainMenu() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		// Reaching menu 0 means every load step has run: the phase ends at 8.
		assertEquals(8, phone.getInt("loadPhase"));
		assertTrue(phone.getBool("loaded"));
		assertEquals(0, phone.menu());
		assertArrayEquals(new int[] {2, 3, 5, 6, 8}, phone.items());
		assertEquals("Play", phone.call(phone.game(), "optionLabel", 0));
	}

	@Test
	public void aFailingLoadStepIsRetriedUntilItWorks() throws Exception
	{
		File pack = new File("target/classes/res.bin");
		File away = new File("target/classes/res.bin.away");
		Phone phone = Phone.start();
		phone.waitMenu(9);
		phone.pick(0);
		phone.waitScreen(91);
		// The resource pack is moved away only once screen 91 shows. After the key, the loader
		// reaches step 5 and stays there on screen 92 for ten frames.
		assertTrue(pack.renameTo(away));
		try
		{
			phone.press(Phone.FIRE);
			phone.waitMenu(6);
			phone.pick(1);
			Phone.waitUntil("step 5", () -> phone.getInt("loadPhase") == 5);
			phone.frames(10);
			assertEquals(92, phone.screen());
			assertEquals(5, phone.getInt("loadPhase"));
		}
		finally
		{
			// The pack is put back even if an assert fails. The retried step then succeeds and the
			// game reaches menu 0.
			assertTrue(away.renameTo(pack));
		}
		phone.waitMenu(0);
		assertTrue(phone.getBool("loaded"));
	}

	@Test
	public void theFirstRunAsksForTheLanguageAndKeepsIt() throws Exception
	{
		Phone phone = Phone.start();
		phone.waitMenu(9);
		assertEquals("English", phone.call(phone.game(), "optionLabel", 0));
		assertEquals("Español", phone.call(phone.game(), "optionLabel", 1));
		phone.pick(1);
		phone.waitScreen(91);
		assertEquals("es", phone.get("localePrefix"));
		// Choosing Español switches the texts at once.
		assertEquals("Pulsa una tecla", ((String[]) phone.get("menuTexts"))[34]);

		phone = Phone.start(true);
		// On the kept store, the language menu is skipped and the choice is already set at screen
		// 90.
		phone.waitScreen(90);
		assertEquals("es", phone.get("localePrefix"));
		phone.waitScreen(91);
		assertEquals("Jugar", ((String[]) phone.get("menuTexts"))[2]);
	}

	@Test
	public void splashScreensShowThenWaitForAKey() throws Exception
	{
		Phone phone = Phone.start();
		phone.waitMenu(9);
		phone.pick(0);
		phone.waitScreen(90);
		phone.waitScreen(91);
		// Thirty frames at 75 ms each is about 2.25 s, and screen 91 is still waiting for a key.
		phone.frames(30);
		assertEquals(91, phone.screen());
		assertEquals("Press any key", phone.get("currentText"));
		phone.tap(180, 100);
		Phone.waitUntil("the loading screen", () -> phone.getBool("isPending"));
		assertEquals("Loading...", ((String[]) phone.get("menuTexts"))[35]);
		phone.waitMenu(6);
	}

	@Test
	public void theSoundQuestionSetsTheVolume() throws Exception
	{
		Phone phone = Phone.start();
		phone.waitMenu(9);
		phone.pick(0);
		phone.waitScreen(91);
		phone.press(Phone.FIRE);
		phone.waitMenu(6);
		assertArrayEquals(new int[] {17, 18}, phone.items());
		phone.pick(0);
		phone.waitMenu(0);
		// Item 0 of the sound question (text 17) sets the volume to 30.
		assertEquals(30, phone.getInt("volume"));
	}
}
