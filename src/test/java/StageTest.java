/*
 * Runs a stage from a fresh store to its end, then restarts on the same store to see the next
 * stage listed, and runs a training lesson's dialogue back to its menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Stages (menu entry 222) and training lessons (224). */
public class StageTest {
	@Test
	public void stageLeadsToTheNextLevelWhichTheListShowsAfterARestart() {
		Host h = Host.fresh().toMenu();
		h.choose(222);
		h.until(() -> h.screen.menuType == 3, 5000);
		// A fresh store lists one stage, 365, and Back, 12: the list shows maxUnlockedLevel + 1
		// stages.
		assertArrayEquals(new int[] { 365, 12 }, h.screen.menuEntryIds);
		h.choose(365).skipDialogue(3);
		assertEquals(1, GameScreen.gameMode);
		assertEquals(1, h.screen.levelNumber);
		h.until(() -> h.screen.currentPiece[0] != 0, 5000);
		h.screen.keyPressed(Host.DOWN);
		h.until(() -> h.screen.pieceLanded, 10000);
		h.screen.keyReleased(Host.DOWN);
		// After the piece lands, the typed digits must end the level with message 249, then lead
		// to state 8 whose first line is text 378.
		h.press('2', '4', '4', '3', '3', '8', '3', '7');
		h.until(() -> h.screen.playPhase == 2, 3000);
		assertEquals(249, h.screen.messageId);
		h.until(() -> h.screen.state == 8 || h.screen.state == 2, 60000);
		assertEquals(8, h.screen.state);
		assertEquals(h.midlet.getString(378), h.screen.textLines.elementAt(0));
		h.press(Host.FIRE);
		h.until(() -> h.screen.state == 2, 10000);
		assertEquals(2, h.screen.levelNumber);
		assertEquals(1, h.screen.maxUnlockedLevel);
		h.quit();

		// Host.start keeps the record store, so after the restart the second stage, 366, is
		// listed.
		Host again = Host.start().toMenu();
		again.choose(222);
		again.until(() -> again.screen.menuType == 3, 5000);
		assertArrayEquals(new int[] { 365, 366, 12 }, again.screen.menuEntryIds);
		again.quit();
	}

	@Test
	public void trainingLessonRunsItsDialogueAndComesBack() {
		Host h = Host.fresh().toMenu();
		h.choose(224);
		h.until(() -> h.screen.menuType == 4, 5000);
		assertArrayEquals(new int[] { 382, 383, 384, 385, 12 }, h.screen.menuEntryIds);
		h.choose(384);
		h.until(() -> h.screen.state == 1 && h.screen.dialogueStep > 0, 10000);
		// Lesson 384 must open tutorial page 13 with its own title.
		assertEquals(13, h.screen.tutorialPage);
		assertEquals(384, h.screen.dialogueTitle);
		h.skipDialogue(0);
		assertEquals(4, h.screen.menuType);
		h.quit();
	}
}
