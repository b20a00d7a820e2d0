import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
		implements PlayerListener, Runnable, CommandListener {

	public Settings settings;

	private Graphics graphics;

	public int[] rowCounts;
	public int level2;
	public int bestScore;

	protected boolean active = true;

	public String message = "";
	public boolean running;

	Command okCommand;

	public boolean actionFlag = false;

	public Image background = null;

	private boolean dropping;
	public long elapsed3;
	public boolean exiting = false;

	int[] values;

	short[] rowOffsets;

	boolean fastMode;

	String continueLabel;

	public Command helpCommand;

	Form aboutForm;

	Image[] digitImages;

	public final int screenWidth = getWidth();
	public final int screenHeight = getHeight();
	public final int boardHeight = screenHeight - 48 - 32;

	public Panel board;
	public Panel[] boards;
	public Panel bonusSprite;

	public Image background2, hintImage;
	public CursorSprite bonusWidget;

	public String statusText;

	// 棋盘数据 (15 行 x 7 列)
	public byte[][] board2;
	public byte[][] diceFaces;
	public byte[][] backupGrid;
	public byte[] currentPiece;
	public byte extraItemCount, achievementFlags;
	public int cameraY, rotation, pieceX, pieceY;
	public int[] cardPositions;
	public int dragTarget, dragSlot, ammo;
	public int[] cardFaces;
	public int blinkStep, delay;
	public long lastInputTime;
	public boolean allowOverlap;
	public boolean actionDone;
	public boolean autoDrop;
	public boolean ended2;
	public boolean active2;
	public boolean initialized;

	public boolean handleAction2(int index) {
		boolean success = false;

		// Index 1 moves down one row when possible; otherwise the piece lands: its cells are
		// redrawn with card faces, a horizontal piece drops, game over is checked, and matches are
		// searched unless autoDrop is set.
		if (index == 1) {
			success = canMove(0);
			if (success) {
				moveTo(pieceX, pieceY + 1);
			} else {
				int type = getCurrentSound();
				if ((type != 184) && (type != 186) && !exiting) {
					playSound(1, 180, 1, true);
				}
				for (int i = 0; i < 3; i++) {
					// Walks the three cells of the piece: rotation 0 steps down rows, rotation 1
					// steps across columns. Empty cells and value 6 keep their drawing.
					if ((board2[pieceY + i * (rotation == 0 ? 1 : 0)][pieceX
							+ i * (rotation == 1 ? 1 : 0)] != 0)
							&& (board2[pieceY + i * (rotation == 0 ? 1 : 0)][pieceX
									+ i * (rotation == 1 ? 1 : 0)] != 6)) {
						if (blinkStep < 0) {
							blinkStep = 0;
						}
						board.setCell(pieceX + i * (rotation == 1 ? 1 : 0), pieceY + i
								* (rotation == 0 ? 1 : 0), cardFaces[currentPiece[i] - 1]);
					}
				}
				for (int i = 0; i < 5; i++) {
					board.setCard(cardFaces[i], 1 + i);
				}
				if (rotation == 1) {
					dropBlocks();
				}
				checkGameOver();
				if (!autoDrop) {
					actionDone = findMatches(false);
				}
			}
		} else if (index == 2) {
			success = canMove(2);
			if (success) {
				moveTo(pieceX - 1, pieceY);
			}
		} else if (index == 3) {
			success = canMove(3);
			if (success) {
				moveTo(pieceX + 1, pieceY);
			}
		}
		return success;
	}

	public void placeCursor() {
		int x = Settings.randomInt(7);
		int y;
		// Scans at most 8 columns from a random start, wrapping past column 6, for one whose
		// bottom row is filled; gives up without showing the widget if none is.
		for (int i = 0; (board2[14][x] == 0);) {
			if (++x >= 7) {
				x = 0;
			}
			if (++i > 7) {
				return;
			}
		}
		// Starts at a random row and moves down to the first filled cell; if that row is empty
		// down to the bottom, nothing is placed.
		for (y = Settings.randomInt(15); y < 15; y++) {
			if (board2[y][x] != 0) {
				break;
			}
		}
		if (y >= 15) {
			return;
		}
		bonusWidget.setVisible(true);
		// Cells are 24 px with the grid offset by 11 and 16, and rows 0..2 sit above the visible
		// area. Example: x=2, y=5 gives (71, 52).
		bonusWidget.setPosition(11 + x * 24 + 12, 16
				+ (y - 3) * 24 - 12);
		bonusWidget.setFrame(0);
	}

	public void clearGrid() {
		for (int i = 0; i < 15; i++)
			for (int j = 0; j < 7; j++) {
				this.board2[i][j] = 0;
				if (this.board != null)
					this.board.setCell(j, i, 0);
			}
	}

	public void collectFilledCells() {
		if (this.dragTarget < 0) {
			this.dragTarget = (this.dragSlot = 0);
		}
		// Only rows 3..14 count; rows 0..2 hold the falling piece. Each entry is stored as j +
		// i*7, so row 4 column 2 becomes 30.
		for (int i = 3; i < 15; i++) {
			for (int j = 0; j < 7; j++) {
				if (this.board2[i][j] != 0) {
					this.active2 = true;
					this.actionDone = true;
					this.cardPositions[this.dragTarget] = (j + i * 7);
					this.dragTarget += 1;
				}
			}
		}
		// -1 in both indices marks "no filled cells".
		if (this.dragTarget == 0)
			this.dragTarget = (this.dragSlot = -1);
	}

	// 清除x、y处的当前方块
	public void clearPiece(int x, int y) {
		for (int i = 0; i < this.currentPiece.length; i++) {
			// Both this and placePiece must use the same rotation as the piece that was placed, or
			// cells are left behind.
			this.board2[(y + (this.rotation == 0 ? i : 0))][(x + (this.rotation == 1 ? i : 0))] = 0;
			this.board.setCell(x + (this.rotation == 1 ? i : 0), y + (this.rotation == 0 ? i : 0), 0);
		}
	}

	public void placePiece(int x, int y) {
		for (int i = 0; i < this.currentPiece.length; i++) {
			this.board2[(y + (this.rotation == 0 ? i : 0))][(x + (this.rotation == 1 ? i : 0))] = this.currentPiece[i];
			// Value 6 is drawn with the ammo tile instead of its own value.
			this.board.setCell(x + (this.rotation == 1 ? i : 0), y + (this.rotation == 0 ? i : 0), this.currentPiece[i] == 6 ? this.ammo
					: this.currentPiece[i]);
		}
	}

	public void moveTo(int x, int y) {
		// The old cells are cleared before the new ones are written, so moving by one row over its
		// own cells keeps them filled.
		clearPiece(this.pieceX, this.pieceY);
		this.pieceX = x;
		this.pieceY = y;
		placePiece(x, y);
	}

	// 随机生成棋盘并取出当前方块，取不出则重新生成
	public void generateLevel() {
		// Builds a board backwards from one piece on the bottom row: each step inserts a new
		// colour that must produce exactly one three-in-a-row. When no insertion fits after trying
		// the offsets, rotations and colours, a piece is extracted to be played; if extraction
		// fails, the whole board is rebuilt.
		newLevel: while (true) {
			clearGrid();
			repaintBuffer();
			int a = Settings.randomInt(5) + 1;
			int i = Settings.randomInt(5);
			int y = 14;
			int m3 = 1;
			insertPiece(i, y, m3, a);
			boolean flag = true;
			nextPiece: while (true) {
				int b = Settings.randomInt(5) + 1;
				// A new colour must differ from the previous one.
				if (b == a) {
					continue;
				}
				int t = 0;
				nextColor: while (true) {
					int j = Settings.randomInt(4);
					int rotationTries = 0;
					while (true) {
						int h = -2;
						int yOffset = 0;
						while (true) {
							int k = Settings.randomInt(5) - 2;
							int xOffset = 0;
							do {
								if (isSafePlacement(k, h, m3, j) && canPlace(i + k, y + h, j)
										&& insertPiece(i + k, y + h, j, b)) {
									if (hasMatch()) {
										i += k;
										y += h;
										m3 = j;
										a = b;
										flag = true;
										this.actionFlag = true;
										drawGrid(true);
										repaintBuffer();
									} else {
										restoreGrid();
									}
								} else {
									flag = false;
								}
								xOffset++;
								// k cycles through -2..2, so five tries cover every x offset.
								if (++k >= 3) {
									k -= 5;
								}
							} while ((!flag) && (xOffset < 5));
							yOffset++;
							// h cycles through -2..4, so seven tries cover every y offset.
							if (++h >= 5) {
								h -= 7;
							}
							if ((flag) || (yOffset >= 7)) {
								rotationTries++;
								// j wraps from 4 back to 1, so rotation 0 only ever appears as the
								// first random pick.
								if (++j > 3) {
									j -= 3;
								}
								if ((!flag) && (rotationTries < 4)) {
									break;
								}
								do {
									t++;
									if (++b > 5)
										b -= 5;
								} while (b == a);
								if ((!flag) && (t < 5)) {
									continue nextColor;
								}
								if (!flag) {
									this.currentPiece = extractPiece(i, y, m3);
									if (this.currentPiece != null) {
										this.rotation = 0;
										this.pieceX = 3;
										this.pieceY = 0;
										this.lastInputTime = System.currentTimeMillis();
										this.allowOverlap = false;
										System.arraycopy(this.currentPiece, 0, this.diceFaces[0], 0, 3);
										for (int n = 0; n < 3; n++)
											this.boards[0].setCell(0, n, this.diceFaces[0][n]);
										this.ended2 = false;
										drawGrid(false);
										// The backup is dropped once the level is built;
										// backupGrid() allocates it again when it is needed.
										this.backupGrid = ((byte[][]) null);
										System.gc();
										return;
									}
									continue newLevel;
								}
								continue nextPiece;
							}
						}
					}
				}
			}
		}
	}

	public boolean isSafePlacement(int x, int y, int rotation1, int rotation2) {
		int a = 0;
		for (int i = 0; i < 3; i++) {
			if ((x + i * (rotation2 != 0 ? 1 : 0) < 0)
					|| (x + i * (rotation2 != 0 ? 1 : 0) > 2 * (rotation1 != 0 ? 1
							: 0)))
				continue;
			if (y
					+ i
					* (rotation2 == 3 ? -1 : rotation2 == 1 ? 0 : 1) < (x + i)
					* (rotation1 == 3 ? -1 : rotation1 == 1 ? 0 : 1))
				continue;
			a++;
		}
		// True when the new piece overlaps some but not all of the previous piece's three cells.
		return (a > 0) && (a < 3);
	}

	public boolean canPlace(int x, int y, int rotation2) {
		int xOffset = rotation2 != 0 ? 1 : 0;
		int yOffset = rotation2 == 3 ? -1 : rotation2 == 1 ? 0 : 1;
		// Placement is limited to rows 8..14 and columns 0..6, with all three cells in range;
		// rotation 3 runs upward.
		if ((x < 0) || (x >= 7) || ((xOffset == 1) && (x + 2 >= 7)))
			return false;
		if ((y < 8) || (y >= 15) || ((yOffset == 1) && (y + 2 >= 15))
				|| ((yOffset == -1) && (y - 2 < 8)))
			return false;
		if (rotation2 == 0)
			return (y == 12) || (this.board2[(y + 3)][x] != 0);
		for (int i = 2; i >= 0; i--) {
			// Each cell must rest on the floor or on a filled cell.
			if (y + i * yOffset + 1 == 15)
				continue;
			if (y + i * yOffset + 1 <= 15) {
				if (this.board2[(y + i * yOffset + 1)][(x + i * xOffset)] == 0)
					return false;
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * One bit per colour 1..5; 6 has every bit set so it matches any colour. Index 7 exists but is
	 * never set.
	 */
	protected static final int[] colorMasks = { 0, 1, 2, 4, 8, 16, -1, 0 };

	// 消除检测：是否恰好有一组三连 (Find matching)
	public boolean hasMatch() {
		int a = 0;
		// Every triple is counted from its middle cell, horizontally, vertically and on both
		// diagonals. Exactly one triple gives 3; two or more give 6 or more, which counts as no
		// match.
		for (int k = 3; k < 15; k++)
			for (int x = 0; x < 7; x++) {
				byte c = this.board2[k][x];
				if (c == 0)
					continue;
				if ((x > 0) && (x < 6) && ((colorMasks[this.board2[k][(x - 1)]]
						& colorMasks[c] & colorMasks[this.board2[k][(x + 1)]]) != 0))
					a += 3;
				// Only k < 14 is checked because k starts at 3, so k-1 is always in range.
				if ((k < 14) && ((colorMasks[this.board2[(k - 1)][x]]
						& colorMasks[c] & colorMasks[this.board2[(k + 1)][x]]) != 0))
					a += 3;
				if ((x > 0) && (x < 6) && (k < 14)
						&& ((colorMasks[this.board2[(k - 1)][(x - 1)]]
								& colorMasks[c] & colorMasks[this.board2[(k + 1)][(x + 1)]]) != 0))
					a += 3;
				if ((x <= 0) || (x >= 6) || (k >= 14)
						|| ((colorMasks[this.board2[(k + 1)][(x - 1)]]
								& colorMasks[c] & colorMasks[this.board2[(k - 1)][(x + 1)]]) == 0))
					continue;
				a += 3;
			}
		return a == 3;
	}

	// 插入方块，原有格子向上推 (Insert piece)
	public boolean insertPiece(int x, int y, int hotIndex2, int tmpByte) {
		int xOffset = hotIndex2 != 0 ? 1 : 0;
		int yOffset = hotIndex2 == 3 ? -1 : hotIndex2 == 1 ? 0 : 1;
		if ((x < 0) || (x >= 7) || ((xOffset == 1) && (x + 2 >= 7)))
			return false;
		if ((y < 8) || (y >= 15) || ((yOffset == 1) && (y + 2 >= 15))
				|| ((yOffset == -1) && (y - 2 < 8)))
			return false;
		backupGrid();
		// Any occupied target cell has its column, from row 8 down to the target, pushed up one
		// row first. It fails and restores the grid if row 7 of that column is already filled.
		for (int i = 2; i >= 0; i--) {
			if (this.board2[(y + i * yOffset)][(x + i * xOffset)] != 0) {
				if (this.board2[7][(x + i * xOffset)] != 0) {
					restoreGrid();
					return false;
				}
				for (int j = 8; j <= y + i * yOffset; j++)
					this.board2[(j - 1)][(x + i * xOffset)] = this.board2[j][(x + i
							* xOffset)];
			}
			this.board2[(y + i * yOffset)][(x + i * xOffset)] = ((byte) tmpByte);
		}
		return true;
	}

	public byte[] extractPiece(int x, int y, int hotIndex) {
		int xOffset = hotIndex != 0 ? 1 : 0;
		int yOffset = hotIndex == 3 ? -1 : hotIndex == 1 ? 0 : 1;
		byte zms = 0;
		byte toc = 0;
		for (int i = 2; i >= 0; i--) {
			int a = 0;
			// Counts filled cells above each of the piece's cells. Bits in zms mark columns with
			// none above; bits in toc mark columns with 1 or 2.
			for (int j = y + i * yOffset - 1; j > 0; j--) {
				if (this.board2[j][(x + i * xOffset)] != 0) {
					a++;
				}
			}
			if (a < 3) {
				if (a == 0)
					zms = (byte) (zms + (1 << i));
				else
					toc = (byte) (toc + (1 << i));
			}
		}
		byte[] tmpPiece = null;
		if (zms != 0) {
			tmpPiece = new byte[3];
			int i;
			for (int k = 0; k < 3; k++) {
				// Takes the topmost tile of each column, so the columns must not be empty or this
				// runs past row 14.
				for (i = 0; (this.board2[i][(x + k * xOffset)] == 0); i++) {
				}
				tmpPiece[k] = this.board2[i][(x + k * xOffset)];
				this.board2[i][(x + k * xOffset)] = 0;
			}
		} else {
			if (toc == 0) {
				return null;
			}
			int i;
			// Picks a random flagged column, then takes its first three tiles from row 7 down.
			for (i = Settings.randomInt(3); (toc & 1 << i) == 0; i %= 3) {
				i++;
			}
			tmpPiece = new byte[3];
			for (int k = 0, j = 7; (j < 15) && (k < 3); j++) {
				if (this.board2[j][(x + i * xOffset)] != 0) {
					tmpPiece[k] = this.board2[j][(x + i * xOffset)];
					this.board2[j][(x + i * xOffset)] = 0;
					k++;
				}
			}
		}
		return tmpPiece;
	}

	public void drawGrid(boolean recover) {
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 15; j++) {
				// The "recover" flag reads from backupGrid, which must already exist.
				this.board.setCell(i, j, recover ? this.backupGrid[j][i]
						: this.board2[j][i]);
			}
		}
	}

	public void backupGrid() {
		if (this.backupGrid == null)
			this.backupGrid = new byte[15][7];
		for (int i = 0; i < 15; i++)
			System.arraycopy(this.board2[i], 0, this.backupGrid[i], 0, 7);
	}

	public void restoreGrid() {
		for (int i = 0; i < 15; i++)
			System.arraycopy(this.backupGrid[i], 0, this.board2[i], 0, 7);
	}

	public void wrapText(String text, int width, Vector v) {
		String s = "";
		String t = "";
		char c = ' ';
		int i = 0;
		int j = 0;
		int m = 0;
		v.removeAllElements();
		int l = text.length();
		// Splits on spaces. A '\' or newline forces a line break. Running one past the end flushes
		// the last word.
		while (i <= l) {
			if ((i == l) || ((c = text.charAt(i)) == ' ') || (c == '\\')
					|| (c == '\n')) {
				int len = measureText(s)
						+ (j > 0 ? measureText(" ") : 0);
				// A word that doesn't fit starts a new line, even when the current line is empty.
				if (j + len < width) {
					t = t + (j > 0 ? " " + s : s);
					j += len;
				} else {
					v.addElement(t);
					t = s;
					j = len;
				}
				if ((c == '\\') || (c == '\n')) {
					v.addElement(t);
					t = "";
					j = 0;
				}
				s = "";
				m = 0;
			} else {
				s = s + c;
			}
			i++;
		}
		if (t != "")
			v.addElement(t);
	}

	public void saveState() {
		byte[] tmpByte = new byte[2];
		tmpByte[0] = this.extraItemCount;
		tmpByte[1] = this.achievementFlags;
		this.settings.writeRecord(0, tmpByte, true);
	}

	public void loadState() {
		try {
			byte[] tmpByte = this.settings.readRecord(0);
			// The record must be exactly 2 bytes; anything else resets both values to zero.
			if ((tmpByte != null) && (tmpByte.length == 2)) {
				this.extraItemCount = tmpByte[0];
				this.achievementFlags = tmpByte[1];
			} else {
				this.extraItemCount =0;
				this.achievementFlags =0;
			}
		} catch (Exception e) {
			this.extraItemCount =0;
			this.achievementFlags =0;
			saveState();
		}
	}

	public void clearRecords() {
		this.extraItemCount = 0;
		this.achievementFlags = 0;
		saveState();
		this.initialized = false;
		int i = 0;
		int upButton = -1;
		int downButton = -1;
		int sel3 = -1;
		int sel1 = i++;
		int sel2 = i++;
		// This always checks option 0 and unchecks option 1; sel3 stays -1, so the last branch
		// never runs.
		if (sel1 >= 0) {
			setOptionChecked(sel1, true);
		}
		if (sel2 >= 0) {
			setOptionChecked(sel2, sel1 < 0);
		}
		if (sel3 >= 0) {
			setOptionChecked(sel3, true);
		}
		this.settings.close();
		this.settings.flush();
	}

	protected void pointerPressed(int x, int y) {

	}

	protected void pointerReleased(int x, int y) {

	}

	public int[] createParticle(int x, int y, int limit, int type) {
		// Layout: 0,1 position; 2,3 velocity; 4 limit; 5 age, bumped every 2 ticks; 6 random
		// frame; 7 tick count; 8 frame; 9 type.
		int[] data = new int[10];
		data[0] = x;
		data[1] = y;
		switch (type) {
		case 0:
			data[2] = (-3 + Settings.randomInt(7));
			data[3] = (-5 + Settings.randomInt(7));
			break;
		case 1:
			data[2] = (-3 + Settings.randomInt(7));
			data[3] = (-10 + Settings.randomInt(7));
			break;
		case 2:
			data[2] = 0;
			data[3] = (3 + Settings.randomInt(3));
		}
		data[4] = limit;
		data[8] = limit;
		data[6] = Settings.randomInt(6);
		data[7] = 0;
		data[5] = 0;
		data[9] = type;
		return data;
	}

	public boolean updateParticle(int[] particle) {
		particle[7] += 1;
		if (particle[9] == 0)
			particle[8] = (particle[4] * 6 + particle[6] + particle[5] * 6 * 6);
		if (particle[7] % 2 == 0) {
			particle[5] += 1;
		}
		switch (particle[9]) {
		case 0:
		case 1:
			particle[0] += particle[2];
			// Types 0 and 1 gain +1 downward speed per tick; type 2 falls at a constant speed.
			particle[1] += particle[3]++;
			break;
		case 2:
			particle[1] += particle[3];
		}
		// Returns true when the particle is done: types 0 and 1 after 8 age steps (about 16
		// ticks), type 2 once it falls below the screen.
		return (((particle[9] == 0) || (particle[9] == 1)) && (particle[5] >= 8))
				|| ((particle[9] == 2) && (particle[1] > this.screenHeight));
	}

	public GameScreen(Settings s) throws IOException {
		super(false);
		startGame(s);
	}

}
