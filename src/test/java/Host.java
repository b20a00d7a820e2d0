import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Settings in MicroEmulator's headless host, with record stores in
 * files, and presses keys on its canvas as the emulator does.
 */
class Host {
	/**
	 * These are the MIDP key codes the emulator sends for the arrows, Fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	Settings midlet;
	GameScreen screen;

	/** Starts with empty record stores. */
	static Host fresh() {
		// The file record stores live under this folder, so deleting it makes the start fresh.
		delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
		return start();
	}

	static void delete(java.io.File f) {
		java.io.File[] in = f.listFiles();
		if (in != null) for (java.io.File c : in) delete(c);
		f.delete();
	}

	static Host start() {
		// The earlier MIDlet is remembered so the wait does not end on one left over from a
		// previous test.
		final Object before = MIDletBridge.getCurrentMIDlet();
		Thread t = new Thread() {
			public void run() {
				// Headless.main does not return, so it runs on a daemon thread that does not keep
				// the JVM alive.
				Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "Settings" });
			}
		};
		t.setDaemon(true);
		t.start();
		final Host h = new Host();
		// This waits up to 20 s until the new MIDlet has built its screen.
		h.until(() -> MIDletBridge.getCurrentMIDlet() instanceof Settings && MIDletBridge.getCurrentMIDlet() != before
				&& ((Settings) MIDletBridge.getCurrentMIDlet()).screen != null, 20000);
		h.midlet = (Settings) MIDletBridge.getCurrentMIDlet();
		h.screen = h.midlet.screen;
		return h;
	}

	/** Answers the sound question at the start: on or off. */
	Host answerSound(boolean on) {
		until(() -> Display.getDisplay(midlet).getCurrent() instanceof List, 20000);
		List l = (List) Display.getDisplay(midlet).getCurrent();
		// Index 0 answers on and index 1 answers off.
		l.setSelectedIndex(on ? 0 : 1, true);
		screen.commandAction(List.SELECT_COMMAND, l);
		return this;
	}

	/** From the start to the main menu: sound question, splash, intro, then any key. */
	Host toMenu() {
		answerSound(true);
		// State 7 with input enabled is the intro waiting for a key.
		until(() -> screen.state == 7 && screen.inputEnabled, 30000);
		press(FIRE);
		until(() -> screen.state == 0 && screen.menuInPlace, 10000);
		return this;
	}

	/** Moves the in-canvas menu down to the entry with this text id and chooses it. */
	Host choose(int textId) {
		until(() -> screen.menuInPlace && screen.transitionState == -1, 10000);
		// Down is pressed at most 12 times, and the assert fails if the entry never comes up.
		for (int i = 0; i < 12 && screen.menuEntryIds[screen.menuItem] != textId; i++) press(DOWN);
		assertTrue("entry " + textId, screen.menuEntryIds[screen.menuItem] == textId);
		press(FIRE);
		return this;
	}

	Host press(int... keys) {
		for (int k : keys) {
			screen.keyPressed(k);
			// The pauses give the game loop time to see the key go down and then up.
			sleep(120);
			screen.keyReleased(k);
			sleep(250);
		}
		return this;
	}

	/** Presses Fire through each step of a dialogue until play or the given state comes. */
	Host skipDialogue(int endState) {
		until(() -> screen.state != 0 || endState == 0 && screen.transitionState == -1, 15000);
		long end = System.currentTimeMillis() + 60000;
		while ((screen.state == 1 || screen.state == 2) && screen.state != endState && System.currentTimeMillis() < end) {
			// Fire is pressed only once the animations are done and the actors are in place.
			if (screen.animsDone && screen.actorsInPlace) press(FIRE);
			else sleep(100);
		}
		until(() -> screen.state == endState && screen.transitionState == -1, 15000);
		return this;
	}

	/** Drops every piece straight down in the middle until the game is over and the menu is back. */
	Host dropUntilOver() {
		long end = System.currentTimeMillis() + 120000;
		while (!screen.gameOver && System.currentTimeMillis() < end) {
			screen.keyPressed(DOWN);
			sleep(700);
			screen.keyReleased(DOWN);
			sleep(100);
		}
		until(() -> screen.state == 0 && screen.menuType == 0, 20000);
		return this;
	}

	/** Stops the game loop so that a test can set the board and call a rule directly. */
	Host freeze() {
		// Clearing gameThread is how the loop is stopped, and the sleep lets its last tick finish.
		screen.gameThread = null;
		sleep(300);
		return this;
	}

	void quit() {
		screen.quitApp();
		sleep(300);
	}

	void until(BooleanSupplier c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean()) {
			// A timeout fails the test through the assertion instead of waiting forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
