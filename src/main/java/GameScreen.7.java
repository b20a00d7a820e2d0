import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    private Graphics graphics;
    public int[] rowCounts;
    public int level2;
    protected boolean active = true;

    public byte[] noiseTable;
    public String message = "";

    boolean loaded;
    public boolean active2;
    Command okCommand;
    Command backCommand;
    int selectedIndex = -1;
    public boolean muted = false;

    public boolean actionFlag = false;


    public Image background2 = null;
    public long elapsed3;
    public boolean exiting = false;
    int[] fieldRows;
    boolean[] activeFlags;
    int cachedBytes;
    String statusText2;

    public Command helpCommand;
    // Ring colours drawn around the cursor sprite
    public static final int[] palette = { 0xFFFFFF, 0xFFFF00, 0xFF8000, 0xFF0000 };
    // Marker colours for the six piece colours; out-of-range indices use the last entry
    public static final int[] colorTable = {
        16719623, 8329127, 1538047, 515847,
        16777031, 13553374
    };

    public final int screenWidth = getWidth();
    public final int screenHeight = getHeight();

    public int frameCount;
    public Panel board;
    public Panel[] boards;
    public Panel bonusSprite;
    public Panel[] columnSprites;
    public Panel[] levelViews;
    public Panel activeSprite;
    public Image logoImage;
    public Image bgImage;
    public Image buttonImage;
    public Image bgImage2;
    public Image hintImage;
    public Image boardImage;
    public Image[] frameImages;
    public Image arrowImage2;
    public Image arrowImage3;
    public Image lockImage;
    public Image borderImage2;
    public Image heartImage;
    public Image iconsImage;
    public Image background;
    public Image indicatorImage;
    public Sprite hudWidget;
    public Sprite enemySprite;
    public Sprite cursorSprite;
    public Sprite digitSprite;
    public Sprite bossSprite;
    public Sprite dropTimer2;
    public Sprite[] columnAnimators;
    public Sprite gateSprite;
    public Sprite coinSprite;
    public Sprite dropAnimator;
    public Sprite dialSprite;
    public Sprite bonusWidget;
    public Sprite blinkSprite;
    public Vector enemies;
    public Vector bullets;
    public Vector shapeList;
    public Vector menuItems;
    public Vector effects2;
    public String statusText;
    public String languageCode;
    public Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public byte[][] diceFaces;
    public byte[] currentPiece;
    public byte[] levelBytes;
    public short[] cardCosts;
    public int progress;
    public int cameraY;
    public int rotation;
    public int pieceX;
    public int pieceY;
    public int garbageCount;
    public int pendingCount;
    public int activeCount;
    public int columnCount2;
    public int[] colorIndices;
    public int cursorIndex;
    public int animTicks;
    public int gravity;
    public int pendingAction2 = -1;
    public int difficulty;
    public int bulletCount;

    public int state;
    public int level;
    public int fallTimer;
    public int bonus;
    public int firstVisibleLine;
    public int messageId;
    public int bgOffset;
    public int menuIndex;
    public int menuCount;
    public int cycleIndex;
    public int cellCount;
    public int cycleTimer;
    public int page;
    public int iconIndex;
    public int[] levelTable2;
    public int arrowX;
    public int arrowY;
    public int panelHeight;
    public int bonusPoints;
    public int hoverSlot;
    public int frameTick;
    public int lineHeight = 19;
    public int bonusTimer3;
    public int bannerY;
    public int bannerSpeed;
    public int[] angles;
    public int moveDir;
    public int[][] gridCells;
    public static int gameMode;

    public long comboStart;

    public long flashStart;

    public long elapsed;
    public long clockMs;
    public boolean isVisible;
    public boolean autoDrop;
    public boolean arrowMoving;
    public boolean isShooting;
    public boolean hasPhases;
    public boolean blinkOn;
    public boolean ended;
    public boolean drawing;
    // Frame sequence for the digit sprite, indexed by cursorIndex
    protected static final int[] bounceFrames = { 0, 1, 2, 3, 4, 3, 2, 1, 0 };
    // Spark colours, picked at random
    protected static final int[] colorPalette = { 16777215, 16774548, 16109702, 15576380 };

    public int flags;

    public void buildMenu(int itemIndex) {
        this.actionFlag = true;
        // Indices wrap within 0..17: stepping below 0 lands on 17, and stepping past 17 lands on
        // 0, or on 9 when there are no entries below menuCount.
        if (itemIndex < 0) itemIndex = 17;
        else if (itemIndex > 17) itemIndex = this.menuCount > 0 ? 0 : 9;
        else if (itemIndex >= this.menuCount && itemIndex < 9) itemIndex = (itemIndex <= this.menuIndex && this.menuCount != 0) ? this.menuCount - 1 : 9;
        this.menuIndex = itemIndex;
        // The title and body texts are two parallel id ranges, 203 + index and 231 + index, so
        // both must be extended together.
        this.statusText = this.loadText(203 + itemIndex);
        this.wrapText(this.loadText(231 + itemIndex), 185, this.menuItems);
        this.firstVisibleLine = 0;
        int colorIndex = -1;
        // Only items 11 and up get a piece colour: item 13 gives text id 216 and colorIndex 2.
        // Lower items keep -1.
        if (203 + itemIndex >= 214) colorIndex = 203 + itemIndex - 214;
        if (this.levelViews == null) this.levelViews = new Panel[6];
        this.cellCount = 0;
        this.cycleIndex = 0;
        this.cycleTimer = 1000;
        if (itemIndex == 16 || itemIndex == 17) {
            // Fixed 4x6 layouts taken from the level data
            this.cellCount = (itemIndex == 16) ? 4 : 6;
            // The layouts are 24 bytes each (4 x 6 cells), so item 17 starts after item 16's four
            // layouts at 4 * 24 = 96 and reads six more, through byte 239.
            int baseIdx = (itemIndex == 16) ? 0 : 96;
            for (int k = 0; k < this.cellCount; k++) {
                this.levelViews[k] = new Panel(4, 6, this.boardImage, 24, 24);
                for (int sy = 0; sy < 6; sy++)
                    for (int sx = 0; sx < 4; sx++) this.levelViews[k].setCell(sx, sy, this.levelBytes[k * 24 + sy * 4 + sx + baseIdx]);
                int listH = Math.min(this.menuItems.size(), (this.activeSprite.getHeight() - 56 - 16 - (this.cellCount > 0 ? this.levelViews[this.cycleIndex].getHeight() : 0)) / 24);
                // At least one text line is reserved even when the layout leaves no room, so the
                // centring below never starts above the list.
                if (listH < 1) listH = 1;
                int listYStart = 56 + listH * 24;
                int promptCenterY = listYStart + (this.activeSprite.getHeight() - listYStart) / 2;
                promptCenterY -= this.levelViews[k].getHeight() / 2 + 8;
                if (itemIndex == 16) promptCenterY += 0; else promptCenterY += 0;
                // The layout is centred horizontally in the gap between the text list and the
                // bottom of the frame, lifted by half its height plus 8.
                this.levelViews[k].setPosition(this.screenWidth - this.levelViews[k].getWidth() >> 1, promptCenterY);
            }
        } else {
            // Build every matching shape from its row bit masks
            for (int si = this.shapeList.size() - 1; si >= 0; si--) {
                ColorBand shape = (ColorBand)this.shapeList.elementAt(si);
                // Shapes tagged 214 are shared by every item from 11 upward; other shapes belong
                // only to the item with their exact text id.
                if (shape.textId == 203 + itemIndex || (shape.textId == 214 && 203 + itemIndex >= 214)) {
                    this.levelViews[this.cellCount] = new Panel(shape.width, shape.height, this.boardImage, 24, 24);
                    for (int sy = 0; sy < shape.height; sy++) {
                        // Bit 7 is column 0, so a row mask holds at most 8 columns and shape.width
                        // must not exceed 8.
                        int mask = 128;
                        // Colour items paint colorIndex + 1 (1..n). All other items use cell value
                        // 6.
                        for (int sx = 0; sx < shape.width; sx++) { if ((mask & shape.rowBits[sy]) > 0) this.levelViews[this.cellCount].setCell(sx, sy, (colorIndex >= 0) ? (colorIndex + 1) : 6); mask >>= 1; }
                    }
                    int listH2 = Math.min(this.menuItems.size(), (this.activeSprite.getHeight() - 56 - 16 - (this.cellCount > 0 ? this.levelViews[this.cellCount].getHeight() : 0)) / 24);
                    int listYStart2 = 56 + listH2 * 24;
                    listYStart2 -= 5;
                    // The shift binds after the subtraction, so the whole remaining height is
                    // halved before it is added to the list bottom.
                    int promptCenterY = listYStart2 + (this.activeSprite.getHeight() - listYStart2 - 16 - this.levelViews[this.cellCount].getHeight() >> 1);
                    this.levelViews[this.cellCount].setPosition(this.screenWidth - this.levelViews[this.cellCount].getWidth() >> 1, promptCenterY);
                    // cellCount also indexes levelViews, which holds 6 entries, so no more than
                    // six shapes may match one item.
                    this.cellCount++;
                }
            }
        }
    }

    public void update(long deltaTime) {
        // Nothing advances after the game has ended, while the loading screen is drawn, or for a
        // negative time step.
        if (this.ended || deltaTime < 0L || this.drawing) return;
        this.animTicks++;
        int curMusic = this.getCurrentSound();
        // Bit 64 is a one-shot request: it is handled once, then cleared so the next tick does not
        // repeat the transition.
        if ((this.flags & 64) != 0) { this.message = this.message + "u fix."; this.finishTransition(); this.flags &= -65; }
        switch (this.state) {
            case 0:
                this.updateLevel(deltaTime, false);
                this.processInput();
                if (this.getCurrentSound() == 160 || this.getCurrentSound() == 177 || this.getCurrentSound() == 163 || this.getCurrentSound() == 164 || this.getCurrentSound() == 165 || this.getCurrentSound() == 166 || this.getCurrentSound() == 167
                        || this.getCurrentSound() == 168 || this.getCurrentSound() == 169) this.stopAllSounds();
                // Bit 128 is set only for the duration of animateMenu, letting that call tell it
                // was reached from here.
                if (this.hoverSlot != -1) { this.flags |= 128; this.animateMenu(); this.flags &= -129; }
                break;
            case 1:
            case 2: {
                int m = this.getCurrentSound();
                // The menu track is restarted only when none of the listed tracks is playing, so
                // those tracks are never cut off by it.
                if (m != 169 && m != 166 && m != 167 && m != 168 && !this.exiting) this.playSound(0, 169, -1, true);
                if (this.getCurrentSound() == 177) this.stopAllSounds();
                this.updateColumns(deltaTime);
                if (this.hoverSlot != -1) { this.flags |= 128; this.animateMenu(); this.flags &= -129; }
                break;
            }
            case 3:
                // The looping track follows bulletCount: 2 picks 165, 1 picks 164, anything else
                // 163.
                if (curMusic != 167 && curMusic != 168 && curMusic != 163 && curMusic != 164 && curMusic != 165 && curMusic != 166 && !this.exiting && !this.autoDrop && this.messageId != 390) this.playSound(0, this.bulletCount == 2 ? 165 : (this.bulletCount == 1 ? 164 : 163), -1, true);
                if ((this.autoDrop || this.messageId == 390) && curMusic != 166 && curMusic != 167 && curMusic != 168) this.stopAllSounds();
                // progress moves one unit per tick toward cameraY. The division only yields the
                // sign, and the guard keeps the divisor non-zero.
                if (this.cameraY != this.progress) this.progress += (this.cameraY - this.progress) / Math.abs(this.cameraY - this.progress);
                // The message is re-wrapped only when its id changes or the wrapped lines were
                // cleared, not on every tick.
                if (this.messageId > 0 && (this.messageId != this.bgOffset || this.effects2.size() == 0)) { this.wrapText(this.loadText(this.messageId), 182, this.effects2); this.bgOffset = this.messageId; }
                if (this.hoverSlot != -1) { this.animateMenu(); } else { this.updateRound(deltaTime, !this.isVisible); }
                break;
            case 5:
            case 8: {
                int m = this.getCurrentSound();
                if (m != 161 && m != 164 && m != 165 && m != 166 && m != 167 && m != 168 && !this.exiting) this.playSound(0, 161, -1, true);
                if (this.getCurrentSound() == 177) this.stopAllSounds();
                this.handleSelectInput();
                break;
            }
            case 6: {
                int m = this.getCurrentSound();
                if (m != 161 && m != 166 && m != 167 && m != 168 && !this.exiting) this.playSound(0, 161, -1, true);
                if (this.getCurrentSound() == 177) this.stopAllSounds();
                this.updateGame(deltaTime);
                break;
            }
            case 7: this.updateLevel(deltaTime, true); break;
            case 9: this.handleMenuInput(); break;
        }
    }

    public void paintFrame(Graphics g) {
        // Bit 1 is held only while drawFrame runs, so code inside it can tell a frame paint is in
        // progress.
        this.flags |= 1;
        this.drawFrame(g);
        this.flags &= -2;
    }

    public void paintGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.bgImage, 0, 0, 0);
        if (this.bulletCount == 1 || this.bulletCount == 2) this.gateSprite.paint(g, 0, 0);
        // While clockMs is non-negative, the field clip grows 15 pixels to show the column sprites
        // sliding in below.
        g.setClip(11, 16, 168, 288 + (this.clockMs >= 0L ? 15 : 0));
        if (this.clockMs >= 0L) {
            // Columns are painted right to left, seven of them, each 24 pixels wide and offset by
            // its own cardCosts entry.
            for (int fx = 6; fx >= 0; fx--) this.columnSprites[fx].paint(g, 11 + fx * 24, -56 + this.cardCosts[fx]);
        }
        this.board.paint(g, 11, -56);
        if (this.bonusTimer3 > 0 && this.pieceY >= 3) {
            // The clip is a 3 x 3 cell square (72 pixels) around the piece. The heart image is
            // shifted a full 72 pixels left when the piece is not rotated, selecting its second
            // frame.
            g.setClip(11 + (this.pieceX - (this.rotation == 1 ? 0 : 1)) * 24, 16 + (this.pieceY - 3 - (this.rotation == 1 ? 1 : 0)) * 24, 72, 72);
            g.drawImage(this.heartImage, 11 + (this.pieceX - (this.rotation == 1 ? 0 : 1)) * 24 - (this.rotation == 1 ? 0 : 1) * 72, 16 + (this.pieceY - 3 - (this.rotation == 1 ? 1 : 0)) * 24, 0);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.bonusWidget.paint(g, 0, 0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Colour markers above the column(s) the current piece occupies
        if (this.rotation == 0 && this.pieceY == 0) {
            // Piece value 1..6 maps to slots 0..5. Anything outside that range is clamped to the
            // last slot.
            int colorSlot = this.currentPiece[2] - 1;
            if (colorSlot < 0) colorSlot = 5;
            if (colorSlot > 5) colorSlot = 5;
            g.setColor(colorTable[colorSlot]);
            g.drawLine(11 + this.pieceX * 24, 16, 11 + this.pieceX * 24 + 24, 16);
        } else if (this.rotation == 1 && this.pieceY < 3) {
            for (int j = 2; j >= 0; --j) {
                int colorSlot = this.currentPiece[j] - 1;
                if (colorSlot < 0) colorSlot = 5;
                if (colorSlot > 5) colorSlot = 5;
                g.setColor(colorTable[colorSlot]);
                g.drawLine(11 + (this.pieceX + j) * 24, 16, 11 + (this.pieceX + j) * 24 + 24, 16);
            }
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Footer image anchored BOTTOM|LEFT (36)
        g.drawImage(this.iconsImage, -3, this.screenHeight, 36);
        g.drawImage(this.background, 0, 0, 20);
        // The indicator blinks on a 400 ms cycle (200 ms on, 200 ms off) while blinkOn is set.
        // Otherwise it shows steadily in non-zero modes.
        if ((this.blinkOn && System.currentTimeMillis() / 200L % 2L == 0L) || (!this.blinkOn && gameMode != 0)) g.drawImage(this.indicatorImage, 21, this.screenHeight, 33);
        if (gameMode != 0) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.buttonImage, 183, 106, 0);
            if (gameMode != 0 && this.cursorIndex != -1 && this.cursorIndex < bounceFrames.length) {
                this.digitSprite.setFrame(bounceFrames[this.cursorIndex]);
                this.digitSprite.paint(g, 183, 106);
            }
            // The gauge fills from the bottom: progress 0 leaves a clip top of 217, below the
            // 107-pixel bar, and 99 moves it to 110, the top of the sprite.
            g.setClip(187, 217 - 107 * this.progress / 99, 12, 107);
            // progress 0..99 selects frames 0..3 in steps of 33.
            this.bossSprite.setFrame(this.progress / 33);
            this.bossSprite.paint(g, 187, 110);
        }
        g.setClip(187, 12, 44, 90);
        // While pendingAction2 counts 0..5, each preview board slides linearly from slot j + 1
        // toward slot j. At step 3, the boards are halfway.
        for (int j = 0; j < this.boards.length; ++j) this.boards[j].paint(g, this.gridCells[j + 1][0] + ((this.pendingAction2 != -1) ? ((this.gridCells[j][0] - this.gridCells[j + 1][0]) * this.pendingAction2 / 6) : 0), this.gridCells[j + 1][1] + ((this.pendingAction2 != -1) ? ((this.gridCells[j][1] - this.gridCells[j + 1][1]) * this.pendingAction2 / 6) : 0));
        if (this.pendingAction2 != -1) {
            ++this.pendingAction2;
            // After the sixth step, the queue shifts down one place and a new roll fills the last
            // board. Face 6 is drawn with colour index 2 instead of its own value.
            if (this.pendingAction2 == 6) {
                this.pendingAction2 = -1;
                for (int j = 0; j < 2; ++j) {
                    this.diceFaces[j] = this.diceFaces[j + 1];
                    for (int k = 0; k < 3; ++k) this.boards[j].setCell(0, k, this.boards[j + 1].getCell(0, k));
                }
                this.diceFaces[2] = this.rollDice();
                for (int j = 0; j < 3; ++j) this.boards[2].setCell(0, j, (this.diceFaces[2][j] == 6) ? this.colorIndices[2] : (int) this.diceFaces[2][j]);
            }
        }
        g.drawImage(this.bgImage2, 187, 12, 20);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        // Only the last five digits of frameCount fit: 1234567 shows as 34567.
        this.drawSmallText(g, frameCount-frameCount/100000*100000 + "", 230, 234, 8, true);
        if (this.bulletCount == 2 && System.currentTimeMillis() % 400L > 200L) {
            g.setColor(0);
            this.drawText(g, "x2", 230, 160, 8);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.bulletCount == 2) {
            this.dropAnimator.paint(g, 0, 0);
            g.setColor(16711680);
            // The red arc sweeps a full turn over 30 s: an elapsed value of 15000 gives -179
            // degrees. Sweeps under 10 degrees are not drawn.
            int arc = (int)(-359L * this.elapsed / 30000L);
            if (arc < -10) g.fillArc(217, 130, 14, 14, 90, arc);
        }
        this.drawSmallText(g, "" + ((gameMode != 1) ? this.difficulty : this.level), 230, 211, 8, true);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int j = 0; j < this.enemies.size(); ++j) {
            int[] enemy = (int[])this.enemies.elementAt(j);
            this.hudWidget.setFrame(enemy[8]);
            this.hudWidget.paint(g, enemy[0], enemy[1]);
        }
        if (this.layerSize(this.garbageCount) > 0 && this.layerSize(this.activeCount) <= 0) {
            this.drawLayer(this.garbageCount, g, 0, 0);
            // Each of the four rings is 2 pixels smaller than the last, all centred on the cursor
            // sprite.
            int ringSize = this.gravity * this.columnCount2 * 4;
            for (int j = 0; j < 4; ++j) {
                g.setColor(palette[j]);
                ringSize -= 2;
                g.drawArc(this.cursorSprite.getX() - ringSize / 2, this.cursorSprite.getY() - ringSize / 2, ringSize, ringSize, 0, 360);
            }
            if (!this.cursorSprite.isFinished()) {
                this.cursorSprite.paint(g);
            }
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int j = 0; j < this.bullets.size(); ++j) {
            int[] bullet = (int[])this.bullets.elementAt(j);
            this.enemySprite.setFrame(bullet[8]);
            this.enemySprite.paint(g, bullet[0], bullet[1]);
        }
        this.dropTimer2.paint(g, 0, 0);
        if (this.flashStart != -1L) {
            if (System.currentTimeMillis() - this.flashStart > 1000L) {
                this.flashStart = -1L;
            }
            if (this.comboStart < 0L) {
                if (!this.dialSprite.isActive()) {
                    this.drawCounter(g, 95, 89, true);
                }
            }
        }
        if (gameMode != 0) {
            if (this.layerSize(this.pendingCount) > 0) {
                this.drawLayer(this.pendingCount, g, 0, 0);
            }
        }
        if (this.layerSize(this.activeCount) > 0) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawLayer(this.activeCount, g, 0, 0);
        }
        // Random-coloured sparks around the centre while the combo is shown
        if (this.comboStart != -1L) {
            int sparkAge = (int)(System.currentTimeMillis() - this.comboStart);
            if (this.bannerSpeed != 0) {
                for (int si = 0; si < 12; ++si) {
                    g.setColor(colorPalette[Settings.randomInt(4)]);
                    int sparkR = 2 * this.bannerY;
                    int sparkCX = 93 - this.bannerY;
                    int sparkCY = 99 - this.bannerY;
                    // Twelve sparks sit 30 degrees apart. Each takes one of three moving offsets
                    // from angles.
                    int sparkAngle = this.angles[si % 3] + si * 360 / 12; // 12 slices
                    g.fillArc(sparkCX, sparkCY, sparkR, sparkR, sparkAngle, 5);
                }
            }
            this.coinSprite.paint(g, 0, 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.bonusSprite != null) this.bonusSprite.paint(g);
            g.setColor(0);
            // Text blinks for the first 1500 ms
            if (sparkAge > 1500 || this.animTicks % 2 == 0) this.drawText(g, this.languageCode, 95, 26, 1);
        } else {
            this.dialSprite.paint(g, 0, 0);
            if (this.blinkSprite.isActive()) {
                for (int j = 0; j < 12; ++j) {
                    int angle = 256 * j / 12;
                    // The 256-step index is offset by a quarter (64) for x, so the twelve copies
                    // form a ring whose radius scales with moveDir.
                    this.blinkSprite.paint(g, 93 + this.moveDir * this.noiseTable[(angle + 64) % 256] / 127, 99 + this.moveDir * this.noiseTable[angle % 256] / 127);
                }
            }
        }
        g.setColor(16777215);
        if (this.messageId > 0) {
            // Message 391 is always shown. Others blink on a 600 ms cycle, and only when no combo
            // is running.
            if (this.messageId == 391 || (this.comboStart == -1L && System.currentTimeMillis() % 600L > 300L)) {
                for (int j = 0; j < this.effects2.size(); ++j) {
                    this.drawText(g, (String)this.effects2.elementAt(j), 11 + (168 - this.measureText((String)this.effects2.elementAt(j))) / 2, 16 + j * 24, 0);
                }
            }
        }
    }

    public void paintBorders(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.bonusPoints);
        g.fillRect(0, this.screenHeight - this.bonusPoints, this.screenWidth, this.bonusPoints + 2);
        // Tiles run from index screenWidth / 16 down to 0, so the last tile may extend past the
        // right edge to leave no gap.
        int i = this.screenWidth / 16;
        while (i >= 0) {
            g.drawImage(this.borderImage2, i * 16, this.bonusPoints, 0);
            g.drawImage(this.borderImage2, i * 16, this.screenHeight - 8 - this.bonusPoints, 0);
            --i;
        }
    }

    public void paintLoading(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(16777215);
        this.drawText(g, this.loadText(403), this.screenWidth >> 1, (this.screenHeight >> 1) - 24, 1);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Guards the division below. The bar width is frameTick / lineHeight of the inner width.
        if (this.lineHeight > 0) {
            g.setColor(16711680);
            g.fillRect(2, this.screenHeight >> 1, (this.screenWidth - 4) * this.frameTick / this.lineHeight, 5);
            g.setColor(16777215);
            g.drawRect(2, this.screenHeight >> 1, this.screenWidth - 4, 5);
        }
    }

    public void paintScene(Graphics g) {
        if (this.ended) return;
        try {
            // Bit 16 requests the font to be set once on the next paint, then is cleared.
            if ((this.flags & 16) != 0) { g.setFont(this.font); this.flags &= -17; }
            if (this.drawing) { this.paintLoading(g); return; }
            switch (this.state) {
            case 0: this.drawGameField(g); this.paintMenu2(g); if (this.hoverSlot != -1) this.paintBorders(g); break;
            case 1:
            case 2:
                try {
                    // Borders are drawn under the menu when no slot is hovered, and over it when
                    // one is.
                    if (this.hoverSlot == -1) this.paintBorders(g);
                    this.paintMenu(g);
                    if (this.hoverSlot != -1) this.paintBorders(g);
                    this.drawScrollArrow(g);
                } catch (Exception ex) { ex.printStackTrace(); }
                break;
            case 3: this.paintGame(g); if (this.hoverSlot != -1) this.paintBorders(g); this.drawScrollArrow(g); break;
            case 5:
            case 8: if (this.hintImage != null) this.drawListScreen(g); this.drawBlinkArrow(g); break;
            case 6: this.drawSelectionScreen(g); break;
            case 7: this.drawGameField(g); break;
            case 9: this.drawTextPage(g); break;
            default: break;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public void paintMenu(Graphics g) {

        // Draw top level transition text
        if (!this.hasPhases && this.level < 11 && this.state != 1) {
            g.setColor(16777215);
            this.drawText(g, "Level " + level, this.screenWidth / 2, -4, 1);
            Vector lines = new Vector();
            // Level texts start at id 365 for level 1, so ids run up to 374 for level 10.
            this.wrapText(this.loadText(365 + this.level - 1), this.screenWidth, lines);
            int lineCount = lines.size();
            for (int i = 0; i < lineCount; i++) {
                this.drawText(g, (String)lines.elementAt(i), this.screenWidth / 2, 20 + i * 24, 1);
            }
        }

        // Draw the top icon transition text
        if (!this.hasPhases && this.iconIndex > 0) {
            g.setColor(16777215);
            this.drawText(g, this.loadText(224), this.screenWidth / 2, -4, 1);
            this.drawText(g, this.loadText(this.iconIndex), this.screenWidth / 2, 20, 1);
        }

        // Draw the bottom transition text
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < this.effects2.size(); i++) {
            this.drawText(g, (String)this.effects2.elementAt(i), this.screenWidth - this.measureText((String)this.effects2.elementAt(i)) >> 1, this.screenHeight - (this.effects2.size() - i) * 24, 0);
        }

        // Draw the center animation

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Frame values of 4 or more fall back to image 0. Anchor 3 centres the image on the
        // screen.
        g.drawImage(this.frameImages[this.levelTable2[0] < 4 ? this.levelTable2[0] : 0], this.screenWidth / 2, this.screenHeight / 2, 3);
        for (int k = 0; k < 3; ++k) {
            this.columnAnimators[k].paint(g, 0, 0);
        }
        // Anchors 6 and 10 centre the arrows vertically against the left and right margins, 28
        // pixels in.
        g.drawImage(this.arrowImage2, 28, this.screenHeight / 2, 6);
        g.drawImage(this.arrowImage2, this.screenWidth - 28, this.screenHeight / 2, 10);
        g.setColor(0);
        g.fillRect(0, this.screenHeight / 2 - 32, 28, 64);
        g.fillRect(this.screenWidth - 28, this.screenHeight / 2 - 32, 28, 64);

        // Scrollable text panel with rounded corners and a pointer

        if (this.arrowMoving && this.levelTable2[8 + (this.page - 1) * 11 + 0] >= 0) {
            int panelBottom = this.arrowY + this.panelHeight - 6;
            int left = 30;
            int right = 204;
            g.setColor(16777215);
            g.fillRect(36, this.arrowY, 168, this.panelHeight);
            // Two overlapping rectangles leave 6-pixel notches at the corners, which the corner
            // clips below fill from arrowImage3.
            g.fillRect(30, this.arrowY + 6, 180, this.panelHeight - 12);
            g.setClip(left, this.arrowY, 6, 6);
            g.drawImage(this.arrowImage3, left - 12, this.arrowY, 0);
            g.setClip(right, this.arrowY, 6, 6);
            g.drawImage(this.arrowImage3, right - 18, this.arrowY, 0);
            g.setClip(left, panelBottom, 6, 6);
            g.drawImage(this.arrowImage3, left, panelBottom, 0);
            g.setClip(right, panelBottom, 6, 6);
            g.drawImage(this.arrowImage3, right - 6, panelBottom, 0);
            // Keeps the pointer within the panel's left and right edges.
            this.arrowX = Math.max(Math.min(this.arrowX, right), left);
            // The pointer sits above the panel when isShooting is set, and below it otherwise.
            // Each choice picks a different 6-pixel cell of arrowImage3.
            g.setClip(this.arrowX - 3, this.isShooting ? (this.arrowY - 6) : (panelBottom + 6), 6, 6);
            g.drawImage(this.arrowImage3, this.arrowX - (this.isShooting ? 5 : 4) * 6 - 3, this.isShooting ? (this.arrowY - 6) : (panelBottom + 6), 0);
            g.setColor(0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int k = this.firstVisibleLine;
            int row = 0;
            // Only (panelHeight - 6) / 24 rows fit, starting at firstVisibleLine.
            while (k < this.menuItems.size() && row < (this.panelHeight - 6) / 24) {
                this.drawText(g, (String)this.menuItems.elementAt(k), left + 3, row * 24 + this.arrowY + 3, 0);
                ++k;
                ++row;
            }
            if (this.menuItems.size() > (this.panelHeight - 6) / 24) {
                if (this.firstVisibleLine > 0) {
                    g.setClip(left + 90 - 3, this.arrowY + 2, 6, 3);
                    g.drawImage(this.lockImage, left + 90 - 3, this.arrowY + 1, 0);
                }
                // The down marker shows while lines remain below the last visible row. The up
                // marker shows once the list has scrolled.
                if (this.firstVisibleLine < this.menuItems.size() - (this.panelHeight - 6) / 24) {
                    g.setClip(left + 90 - 3, panelBottom - 1 - 3 + 6, 6, 3);
                    g.drawImage(this.lockImage, left + 90 - 3 - 6, panelBottom - 2 - 3 + 6, 0);
                }
            }
        }
    }
}
