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
		host = Host.start().toMenu().freeze();
		g = host.screen;
	}

	@AfterClass
	public static void stop() {
		host.quit();
	}

	@Before
	public void clear() {
		GameScreen.gameMode = 0;
		g.bulletCount = 0;
		g.comboStreak = 0;
		g.totalScore = 0;
		g.dragTarget = -1;
		for (int r = 0; r < 15; r++) g.board2[r] = new byte[7];
	}

	static void rows(int first, String... rows) {
		for (int i = 0; i < rows.length; i++)
			for (int c = 0; c < 7; c++) g.board2[first + i][c] = (byte) (rows[i].charAt(c) - '0');
	}

	@Test
	public void rowColumnAndDiagonalWithJokerMatch() {
		rows(11, "0000007", "0000036", "0000302", "1113002");
		assertTrue(g.findMatches(false));
		assertEquals(0x7F & (1 | 2 | 4 | 8 | 64), g.paletteBytes[14]);
		assertEquals(16 | 64, g.paletteBytes[13]);
		assertEquals(32 | 64, g.paletteBytes[12]);
		assertEquals("the grey die joins none", 0, g.paletteBytes[11]);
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
		rows(2, "4000000", "4000000", "4000000");
		assertTrue(g.findMatches(false));
		assertEquals(1, g.paletteBytes[2]);
		assertEquals((byte) 0x80, g.matchMask[3][0]);
		assertEquals((byte) 0x80, g.matchMask[3][1]);
	}

	@Test
	public void greyAndEmptyCellsNeverMatch() {
		rows(12, "7770000", "0000000", "7000000");
		assertFalse(g.findMatches(false));
		assertEquals(0, g.comboStreak);
	}
}
