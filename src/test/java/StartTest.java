/*
 * Follows the start as a player does, from the sound question to the main menu and out through the
 * exit entry, and checks that the sound answer and option changes are saved as setting "cfg" and
 * read back after a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start as a player sees it: the sound question, the intro and the main menu. */
public class StartTest {
	@Test
	public void startReachesMainMenuAndMovesThroughIt() {
		Host h = Host.fresh().toMenu();
		GameScreen g = h.screen;
		assertEquals(2, g.getState());
		assertEquals(0, g.menuType);
		assertArrayEquals(new int[] { 222, 223, 221, 229, 225, 224, 230, 226, 10, 227 }, g.menuEntryIds);
		assertEquals(0, g.menuItem);
		h.press(Host.DOWN);
		assertEquals(1, g.menuItem);
		h.press('8');
		assertEquals(2, g.menuItem);
		// Digit 8 moves down like DOWN and 2 moves up: 2 to 1, UP to 0, and the next UP wraps to
		// 9, the last of ten entries.
		h.press('2', Host.UP, Host.UP);
		assertEquals("the index wraps", 9, g.menuItem);
		h.choose(229);
		h.until(() -> g.menuType == 2, 5000);
		h.press(Host.RIGHT_SOFT);
		h.until(() -> g.menuType == 0 && g.menuInPlace, 5000);
		h.choose(227);
		h.until(() -> g.menuType == 5 && g.menuInPlace, 5000);
		// FIRE on the first entry of the exit confirmation returns to the menu; DOWN then FIRE
		// must end the MIDlet.
		h.press(Host.FIRE);
		h.until(() -> g.menuType == 0, 5000);
		h.choose(227);
		h.until(() -> g.menuType == 5 && g.menuInPlace, 5000);
		h.press(Host.DOWN, Host.FIRE);
		h.until(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != h.midlet, 5000);
	}

	@Test
	public void soundAnswerAndOptionsAreReadBackAfterRestart() {
		Host h = Host.fresh().answerSound(false);
		h.until(() -> h.screen.state == 7 && h.screen.inputEnabled, 30000);
		assertFalse(h.midlet.soundEnabled || h.midlet.musicEnabled);
		// Answering no leaves both flags off and saves "00"; FIRE on the first options entry saves
		// "10", and after the restart soundEnabled reads back true.
		assertEquals("00", h.midlet.loadSetting("cfg"));
		h.press(Host.FIRE);
		h.until(() -> h.screen.state == 0 && h.screen.menuInPlace, 10000);
		h.choose(229);
		h.until(() -> h.screen.menuType == 2 && h.screen.menuInPlace, 5000);
		h.press(Host.FIRE);
		assertEquals("10", h.midlet.loadSetting("cfg"));
		h.quit();

		Host again = Host.start();
		again.until(() -> again.screen.checkStates != null, 20000);
		assertEquals("10", again.midlet.loadSetting("cfg"));
		assertTrue(again.midlet.soundEnabled);
		again.answerSound(true);
		again.screen.startAction(6);
		again.screen.startAction(3);
		again.until(() -> again.screen.optionsList != null, 5000);
		again.quit();
	}
}
