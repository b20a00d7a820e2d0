import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    private Graphics graphics;

    public static int gameMode;

    protected boolean active = true;

    public int[] rowCounts;

    public int bestScore;

    public String message = "";

    private int[] colorPalette2 = new int[]{8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};

    Command okCommand;

    Command backCommand;

    int selectedIndex = -1;

    public boolean muted = false;

    public Image background2 = null;

    public int[] optionFlags = null;

    public long elapsedMs2;

    public boolean exiting = false;

    int[] fieldRows;

    short[] rowOffsets;

    short[] cooldowns;

    String statusText;

    String backLabel;

    public Command cancelCommand;

    public Command helpCommand;

    Form aboutForm;

    Image[] digitImages;

    Thread actionThread;

    public final int screenWidth = this.getWidth();

    public final int screenHeight = this.getHeight();

    public final int boardHeight = this.screenHeight - 48 - 32;

    public int frameCount;

    public Panel board;

    public Panel[] levelViews;

    public Panel activeSprite;

    public Image arrowImage;

    public Image buttonsImage;

    public Image flagImage;

    public Image bannerImage;

    public Image comboImage;

    public Image boxImage;

    public Sprite enemySprite;

    public Sprite cursorSprite;

    public Vector effects;

    public Vector shapeList;

    public Vector menuItems;

    public String statusText2;

    public byte[][] board2;

    public byte[][] matchMask;

    public byte[] currentPiece;

    public byte[] paletteBytes;

    public byte[] clearMask;

    public byte dragCard;

    public int progress;

    public int rotation;

    public int pieceX;

    public int pieceY;

    public int garbageCount;

    public int pendingCount;

    public int activeCount;

    public int columnCount2;

    public int[] cardPositions;

    public int dragTarget;

    public int dragSlot;

    public int ammo;

    public int gravity;

    public int[] amplitudes;

    public int pendingAction2 = -1;

    public int comboStreak;

    public int cursorY;

    public int clearedTotal;

    public int bulletCount;

    public int state;

    public int attempts;

    public int bonus;

    public int bonusLimit;

    public int bonusTimer;

    public int firstVisibleLine;

    public int bonusTimer2;

    public int animFrame3;

    public int menuIndex;

    public int menuCount;

    public int cycleIndex;

    public int cellCount;

    public int frameTick;

    public int dropTimer;

    public int colsVisible;

    public int delay;

    public int comboFrame;

    public int centerX;

    public int cooldown;

    public int cursorRow;

    public long flashStart;

    public boolean allowOverlap;

    public boolean firstRun;

    public boolean busy2;

    public boolean fastMode;

    public boolean isFalling;

    public boolean dropRequested;

    // Bit mask per cell value; a value of 6 matches every color.
    protected static final int[] colorMasks = new int[]{0, 1, 2, 4, 8, 16, -1, 0};

    public void drawTextPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.activeSprite.drawPanel(g);
        this.drawBlinkArrow(g);
        g.setColor(16777215);
        this.drawText(g, this.loadText(230), this.screenWidth / 2, 12, 1);
        this.drawText(g, this.loadText(221 + this.cursorRow), this.screenWidth / 2, 36, 1);
        int i = this.firstVisibleLine;
        // The page shows boardHeight / 24 - 4 lines at 24 px each. Lines start at y = 76, below
        // the title rows.
        for (int j = 0; i < this.menuItems.size() && j < this.boardHeight / 24 - 4; ++i, ++j) {
            this.drawText(g, (String) this.menuItems.elementAt(i), this.screenWidth / 2, 16 + j * 24 + 12 + 48, 1);
        }

        int k = this.measureText(this.loadText(221 + this.cursorRow)) / 2;
        g.setClip((this.screenWidth >> 1) - k - 12 - 2, 38, 12, 12);
        g.drawImage(this.arrowImage, (this.screenWidth >> 1) - k - 12 - 2, 38, 0);
        g.setClip((this.screenWidth >> 1) + k + 2, 38, 12, 12);
        g.drawImage(this.arrowImage, (this.screenWidth >> 1) + k - 12 + 2, 38, 0);
        int l = this.screenWidth - 16 - 12;
        int i1 = this.screenHeight - 32 - 12;
        // The down arrow is shown only while more lines remain below the visible page. The up
        // arrow is shown only once the page has scrolled.
        if (this.firstVisibleLine < this.menuItems.size() - (this.boardHeight / 24 - 4)) {
            g.setClip(l, i1, 12, 12);
            g.drawImage(this.arrowImage, l - 36, i1, 0);
        }

        if (this.firstVisibleLine > 0) {
            g.setClip(l, 14, 12, 12);
            g.drawImage(this.arrowImage, l - 24, 14, 0);
        }
    }

    public void drawBlinkArrow(Graphics g) {
        int i = this.screenWidth - 12 - 12;
        int j = this.screenHeight - 12;
        // The arrow blinks, toggling every 250 ms.
        if (System.currentTimeMillis() / 250L % 2L == 0L) {
            g.setClip(i, j, 12, 12);
            g.drawImage(this.arrowImage, i - 36, j, 0);
        }
    }

    public void drawScrollArrow(Graphics g) {
        int i = this.screenWidth - 12 - 12;
        int j = this.screenHeight - 12;
        if (this.state == 0 && this.bonus != this.bonusLimit) {
            // The arrow drops by up to 12 px according to how much bonus is still left. This
            // divides by (bonusLimit - bonusTimer - 1), which is zero when bonusTimer is
            // bonusLimit - 1.
            j = j + 1 * Math.abs(12 * (this.bonusLimit - this.bonus) / (this.bonusLimit - this.bonusTimer - 1));
        }

        g.setClip(i, j, 12, 12);
        g.drawImage(this.arrowImage, i - 36, j, 0);
    }

    public void drawListScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.activeSprite.drawPanel(g);
        this.drawBlinkArrow(g);
        int i;
        int j;
        if (this.menuItems.size() > 11) {
            i = this.activeSprite.getX() - 16 - 12;
            j = this.activeSprite.getY() - 16 - 12;
            if (this.firstVisibleLine < this.menuItems.size() - 11) {
                g.setClip(i, j, 12, 12);
                g.drawImage(this.arrowImage, i - 36, j, 0);
            }

            if (this.firstVisibleLine > 0) {
                g.setClip(i, 14, 12, 12);
                g.drawImage(this.arrowImage, i - 24, 14, 0);
            }
        }

        g.setColor(16777215);
        i = this.firstVisibleLine;

        for (j = 0; i < this.menuItems.size() && j < 11; ++i, ++j) {
            this.drawText(g, (String) this.menuItems.elementAt(i), 12 + 4, 12 + j * 24 + 4, 0);
        }

    }

    public void drawSelectionScreen(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.activeSprite.drawPanel(g);
        if (this.cellCount > 0) {
            this.levelViews[this.cycleIndex].drawPanel(g);
        }

        g.setColor(16777215);
        this.drawText(g, this.statusText2, this.screenWidth >> 1, 12, 1);
        this.drawText(g, this.menuIndex >= 16 ? this.loadText(400) : (this.menuIndex < this.menuCount ? this.loadText(398) : this.loadText(399)), this.screenWidth >> 1, 36, 1);
        // The number of visible lines depends on the space between the header and the panel, with
        // at least one line always shown.
        int i = Math.max((this.activeSprite.getY() - 56 - 16 - (this.cellCount > 0 ? this.levelViews[this.cycleIndex].getY() : 0)) / 24 - 1, 1);
        int j = this.firstVisibleLine;

        for (int k = 0; j < this.menuItems.size() && k < i; ++j, ++k) {
            this.drawText(g, (String) this.menuItems.elementAt(j), 12 + 4, k * 24 + 56, 0);
        }

        int k = this.measureText(this.statusText2) >> 1;
        if (this.menuIndex > 0 && (this.menuCount != 0 || this.menuIndex != 9)) {
            g.setClip((this.screenWidth >> 1) - k - 12 - 2, 18, 12, 12);
            g.drawImage(this.arrowImage, (this.screenWidth >> 1) - k - 12 - 2, 18, 0);
        }

        if (this.menuIndex < 17) {
            g.setClip(this.screenWidth / 2 + k + 2, 18, 12, 12);
            g.drawImage(this.arrowImage, this.screenWidth / 2 + k - 12 + 2, 18, 0);
        }

        int l;
        int i1;
        if (this.menuItems.size() > i) {
            l = this.activeSprite.getX() - 16 - 12;
            i1 = this.activeSprite.getY() - 16 - 12;
            if (this.firstVisibleLine < this.menuItems.size() - i) {
                g.setClip(l, i1, 12, 12);
                g.drawImage(this.arrowImage, l - 36, i1, 0);
            }

            if (this.firstVisibleLine > 0) {
                g.setClip(l, 40 + 12 + 6, 12, 12);
                g.drawImage(this.arrowImage, l - 24, 40 + 12 + 6, 0);
            }
        }

        this.drawBlinkArrow(g);
    }

    public void drawGameField(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        int i;
        for (i = this.screenWidth / 16 + 1; i >= 0; --i) {
            g.drawImage(this.buttonsImage, i * 16, 0, 0);
        }

        for (i = 0; i < this.effects.size(); ++i) {
            int[] j = (int[]) this.effects.elementAt(i);
            this.enemySprite.setSequence(j[8]);
            this.enemySprite.drawAt(g, j[0], j[1]);
        }

        if (this.boxImage != null) {
            g.drawImage(this.boxImage, this.centerX, 135, 17);
        }

        if (this.delay >= 0) {
            if (this.bannerImage != null) {
                g.setClip(0, this.dropTimer, this.screenWidth, 70);
                g.drawImage(this.bannerImage, this.screenWidth >> 1, this.dropTimer - this.delay * 70, 17);
            } else {
                g.drawImage(this.flagImage, this.screenWidth >> 1, this.dropTimer, 17);
            }
        }

        if (this.delay >= 0) {
            g.setClip(0, this.colsVisible, this.screenWidth, 32);
            g.drawImage(this.comboImage, this.screenWidth >> 1, this.colsVisible - this.comboFrame * 32, 17);
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.frameTick >= 0) {
            g.setColor(16711680);
            // The progress bar fills in 19 steps as frameTick goes from 0 to 19.
            g.fillRect(2, this.screenHeight - 7, (this.screenWidth - 4) * this.frameTick / 19, 5);
            g.setColor(0);
            g.drawRect(2, this.screenHeight - 7, this.screenWidth - 4, 5);
        } else if (this.state == 7 && this.isFalling) {
            // During state 7 with a falling piece, the arrow blinks: it is drawn in the second
            // half of each 800 ms cycle.
            if (System.currentTimeMillis() % 800L > 400L) {
                g.setColor(0);
                this.drawBlinkArrow(g);
            }
        }

    }

    public void updateIdle(long timeMillis) {
        if (this.state != 7 && this.getState2() != 7) {
            if (!this.busy2) {
                this.tickIdle(timeMillis);
            }
        }
    }

    public void updateActive(long timeMillis) {
        if (this.state != 7 && this.getState2() != 7) {
            this.firstRun = true;
            if (!this.busy2) {
                this.tickState(timeMillis);
            }
        }
    }

    public int getScore() {
        return this.frameCount;
    }

    public boolean canMove(int direction) {
        int i;
        int j;
        if (direction == 0) {
            // A vertical piece (rotation 0) occupies currentPiece.length rows starting at pieceY,
            // and a horizontal piece occupies one row. The board has 15 rows, so the piece's
            // bottom must stay above row 15.
            if (this.pieceY + (this.rotation == 0 ? this.currentPiece.length : 1) >= 15) {
                return false;
            }

            if (this.rotation == 0) {
                return this.board2[this.pieceY + this.currentPiece.length][this.pieceX] == 0;
            }

            for (i = 0; i < this.currentPiece.length; ++i) {
                if (this.board2[this.pieceY + 1][this.pieceX + i] != 0) {
                    return false;
                }
            }
        } else if (direction != 2 && direction != 3) {
            if (direction == 1) {
                // Rotating a vertical piece needs one free column on each side, so pieceX must be
                // between 1 and 5.
                if (this.rotation == 0 && (this.pieceX <= 0 || this.pieceX >= 6)) {
                    return false;
                }

                if (this.rotation == 1 && this.pieceY >= 14) {
                    return false;
                }

                // Only the first and third cells (i = 0 and 2) are checked. They are where the
                // piece's ends swing to around its middle cell.
                for (i = 0; i < this.currentPiece.length; i += 2) {
                    j = this.pieceX + (this.rotation == 1 ? 1 : i - 1);
                    if (this.board2[this.pieceY + (this.rotation == 1 ? i - 1 : 1)][j] != 0) {
                        return false;
                    }
                }
            }
        } else {
            if (direction == 2 && this.pieceX == 0) {
                return false;
            }

            // The board has 7 columns. A horizontal piece spans length columns, so its right end
            // must stay below column 7 after the move.
            if (direction == 3 && this.pieceX + (this.rotation == 0 ? 1 : this.currentPiece.length) >= 7) {
                return false;
            }

            if (this.rotation != 0) {
                return this.board2[this.pieceY][this.pieceX + (direction == 2 ? -1 : this.currentPiece.length)] == 0;
            }

            for (i = 0; i < this.currentPiece.length; ++i) {
                if (this.board2[this.pieceY + i][this.pieceX + (direction == 2 ? -1 : 1)] != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isBoardEmpty() {
        int i = 0;

        for (int j = 0; j < 15; ++j) {
            for (int k = 0; k < 7; ++k) {
                // Cells covered by the current piece (three cells along its direction) are not
                // counted, unless allowOverlap is set, in which case every nonzero cell counts.
                if (this.board2[j][k] != 0 && ((this.rotation != 0 || k != this.pieceX || j < this.pieceY || j > this.pieceY + 2) && (this.rotation != 1 || j != this.pieceY || k < this.pieceX || k > this.pieceX + 2) || this.allowOverlap)) {
                    ++i;
                }
            }
        }

        return i == 0;
    }

    public boolean collectCells(int cellValue) {
        if (this.dragTarget < 0) {
            this.dragTarget = 0;
            this.dragSlot = 0;
        }

        boolean flag = false;

        // Only rows 3 to 14 are searched. Rows 0 to 2 are left out of both collecting and
        // clearing.
        for (int j = 3; j < 15; ++j) {
            for (int k = 0; k < 7; ++k) {
                if (this.board2[j][k] == cellValue) {
                    this.fastMode = true;
                    this.cardPositions[this.dragTarget] = k + j * 7;
                    ++this.dragTarget;
                    flag = true;
                }
            }
        }

        // When no cell matched, the list returns to its -1 empty state.
        if (this.dragTarget == 0) {
            this.dragTarget = -1;
            this.dragSlot = -1;
        }

        return flag;
    }

    public boolean clearCells(int cellValue) {
        boolean flag = false;

        for (int row = 3; row < 15; ++row) {
            for (int col = 0; col < 7; ++col) {
                if (this.board2[row][col] == cellValue) {
                    // Matching cells become 6, the value that matches any color. The Panel shows
                    // them with the ammo image.
                    this.board2[row][col] = 6;
                    this.board.setCell(col, row, this.ammo);
                }
            }
        }

        // This always returns false, because the flag is never set.
        return flag;
    }

    public void shuffleBoard() {
        byte[] columnHeights = new byte[7];
        byte[][] shuffled = new byte[15][7];
        int tallest = -1;
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                if (this.board2[row][col] != 0) {
                    // never drop onto the currently tallest column
                    int nextRandom = Settings.nextRandom(7);
                    while (nextRandom == tallest) {
                        nextRandom = Settings.nextRandom(7);
                    }
                    columnHeights[nextRandom] = (byte) (columnHeights[nextRandom] + 1);
                    if (tallest == -1 || columnHeights[nextRandom] > columnHeights[tallest]) {
                        tallest = nextRandom;
                    }
                    // Cells stack from the bottom: the first cell in a column goes to row 14, the
                    // next to row 13, and so on.
                    shuffled[15 - columnHeights[nextRandom]][nextRandom] = this.board2[row][col];
                    this.board2[row][col] = 0;
                }
            }
        }
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                this.board2[row][col] = shuffled[row][col];
                Panel panel = this.board;
                byte[][] cells = this.board2;
                // Cells of value 6 are shown with the ammo image rather than as a raw value.
                panel.setCell(col, row, cells[row][col] == 6 ? this.ammo : cells[row][col]);
            }
        }
    }

    // Marks every line of three matching cells (row, column, both diagonals) and scores them.
    public boolean findMatches(boolean skipPiece) {
        int j;
        int i;
        boolean matched = false;
        int bonusOverride = 0;
        for (i = 4; i >= 0; --i) {
            for (j = 11; j >= 0; --j) {
                this.matchMask[i][j] = 0;
            }
        }
        for (i = 14; i >= 0; --i) {
            this.paletteBytes[i] = 0;
            this.clearMask[i] = 0;
        }
        i = 0;
        for (j = 3; j < 15; ++j) {
            for (int k = 0; k < 7; ++k) {
                int cell;
                // Cells inside the falling piece are ignored when skipPiece is set, so a piece
                // still in motion cannot complete a line; empty cells (0) and cells of value 7
                // never start a match.
                if (skipPiece && !((this.rotation != 0 || k != this.pieceX || j > this.pieceY + 2 || j < this.pieceY) && (this.rotation != 1 || j != this.pieceY || k > this.pieceX + 2 || k < this.pieceX)) || (cell = this.board2[j][k]) == 0 || cell == 7) continue;
                // The three-in-a-row test ANDs the color masks of the cell and both neighbours, so
                // a value of 6 (mask -1) joins any color while 0 and 7 (mask 0) join none. The k >
                // 0 and k < 6 bounds keep both neighbours inside the seven columns.
                if (k > 0 && k < 6 && (colorMasks[this.board2[j][k - 1]] & colorMasks[cell] & colorMasks[this.board2[j][k + 1]]) != 0) {
                    // paletteBytes holds one bit per column for each board row; bit k marks the
                    // cell in column k as part of a match.
                    this.paletteBytes[j] = (byte)(this.paletteBytes[j] | 1 << k - 1);
                    this.paletteBytes[j] = (byte)(this.paletteBytes[j] | 1 << k);
                    this.paletteBytes[j] = (byte)(this.paletteBytes[j] | 1 << k + 1);
                    matched = true;
                    for (int step = 0; step < 3; ++step) {
                        int color;
                        if ((color = this.board2[j][k - 1 + step]) == 6) continue;
                        // matchMask has one row of bytes per color (1 to 5) and one byte per
                        // scanned board row, starting at row 3. Bit 7 - col is set, so column 0
                        // maps to 0x80. Cells of value 6 are skipped because they have no color
                        // slot.
                        byte[] maskRows = this.matchMask[color - 1];
                        int index = j - 3;
                        maskRows[index] = (byte)(maskRows[index] | 1 << 7 - (k - 1 + step));
                    }
                }
                // Rows below 3 are never scanned as centers, but j - 1 can reach row 2, so a
                // vertical line may include one cell above the scanned area. The j < 14 bound
                // keeps j + 1 within the 15 rows.
                if (j < 14 && (colorMasks[this.board2[j - 1][k]] & colorMasks[cell] & colorMasks[this.board2[j + 1][k]]) != 0) {
                    this.paletteBytes[j - 1] = (byte)(this.paletteBytes[j - 1] | 1 << k);
                    this.paletteBytes[j] = (byte)(this.paletteBytes[j] | 1 << k);
                    this.paletteBytes[j + 1] = (byte)(this.paletteBytes[j + 1] | 1 << k);
                    matched = true;
                    for (int step = 0; step < 3; ++step) {
                        int color;
                        if ((color = this.board2[j - 1 + step][k]) == 6) continue;
                        byte[] maskRows = this.matchMask[color - 1];
                        // The index is (j - 1 + step) - 3, the row of each of the three cells
                        // counted from row 3. For example, j = 3 and step = 0 give index -1, which
                        // is outside the array.
                        int index = j - 4 + step;
                        maskRows[index] = (byte)(maskRows[index] | 1 << 7 - k);
                    }
                }
                if (k > 0 && k < 6 && j < 14 && (colorMasks[this.board2[j - 1][k - 1]] & colorMasks[cell] & colorMasks[this.board2[j + 1][k + 1]]) != 0) {
                    this.paletteBytes[j - 1] = (byte)(this.paletteBytes[j - 1] | 1 << k - 1);
                    this.paletteBytes[j] = (byte)(this.paletteBytes[j] | 1 << k);
                    this.paletteBytes[j + 1] = (byte)(this.paletteBytes[j + 1] | 1 << k + 1);
                    matched = true;
                    for (int step = 0; step < 3; ++step) {
                        int color;
                        if ((color = this.board2[j - 1 + step][k - 1 + step]) == 6) continue;
                        byte[] maskRows = this.matchMask[color - 1];
                        int index = j - 4 + step;
                        maskRows[index] = (byte)(maskRows[index] | 1 << 7 - (k - 1 + step));
                    }
                }
                // This is the anti-diagonal check, from lower-left (j + 1, k - 1) to upper-right
                // (j - 1, k + 1). Its mask rows are written from j + 1 downward, hence index = j -
                // 2 - step.
                if (k <= 0 || k >= 6 || j >= 14 || (colorMasks[this.board2[j + 1][k - 1]] & colorMasks[cell] & colorMasks[this.board2[j - 1][k + 1]]) == 0) continue;
                this.paletteBytes[j + 1] = (byte)(this.paletteBytes[j + 1] | 1 << k - 1);
                this.paletteBytes[j] = (byte)(this.paletteBytes[j] | 1 << k);
                this.paletteBytes[j - 1] = (byte)(this.paletteBytes[j - 1] | 1 << k + 1);
                matched = true;
                for (int step = 0; step < 3; ++step) {
                    int color;
                    if ((color = this.board2[j + 1 - step][k - 1 + step]) == 6) continue;
                    byte[] maskRows = this.matchMask[color - 1];
                    // For step 0 the cell is row j + 1, and (j + 1) - 3 = j - 2. Each further step
                    // moves up one row.
                    int index = j - 2 - step;
                    maskRows[index] = (byte)(maskRows[index] | 1 << 7 - (k - 1 + step));
                }
            }
        }
        int minCol = 100;
        int maxCol = 0;
        int minRow = 100;
        int maxRow = 0;
        int points = 0;
        boolean remove = false;
        if (matched) {
            for (int row = 3; row < 15; ++row) {
                for (int col = 0; col < 7; ++col) {
                    if ((this.paletteBytes[row] & 1 << col) == 0) continue;
                    minCol = Math.min(col, minCol);
                    minRow = Math.min(row, minRow);
                    maxCol = Math.max(col, maxCol);
                    maxRow = Math.max(row, maxRow);
                    // Value 7 cells are never matched themselves. In a nonzero gameMode, any that
                    // touch a matched cell at its side, top or bottom are marked in clearMask and
                    // removed below.
                    if (gameMode != 0) {
                        if (col < 6 && this.board2[row][col + 1] == 7) {
                            remove = true;
                            byte[] rowBits = this.clearMask;
                            rowBits[row] = (byte)(rowBits[row] | 1 << col + 1);
                        }
                        if (col > 0 && this.board2[row][col - 1] == 7) {
                            remove = true;
                            byte[] rowBits = this.clearMask;
                            rowBits[row] = (byte)(rowBits[row] | 1 << col - 1);
                        }
                        if (row < 14 && this.board2[row + 1][col] == 7) {
                            remove = true;
                            byte[] rowBits = this.clearMask;
                            rowBits[row + 1] = (byte)(rowBits[row + 1] | 1 << col);
                        }
                        if (row > 0 && this.board2[row - 1][col] == 7) {
                            remove = true;
                            byte[] rowBits = this.clearMask;
                            rowBits[row - 1] = (byte)(rowBits[row - 1] | 1 << col);
                        }
                    }
                    // Each matched cell scores 15 before the multiplier. A cell that belongs to
                    // two lines still counts once, because it is counted from the merged bit mask.
                    points += 15;
                    if (this.bulletCount != 2) {
                        this.addWeight(1);
                    }
                    if (this.dragTarget < 0) {
                        this.dragTarget = 0;
                        this.dragSlot = 0;
                    }
                    // cardPositions stores each matched cell as col + row * 7. For example, row 5,
                    // col 2 gives 37. A dragTarget of -1 means the list is empty, so it is reset
                    // to 0 before the first append.
                    this.cardPositions[this.dragTarget] = col + row * 7;
                    ++this.dragTarget;
                }
            }
            ++this.comboStreak;
            if (this.comboStreak >= 2) {
                if (this.getCurrentSound() != 184 && !this.exiting) {
                    this.playSound(1, 186, 1, true);
                }
                this.bonusTimer2 = 0;
            }
            this.cooldown = 300;
            ++this.clearedTotal;
        } else {
            this.comboStreak = 0;
        }
        // The multiplier is the combo streak, plus one when bulletCount is 2. For example, 3 cells
        // on a second chained match with bulletCount 2 give 45 * 3 = 135. With no match, points is
        // 0, so the score does not change.
        this.frameCount += points * (this.comboStreak + (this.bulletCount == 2 ? 1 : 0));
        if (remove) {
            for (int row = 0; row < 15; ++row) {
                for (int col = 0; col < 7; ++col) {
                    if ((this.clearMask[row] & 1 << col) == 0) continue;
                    this.board2[row][col] = 0;
                    this.board.setCell(col, row, 0);
                    Sprite effect = new Sprite(this.cursorSprite);
                    effect.setFrame(0);
                    effect.setPosition(11 + col * 24 + 0 - 12, 16 + row * 24 - 0);
                    this.addToLayer(this.pendingCount, effect);
                }
            }
        }
        // bonusOverride is always 0 here, so shape bonuses depend only on matchShapes. The
        // particle count is at least 3.
        if (gameMode != 0 && matched && this.bulletCount == 0 && (this.matchShapes() || bonusOverride != 0)) {
            this.spawnParticles(minCol, maxCol, minRow, maxRow, Math.max(this.dragCard, 3));
        }
        if (this.comboStreak > 1 && bonusOverride == 0) {
            this.spawnParticles(minCol, maxCol, minRow, maxRow, this.comboStreak);
            this.cursorY = this.comboStreak;
            this.flashStart = System.currentTimeMillis();
        }
        if (matched) {
            // Which animation plays depends on progress: below 33, then below 66 (chosen at random
            // between two), then 66 and above.
            this.animFrame3 = this.progress < 33 ? 8 : (this.progress < 66 ? (Settings.nextRandom(2) == 0 ? 4 : 6) : 9);
            this.dropRequested = true;
        }
        return matched;
    }

    public void spawnParticles(int startCol, int endCol, int startRow, int endRow, int count) {
        // The burst is placed at the midpoint of the matched bounding box. Cells are 24 px wide,
        // with an x offset of 11 and a y offset of 16. The -6 in y moves the point up by three
        // rows.
        int x = 11 + (startCol + endCol) * 24 / 2;
        int y = 16 + (startRow + endRow - 6) * 24 / 2;
        this.cursorSprite.setPosition(x, y);
        this.cursorSprite.setFrame(0);
        this.gravity = 0;
        // Two particles are made per count plus two. For example, count 3 gives 8 particles, each
        // with an amplitude of 8 to 15.
        this.columnCount2 = 2 + count * 2;
        this.amplitudes = new int[this.columnCount2];
        this.clearLayer(this.garbageCount);
        for (int i2 = 0; i2 < this.columnCount2; ++i2) {
            this.amplitudes[i2] = 5 + count + Settings.nextRandom(8);
            Sprite sprite = new Sprite(this.cursorSprite);
            sprite.setFrame(0);
            sprite.setPosition(x, y);
            this.insertToLayer(this.garbageCount, sprite, Settings.nextRandom(this.layerSize(this.garbageCount)));
        }
    }

    public boolean matchShapes() {
        Shape shape;
        boolean found = false;
        for (int i = 0; i < this.shapeList.size(); ++i) {
            shape = (Shape)this.shapeList.elementAt(i);
            // A shape is skipped while its posY lies in the window from attempts + 203 to 211.
            if (shape.posY > this.attempts + 203 - 1 && shape.posY < 212) continue;
            // A row of -1 means the shape may match on any of the five colors. Otherwise only the
            // color given by row is tested.
            int j = shape.row == -1 ? 0 : shape.row;
            while (j < (shape.row == -1 ? 5 : shape.row + 1)) {
                // Every offset is tried, 12 - width vertically and 7 - span horizontally. Shifting
                // rowMasks right by l moves the shape l columns to the right. A shape fits only if
                // all of its bits are already set in matchMask.
                for (int k = 0; k <= 12 - shape.width; ++k) {
                    for (int l = 0; l <= 7 - shape.span; ++l) {
                        boolean fits = true;
                        for (int i1 = 0; i1 < shape.width; ++i1) {
                            byte mask = (byte)(shape.rowMasks[i1] >> l);
                            if ((this.matchMask[j][k + i1] & mask) == mask) continue;
                            fits = false;
                            break;
                        }
                        if (!fits) continue;
                        found = true;
                        // enqueueKey is called for every placement that fits, so one shape can be
                        // queued more than once in the same pass.
                        this.enqueueKey(i, j);
                    }
                }
                ++j;
            }
        }
        return found;
    }

    public void dropBlocks() {
        // A piece is held only when there are no active animations, bulletCount is 2, the piece
        // can still fall and overlap is off. In that case the compaction in each column stops at
        // the piece's lowest cell, so the piece is not collapsed.
        boolean holdPiece = this.layerSize(this.activeCount) <= 0 && this.bulletCount == 2 && this.canMove(0) && !this.allowOverlap;
        for (int i = 0; i < 7; ++i) {
            int j = 14;
            // Cells are compacted from row 14 upward: each nonzero cell moves to the next free
            // slot j, and the Panel cell moves with the board value.
            for (int k = 14; k >= 3 && (!holdPiece || (this.rotation != 0 || i != this.pieceX || k != this.pieceY + 2) && (this.rotation != 1 || k != this.pieceY || i != this.pieceX && i != this.pieceX + 1 && i != this.pieceX + 2)); --k) {
                if (this.board2[k][i] == 0) continue;
                this.board2[j][i] = this.board2[k][i];
                this.board.setCell(i, j--, this.board.getCell(i, k));
            }
            // The rows freed above the compacted stack are cleared down to row 3, stopping at the
            // held piece's cell in the same way.
            while (j >= 3 && (!holdPiece || (this.rotation != 0 || i != this.pieceX || j != this.pieceY + 2) && (this.rotation != 1 || j != this.pieceY || i != this.pieceX && i != this.pieceX + 1 && i != this.pieceX + 2))) {
                this.board2[j][i] = 0;
                this.board.setCell(i, j--, 0);
            }
        }
        this.updateDropDelay();
    }

}
