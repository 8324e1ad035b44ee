/*
 * Changes settings through the menus, writes progress straight into the game's fields, leaves
 * through menu 4, then restarts on the kept record store and checks that each value has come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 16: progress and settings are saved in the record store and loaded at the next start. */
public class ProgressTest
{
	@Test
	public void progressAndSettingsComeBackAtTheNextStart() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.pick(2);
		phone.waitMenu(2);
		phone.pick(0);
		phone.waitMenu(3);
		phone.pick(1);
		phone.pad(1);
		phone.waitMenu(2);
		phone.pick(1);
		phone.waitMenu(8);
		phone.pick(1);
		phone.waitMenu(2);
		// These values must come back exactly. upgradeLevels is changed in place, since get
		// returns the game's own array.
		phone.set("day", 5);
		phone.set("points", 777);
		phone.set("bestAltitude", 4321);
		((int[]) phone.get("upgradeLevels"))[3] = 2;
		phone.pad(1);
		phone.waitMenu(0);
		phone.pick(4);
		phone.waitMenu(4);
		phone.pick(0);

		// keepStore is true, so these values can only come back from what the game wrote to the
		// record store.
		phone = Phone.start(true);
		phone.waitScreen(90);
		assertEquals(5, phone.getInt("day"));
		assertEquals(777, phone.getInt("points"));
		assertEquals(4321, phone.getInt("bestAltitude"));
		assertArrayEquals(new int[] {0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0}, (int[]) phone.get("upgradeLevels"));
		assertEquals(0, phone.getInt("volume"));
		assertFalse(phone.getBool("vibrationEnabled"));
		phone.waitScreen(91);
		assertEquals("es", phone.get("localePrefix"));
	}
}
