/*
 * Drives the main menu entries of one running program from a single shared Host: each test starts
 * at the main menu, reaches its page through menu keys or calls the screen directly, and leaves
 * the program back at the main menu for the next test. The score tables are static fields of
 * Settings, so tests write them directly before checking what a page shows or what a game over
 * stores.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause, options, records, info, about, help, key codes and sounds, from the main menu. */
public class MenuTest {
	static Host h;
	static GameScreen g;

	/**
	 * One fresh start for the whole class, so every test shares this program and its record store.
	 */
	@BeforeClass
	public static void start() {
		h = Host.fresh().toMenu();
		g = h.screen;
	}

	@AfterClass
	public static void stop() {
		h.quit();
	}

	@Before
	public void atMainMenu() {
		// Waits for the main menu with no transition running, since the previous test may still be
		// returning to it.
		h.until(() -> g.state == 0 && g.menuType == 0 && g.transitionState == -1, 20000);
	}

	@Test
	public void pauseResumeAndHiding() throws Exception {
		h.choose(221).skipDialogue(3);
		h.press(Host.LEFT_SOFT);
		// LEFT_SOFT during an endless game is expected to leave play running; RIGHT_SOFT opens the
		// pause menu, whose first entry, 228, resumes.
		assertEquals("no pause in mode 0", 3, g.state);
		h.press(Host.RIGHT_SOFT);
		h.until(() -> g.state == 0 && g.menuType == 1, 5000);
		assertEquals(228, g.menuEntryIds[0]);
		// A copy of the falling piece, compared after resuming to show the game was not restarted.
		byte[] piece = g.currentPiece.clone();
		h.choose(228);
		h.until(() -> g.state == 3, 5000);
		assertArrayEquals("the same game goes on", piece, g.currentPiece);
		MIDletAccess host = MIDletBridge.getMIDletAccess(h.midlet);
		// pauseApp reaches the screen's hideNotify, after which the loop thread must be gone and
		// the piece row unchanged for 1.5 s; startApp then calls showNotify, as the screen already
		// exists, and the pause menu comes back.
		host.pauseApp();
		Host.sleep(300);
		assertNull(g.gameThread);
		int row = g.pieceY;
		Host.sleep(1500);
		assertEquals("nothing falls while paused", row, g.pieceY);
		host.startApp();
		h.until(() -> g.state == 0 && g.menuType == 1, 5000);
		h.choose(228);
		h.until(() -> g.state == 3, 5000);
		// Ends the game so the next test finds the main menu.
		h.dropUntilOver();
	}

	@Test
	public void resetProgressClearsRecordsAfterYes() {
		Settings.entryCounts[1] = 1;
		Settings.entryNames[1][0] = "Player";
		Settings.entryValues[1][0] = 500;
		g.maxUnlockedLevel = 4;
		// Saves an unlocked level so the reset has something to clear; the saved level is byte 0
		// of record slot 0.
		g.saveState();
		h.choose(229);
		h.until(() -> g.menuType == 2, 5000);
		h.choose(393);
		h.until(() -> g.menuType == 5 && g.menuInPlace, 5000);
		// In the confirmation menu, DOWN then FIRE picks the second entry, the yes answer.
		h.press(Host.DOWN, Host.FIRE);
		h.until(() -> g.menuType == 0, 5000);
		assertEquals(0, Settings.entryCounts[1]);
		assertEquals(0, g.settings.readRecord(0)[0]);
	}

	@Test
	public void recordsPageShowsEachModesTable() {
		Settings.entryCounts[0] = 1;
		Settings.entryNames[0][0] = "Player";
		Settings.entryValues[0][0] = 77;
		Settings.entryCounts[1] = 0;
		h.choose(230);
		h.until(() -> g.state == 9, 5000);
		assertEquals("1. Player 77", g.textLines.elementAt(0));
		// Mode 0's table shows first; RIGHT turns to mode 1, whose empty table shows only text
		// 392.
		h.press(Host.RIGHT);
		assertEquals(1, g.recordsPage);
		assertEquals(g.loadText(392), g.textLines.elementAt(0));
		h.press(Host.FIRE);
		h.until(() -> g.state == 0, 5000);
	}

	@Test
	public void fullRecordsTableTakesOnlyABetterScore() {
		// Mode 1's table holds 100, 90, ..., 10. A score of 5 is below the last entry and changes
		// nothing; 55 lands between 60 and 50 at index 5, pushing 50 through 20 down one place, so
		// 10 falls off, the last becomes 20 and the count stays 10.
		for (int i = 0; i < 10; i++) Settings.entryValues[1][i] = 100 - 10 * i;
		Settings.entryCounts[1] = 10;
		GameScreen.gameMode = 1;
		g.totalScore = 5;
		g.endGame();
		assertEquals(10, Settings.entryValues[1][9]);
		g.totalScore = 55;
		g.endGame();
		assertEquals(55, Settings.entryValues[1][5]);
		assertEquals(20, Settings.entryValues[1][9]);
		assertEquals(10, Settings.entryCounts[1]);
	}

	@Test
	public void infoPagesTurnAndGoBack() {
		h.choose(225);
		h.until(() -> g.state == 6, 5000);
		int first = g.infoPage;
		h.press(Host.RIGHT);
		assertEquals(first + 1, g.infoPage);
		// Each info page's title is text 203 plus the page number.
		assertEquals(g.loadText(203 + first + 1), g.infoTitle);
		assertTrue(g.diagramCount > 0);
		h.press(Host.FIRE);
		h.until(() -> g.state == 0, 5000);
	}

	@Test
	public void aboutAndHelpPagesScrollAndGoBack() {
		h.choose(226);
		h.until(() -> g.state == 5, 5000);
		assertTrue(g.textLines.size() > 0);
		h.press(Host.FIRE);
		atMainMenu();
		h.choose(10);
		h.until(() -> g.state == 5, 5000);
		h.press(Host.DOWN);
		assertTrue(g.firstVisibleLine > 0);
		h.press(Host.FIRE);
		h.until(() -> g.state == 0, 5000);
	}

	@Test
	public void keyCodeUnlocksEveryStage() {
		h.choose(221).skipDialogue(3);
		// The digits typed during play are expected to unlock all ten levels and save 10 as byte 0
		// of record slot 0; the stage list then holds maxUnlockedLevel + 1 stages plus Back, 12
		// entries.
		h.press('3', '7', '3', '3', '7', '3', '5', '5');
		assertEquals(10, g.maxUnlockedLevel);
		assertEquals(10, g.settings.readRecord(0)[0]);
		h.dropUntilOver().choose(222);
		h.until(() -> g.menuType == 3, 5000);
		assertEquals("eleven stages and Back", 12, g.menuEntryIds.length);
		h.press(Host.RIGHT_SOFT);
		// Puts the unlocked level back to 0 and saves it, because the shared store outlives this
		// test.
		g.maxUnlockedLevel = 0;
		g.saveState();
	}

	@Test
	public void musicPlaysOnlyWithItsOption() {
		g.setOptionChecked(g.musicOptionIndex, false);
		// Unloads sound 169 first, so loaded() shows whether playSound loaded it again.
		g.releaseSound(169);
		g.playSound(0, 169, -1, true);
		assertFalse(loaded(169));
		g.setOptionChecked(g.musicOptionIndex, true);
		g.playSound(0, 169, -1, true);
		assertTrue("the sound is loaded for its player", loaded(169));
	}

	/**
	 * True when id is among the sounds the screen currently holds.
	 */
	static boolean loaded(int id) {
		for (short s : g.soundIds) if (s == id) return true;
		return false;
	}
}
