/*
 * Calls the play rules of GameScreen directly on a program frozen in an endless game. The board is
 * a 15 by 7 byte grid written from digit strings: 0 empty, 1 to 5 colours, 6 the joker, 7 grey.
 * Each test checks the grid, masks, counters or score a rule leaves, and the per-test reset of
 * mode, phase, streak, score, removal end and grid keeps tests independent of their order.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, called on the started program with its loop stopped. */
public class RulesTest {
	static Host host;
	static GameScreen g;

	@BeforeClass
	public static void start() {
		// Entry 221 starts mode 0; freeze clears gameThread so the loop no longer touches the
		// board.
		host = Host.fresh().toMenu().choose(221).skipDialogue(3).freeze();
		g = host.screen;
	}

	@AfterClass
	public static void stop() {
		host.quit();
	}

	@Before
	public void clear() {
		GameScreen.gameMode = 0;
		g.playPhase = 0;
		g.comboStreak = 0;
		g.totalScore = 0;
		g.removalEnd = -1;
		for (int r = 0; r < 15; r++) g.grid[r] = new byte[7];
	}

	/**
	 * Writes consecutive grid rows from first, each character's digit being the value of its
	 * column.
	 */
	static void rows(int first, String... rows) {
		for (int i = 0; i < rows.length; i++)
			for (int c = 0; c < 7; c++) g.grid[first + i][c] = (byte) (rows[i].charAt(c) - '0');
	}

	@Test
	public void rowColumnAndDiagonalWithJokerMatch() {
		// Row 14 has 1,1,1 and starts a diagonal of 3s up to row 12 column 5; column 6 has joker 6
		// over 2,2. matchedRows sets 1<<c per matched column, so row 14 gets columns 0 to 3 and 6.
		// matchMask rows start at grid row 3 (row 14 is mask row 11) with 0x80>>c for column c:
		// 0xE0 is columns 0 to 2, 0x10 column 3. Nine cells at 15 give 135.
		rows(11, "0000007", "0000036", "0000302", "1113002");
		assertTrue(g.findMatches(false));
		assertEquals(0x7F & (1 | 2 | 4 | 8 | 64), g.matchedRows[14]);
		assertEquals(16 | 64, g.matchedRows[13]);
		assertEquals(32 | 64, g.matchedRows[12]);
		assertEquals("the grey die joins none", 0, g.matchedRows[11]);
		assertEquals((byte) 0xE0, g.matchMask[0][11]);
		assertEquals(0x02, g.matchMask[1][11]);
		assertEquals(0x02, g.matchMask[1][10]);
		assertEquals(0x10, g.matchMask[2][11]);
		assertEquals(0x08, g.matchMask[2][10]);
		assertEquals(0x04, g.matchMask[2][9]);
		assertEquals("15 a cell", 9 * 15, g.totalScore);
	}

	@Test
	public void lineReachingRowTwoMatchesWithoutMaskRow() {
		// Column 0 matches from row 2 to 4; row 2 lies above mask row 0, so only mask rows 0 and
		// 1, grid rows 3 and 4, are marked.
		rows(2, "4000000", "4000000", "4000000");
		assertTrue(g.findMatches(false));
		assertEquals(1, g.matchedRows[2]);
		assertEquals((byte) 0x80, g.matchMask[3][0]);
		assertEquals((byte) 0x80, g.matchMask[3][1]);
	}

	@Test
	public void greyAndEmptyCellsNeverMatch() {
		rows(12, "7770000", "0000000", "7000000");
		assertFalse(g.findMatches(false));
		assertEquals(0, g.comboStreak);
	}

	@Test
	public void pieceStopsAtTheWallsTheFloorAndOtherDice() {
		g.currentPiece = new byte[] { 1, 2, 3 };
		g.rotation = 0;
		g.pieceX = 0;
		g.pieceY = 5;
		// canMove takes 0 down, 1 turn, 2 left and 3 right, as the messages show; at pieceY 12 the
		// upright piece already reaches row 14, and laid flat from pieceX 4 it reaches column 6.
		assertFalse("left wall", g.canMove(2));
		assertTrue(g.canMove(3));
		assertFalse("no room to lay it flat", g.canMove(1));
		g.pieceX = 6;
		assertFalse("right wall", g.canMove(3));
		g.pieceY = 12;
		assertFalse("floor", g.canMove(0));
		g.rotation = 1;
		g.pieceX = 4;
		g.pieceY = 10;
		assertFalse("a flat piece ends at column 6", g.canMove(3));
		g.grid[11][5] = 4;
		assertFalse("a die below", g.canMove(0));
	}

	@Test
	public void dropBlocksClosesTheGapsOfEachColumn() {
		g.pieceLanded = true;
		rows(10, "1000000", "0000000", "2000300", "0000000", "0000005");
		// Column 0 holds 1 at row 10 and 2 at row 12 and must end as 1 over 2 on rows 13 and 14;
		// dice already on the floor stay.
		g.dropBlocks();
		assertEquals(0, g.grid[12][0]);
		assertEquals(1, g.grid[13][0]);
		assertEquals(2, g.grid[14][0]);
		assertEquals(3, g.grid[14][4]);
		assertEquals(5, g.grid[14][6]);
	}

