import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new career, the career hub, a career match's end and the album, driven with the keys from the main menu;
 * matches are won with the win code. The tests share one game (one JVM for the class) and run in name order so one
 * career goes on from test to test (new, hub and travel, matches and its end); each one also brings the game to
 * what it needs by itself. Then a rule the jobs do not reach: a name left empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
	@Test
	public void careerBeginsFromTheMainMenuAndReachesTheFirstMatch()
	{
		// The game starts only once per JVM; a career in progress or finished is reset, so the
		// Career entry always opens a new one here.
		GameDriver.toMainMenu();
		if(integer("careerMatchIndex") != -1 || bool("careerCompleted"))
		{
			GameDriver.resetData();
		}
		// Kind 2 is the Career entry; states 15, 16 and 17 are the difficulty, story and new
		// player pages that newCareer also passes.
		GameDriver.chooseMenu(2);
		GameDriver.waitForState(15);
		// DOWN before FIRE picks difficulty index 1 rather than 0.
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(16);
		assertEquals("the second difficulty", 1, integer("careerDifficulty"));
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(17);

		// Multi-tap: a repeated key steps through its letters, another key starts the next one.
		GameDriver.tap("2266622");
		// DOWN moves to the second name, which is kept in extraText.
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap("6299");
		// While editing, the names are compared trimmed; after FIRE the exact compare shows that
		// confirming leaves no padding.
		assertEquals("BOB", text("playerName").trim());
		assertEquals("MAX", text("extraText").trim());
		GameDriver.tap(GameDriver.DOWN);
		// RIGHT on the look row steps editHairStyle from its first look to 1.
		GameDriver.tap(GameDriver.RIGHT);
		assertEquals("the next look", 1, integer("editHairStyle"));
		GameDriver.tap(GameDriver.FIRE);
		assertEquals("the skill page", 1, GameCanvas.screenPhase);
		assertEquals("BOB", text("playerName"));

		// 50 points: one stat is capped at 35, the next takes the 15 left.
		GameDriver.hold(GameDriver.RIGHT, 20);
		assertEquals(35, integer("attackStat"));
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.hold(GameDriver.RIGHT, 20);
		assertEquals(15, integer("agilityLevel"));
		assertEquals(50, integer("skillPointsSpent"));
		GameDriver.tap(GameDriver.FIRE);
		assertEquals("all spent: the coach's panel", 3, GameCanvas.screenPhase);
		// A few frames let the panel set its subtitle and speaker before they are read.
		GameDriver.frames(3);
		assertEquals("the coach's welcome of a new career", ((String[][]) GameDriver.field("textTable"))[0][234], text("subtitleText"));
		assertEquals(7, integer("speakingCharacter"));
		assertEquals("no career before the partner is chosen", -1, integer("careerMatchIndex"));

		// The career exists only once a partner is chosen: careerMatchIndex goes from -1 to 0
		// here, and money starts at 0.
		GameDriver.tap(GameDriver.FIRE);
		assertEquals("the partner page", 4, GameCanvas.screenPhase);
		GameDriver.tap(GameDriver.RIGHT);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(11);
		assertEquals("the second partner", 1, integer("partnerCharacter"));
		assertEquals("the career's first match", 0, integer("careerMatchIndex"));
		assertEquals(0, integer("careerStopIndex"));
		assertEquals(0, integer("playerMoney"));
		// The tutorial offer is left up; the next test's toHub refuses it.
		GameDriver.waitFor("the tutorial offer", () -> GameCanvas.gameMode == 3 && GameCanvas.tutorialStep == 0);
	}

	@Test
	public void careerHubHomeShopTrainingMatchAndTravel()
	{
		// toHub plays the first match if it is still to play, so this beach's matches are done.
		toHub();
		// Home: status and equipment (nothing owned yet), then the album, then new looks.
		openHome(0);
		assertEquals(23, GameCanvas.screenState);
		// With nothing owned, pickedFirstItem stays at -1 on the equipment page.
		GameDriver.tap(GameDriver.RIGHT);
		assertEquals("no item owned", -1, integer("pickedFirstItem"));
		GameDriver.tap(GameDriver.FIRE);
		waitForHub();
		openHome(1);
		// The album opens on its chooser (0); FIRE shows the profiles (1); two SOFT_RIGHTs go back
		// to the chooser, then to the hub.
		assertEquals("the album's chooser", 0, integer("pendingAction"));
		GameDriver.tap(GameDriver.FIRE);
		assertEquals("the profiles", 1, integer("pendingAction"));
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		waitForHub();
		// Kept to check that the new look changes hairStyle and adds 5 to confidence.
		int looks = integer("editHairStyle");
		int confidence = integer("confidenceLevel");
		openHome(2);
		// Right to the next look owned (a look not owned cannot be confirmed).
		GameDriver.tap(GameDriver.RIGHT);
		// At most six steps; FIRE on a look that is not allowed must keep the page open in state
		// 23.
		for(int i = 0; i < 6 && !bool("appearanceAllowed"); i++)
		{
			GameDriver.tap(GameDriver.FIRE);
			assertEquals("not owned, not taken", 23, GameCanvas.screenState);
			GameDriver.tap(GameDriver.RIGHT);
		}
		int chosen = integer("editHairStyle");
		assertTrue(chosen != looks);
		GameDriver.tap(GameDriver.FIRE);
		waitForHub();
		assertEquals("new looks", chosen, integer("hairStyle"));
		assertEquals("new looks give confidence", confidence + 5, integer("confidenceLevel"));

		// Shop: the first item of the equipment category is refused with no money, bought once the money allows.
		moveHubTo(1);
		GameDriver.tap(GameDriver.FIRE);
		// State 26 is the shop; one LEFT from its first category lands on index 3.
		GameDriver.waitForState(26);
		GameDriver.tap(GameDriver.LEFT);
		assertEquals("the fourth category", 3, GameCanvas.cursorIndex);
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(0, integer("selectedShopItem"));
		// The first FIRE picks the item, the second asks to buy it; with 0 money the third is
		// refused and the question stays in phase 2.
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(0, integer("playerMoney"));
		GameDriver.tap(GameDriver.FIRE);
		assertFalse("refused", ((boolean[]) GameDriver.field("ownedEquipment"))[0]);
		assertEquals("still asking", 2, GameCanvas.screenPhase);
		// Two backs return to the category list, where the code is typed; LEFT is then pressed
		// until the cursor is on index 3 again.
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.tap("#97642");
		while(GameCanvas.cursorIndex != 3)
		{
			GameDriver.tap(GameDriver.LEFT);
		}
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.tap(GameDriver.FIRE);
		assertTrue("bought", ((boolean[]) GameDriver.field("ownedEquipment"))[0]);
		// The item costs 50 of the 1000 the code gave, leaving 950, and buying it also wears it.
		assertEquals(1000 - 50, integer("playerMoney"));
		assertEquals("and worn", 0, GameCanvas.equippedFirstItem);
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		waitForHub();

		// Match: this beach's matches are played, so the entry does nothing until the travel.
		moveHubTo(2);
		GameDriver.tap(GameDriver.FIRE);
		// Five frames show that the entry leaves the game on the hub (state 22).
		GameDriver.frames(5);
		assertEquals(22, GameCanvas.screenState);

		travel();
		assertEquals("the second beach of the career", 1, integer("careerStopIndex"));
		assertEquals("its beach", ((int[]) GameDriver.field("careerStops"))[2], integer("beachIndex"));
	}

	@Test
	public void careerMatchEndsInARewardThenTheCareerIsComplete()
	{
		toHub();
		// Run alone, toHub can leave the career on its first stop, whose matches are done, so it
		// travels first to have a match to play.
		if(integer("careerStopIndex") == 0)
		{
			travel();
		}
		// A match won: its outro, the reward page (an album photo and money), then the hub.
		int photos = integer("albumPhotoCount");
		int money = integer("playerMoney");
		int played = integer("careerMatchIndex");
		playHubMatch();
		// Phase 8 is the outro and state 24 the reward page.
		GameDriver.waitFor("the outro", () -> GameCanvas.screenPhase == 8);
		GameDriver.waitForState(24);
		assertEquals(played + 1, integer("careerMatchIndex"));
		assertEquals("an album photo", 0, integer("eventType"));
		assertEquals(photos + 1, integer("albumPhotoCount"));
		assertTrue("and money", integer("playerMoney") > money);
		GameDriver.tap(GameDriver.FIRE);
		waitForHub();

		// The demo code makes the next match the last: career complete, then "new career?" yes.
		GameDriver.quitToMainMenu();
		GameDriver.waitForState(8);
		GameDriver.tap("#13499");
		assertTrue(bool("demoMode"));
		GameDriver.chooseMenu(2);
		waitForHub();
		skipHints();
		playHubMatch();
		GameDriver.waitForState(24);
		assertEquals("career complete", 7, integer("eventType"));
		GameDriver.tap(GameDriver.FIRE);
		// The reward page's FIRE ends the career: careerCompleted is set and careerMatchIndex
		// returns to -1.
		GameDriver.waitFor("the end of the career", () -> GameCanvas.screenState != 24);
		assertTrue("the career is finished", bool("careerCompleted"));
		assertEquals(-1, integer("careerMatchIndex"));
		// With a "more games" pack, its pages come first.
		if(AppConfig.packLoaded)
		{
			GameDriver.waitForState(46);
			GameDriver.waitFor("the pages to load", () -> AppConfig.igpState == 1);
			GameDriver.tap(GameDriver.SOFT_RIGHT);
		}
		// State 19 asks "new career?"; yes leads to the difficulty page (15), and SOFT_RIGHT
		// leaves it without starting one.
		GameDriver.waitForState(19);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(15);
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
		GameDriver.tap("#13499");
		assertFalse(bool("demoMode"));
	}

	@Test
	public void careerPhotoAlbumIsLockedWhileEmptyThenShowsProfilesAndPhotos()
	{
		GameDriver.toMainMenu();
		// After a reset there is no photo, so the album entry is skipped.
		GameDriver.resetData();
		// The album entry is skipped by the cursor while there is no photo.
		int[] kinds = (int[]) GameDriver.field("activeMenuItemKinds");
		while(menuKind() != 4)
		{
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.tap(GameDriver.DOWN);
		assertEquals("past the album", kinds[4], menuKind());

		// The unlock code fills the album with 35 photos, numbered 0 to 34.
		GameDriver.tap("#86421");
		assertEquals(35, integer("albumPhotoCount"));
		GameDriver.chooseMenu(5);
		GameDriver.waitForState(36);
		assertEquals("the chooser on profiles", 1, GameCanvas.cursorIndex);
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(1, integer("pendingAction"));
		GameDriver.tap(GameDriver.LEFT);
		// Eight profiles: LEFT from 0 wraps to 7, then two RIGHTs give 0 and 1.
		assertEquals("left from the first profile is the last", 7, GameCanvas.cursorIndex);
		GameDriver.tap(GameDriver.RIGHT);
		GameDriver.tap(GameDriver.RIGHT);
		assertEquals(1, GameCanvas.cursorIndex);
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		assertEquals("back on the chooser", 0, integer("pendingAction"));
		GameDriver.tap(GameDriver.RIGHT);
		GameDriver.tap(GameDriver.FIRE);
		assertEquals("the photos", 2, integer("pendingAction"));
		GameDriver.tap(GameDriver.LEFT);
		// A photo's number is photoWindowStart plus the cursor: LEFT from 0 wraps to 34, then
		// RIGHT gives 0 and 1.
		assertEquals("left from the first photo is the last", 34, integer("photoWindowStart") + GameCanvas.cursorIndex);
		GameDriver.tap(GameDriver.RIGHT);
		assertEquals(0, integer("photoWindowStart") + GameCanvas.cursorIndex);
		GameDriver.tap(GameDriver.RIGHT);
		assertEquals(1, integer("photoWindowStart") + GameCanvas.cursorIndex);
		// Photos back to the chooser, then back to the main menu.
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
	}

	@Test
	public void ruleANameLeftEmptyIsRefusedAndLeavingTheNewPlayerStartsNoCareer()
	{
		GameDriver.toMainMenu();
		if(integer("careerMatchIndex") != -1 || bool("careerCompleted"))
		{
			GameDriver.resetData();
		}
		GameDriver.chooseMenu(2);
		GameDriver.waitForState(15);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(16);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(17);
		// Both names empty: the player cannot be confirmed.
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(0, GameCanvas.screenPhase);
		// Named, on to the coach's panel and back: deleting the name down to empty asks to quit.
		GameDriver.tap(GameDriver.UP);
		GameDriver.tap(GameDriver.UP);
		GameDriver.tap("2");
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap("2");
		GameDriver.tap(GameDriver.DOWN);
		// Names, then the skill page with its default split (15 attack), then the coach's panel
		// (phase 3).
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.tap(GameDriver.FIRE);
		assertEquals("the default split", 15, integer("attackStat"));
		assertEquals(3, GameCanvas.screenPhase);
		// Coach's panel back to the skills, then back to the names.
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		assertEquals("back to the names", 0, GameCanvas.screenPhase);
		// Each SOFT_RIGHT deletes a letter; on an empty name it asks to quit (pendingAction 5).
		// Four presses at most.
		for(int i = 0; i < 4 && integer("pendingAction") != 5; i++)
		{
			GameDriver.tap(GameDriver.SOFT_RIGHT);
		}
		assertEquals("the name is empty", "", text("playerName").trim());
		assertEquals("quit?", 5, integer("pendingAction"));
		// UP picks yes.
		GameDriver.tap(GameDriver.UP);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(8);
		assertEquals("no career was started", -1, integer("careerMatchIndex"));
		// The Career entry opens the difficulty page again, so no career was left; SOFT_RIGHT
		// backs out.
		GameDriver.chooseMenu(2);
		GameDriver.waitForState(15);
		GameDriver.tap(GameDriver.SOFT_RIGHT);
		GameDriver.waitForState(8);
	}

	/**
	 * The career hub, from wherever the game stands: a new career (default skills) if there is none, its first match
	 * (tutorial refused) won if still to play, else the career continued from the main menu.
	 */
	static void toHub()
	{
		// State 22 means already on the hub.
		if(GameCanvas.screenState == 22)
		{
			waitForHub();
			skipHints();
			return;
		}
		// State 11 is a match under way; from anywhere else, the main menu starts a career or
		// continues one.
		if(GameCanvas.screenState != 11)
		{
			GameDriver.toMainMenu();
			if(integer("careerMatchIndex") == -1)
			{
				GameDriver.newCareer();
			}
			else
			{
				GameDriver.chooseMenu(2);
			}
		}
		GameDriver.waitFor("the hub or the first match", () -> GameCanvas.screenState == 22 || GameCanvas.screenState == 11);
		if(GameCanvas.screenState == 11)
		{
			// gameMode stays -1 until the match is set up, and phase 6 would be the results still
			// on screen from an earlier match.
			GameDriver.waitFor("the match", () -> GameCanvas.gameMode != -1 && GameCanvas.screenPhase != 6);
			// Mode 3 is the first match's tutorial offer, which must be refused before the win
			// code works.
			if(GameCanvas.gameMode == 3)
			{
				GameDriver.waitFor("the tutorial offer", () -> GameCanvas.tutorialStep == 0);
				GameDriver.refuseTutorial();
			}
			winMatch();
			GameDriver.waitFor("the results", () -> GameCanvas.screenPhase == 6);
			// FIRE on the results returns to the hub.
			GameDriver.tap(GameDriver.FIRE);
		}
		waitForHub();
		skipHints();
	}

	/**
	 * The first travel, which the hub's hints lead: Training, a drill started then quit from the pause menu, the
	 * status page, the travel page, the world map, the hub of the next beach.
	 */
	static void travel()
	{
		// Kept to check that the travel moves one stop on.
		int slot = integer("careerStopIndex");
		moveHubTo(3);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(13);
		// Up to three FIREs move from the drill list (13) to the difficulty page (49).
		for(int i = 0; i < 3 && GameCanvas.screenState == 13; i++)
		{
			GameDriver.tap(GameDriver.FIRE);
		}
		GameDriver.waitForState(49);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(14);
		GameDriver.waitFor("the drill's intro", () -> integer("drillPhase") == 0);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitFor("the drill running", () -> integer("drillPhase") == 2);
		// SOFT_LEFT opens the pause menu (45); entry 5 quits the drill, then UP and FIRE answer
		// yes.
		GameDriver.tap(GameDriver.SOFT_LEFT);
		GameDriver.waitForState(45);
		while(GameCanvas.cursorIndex != 5)
		{
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.tap(GameDriver.UP);
		GameDriver.tap(GameDriver.FIRE);
		waitForHub();
		// The hints open the Home menu, then the status page, then the travel page.
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(23);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(22);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(25);
		// The travel page after the first match: the speaker is the second match's first opponent, and the text names
		// the beach that the world map goes to.
		assertEquals(2, integer("speakingCharacter"));
		String beach = ((String[][]) GameDriver.field("textTable"))[0][170 + ((int[]) GameDriver.field("careerStops"))[2]];
		assertTrue(text("subtitleText"), text("subtitleText").contains(beach));
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(44);
		waitForHub();
		assertEquals(slot + 1, integer("careerStopIndex"));
		skipHints();
	}

	/** The hub's Match entry, the match won. */
	static void playHubMatch()
	{
		moveHubTo(2);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(11);
		winMatch();
	}

	static void winMatch()
	{
		// Mode 1 is a match running; phase 6 would be the results of one already over.
		GameDriver.waitFor("the match", () -> GameCanvas.gameMode == 1 && GameCanvas.screenPhase != 6);
		// The win code ends the match won at once (phase 5).
		GameDriver.tap("#24764");
		assertEquals(5, GameCanvas.screenPhase);
	}

	/** The hub's Home entry, its sub-menu moved to entry n and opened. */
	static void openHome(int n)
	{
		moveHubTo(0);
		GameDriver.tap(GameDriver.FIRE);
		assertTrue(bool("homeMenuOpen"));
		while(integer("homeMenuEntry") != n)
		{
			GameDriver.tap(GameDriver.RIGHT);
		}
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForState(23);
	}

	/** The hub's cursor on entry n (0 Home, 1 Shop, 2 Match, 3 Training), its Home sub-menu closed. */
	static void moveHubTo(int n)
	{
		// While the Home sub-menu is open, RIGHT moves homeMenuEntry, not the hub cursor, so it is
		// closed first.
		if(bool("homeMenuOpen"))
		{
			GameDriver.tap(GameDriver.SOFT_RIGHT);
		}
		// n must be 0 to 3.
		while(integer("hubEntryOrTip") != n)
		{
			GameDriver.tap(GameDriver.RIGHT);
		}
	}

	/** Fire through the hub's hints while one is shown. */
	static void skipHints()
	{
		// messageTextIndex 0 means no hint is shown; at most ten FIREs.
		for(int i = 0; i < 10 && GameCanvas.screenState == 22 && integer("messageTextIndex") != 0; i++)
		{
			GameDriver.tap(GameDriver.FIRE);
		}
		waitForHub();
	}

	static void waitForHub()
	{
		GameDriver.waitForState(22);
		// The hub ignores keys until its opening timer reaches 0.
		GameDriver.waitFor("the hub's keys", () -> integer("hubOpeningTimer") == 0);
		GameDriver.frames(2);
	}

	static int menuKind()
	{
		return ((int[]) GameDriver.field("activeMenuItemKinds"))[integer("mainMenuIndex")];
	}

	static int integer(String name)
	{
		// The field must be an int; the cast fails on any other type.
		return ((Integer) GameDriver.field(name)).intValue();
	}

	static boolean bool(String name)
	{
		return ((Boolean) GameDriver.field(name)).booleanValue();
	}

	static String text(String name)
	{
		return (String) GameDriver.field(name);
	}
}
