import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The "more games" screen, driven from the main menu with key presses. The JAD lists pages 0, 1,
 * 2 (games), 3, 4, 5 (link lists of 4, 4 and 2 links), 7 (recommend) and 8 (phone number). Choosing a
 * link is left out: it ends the MIDlet that every test in this JVM shares.
 */
public class IgpTest
{
	@Test
	public void browsesThePagesAndReturnsToTheMenu() throws Exception
	{
		openMoreGames();
		assertEquals(8, AppConfig.entryCount);
		assertEquals(0, AppConfig.pageType);
		// Three RIGHTs move from page 0 to page 3, a list of four links.
		for(int i = 0; i < 3; i++)
		{
			GameDriver.press(GameDriver.RIGHT);
		}
		assertEquals(3, AppConfig.pageType);
		assertTrue(AppConfig.hasList);
		assertEquals(4, AppConfig.listLength);
		for(int i = 0; i < 3; i++)
		{
			GameDriver.press(GameDriver.DOWN);
		}
		// Three DOWNs reach the last link and scroll the list by one; UP moves the cursor without
		// scrolling back.
		assertEquals(3, AppConfig.listIndex);
		assertEquals(1, AppConfig.listScroll);
		GameDriver.press(GameDriver.UP);
		assertEquals(2, AppConfig.listIndex);
		paint();
		GameDriver.press(GameDriver.LEFT);
		assertEquals(2, AppConfig.pageType);
		assertFalse(AppConfig.hasList);
		// Wrapping left from the first page skips the number page and lands on the recommend page.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(7, AppConfig.pageType);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(8, AppConfig.pageType);
		// Digits are appended and LEFT deletes the last one: "42" becomes "4".
		GameDriver.press('4');
		GameDriver.press('2');
		assertEquals("42", AppConfig.phoneNumber);
		GameDriver.press(GameDriver.LEFT);
		assertEquals("4", AppConfig.phoneNumber);
		paint();
		// SOFT_RIGHT goes back from the number page to page 7, then out to the main menu, with no
		// link left pending.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(7, AppConfig.pageType);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
		assertNull(AppConfig.pendingUrl);
		assertFalse(AppConfig.isNew());
	}

	@Test
	public void refusesAnEmptyPhoneNumber() throws Exception
	{
		openMoreGames();
		GameDriver.press(GameDriver.LEFT);
		assertEquals(7, AppConfig.pageType);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(8, AppConfig.pageType);
		// Cleared so that the 24 checked next can only come from this FIRE on an empty number.
		AppConfig.errorTextId = 0;
		GameDriver.press(GameDriver.FIRE);
		assertEquals(24, AppConfig.errorTextId);
		assertEquals(8, AppConfig.pageType);
		assertEquals("", AppConfig.phoneNumber);
		assertNull(AppConfig.pendingUrl);
		paint();
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
	}

	/** From the main menu, up to "More games" and in, until its pages have loaded. */
	private static void openMoreGames() throws Exception
	{
		GameDriver.chooseMenu(8);
		GameDriver.waitForState(46);
		GameDriver.waitFor("the pages to load", () -> AppConfig.igpState == 1);
	}

	/** The page as it stands paints without an error. */
	private static void paint()
	{
		// Painting into an offscreen image lets a paint error fail the test.
		AppConfig.draw(Image.createImage(176, 208).getGraphics());
	}
}