	@Test
	public void speedLevelRisesAfterThirteenPiecesPlusLevel() {
		g.difficulty = 2;
		g.piecesPlaced = 13;
		g.pieceLanded = true;
		g.slowdownStart = -1;
		// With difficulty 2, the first spawn from 13 placed pieces keeps level 2 and the second
		// raises it to 3 and zeroes the count, 13 plus the level as the name says; level 3 then
		// gives a drop interval of 1620.
		g.spawnPiece();
		assertEquals(2, g.difficulty);
		g.pieceLanded = true;
		g.spawnPiece();
		assertEquals(3, g.difficulty);
		assertEquals(0, g.piecesPlaced);
		g.updateDropDelay();
		assertEquals(1620, g.dropInterval);
	}

	@Test
	public void rowCardQueuesTheFullestRowAndTheRingWraps() {
		// Finds the first shape whose card action is 2.
		int card = 0;
		while (((Shape) g.shapeList.elementAt(card)).action != 2) card++;
		rows(12, "0000000", "1200000", "3451230");
		g.cardCount = 0;
		// Fills 20 queue slots, then sets the read slot to 19 with two cards queued, so processing
		// reads slot 19 and the head wraps to 0. The fullest row is 14 with six dice, queued as
		// cell indexes row*7+column, 98 to 103, with removalEnd 6.
		for (int i = 0; i < 20; i++) g.enqueueCard(card, 0);
		g.cardHead = 19;
		g.cardCount = 2;
		g.processQueuedAction();
		assertEquals(6, g.removalEnd);
		assertEquals(14 * 7, g.removalCells[0]);
		assertEquals(14 * 7 + 5, g.removalCells[5]);
		assertEquals("the read slot wraps", 0, g.cardHead);
	}

	@Test
	public void landingBlinkRunsItsSixStepsAndGoesIdle() {
		g.cardCount = 0;
		g.blinkStep = 0;
		for (int t = 0; t < 10; t++) {
			// Ten updates of 10 ms with animTicks rising by 2 must take the blink through its
			// steps and leave blinkStep at -1.
			g.animTicks = 2 * t;
			g.updatePlayfield(10);
		}
		assertEquals(-1, g.blinkStep);
	}

	/**
	 * The timeout guards the search for a free column: with rows 3 to 14 full, no grey die (7) may
	 * appear anywhere.
	 */
	@Test(timeout = 10000)
	public void garbageIsLeftOutWhenEveryColumnIsFullToRowThree() {
		for (int r = 3; r < 15; r++) rows(r, "1212121");
		g.addGarbageDie();
		for (int r = 0; r < 15; r++) for (int c = 0; c < 7; c++) assertNotEquals(7, g.grid[r][c]);
	}

	@Test
	public void aDieLeftInTheTopRowsEndsTheGame() {
		g.gameOver = false;
		// A die in row 3 is still allowed; one in row 2 ends the game with message 391.
		rows(3, "0001000");
		g.checkGameOver();
		assertFalse(g.gameOver);
		rows(2, "0001000");
		g.checkGameOver();
		assertTrue(g.gameOver);
		assertEquals(391, g.messageId);
	}

	@Test
	public void generatedLevelLeavesAPieceToPlay() {
		g.generateLevel();
		int dice = 0;
		for (int r = 0; r < 15; r++) for (int c = 0; c < 7; c++) if (g.grid[r][c] != 0) dice++;
		assertTrue(dice > 0);
		for (int i = 0; i < 3; i++) {
			assertTrue(g.currentPiece[i] >= 1 && g.currentPiece[i] <= 5);
			assertEquals(g.currentPiece[i], g.diceFaces[0][i]);
		}
		assertEquals(3, g.pieceX);
		assertEquals(0, g.pieceY);
		assertFalse(g.pieceLanded);
	}

	@Test
	public void nextLevelSetsItsTimeAndUnlocksIt() {
		GameScreen.gameMode = 1;
		g.maxUnlockedLevel = 1;
		g.levelNumber = 2;
		g.nextLevel();
		assertEquals(3, g.levelNumber);
		assertEquals(2, g.currentLevel);
		// Level 3 becomes currentLevel 2; decayInterval must equal byte 2 of resource 135 times
		// 100 and the target 44. The unlocked level rises to 2 and is saved; going past level 10
		// yields 11 but unlocks nothing more.
		assertEquals(Settings.loadBytes(135)[2] * 100, g.decayInterval);
		assertEquals(44, g.progressTarget);
		assertEquals(2, g.maxUnlockedLevel);
		assertEquals(2, g.state);
		assertEquals(2, g.settings.readRecord(0)[0]);
		g.levelNumber = 10;
		g.nextLevel();
		assertEquals("after level 10 the game ends", 11, g.levelNumber);
		assertEquals(2, g.maxUnlockedLevel);
	}

	@Test
	public void dialogueStepsThroughItsLinesAndEnds() {
		g.dialogueStep = 0;
		// The second int of resource 147 is the step count; each step spans 11 ints of
		// dialogueData with a text id at offset 8, and only the first four characters of the shown
		// line are compared.
		int steps = Settings.loadInts(144 + 3)[1];
		for (int i = 1; i <= steps; i++) {
			assertTrue(g.advanceDialogue(false, 3));
			assertEquals(i, g.dialogueStep);
			assertEquals(g.loadText(g.dialogueData[8 + (i - 1) * 11]).substring(0, 4), ((String) g.textLines.elementAt(0)).substring(0, 4));
		}
		assertFalse(g.advanceDialogue(false, 3));
		assertEquals(-1, g.dialogueTitle);
		g.dialogueStep = 0;
		// Dialogue 12 must set its title to text 383.
		g.advanceDialogue(false, 12);
		assertEquals(383, g.dialogueTitle);
	}
}
