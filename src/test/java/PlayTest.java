/*
 * Plays each of the two endless modes from a fresh record store to game over and expects the final
 * score as the only entry of that mode's table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The two endless games, from the menu to a game over and the records. */
public class PlayTest {
	@Test
	public void endlessGameEndsWithItsScoreInTheRecords() {
		Host h = Host.fresh().toMenu();
		h.choose(221).skipDialogue(3);
		assertEquals(0, GameScreen.gameMode);
		h.until(() -> h.screen.currentPiece[0] != 0, 5000);
		h.dropUntilOver();
		assertTrue(h.screen.totalScore > 0);
		assertEquals(1, Settings.entryCounts[0]);
		assertEquals(h.screen.totalScore, Settings.entryValues[0][0]);
		// At least one bit of 0x3C in seenFlags must be set once the game has shown its tutorial.
		assertTrue("tutorial remembered", (h.screen.seenFlags & 0x3C) != 0);
		h.quit();
	}

	@Test
	public void endlessPlusMeterDecaysAndTheGameEndsInItsRecords() {
		Host h = Host.fresh().toMenu();
		h.choose(223).skipDialogue(3);
		assertEquals(2, GameScreen.gameMode);
		h.dropUntilOver();
		// Entry 223 starts mode 2, whose progress meter must have fallen below 50 by the end.
		assertTrue("the meter decays", h.screen.progress < 50);
		assertEquals(1, Settings.entryCounts[2]);
		assertEquals(h.screen.totalScore, Settings.entryValues[2][0]);
		h.quit();
	}
}
