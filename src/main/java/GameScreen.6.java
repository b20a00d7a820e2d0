import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameApp app;
    private Graphics graphics;
    public int[] workBuffer;
    public int[] rowBuffer;
    protected boolean running = true;
    public byte[] resourceData;
    public Image backgroundImage;
    public String message = "";
    boolean paused;
    public boolean gameActive;
    int maxX;
    int maxY;
    Command okCommand;
    Command backCommand;
    int pendingMenu = -1;
    public boolean started = false;
    public boolean exiting = false;
    public boolean hidden = false;
    public Image overlayImage = null;
    private boolean repaintPending;
    public long inputTimer;
    public long dirtyFlags;
    public boolean soundMuted = false;
    private int frameDelay;
    int optionIndex;
    String backLabel;
    Form aboutForm;
    Image[] images;
    public final int screenWidth = getWidth();
    public final int screenHeight = getHeight();
    public final int boardHeight = this.screenHeight - 48 - 32;
    public int softDrops;
    public TileGrid board;
    public TileGrid[] previewGrids;
    public TileGrid[] infoGrids;
    public TileGrid infoPanel;
    public Image titleImage;
    public Image frameImage;
    public AnimatedSprite[] doorSprites;
    public AnimatedSprite hintSprite;
    public AnimatedSprite coinSprite;
    public AnimatedSprite clockSprite;
    public Vector particles;
    public Vector menuItems;
    public Vector messageLines;
    public String statusText;
    public byte[][] grid;
    public byte[][] nextPieces;
    public byte[] piece;
    public byte tutorialFlags;
    public byte overlayState;
    public int progress;
    public int progressTarget;
    public int rotation;
    public int pieceX;
    public int pieceY;
    public int bonusCount;
    public int lineCount;
    public int wildcardTile;
    public int[] wildcardTiles;
    public int ammo;
    public int selectedPiece = -1;
    public int difficulty;
    public int piecesPlaced;
    public int sayType;
    public int previousState;
    public int state;
    public int menuCursor;
    public int currentLevel;
    public int scrollY;
    public int optionValue;
    public int firstVisibleLine;
    public int messageTextId;
    public int shownTextId;
    public int menuIndex;
    public int infoPage;
    public int infoPageCount;
    public int infoPageTimer;
    public int selectedLevel;
    public int tutorialPage;
    public int[] levelTable;
    public int panelHeight;
    public int[] doorX;
    public int[] doorTargetX;
    public int[] doorIdleAnims;
    public int[] doorPendingAnims;
    public int panelY;
    public int panelMode;
    public int returnState;
    public int logoTop;
    public int logoBottom;
    public int introStep;
    public int introFrame;
    public int introTimer;
    public int introSpeed;
    public int particleTimer;
    public int pendingSound;
    public int rulesPage;
    public static int gameMode;
    public long lastDropTime;
    public long dropInterval;
    public long clearTimer;
    public long idleTimeMs;
    public long timeLeftMs;
    public long matchState;
    public long messageTimer;
    public boolean pieceLanded;
    public boolean keyReady;
    public boolean menuLocked;
    public boolean returnToMenu;
    public boolean busy;
    public boolean timeUp;
    public boolean gameOver;
    public boolean pieceMoved;
    public boolean timeUpMessage;
    public boolean doorsInPlace;
    public boolean animsDone;
    public boolean loadStarted;
    public boolean gameInProgress;
    public boolean endPending;
    public boolean messageActive;
    public boolean showingTutorial;
    public boolean onIntro;
    public boolean loaded;
    public boolean exitAfterGameOver;
    public boolean stopped;
    public int flags = 0;
    public boolean dropFast;

    public void tick(long deltaTime) {
        this.clockSprite.update(deltaTime);

        // Sets a new target each time progress reaches 99 or drops to 40, so the target swings
        // back and forth between 40 and 99.
        if (this.progress >= 99) {
            this.progressTarget = 40;
        } else if (this.progress <= 40) {
            this.progressTarget = 99;
        }

        // Negative ammo is clamped to zero on every tick.
        if (this.ammo < 0) {
            this.ammo = 0;
        }
        // A matchState of -2 asks for a drop-and-match pass once the board is no longer busy; -1
        // marks that request as consumed.
        if (((this.matchState == -2L) && (!this.busy))) {
            this.matchState = -1L;

            dropBlocks();

            this.busy = findMatches(true);
        }
        if (!this.busy) {
            this.idleTimeMs -= deltaTime;
        }

        // If the board stays idle for 3000 ms it is reset and the countdown restarts.
        if ((this.idleTimeMs <= 0L) && (!this.busy)) {
            resetBoard(true);

            this.idleTimeMs = 3000L;
        }
        if (this.timeLeftMs > 0L) {
            this.timeLeftMs -= deltaTime;
        }
        // When time is up the remaining time is pinned at zero, so this block runs again on every
        // later tick.
        if ((isTimeOver()) || (this.timeLeftMs <= 0L)) {
            this.timeLeftMs = 0L;
            // The current-sound check keeps the time-up sound from restarting each tick while it
            // is still playing.
            if ((getCurrentSound() != 163) && (!this.soundMuted) && (!this.gameOver)) {
                playSound(0, 163, -1, true);
            }
            if (gameMode == 1) {
                // In mode 1 the target falls by 2 per level, e.g. level 5 gives 50 - 10 = 40.
                this.progressTarget = (50 - this.currentLevel * 2);
            } else {
                this.progressTarget = 50;
            }
            this.timeUp = true;
            this.hintSprite.setVisible(false);
            this.clockSprite.setVisible(false);
            this.messageTextId = -1;
            this.messageLines.removeAllElements();
            if (gameMode == 1) {
                if ((getCurrentSound() != 166) && (!this.soundMuted) && (!this.gameOver)) {
                    playSound(0, 166, 1, true);
                }
                if (!this.gameOver) {
                    this.messageTextId = 390;
                    this.messageLines.removeAllElements();
                    this.messageTimer = 2000L;
                }
                this.messageActive = true;
                this.timeUpMessage = true;
                collectFilledCells();
            } else {
                dropBlocks();

                this.busy = findMatches(false);
            }

            // The game-over text replaces any time-up message set above and is held for 5000 ms.
            if (this.gameOver) {
                this.messageTextId = 391;
                this.messageLines.removeAllElements();
                wrapText(loadText(this.messageTextId), 182, this.messageLines);
                this.shownTextId = this.messageTextId;
                this.messageTimer = 5000L;
            }
            this.sayType = 0;
        }
    }

    public void updateLevel(long deltaTime, boolean force) {
        long keyState = getKeyState();

        // The intro runs off elapsed milliseconds: steps 0, 1 and 2 start at 250, 450 and 650 ms,
        // each from the step before, so they cannot be skipped by a long frame.
        this.introTimer = (int) (this.introTimer + deltaTime);

        if ((force) || (((this.flags & 0x8) == 0) && (this.onIntro))) {
            if ((this.introTimer >= 650) && (this.introStep == 1)) {
                this.introStep = 2;
                this.introFrame = 2;
            } else if ((this.introTimer >= 450) && (this.introStep == 0)) {
                this.introStep = 1;
                this.introFrame = 1;
            } else if ((this.introTimer >= 250) && (this.introStep == -1)) {
                this.introStep = 0;
                this.introFrame = 0;
            }

            // slide the logo up until it reaches its resting position
            if (this.logoTop > 20) {
                // The logo rises faster each frame because the speed grows by one; half the speed
                // is used per step.
                this.logoTop -= this.introSpeed / 2;
                this.logoBottom -= this.introSpeed / 2;

                this.introSpeed += 1;
                // Overshooting 20 is clamped; logoBottom stays 50 pixels below logoTop and the
                // resources load once the logo stops.
                if (this.logoTop < 20) {
                    this.logoTop = 20;
                    this.logoBottom = 70;
                    this.introTimer = 0;
                    this.introFrame = 3;
                    try {
                        loadResources();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (!this.hidden) {

                    }
                }
            }

            try {
                if ((this.introFrame == 2) && (this.logoTop == 20)) {
                    this.introTimer = 0;
                    this.introFrame = 3;
                }
                // any key skips the intro
                if ((keyState != 0L) && (this.keyReady)) {
                    this.keyReady = false;
                    if (this.introFrame < 3) {
                        this.introFrame = 3;
                    }
                    this.introStep = 2;
                    this.logoTop = 20;
                    this.logoBottom = 70;
                    if ((!this.loadStarted) && (!this.loaded)) {
                        try {
                            loadResources();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if ((this.onIntro) && (!this.loaded)) {
                        setState(0);
                    }
                }
            } catch (Exception localException1) {
            }
        }
        try {
            // After the intro, frames 3 to 5 loop, one frame per 100 ms of accumulated time.
            if ((this.introFrame >= 3) && (this.introTimer > 100)) {
                this.introTimer -= 100;

                this.introFrame += 1;
                if (this.introFrame > 5) {
                    this.introFrame = 3;
                }
            }
        } catch (Exception localException2) {
        }
        try {
            this.particleTimer = ((int) (this.particleTimer - deltaTime));
            // A new particle is spawned every 120 ms at a random x across the screen, up to at
            // most 30 particles.
            if (this.particleTimer < 0) {
                this.particleTimer = 120;
                int[] particle = createParticle(GameApp.random(this.screenWidth), 0, GameApp.random(5), 2);

                if (this.particles.size() < 30) {
                    this.particles.addElement(particle);
                }

            }
            for (int i1 = 0; i1 < this.particles.size(); i1++) {
                if (updateParticle((int[]) this.particles.elementAt(i1))) {
                    // Decrementing the index after removal keeps the following particle from being
                    // skipped.
                    this.particles.removeElementAt(i1--);
                }
            }
        } catch (Exception localException3) {
        }
        // Both masks are or'ed into the dirty flags so the related screen regions get redrawn.
        this.dirtyFlags |= 1048576L;
        this.dirtyFlags |= 459604L;
    }

    public void checkGameOver() {
        // Scans the top three rows, columns 0 to 6. Any filled cell ends the game; the message and
        // sound are guarded by the current-sound check, but resetBoard and gameOver run again for
        // each filled cell found.
        for (int row = 2; row >= 0; row--) {
            for (int col = 6; col >= 0; col--) {
                if (this.grid[row][col] > 0) {
                    this.messageTextId = 391;
                    this.messageLines.removeAllElements();
                    wrapText(loadText(this.messageTextId), 182, this.messageLines);
                    this.shownTextId = this.messageTextId;
                    this.messageTimer = 5000L;

                    if ((getCurrentSound() != 168) && (!this.soundMuted)) {
                        stopAllSounds();
                        playSound(0, 168, 1, true);
                    }
                    resetBoard(false);

                    this.gameOver = true;
                }
            }
        }
    }

    public void stopGame() {
        this.stopped = true;

        finishTransition();
        try {
            stopAllSounds();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        this.gameActive = false;

        markExit();
    }

    public void spawnPiece() {
        // A new piece appears only after the last one has landed; the first preview is the default
        // source.
        if (this.pieceLanded) {
            this.pieceMoved = false;

            // With no selected piece the first preview is taken; otherwise the second one is used.
            System.arraycopy(this.nextPieces[(this.selectedPiece == -1 ? 0 : 1)], 0, this.piece, 0, this.piece.length);
            this.rotation = 0;
            this.pieceX = 3;
            this.pieceY = 0;
            moveTo(3, 0);

            this.lastDropTime = System.currentTimeMillis();
            this.piecesPlaced += 1;
            // The level-up threshold grows with difficulty but is capped: 13 pieces at difficulty
            // 0, 20 at difficulty 7, and 25 from difficulty 12 on.
            if (this.piecesPlaced == 13 + Math.min(this.difficulty, 12)) {
                this.piecesPlaced = 0;
                this.difficulty += 1;
            }
            this.pieceLanded = false;
            this.dropFast = false;
            this.dirtyFlags |= 524288L;
            this.inputTimer = 0L;
        }
    }

    public void rotatePiece() {
        int currentSound = getCurrentSound();
        if ((currentSound != 184) && (currentSound != 186)) {
            if (!this.soundMuted) {
                playSound(1, 178, 1, true);
            }
        }
        // Cycles the three cells of the piece one place, so the colours move while the shape and
        // position stay the same.
        byte first = this.piece[0];
        this.piece[0] = this.piece[1];
        this.piece[1] = this.piece[2];
        this.piece[2] = first;
        for (int i1 = 0; i1 < 3; i1++) {
            // Rotation 0 lays the piece out down a column (row varies) and rotation 1 along a row
            // (column varies); the board grid and the drawn tile grid must be written with the
            // same mapping.
            this.grid[(this.pieceY + (this.rotation == 0 ? i1 : 0))][(this.pieceX + (this.rotation == 1 ? i1 : 0))] = this.piece[i1];

            // TileGrid takes (x, y) while grid is indexed [row][col], so the two offsets swap
            // places here.
            this.board.setCell(this.pieceX + (this.rotation == 1 ? i1 : 0), this.pieceY + (this.rotation == 0 ? i1 : 0), this.piece[i1] == 6 ? this.wildcardTile : this.piece[i1]);
        }
        // While the piece is still in the top three rows, the first preview is kept in step with
        // it.
        if (this.pieceY < 3) {
            for (int i1 = 0; i1 < 3; i1++) {
                this.nextPieces[0][i1] = this.piece[i1];

                this.previewGrids[0].setCell(0, i1, this.piece[i1] == 6 ? this.wildcardTiles[0] : this.piece[i1]);
            }
        }
    }

    public void flipPiece() {
        if (canMove(1)) {
            int currentSound = getCurrentSound();
            if ((currentSound != 184) && (currentSound != 186)) {
                if (!this.soundMuted) {
                    playSound(1, 179, 1, true);
                }
            }
            clearPiece(this.pieceX, this.pieceY);
            if (this.rotation == 0) {
                this.pendingSound = 176;
                this.rotation = 1;
                // Going from vertical to horizontal also swaps the end cells so the colours keep
                // their reading order around the middle cell.
                byte first = this.piece[0];
                this.piece[0] = this.piece[2];
                this.piece[2] = first;
                // Switching to horizontal moves the origin one column left and one row down so the
                // middle cell stays put; the else branch undoes the same offset.
                placePiece(--this.pieceX, ++this.pieceY);
                if (this.pieceY < 3) {
                    for (int i1 = 0; i1 < 3; i1++) {
                        this.nextPieces[0][i1] = this.piece[i1];

                        this.previewGrids[0].setCell(0, i1, this.piece[i1] == 6 ? this.wildcardTiles[0] : this.piece[i1]);
                    }
                }
            } else {
                this.pendingSound = 176;
                this.rotation = 0;
                placePiece(++this.pieceX, --this.pieceY);
            }
        }
    }

    public boolean handleInput() {
        long keyState = getKeyState();
        // Each action checks two key bits, since either one triggers it.
        if (((keyState & 262144L) > 0L) || ((keyState & 0x4) > 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                rotatePiece();
            }
        }
        // Soft drop zeroes the last drop time, so the next updateDropTimer call moves the piece
        // down at once.
        if (((keyState & 524288L) > 0L) || ((keyState & 256L) > 0L)) {
            this.lastDropTime = 0L;

            this.softDrops += 1;
        }
        // Left and right are exclusive in a frame; keyReady lets one key press act only once.
        if ((((keyState & 65536L) > 0L) || ((keyState & 0x10) > 0L)) && (this.keyReady)) {
            this.keyReady = false;
            movePiece(2);
        } else if ((((keyState & 131072L) > 0L) || ((keyState & 0x40) > 0L)) && (this.keyReady)) {
            this.keyReady = false;
            movePiece(3);
        }

        if ((((keyState & 1048576L) > 0L) || ((keyState & 0x20) > 0L)) && (this.keyReady)) {
            this.keyReady = false;
            flipPiece();
        }

        // Pausing is not allowed in mode 0. Returning true makes update skip the drop timer for
        // this frame.
        if (((keyState & 32768L) != 0L) && (this.keyReady) && (gameMode != 0)) {
            this.keyReady = false;

            this.previousState = this.state;

            pauseGame();

            return true;
        }

        this.dirtyFlags |= 1048576L;
        this.dirtyFlags |= 459604L;

        return false;
    }

    public void updateDropTimer() {
        // Once dropInterval has passed the piece falls one row; a failed move marks it landed so
        // spawnPiece brings the next one.
        if (System.currentTimeMillis() - this.lastDropTime >= this.dropInterval) {
            this.pieceLanded = (!movePiece(1));
            this.lastDropTime = System.currentTimeMillis();
        }
    }

    public void update(long deltaTime, boolean checkKeys) {
        this.returnToMenu = false;

        // Pieces spawn and move only when no message, clear, overlay, game over or time-up text
        // (id 390) is active.
        if ((!this.messageActive) && (!this.busy) && (!this.gameOver) && (this.overlayState == 0) && (this.clearTimer == -1L) && (this.messageTextId != 390)) {
            spawnPiece();
            if ((checkKeys) && (handleInput())) {
                return;
            }
            updateDropTimer();
        }
        updateTimers(deltaTime);

        // The message panel closes only once its timer has run out and nothing else is in
        // progress.
        if ((!this.busy) && (this.messageActive) && (this.messageTimer <= 0L) && (!this.gameOver) && (this.clearTimer == -1L) && (this.overlayState == 0)) {
            this.messageActive = false;
            this.panelMode = 0;
        }
        if ((!this.busy) && (!this.gameOver) && (this.overlayState == 0) && (this.clearTimer == -1L)) {
            if (getCurrentSound() == 177) {
                stopAllSounds();
            }

            if (this.endPending) {
                showEndMessage();
            }
        }
        // After game over the game ends only once the game-over message time has run out.
        if ((this.gameOver) && (this.exitAfterGameOver) && (this.messageTimer <= 0L)) {
            this.gameInProgress = false;

            endGame();
        }
    }

    public void showEndMessage() {
        this.exiting = true;
        if (this.sayType == 1) {
            this.coinSprite.setVisible(false);
        }
        this.previousState = this.state;
        // sayType 1 selects text 379, any other value text 378; the lines are wrapped to 185
        // pixels.
        wrapText(loadText(this.sayType == 1 ? 379 : 378), 185, this.menuItems);
        this.firstVisibleLine = 0;
        setState(8);
        saveSettings();

        this.endPending = false;
    }

    public void animateMenu() {
        long keyState = getKeyState();
        if (this.panelMode == 0) {
            // The panel drops 6 pixels per frame down to mid-screen minus 8; any key jumps it
            // straight there.
            if (((keyState != 0L) && (this.keyReady)) || (this.panelY >= this.screenHeight / 2 - 8)) {
                this.panelY = (this.screenHeight / 2 - 8);
                if (this.state == 0) {
                    switch (gameMode) {
                    case 0:
                        // Each tutorial bit is set and saved before its page is shown, so a
                        // tutorial is shown only once per saved settings.
                        if ((this.tutorialFlags & 8) == 0) {
                            this.tutorialFlags = ((byte) (this.tutorialFlags | 0x8));

                            saveSettings();

                            this.panelMode = 2;
                            this.tutorialPage = 12;
                            this.showingTutorial = true;
                            setState(1);
                        } else {
                            this.panelMode = 1;
                            resetTurn(true);
                        }
                        break;
                    case 1:
                        if ((this.tutorialFlags & 4) == 0) {
                            this.tutorialFlags = ((byte) (this.tutorialFlags | 0x4));

                            saveSettings();

                            this.panelMode = 2;
                            this.tutorialPage = 11;
                            this.showingTutorial = true;
                            setState(1);
                        } else if ((this.tutorialFlags & 16) == 0) {
                            this.tutorialFlags = ((byte) (this.tutorialFlags | 16));

                            saveSettings();

                            this.panelMode = 2;
                            this.tutorialPage = 13;
                            this.showingTutorial = true;
                            setState(1);
                        } else {
                            this.panelMode = 2;
                            resetTurn(true);
                        }
                        break;
                    case 2:
                        if ((this.tutorialFlags & 4) == 0) {
                            this.tutorialFlags = ((byte) (this.tutorialFlags | 0x4));

                            saveSettings();

                            this.panelMode = 2;
                            this.tutorialPage = 11;
                            this.showingTutorial = true;
                            setState(1);
                        } else if ((this.tutorialFlags & 32) == 0) {
                            this.tutorialFlags = ((byte) (this.tutorialFlags | 32));

                            saveSettings();

                            this.panelMode = 2;
                            this.tutorialPage = 14;
                            this.showingTutorial = true;
                            setState(1);
                        } else {
                            this.panelMode = 1;
                            resetTurn(true);
                        }
                        break;
                    case 3:
                        this.panelMode = 2;
                        this.showingTutorial = false;
                        setState(1);
                        break;
                    default:
                        break;
                    }
                } else if (this.state == 2) {
                    this.panelMode = 1;
                    // The second condition adds nothing once the level is at least 11; from level
                    // 11 on the game ends instead of moving on.
                    if ((this.currentLevel >= 11) && (this.currentLevel > 1)) {
                        this.panelMode = -1;
                        this.gameInProgress = false;

                        endGame();

                        setState(0);
                    } else {
                        setState(3);
                    }

                    if (((keyState != 0L) && (this.keyReady))) {
                        this.panelY = -8;

                        this.panelMode = -1;
                    }
                } else if (this.state == 3) {
                    this.panelMode = 2;
                    if ((this.currentLevel >= 11) && (this.currentLevel > 0)) {
                        this.panelMode = -1;
                        this.gameInProgress = false;

                        endGame();

                        setState(0);
                    } else {
                        resetTurn(false);
                    }
                    if (((keyState != 0L) && (this.keyReady))) {
                        this.panelY = (this.screenHeight / 2 - 32);
                    }
                } else if (this.state == 1) {
                    this.panelMode = 1;
                    switch (gameMode) {
                    case 0:
                        if ((this.tutorialFlags & 8) == 0) {
                            this.tutorialFlags = ((byte) (this.tutorialFlags | 0x8));

                            saveSettings();

                            this.panelMode = 2;
                            this.tutorialPage = 12;
                            this.showingTutorial = true;
                            setState(1);
                        } else {
                            resetTurn(false);
                        }
                        break;
                    case 1:
                        if ((this.tutorialFlags & 16) == 0) {
                            this.tutorialFlags = ((byte) (this.tutorialFlags | 16));

                            saveSettings();

                            this.panelMode = 2;
                            this.tutorialPage = 13;
                            this.showingTutorial = true;
                            setState(1);
                        } else {
                            this.panelMode = 2;
                            resetTurn(true);
                        }
                        break;
                    case 2:
                        if ((this.tutorialFlags & 32) == 0) {
                            this.tutorialFlags = ((byte) (this.tutorialFlags | 32));

                            saveSettings();

                            this.panelMode = 2;
                            this.tutorialPage = 14;
                            this.showingTutorial = true;
                            setState(1);
                        } else {
                            resetTurn(false);
                        }
                        break;
                    case 3:
                        this.showingTutorial = false;
                        setState(this.returnState);
                        break;
                    default:
                        break;
                    }
                    this.dirtyFlags |= 1048576L;
                }
            }
            this.panelY += 6;
            if (this.panelY > this.screenHeight / 2 - 8) {
                this.panelY = (this.screenHeight / 2 - 8);
            }
        } else if (this.panelMode == 1) {
            this.panelY -= 6;
            // Mode 1 slides the panel off the top; mode 2 stops it 40 pixels above the middle of
            // the screen.
            if (((keyState != 0L) && (this.keyReady)) || (this.panelY < -8)) {
                this.panelY = -8;

                this.panelMode = -1;
            }
        } else if (this.panelMode == 2) {
            this.panelY -= 6;
            if (((keyState != 0L) && (this.keyReady)) || (this.panelY < this.screenHeight / 2 - 32 - 8)) {
                this.panelY = (this.screenHeight / 2 - 32 - 8);

                this.panelMode = -1;
            }
        }
    }

    public void updateColumns(long deltaTime) {
        // Runs only while the selected level lies between 0 and the value in levelTable[1].
        if ((this.selectedLevel <= this.levelTable[1]) && (this.selectedLevel >= 0)) {
            long keyState = getKeyState();
            // Confirm acts only after the doors have arrived and their animations have finished,
            // and only when no tutorial step takes the key.
            if (((this.panelMode == -1) && ((keyState & 1L) != 0L) && (this.keyReady)) || (
                    ((keyState & 1048576L) != 0L) || ((keyState & 0x20) != 0L)) && (this.keyReady) && (this.doorsInPlace) && (this.animsDone) && (!nextTutorialStep(true, this.tutorialPage))) {
                this.keyReady = false;
                if ((this.currentLevel == 11) && (this.state == 2) && (!this.soundMuted) && (getCurrentSound() != 166) && (!this.soundMuted)) {
                    playSound(0, 166, 1, true);
                    // On devices flagged for blocking sound the thread sleeps 2 s so the sound can
                    // finish before the panel moves.
                    if (this.app.blockingSound) {
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                    }
                }

                this.panelMode = 0;

                return;
            }
            // The list scrolls only when it has more lines than fit in the panel, at 24 pixels per
            // line with 6 pixels of padding.
            if ((this.panelMode == -1) && (this.menuItems.size() > (this.panelHeight - 6) / 24)) {
                if ((((keyState & 524288L) != 0L) || ((keyState & 256L) != 0L)) && (this.firstVisibleLine < this.menuItems.size() - (this.panelHeight - 6) / 24)) {
                    this.firstVisibleLine += 1;
                } else if ((((keyState & 262144L) != 0L) || ((keyState & 0x4) != 0L)) && (this.firstVisibleLine > 0)) {
                    this.firstVisibleLine -= 1;
                }
            }
            for (int i = 0; i < 3; i++) {
                this.doorSprites[i].update(deltaTime);
            }
            // move each door towards its target column, 3 pixels per step
            this.doorsInPlace = true;
            for (int i = 0; i < 3; i++) {
                int targetX = this.doorTargetX[i];
                int x = this.doorX[i];

                if (x != targetX) {
                    // Doors move 3 pixels per frame and are clamped to the target so they cannot
                    // overshoot; the walk animation (2 or 3) is set only while still moving.
                    if (x > targetX) {
                        x -= 3;
                        if (x < targetX) {
                            x = targetX;
                        } else if (this.doorSprites[i].getAnimation() != 2) {
                            this.doorSprites[i].setAnimation(2);
                        }
                    } else if (x < targetX) {
                        x += 3;
                        if (x > targetX) {
                            x = targetX;
                        } else if (this.doorSprites[i].getAnimation() != 3) {
                            this.doorSprites[i].setAnimation(3);
                        }
                    }

                    this.doorX[i] = x;

                    this.doorSprites[i].setPosition(x, 188 - this.doorSprites[i].getHeight());
                }
                this.doorsInPlace = ((this.doorsInPlace) && (x == targetX));
            }
            this.animsDone = true;
            for (int i = 0; i < 3; i++) {
                int targetX = this.doorTargetX[i];
                int x = this.doorX[i];
                if (x == targetX) {
                    if ((!this.doorSprites[i].isAnimationFinished()) && (this.doorPendingAnims[i] >= 0)) {
                        if (this.doorSprites[i].getAnimation() != this.doorPendingAnims[i]) {
                            // A pending animation plays only after all doors are in place; until
                            // then a door waits in its idle animation.
                            this.doorSprites[i].setAnimation(this.doorsInPlace ? this.doorPendingAnims[i] : this.doorIdleAnims[i]);
                        }
                    } else if (this.doorSprites[i].getAnimation() != this.doorIdleAnims[i]) {
                        this.doorSprites[i].setAnimation(this.doorIdleAnims[i]);
                        this.doorPendingAnims[i] = -1;
                    }

                    this.doorSprites[i].setPosition(x, 188 - this.doorSprites[i].getHeight());
                }
                this.animsDone = ((this.animsDone) && (this.doorPendingAnims[i] < 0));
            }
            // Each level takes 11 entries in levelTable, starting at index 8; a negative first
            // entry means no more door steps for the selected level.
            if ((this.doorsInPlace) && (this.levelTable[(8 + (this.selectedLevel - 1) * 11 + 0)] < 0) && (this.animsDone)) {
                if (!nextTutorialStep(false, this.tutorialPage)) {
                    this.panelMode = 0;
                }
                this.doorsInPlace = false;
            }

            if (keyState != 0L) {
                this.keyReady = false;
            }
            this.dirtyFlags |= 1048576L;
            this.dirtyFlags |= 459604L;
        }
    }

    public void handleMenuInput() {
        long keyState = getKeyState();
        if (this.menuLocked) {
            return;
        }
        // The rules are shown first; state 1 becomes 2 and the menu goes on, while any lower state
        // keeps input waiting.
        if (GameApp.rulesState < 2) {
            showRules(this.rulesPage);
            if (GameApp.rulesState == 1)
                GameApp.rulesState = 2;
            else
                return;
        }
        if (this.menuItems.size() > boardHeight / 24 - 4) {
            if ((((keyState & 524288L) != 0L) || ((keyState & 256L) != 0L)) && (this.firstVisibleLine < this.menuItems.size() - (boardHeight / 24 - 4))) {
                this.firstVisibleLine += 1;
            } else if ((((keyState & 262144L) != 0L) || ((keyState & 0x4) != 0L)) && (this.firstVisibleLine > 0))
                this.firstVisibleLine -= 1;
        }
        if (((keyState & 131072L) != 0L) || ((keyState & 0x40) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                this.rulesPage += 1;
                // Rules pages wrap around through 0, 1 and 2 in both directions.
                if (this.rulesPage == 3)
                    this.rulesPage = 0;
                showRules(this.rulesPage);
            }
        }
        if (((keyState & 65536L) != 0L) || ((keyState & 0x10) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                this.rulesPage -= 1;
                if (this.rulesPage < 0)
                    this.rulesPage = 2;
                showRules(this.rulesPage);
                setState(9);
            }
        }
        if (((keyState & 1048576L) != 0L) || ((keyState & 0x20) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                if (!this.soundMuted) {
                    playSound(1, 182, 1, true);
                }

                setMenu(this.gameInProgress ? 1 : 0);

                setState(0);
            }
        }
        this.dirtyFlags |= 1048576L;
        this.dirtyFlags |= 459604L;
    }

    public void handleSelectInput() {
        long keyState = getKeyState();
        // 11 lines fit on this screen; firstVisibleLine stays within 0 and size - 11.
        if (this.menuItems.size() > 11) {
            if ((((keyState & 524288L) != 0L) || ((keyState & 256L) != 0L)) && (this.firstVisibleLine < this.menuItems.size() - 11)) {
                this.firstVisibleLine += 1;
            } else if ((((keyState & 262144L) != 0L) || ((keyState & 0x4) != 0L)) && (this.firstVisibleLine > 0))
                this.firstVisibleLine -= 1;
        }
        if (((keyState & 0x4000) != 0L) || ((keyState & 1048576L) != 0L) || ((keyState & 0x20) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                this.inputTimer = 0L;
                if (!this.soundMuted) {
                    playSound(1, 182, 1, true);
                }
                // State 5 goes back to the main menu only when returnToMenu is set; otherwise it
                // goes to state 3.
                setState(this.state == 5 && this.returnToMenu ? 0 : 3);
                if (this.state == 8 && this.sayType == 1) {
                    this.coinSprite.setVisible(true);
                }
            }
        }
        this.dirtyFlags |= 1048576L;
        this.dirtyFlags |= 459604L;
    }

    public void updateGame(long deltaTime) {
        long keyState = getKeyState();
        this.inputTimer = 0L;
        if (((keyState & 0x4000) != 0L) || ((keyState & 1048576L) != 0L) || ((keyState & 0x20) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                if (!this.soundMuted) {
                    playSound(1, 182, 1, true);
                }
                setState(this.returnToMenu ? 0 : 3);
            }
        }
        if ((((keyState & 65536L) != 0L) || ((keyState & 0x10) != 0L)) &&
                (this.keyReady) && (this.menuIndex > 0)) {
            this.keyReady = false;
            if (!this.soundMuted) {
                playSound(1, 181, 1, true);
            }

            buildMenu(this.menuIndex - 1);
        }
        if ((((keyState & 131072L) != 0L) || ((keyState & 0x40) != 0L)) &&
                (this.keyReady) && (this.menuIndex < 17)) {
            this.keyReady = false;
            if (!this.soundMuted) {
                playSound(1, 181, 1, true);
            }

            buildMenu(this.menuIndex + 1);
        }

        // Room left for text after the 56 and 16 pixel margins and the current info grid, if any;
        // at 24 pixels per line, minus one line.
        int len = (this.infoPanel.getHeight() - 56) - 16 - (this.infoPageCount > 0 ? this.infoGrids[this.infoPage].getHeight() : 0);

        int lines = len / 24 - 1;
        // cycle the info pages once per second
        if (this.infoPageTimer > 0) {
            this.infoPageTimer = ((int) (this.infoPageTimer - deltaTime));
            if (this.infoPageTimer <= 0) {
                this.infoPageTimer = 1000;
                this.infoPage += 1;
                if (this.infoPage >= this.infoPageCount)
                    this.infoPage = 0;
            }
        }
        if (this.menuItems.size() > lines) {
            if ((((keyState & 524288L) != 0L) || ((keyState & 256L) != 0L)) && (this.firstVisibleLine < this.menuItems.size() - lines)) {
                this.firstVisibleLine += 1;
            } else if ((((keyState & 262144L) != 0L) || ((keyState & 0x4) != 0L)) && (this.firstVisibleLine > 0))
                this.firstVisibleLine -= 1;
        }
        this.dirtyFlags |= 1048576L;
        this.dirtyFlags |= 459604L;
    }
}
