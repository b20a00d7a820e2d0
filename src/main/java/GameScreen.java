/*
 * Runs a falling-piece matching game on a fixed 240 by 320 MIDP GameCanvas, with LCDUI menus,
 * pooled MMAPI sound and saved progress. mainState is set by changeState from LCDUI commands and
 * decides whether the canvas loop or a form is shown. The inner state is set by setGameState and
 * picks the canvas screen: 0 menu, 1 and 2 dialogue, 3 play, 5 and 8 text, 6 info, 7 title, 9
 * records. A game thread runs runGameLoop, which calls update and then repaintBuffer each frame
 * and sees keys only as bits in keyState. Play keeps a 15 by 7 byte grid that is mirrored into the
 * board Panel.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;


public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public Settings settings;
    /**
     * Off-screen Graphics of the canvas, fetched in attach. repaintBuffer draws every frame
     * through it and fetches it again after any painting exception.
     */
    private Graphics graphics;
    // pixel buffer of the view and the blank row used to clear it after drawing
    public int[] viewPixels;
    public int[] blankRow;
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    /**
     * drawView blits viewPixels only while this is set, and clears it on every call whether or not
     * it blitted.
     */
    public boolean viewDirty;
    /**
     * When true, drawView copies blankRow over each row of viewPixels after blitting. The buffer
     * then starts the next frame from the blank row rather than from the last picture.
     */
    protected boolean clearAfterDraw = true;
    /**
     * Entry i is bit i of a key mask. mapKeyToMask ORs entry i in when keyCodeMap[i] matches, so
     * the two tables run in step; both have 25 entries.
     */
    private static final int[] powersOfTwo = new int[] { 0x00001, 0x00002, 0x00004, 0x00008,
        0x00010, 0x00020, 0x00040, 0x00080, 0x00100, 0x00200, 0x00400, 0x00800, 0x01000,
        0x02000, 0x04000, 0x08000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000,
        0x400000, 0x800000, 0x1000000 };
    /**
     * The thread running runGameLoop. The loop continues only while it is the current thread, so
     * stopThread (setting null) or startThread (a new thread) ends an older loop at its next
     * check.
     */
    Thread gameThread;
    /**
     * Milliseconds per frame, from setFrameRate. startGame asks for 12 fps, which gives 1000 / 12
     * = 83 ms by integer division.
     */
    private int frameDelayMs;
    /**
     * Static, so every instance shares it. markExit sets it, and runGameLoop acts on it in the
     * next frame of mainState 2.
     */
    static boolean exitRequested;
    /**
     * When set, resuming mainState 2 after a pause carries on playing instead of requesting the
     * menu. runGameLoop clears it once used.
     */
    static boolean pendingTransition;
    /**
     * Set once the second splash image has loaded. From then on drawSplash fills with bgColor
     * instead of white, and drawFrame may draw the progress bar.
     */
    static boolean splashLoaded;
    /**
     * Byte table that initGame loads from resource 5, indexed modulo 256. The burst and blink
     * rings read entry a for y and entry a + 64 for x.
     */
    public byte[] sineTable;
    public Image splashImage;
    public Image loadedImage;
	public String debugTrace = "";
    boolean splashShown;
    int progressValue;
    boolean resourcesLoaded;
    /**
     * Outer state used by runGameLoop, drawFrame and changeState: 7 splash, 1 and 8 menu requests,
     * 2 the canvas game, 3 to 6 the LCDUI forms and list, 9 a splash image with the loop running.
     */
    protected int mainState = 7;
    /**
     * State that returnToMenu and the done and cancel commands go back to. changeState stores the
     * state being left here, and entering mainState 2 replaces it with 8.
     */
    protected int returnMainState = 7;
    public boolean gameStarted;
    /**
     * Colour and rectangle of the loading bar drawn by drawFrame during mainState 7; init sets the
     * rectangle to zero.
     */
    int barColor;
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    int bgColor;
    int maxX;
    int maxY;
    int marginX;
    int marginY;
    /**
     * Either 0 or 3, recomputed every frame from elapsedMs so that it flips every 250 ms.
     */
    public int blinkPhase;
    /**
     * Key codes matched by mapKeyToMask; entry i sets bit i. A code listed twice sets two bits:
     * '*' at indices 10 and 22 gives 0x400 | 0x400000, and the code repeated at 20 and 21 gives
     * 0x100000 | 0x200000. Through this table, digit 2 gives 0x4, 4 gives 0x10, 5 gives 0x20, 6
     * gives 0x40 and 8 gives 0x100, which are the bits the menu and play handlers test.
     */
    private int[] keyCodeMap = new int[]
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8' ,'9', '*', '#',
        0x0A,
        0xfffffff4,
        0xfffffff9,
        0xfffffffa,
        0xfffffffd,
        0xfffffffc,
        0xffffffff,
        0xfffffffe,
        0xfffffffb,
        0xfffffffb,
        '*', '0', '#'
    };
    Command okCommand;
    Command backCommand;
    /**
     * Position of each option in checkStates, or -1 when it is not offered. initOptions gives
     * sound 0 and music 1. While vibration and flash stay at -1, setOption and buildOptionsList
     * skip them.
     */
    int soundOptionIndex = -1;
    int musicOptionIndex = -1;
    int vibrationOptionIndex = -1;
    int flashOptionIndex = -1;
    /**
     * Labels of further checkboxes, listed after the built-in ones; initOptions reserves a
     * checkStates slot for each.
     */
    String[] extraOptions;
    /**
     * Checked state per option index. saveOptions stores it as a string of '1' and '0' under the
     * key "cfg", and loadOptions reads it back.
     */
    boolean[] checkStates;
    /**
     * The last eight keypad presses, one nibble each (digits 0 to 9, * as 10, # as 11), compared
     * against cheatCodes after every press.
     */
    private int keyBuffer;
    // key sequences packed four bits per key
    private int[] cheatCodes;
    private int cheatCount;
    /**
     * The sound question list shown by askSoundOnOff; handleCommand sets it to null once it has
     * been answered.
     */
    private List menuList;
    /**
     * One Vector per layer, in the order addLayer created them; each entry is a Sprite or a Panel.
     */
    private Vector layers;
    private Display display;
    /**
     * Set by hideNotify and cleared by onResume. Most playSound calls are skipped while it is set,
     * so no sound starts in the background.
     */
    public boolean inBackground = false;
    public boolean redrawRequested = false;
    public boolean splashPending = false;
    /**
     * Sum of all frame deltas since construction. It drives blinkPhase and the 4000 ms limit on
     * the splash.
     */
    public long elapsedMs;
    long lastTickMs;
    /**
     * True while this canvas is the current displayable, as last set by setDisplayable.
     */
    public boolean canvasShown;
    /**
     * Set by changeState for states 1 and 8. The next runGameLoop call, made through
     * Display.callSerially, builds and shows the LCDUI main menu and returns without looping.
     */
    private boolean returnToMenu;
    // keys currently held and keys released since the last frame
    public long keyState;
    /**
     * Bits ORed in here leave keyState at the start of the next frame. setDisplayable sets it to
     * -1 so every held key is dropped. Handlers OR in the keys they have used, so a held key acts
     * once.
     */
    public long releasedKeys;
    /**
     * mainState saved by pauseGame. onResume restarts the loop for 7 or 9, and runGameLoop sends a
     * resumed game (2) to the menu; both then set this to -1.
     */
    int pausedMainState;
	public boolean debugMode = false;
    // --- Alert -------------------------------------------------------------
    private Alert alert;
    /**
     * State passed to alertDone when the alert's command arrives.
     */
    private int alertReturnState;
    // --- Media playback ----------------------------------------------------
    static final String[] mediaExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] MEDIA_MIME_TYPES = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"
    };
    /**
     * Parallel per-slot arrays of the sound pool, together with soundIds, playCounts, activeFlags
     * and mediaTypes; resizePlayerArrays resizes them all together.
     */
    Player[] players;
    /**
     * Each slot's cached sound bytes as a ByteArrayInputStream. Null means the bytes are not
     * cached and loadSound will read them again.
     */
    InputStream[] streams;
    // --- Menu strings ----------------------------------------------------
    String playerLabel;
    String aboutLabel;
    String helpLabel;
    String settingsLabel;
    String exitLabel;
    public Command doneCommand;
    public Command confirmCommand;
    public Command cancelCommand;
    public Command extraCommand;
    public Command menuBackCommand;
    Form helpForm;
    Form infoForm;
    Form confirmForm;
    List optionsList;
    List mainMenu;
    Image[] menuIcons;
    String restartLabel;
    /**
     * Written by startAction and read by run on another thread, so it is volatile. run sets it to
     * null as soon as it has taken pendingAction.
     */
    volatile Thread actionThread;
    int pendingAction;
    // Ring colours drawn around the burst sprite
    public static final int[] ringColors = { 0xFFFFFF, 0xFFFF00, 0xFF8000, 0xFF0000 };
    // Marker colours for the six piece colours; out-of-range indices use the last entry
    public static final int[] markerColors = {
        16719623, 8329127, 1538047, 515847,
        16777031, 13553374
    };
    /**
     * getWidth and getHeight are overridden to return 240 and 320, so these values are fixed
     * whatever the device screen is.
     */
    public final int screenWidth = getWidth();
    public final int screenHeight = getHeight();
    /**
     * 320 - 48 - 32 = 240; the records page shows 240 / 24 - 4 = 6 lines of it.
     */
    public final int boardHeight = this.screenHeight - 48 - 32;
	public int totalScore;
	/**
	 * Panel of 7 by 15 tiles, each 24 pixels, mirroring grid. It is painted at y -56, which puts
	 * row 3 at y 16, the top of the field clip, so rows 0 to 2 stay hidden.
	 */
	public Panel board;
	public Panel[] previewPanels;
    public Panel cardShapePanel;
	/**
	 * One 1 by 15 Panel per column, used only while the columns fall away after resetBoard.
	 */
	public Panel[] columnPanels;
    public Panel[] infoDiagrams;
    public Panel menuPanel;
	public Image bgImage;
	public Image meterFrameImage;
	public Image previewFrameImage;
	public Image fontImage;
    public Image menuTileImage;
	public Image shapeTileImage;
	public Image diagramTileImage;
	public Image[] frameImages;
	public Image sceneSideImage;
	public Image bubbleCornersImage;
	public Image arrowImage;
	public Image scrollMarkerImage;
	public Image menuBackdropImage;
	public Image logoImage;
	public Image logoIntroImage;
	public Image logoBottomImage;
	public Image boxImage;
	public Image curtainEdgeImage;
	public Image pieceHighlightImage;
	public Image iconsImage;
	public Image fieldOverlayImage;
	public Sprite debrisSprite;
	public Sprite sparkSprite;
    public Sprite bulletSprite;
	public Sprite burstSprite;
	public Sprite meterFlashSprite;
	public Sprite meterFillSprite;
	public Sprite particleSprite;
	public Sprite mascotSprite;
	public Sprite phaseSprite;
	public Sprite cardPreviewSprite;
	public Sprite bonusTimerSprite;
	public Sprite dialSprite;
	public Sprite glintSprite;
	public Sprite blinkSprite;
	public Vector debrisParticles;
	public Vector sparkParticles;
	public Vector menuParticles;
	public Vector shapeList;
	public Vector textLines;
	public Vector messageLines;
    public String infoTitle;
	public String fontChars;
    public String cardLabel;
	public Font font = Font.getFont(0, 0, 8);
	/**
	 * Board cells as [row][column], 15 by 7: 0 empty, 1 to 5 colours, 6 joker, 7 garbage. Rows 0
	 * to 2 hold a new piece before it enters the visible rows 3 to 14.
	 */
	public byte[][] grid;
	/**
	 * matchMask[colour - 1][row - 3] holds one bit per matched cell of that colour, at bit 7 -
	 * column, so matchShapes can compare shape row masks against it.
	 */
	public byte[][] matchMask;
	/**
	 * Snapshot of grid taken by insertPiece, so generateLevel can undo a placement with
	 * restoreGrid.
	 */
	public byte[][] backupGrid;
	/**
	 * The falling piece's three values. Index 0 is the top cell of a vertical piece and the left
	 * cell of a horizontal one.
	 */
	public byte[] currentPiece;
	/**
	 * Bit column of row r is set when cell (r, column) belongs to a line found by findMatches.
	 */
	public byte[] matchedRows;
	/**
	 * Bit column of row r marks a garbage cell next to a match, which findMatches will break.
	 */
	public byte[] clearMask;
	/**
	 * Read slot of the 20-slot card ring in cardIds and cardValues; cardTail is the write slot and
	 * cardCount the number queued.
	 */
	public byte cardHead;
	public byte cardCount;
    public int mascotIdleFrame;
    public int infoPage;
	public int unlockedCards;
    public int diagramCount;
    public int cycleTimer;
    public int mascotReactionFrame;
	public int loadTicks;
	public int centerX;
    public int cooldown;
    public int sparkRadius;
    public int sparkSpeed;
    public int bannerColor;
	public int ringRadius;
    public int score;
	public int bonusCount;
	/**
	 * 0 and 2 are the modes started from menu entries 221 and 223, 1 is a chosen stage, 3 is
	 * training and -1 is none. Static, so shared across instances.
	 */
	public static int gameMode;
	public long slowdownStart;
    public long lastDropTime;
    public boolean isVisible;
	public boolean busy;
    public boolean cardRemoval;
	public boolean dropPending;
    public boolean isFalling;
    public boolean hasPhases;
	public boolean hintShown;
    public boolean blinkOn;
	public boolean idleFrameShown;
	public boolean reactionPending;
	public boolean canRestart;
	public boolean gameOver;
	public boolean loading;
    // Bit mask per cell value; a value of 6 matches every color.
    protected static final int[] colorMasks = new int[]{0, 1, 2, 4, 8, 16, -1, 0};
    /**
     * meterFlashSprite frames stepped by meterAnim, rising to 4 and falling back over 9 frames.
     */
    protected static final int[] bounceFrames = { 0, 1, 2, 3, 4, 3, 2, 1, 0};
    // Spark colours, picked at random
    protected static final int[] sparkColors = { 16777215, 16774548, 16109702, 15576380 };
	/**
	 * Bits shared between threads: 1 painting, 2 setGameState running, 4 setMenu running, 8 menu
	 * input handled, 0x10 font pending, 0x20 training entered from the menu, 0x40 finish the
	 * transition on the next update, 0x80 updateTransition running from update, 0x100
	 * notifications and state changes ignored. Bits 24 to 28 cache the wrapped stage text.
	 */
	public int flags = 0;
	public boolean hidden = false;
    public boolean commandReceived;
    int[] mediaTypes;
    short[] soundIds;
    short[] playCounts;
    /**
     * activeFlags[slot] stays set while the slot's sound, started by playSoundLooped, has not yet
     * been released by playerUpdate.
     */
    boolean[] activeFlags;
    int playerCapacity;
    /**
     * High-water mark of used slots. findPlayer and the eviction loop scan only the slots below
     * it, and it shrinks only when the last slot is released.
     */
    int playerCount;
    /**
     * At most this many players are kept prefetched. initResources sets 1, so prefetching one
     * sound releases the previous one.
     */
    int maxPrefetched;
    int prefetchedCount;
    /**
     * Upper bound in bytes for cached sound data; initResources sets 0x400 (1024). While
     * cachedBytes exceeds it, evicted players are closed and their bytes dropped rather than kept.
     */
    int cacheLimit;
    int cachedBytes;
    int currentSoundId;
    boolean deallocateOnEvict;
    boolean soundPlaying;
    /**
     * Repeats left for the sound last started by playSoundLooped. -1 marks an endless loop, which
     * endOfMedia events leave alone.
     */
    int repeatsLeft;
    String highScoresLabel;
    // --- Menu dispatch & worker thread -----------------------------------
    String selectedLabel;
    /**
     * Highest stage index reached, saved as byte 0 of record 0; the stage menu lists stages 0 to
     * this value.
     */
    public byte maxUnlockedLevel;
    public int pieceX;
    public int burstPieceCount;
    public int menuPanelX;
    public int menuTargetX;
    public int menuPanelWidth;
    /**
     * Menu layout last built by layoutMenu, which returns at once when asked for the layout
     * already in place.
     */
    public int layoutMode;
	public int glintDelay;
    public boolean menuInPlace;
	public String caption;
	/**
	 * Hints and tutorials already shown, saved as byte 1 of record 0: 1 bonus hint, 2 new-board
	 * hint, 4 tutorial 11, 8 tutorial 12, 16 tutorial 13, 32 tutorial 14.
	 */
	public byte seenFlags;
	/**
	 * Meter value 0 to 99 shown on screen; it moves one unit per update toward progressTarget.
	 */
	public int progress;
	public int progressTarget;
	/**
	 * 0 is normal play, 1 follows an emptied board rebuilt by generateLevel, and 2 is the timed x2
	 * bonus phase.
	 */
	public int playPhase;
	public int previousState;
	/**
	 * Inner screen state set by setGameState: 0 menu, 1 tutorial dialogue, 2 stage dialogue, 3
	 * play, 5 and 8 text lists, 6 info pages, 7 title, 9 records.
	 */
	public int state;
	public int currentLevel;
	public int levelNumber;
	public int chosenStage;
	/**
	 * Text ids of the current menu's entries; processInput also uses each id to decide what a
	 * selection does.
	 */
	public int[] menuEntryIds;
	/**
	 * 0 main, 1 in-game, 2 options, 3 stage select, 4 training, 5 yes or no.
	 */
	public int menuType;
	public int prevMenuType;
	public int menuItem;
	public int confirmEntryId;
	public int firstVisibleLine;
	public int dialogueStep;
	public int tutorialPage;
	public int savedTutorialPage;
	/**
	 * Height of each black curtain band: -8 fully open, screenHeight / 2 - 8 = 152 closed, 120 for
	 * the dialogue band.
	 */
	public int transitionY;
	/**
	 * -1 idle, 0 closing, 1 opening fully, 2 opening to the dialogue band; updateTransition steps
	 * each of these.
	 */
	public int transitionState = -1;
	public int returnState;
	/**
	 * Number of steps the loading bar counts up to. processInput sets it to -1 together with
	 * loadTicks, which hides the bar.
	 */
	public int loadTickTotal = 19;
	public int menuPosY;
	public static int savedGameMode;
	public long lastFrameTime;
	/**
	 * Set on every mapped key press by onKeyDown. Handlers clear it when they act, so one press
	 * gives one action even if the key stays down for several frames.
	 */
	public boolean keyReady;
	public boolean changingState;
	public boolean inMenu;
	public boolean focusLost;
	public boolean notifySuspended;
	public boolean confirmYes;
	public boolean gameInProgress;
	public boolean showingTutorial;
	public boolean inputEnabled;
	public boolean gameAssetsLoaded;
	public boolean autoDell;
	public boolean popupVisible = false;
	public boolean soundDisabled = false;
	public long loadDuration;
	/**
	 * Width of each of the three actors, used to put the speech pointer at the speaker's centre.
	 */
	public static final int[] SLOT_SIZES = { 32, 32, 24 };
	public Image tileImage;
	public Image gemImage;
	public Image smallFontImage;
	public Image multiplierImage;
	public Image indicatorImage;
	public Sprite[] characterSprites;
	public String digitChars;
	/**
	 * The three preview pieces; piece 0 spawns next, and previewPanels mirror them.
	 */
	public byte[][] diceFaces;
	/**
	 * Order in which animateColumns starts the seven columns falling; resetBoard fills it.
	 */
	public byte[] columnDropOrder;
	public byte[] fontSpacing;
	/**
	 * One byte per stage; multiplied by 100 it gives that stage's decayInterval in milliseconds.
	 */
	public byte[] levelTimes;
	/**
	 * Fixed 4 by 6 diagrams of 24 bytes each, for info page 16 (offset 0) and page 17 (offset 96).
	 */
	public byte[] diagramLayouts;
	public byte overlayState;
	public byte[] cardIds;
	public byte[] cardValues;
	public byte cardTail;
	/**
	 * Pixels each column has fallen during the column animation, indexed by column.
	 */
	public short[] columnDropOffsets;
	public int highlightTile;
	public int burstLayer;
	public int greyBurstLayer;
	public int removalLayer;
	/**
	 * Queue of cells to remove, stored as row * 7 + column. It is read at removalNext and written
	 * at removalEnd; both are -1 when idle.
	 */
	public int[] removalCells;
	public int removalEnd;
	public int removalNext;
	/**
	 * Animated tile id on board for joker cells; updatePlayfield cycles it through its frames.
	 */
	public int jokerTile;
	public int[] slotJokerTiles;
	public int[] columnJokerTiles;
	public int[] dieTiles;
	/**
	 * -1 when idle, or 0 to 5 while landed dice tiles blink, one step every second tick.
	 */
	public int blinkStep;
	public int meterAnim;
	/**
	 * -1 when idle, or 0 to 5 while the preview slots slide one place. paintGame advances it and
	 * shifts the pieces when it reaches 6.
	 */
	public int previewShiftStep = -1;
	public int comboStreak;
	public int multiplier;
	/**
	 * Incremented per match and reset by rollDice; the higher it is, the likelier the next piece
	 * gets a joker in its middle.
	 */
	public int jokerChance;
	/**
	 * Rises by one after each 13 + min(difficulty, 12) pieces. It speeds up the drop outside stage
	 * mode and adds a fifth colour from 3 on.
	 */
	public int difficulty;
	public int piecesPlaced;
	public int lastReturnState;
	/**
	 * Milliseconds between one-point falls of the meter outside the bonus phase.
	 */
	public int decayInterval;
	public int garbageEvent;
	public int messageId;
	public int dialogueId;
	public int dialogueTitle;
	/**
	 * dialogueData[0] is the frame image, [1] the step count, and [2] to [7] the start x percent
	 * and idle frame of each actor; 11 values per step follow from index 8.
	 */
	public int[] dialogueData;
	public int speakerX;
	public int dialogueY;
	public int dialogueHeight;
	public int[] actorX;
	public int[] actorTargetX;
	public int[] actorFrame;
	public int[] actorAction;
	public int logoTop;
	public int logoBottom;
	public int introStep;
	public int introFrame;
	public int introTimer;
	public int introSpeed;
	public int particleTimer;
	public int spawnCount;
	public int[] angleOffsets;
	public int recordsPage;
	/**
	 * Four x, y positions of the preview slots; preview j is drawn at slot j + 1 and slides to
	 * slot j.
	 */
	public int[][] anchorPoints;
	/**
	 * Time the current card preview appeared, or -1 when none is shown.
	 */
	public long cardShownAt;
	public long flashStart;
	public long idleTimeMs;
	public long bonusDuration;
	/**
	 * While the column animation runs, the time it started (>= 0). It is -2 once the animation has
	 * finished during the bonus phase and still owes a drop-and-match pass, and -1 when idle.
	 */
	public long columnDropStart;
	public long lastDecayMs;
	public long loadImageStartTime;
	public boolean pieceLanded;
	public boolean firstDialogue;
	public boolean paused;
	public boolean actorsInPlace;
	public boolean dialogueAtBottom;
	public boolean timeUp;
	public boolean gameLoaded;
	public boolean dialogueSkippable;
	public boolean warningShown;
	public boolean showNextLevel;
	public boolean columnsFull;
	public boolean touchActive;
	public boolean dragStarted;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean firePressed;
	public boolean softKeyPressed;
	public boolean fullRedraw = false;
    public byte cardShapeIndex;
    public int pieceY;
    public int animTicks;
    public int burstStep;
    public int[] amplitudes;
    public int maxStack;
    public int eventDurationMs;
    public int highlightTimer;
    public long dropInterval;
    public long eventStartMs;
    public long lastGarbageRowMs;
    public long messageTimer;
    public boolean pieceMoved;
    long prevElapsedMs = 0L;
    public boolean endMessageShown = false;
    public long inputTimer;
    public int rotation;
    public int ammo;
    public int shownTextId;
    public int shownDiagram;
    public int pendingSound;
    public boolean timeUpMessage;
    public boolean animsDone;
    public boolean endPending;
    public boolean messageActive;
    public boolean stopped;
    public boolean dropFast;
    public boolean actionFlag = false;


	public GameScreen(Settings s) throws IOException {
		// super(false) leaves key events delivered to keyPressed and keyReleased. startGame then
		// sets up settings, the sound pool and the frame rate, and requests the splash state.
		super(false);
		startGame(s);
	}


    public void attach(Settings s)
    {
        // Must run before any painting, since repaintBuffer draws through the Graphics fetched at
        // the end of this method.
        settings = s;
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
        graphics = getGraphics();
    }


    public void setFullScreenMode(boolean v)
    {
        super.setFullScreenMode(v);
    }


    public void repaintBuffer()
    {
        // Draws one frame into the off-screen buffer and flushes it to the screen. Any exception
        // while drawing is swallowed and the Graphics is fetched again, so the next frame starts
        // from a fresh context.
        try { paintFrame(graphics); flushGraphics(); }
        catch (Exception ex) { graphics = getGraphics(); }
    }


    public void paint(Graphics g)
    {
        super.paint(g);
    }


    public void setViewport(int x, int y, int w, int h)
    {
        viewX = x; viewY = y;
        // A change of size drops both pixel buffers so they are rebuilt for the new size; a move
        // alone keeps them.
        if (w != viewWidth || h != viewHeight) { blankRow = null; viewPixels = null; }
        viewWidth = w; viewHeight = h;
    }


    public final void paintView(Graphics g)
    {
        drawView(g, viewX, viewY);
    }


    public void drawView(Graphics g, int x, int y)
    {
        if (viewDirty)
        {
            // roffs is the start offset into viewPixels, and rw and rh are the part of the view
            // that stays on screen.
            int roffs = 0, rw = viewWidth, rh = viewHeight;
            g.setClip(x, y, viewWidth, viewHeight);
            draw:
            {
                // Example: x -10 with width 50 starts at column 10 of the buffer and draws 40
                // columns at x 0. x below -width leaves the labelled block without drawing
                // anything.
                if (x < 0)
                {
                    if (x < -rw) break draw;
                    roffs = -x; rw += x; x = 0;
                }
                // A view above the top skips -y whole rows: y -3 with width 50 adds 150 to roffs
                // and draws 3 fewer rows.
                if (y < 0)
                {
                    if (y < -rh) break draw;
                    roffs += -y * viewWidth; rh += y; y = 0;
                    g.drawRGB(viewPixels, roffs, viewWidth, x, y, rw, rh, true);
                }
                else
                {
                    g.drawRGB(viewPixels, roffs, viewWidth, x, y, rw, rh, true);
                }
            }
            // reset the view
            if (clearAfterDraw)
            {
                for (int i = 0; i < viewPixels.length; i += viewWidth)
                    System.arraycopy(blankRow, 0, viewPixels, i, viewWidth);
            }
        }
        viewDirty = false;
    }


    public int getWidth()
    {
        // Every layout in the class assumes this fixed size rather than the device's own.
        return 240;
    }


    public int getHeight()
    {
        return 320;
    }


    public void vibrate(long v)
    {
        // Does nothing unless vibration is enabled, and ignores any exception from the display.
        try { if (settings.vibrationEnabled) Display.getDisplay(settings).vibrate((int)v); }
        catch (Exception ex) { ; }
    }


    public void onOptionToggled(int index, boolean v) {}


    /**
     * Hook called with index 0 when the flash option changes.
     */
    public void init(Settings s)
    {
        attach(s);
        barX = 0;
        barY = 0;
        barWidth = 0;
        barHeight = 0;
        barColor = 0xffffff;
        bgColor = 0xffffff;
        marginX = 10;
        marginY = 7;
        // maxX and maxY are the screen less the margins: 240 - 10 = 230 and 320 - 7 = 313.
        maxX = getWidth() - marginX;
        maxY = getHeight() - marginY;
        display = Display.getDisplay(s);
    }


    protected void initGame()
    {
        setProgress(0);

        // With settings that fail isValid, no cheats, options, sound question or sine table are
        // set up.
        if (!settings.isValid()) return;

        cheatCount = 0;
        // Room for ten codes; five are registered, and applyCheat receives the index of the one
        // typed.
        cheatCodes = new int[10];
        cheatCodes[cheatCount ++] = 624064328;
        cheatCodes[cheatCount ++] = 1401116497;
        cheatCodes[cheatCount ++] = 926118741;
        cheatCodes[cheatCount ++] = 1113995072;
        cheatCodes[cheatCount ++] = 608385079;

        initOptions();
        loadOptions();
        // Errors from loading level 3 are ignored so that startup continues.
        try { loadLevel(3); } catch (Exception ex) { ; }
        // Blocks this thread until the sound question is answered, so sineTable is loaded only
        // after the answer.
        askSoundOnOff();
        sineTable = Settings.loadBytes(5);
    }


    public void loadLevel(int levelIdx) throws IOException
    {
    }


    protected synchronized void askSoundOnOff()
    {
        // A single-choice list (type 3) with text 7 and text 8 as its two rows under title 45.
        menuList = new List(loadText(45), 3, new String[] { loadText(7), loadText(8) }, null);
        menuList.setCommandListener(this);
        setDisplayable(menuList);
        // wait releases this object's monitor, so the synchronized handleCommand can take it,
        // apply the answer and call notifyAll; the canvas is shown again after that.
        try { wait(); } catch (Exception ex) { ; }
        setDisplayable(this);
    }


    int initOptions()
    {
        // Returns the number of slots: two built-ins plus any extras, so three extras give 5
        // entries in checkStates.
        int idx = 0;
        soundOptionIndex = idx ++;
        musicOptionIndex = idx ++;

        if (extraOptions != null) idx += extraOptions.length;

        checkStates = new boolean[idx];
        return idx;
    }


    void loadOptions()
    {
        String v = settings.loadSetting("cfg");
        // With no stored setting every option starts checked. Only as many characters as there are
        // slots are read, so with two slots "10" turns sound on and music off.
        if (v == null) v = "1111";
        for (int i = 0; i < Math.min(v.length(), checkStates.length); i ++)
        {
            checkStates[i] = v.charAt(i) == '1';
        }
        applyOptions(checkStates);
    }


    public void saveOptions()
    {
        // One character per slot, in index order, which loadOptions reads back position by
        // position.
        StringBuffer flags = new StringBuffer();
        if (checkStates != null)
        {
            for (int i = 0; i < checkStates.length; i ++)
            {
                flags.append(checkStates[i] ? '1' : '0');
            }
            settings.saveSetting("cfg", flags.toString(), true);
        }
    }


    public void applyOptions(boolean[] v)
    {
        // Applies from the last index down. setOption keeps sound and music exclusive and also
        // writes checkStates, so when checkStates itself is passed, an option switched off by an
        // earlier step is read as off when its turn comes.
        for (int i = v.length - 1; i >= 0; i --) setOptionChecked(i, v[i]);
    }


    public void setOption(int idx, boolean v)
    {
        checkStates[idx] = v;
        // Switching sound on while music is enabled unchecks music, and the reverse, so after
        // either is switched on the other is off. Switching either off calls stopSounds, which
        // stops every player whatever mode it is given.
        if (idx == soundOptionIndex) { settings.soundEnabled = v; if (v && musicOptionIndex != -1 && settings.musicEnabled) setOptionChecked(musicOptionIndex, false); if (!v) stopSounds(1); }
        else if (idx == musicOptionIndex) { settings.musicEnabled = v; if (v && soundOptionIndex != -1 && settings.soundEnabled) setOptionChecked(soundOptionIndex, false); if (!v) stopSounds(0); }
        else if (idx == vibrationOptionIndex) settings.vibrationEnabled = v;
        else if (idx == flashOptionIndex) { settings.flashEnabled = v; onOptionToggled(0, v); }
    }


    public boolean getOption(int idx)
    {
        return checkStates[idx];
    }


    public Image loadImage(int id) throws IOException
    {
        // Tries Image.createImage on what Settings.getResource returns for the id and "png". On
        // failure it falls back to raw bytes from Settings.loadBytes, and throws IOException when
        // neither yields an image.
        try { Image v = Image.createImage(Settings.getResource(id, "png")); if (v != null) return v; }
        catch (Exception ex) { ; }

        byte[] data = Settings.loadBytes(id);
        if (data != null) return Image.createImage(data, 0, data.length);
        throw new IOException();
    }


    public int addLayer()
    {
        // Layer indices follow creation order, starting at 0 when the first layer is added.
        if (layers == null) layers = new Vector();
        layers.addElement(new Vector());
        return layers.size() - 1;
    }


    public int getLayerSize(int layer)
    {
        return ((Vector) layers.elementAt(layer)).size();
    }


    public void addToLayer(int layer, Object item)
    {
        ((Vector) layers.elementAt(layer)).addElement(item);
    }


    public void insertIntoLayer(int layer, Object item, int index)
    {
        ((Vector) layers.elementAt(layer)).insertElementAt(item, index);
    }


    public void removeFromLayer(int layer, int index)
    {
        // An index at or past the end is ignored rather than thrown.
        Vector items = (Vector) layers.elementAt(layer);
        if (index < items.size()) items.removeElementAt(index);
    }


    public void clearLayer(int layer)
    {
        ((Vector) layers.elementAt(layer)).removeAllElements();
    }


    public Sprite getLayerSprite(int layer, int index)
    {
        // Meant for layers holding only Sprites; a Panel entry would fail this cast.
        return (Sprite) ((Vector) layers.elementAt(layer)).elementAt(index);
    }


    // draws the layer back to front
    public void drawLayer(int layer, Graphics g, int x, int y)
    {
        // Entry 0 is painted last and so ends up on top. spawnParticles inserts at random indices,
        // which mixes the stacking order of burst pieces.
        Vector items = (Vector) layers.elementAt(layer);
        for (int i = items.size() - 1; i >= 0; i --)
        {
            Object item = items.elementAt(i);
            if (item instanceof Sprite) ((Sprite) item).paint(g, x, y);
            else ((Panel) item).paint(g, x, y);
        }
        // A pending view buffer is drawn over the layer.
        if (viewDirty) paintView(g);
    }


    public void setFrameRate(int fps)
    {
        // Integer division; 12 fps gives 83 ms, 25 fps gives 40 ms.
        frameDelayMs = 1000 / fps;
    }


    public void runGameLoop()
    {
        // A menu request from changeState(1 or 8) reaches here through Display.callSerially,
        // serialized with the UI event stream. It only builds and shows the LCDUI menu, and no
        // frame loop runs.
        if (returnToMenu)
        {
            returnToMenu = false;
            buildMainMenu();
            showMenuScreen();
            return;
        }

        if (mainState == 7)
        {
            // resourcesLoaded is set only when loadResources returns normally, so a failure
            // retries the whole load the next time the splash loop starts.
            if (!resourcesLoaded)
            {
                initUi();
                loadSplash();

                try { loadResources(); resourcesLoaded = true; } catch (Exception ex) { ; }

                if (backCommand != null) addCommand(backCommand);
            }
        }
        else if (mainState == 2)
        {
            // A game resumed after a pause goes to the in-game menu (request 8) unless
            // pendingTransition asks it to carry on.
            if (pausedMainState == 2)
            {
                pausedMainState = -1;
                if (!pendingTransition) { requestState(8); return; } else pendingTransition = false;
            }
            synchronized (this) { System.gc(); }
        }

        // Restarts the tick base so the first delta does not include loading time.
        lastTickMs = System.currentTimeMillis();

        while (Thread.currentThread() == gameThread)
        {
            long now = System.currentTimeMillis();
            long dt = now - lastTickMs; // frame delta
            lastTickMs = now;
            elapsedMs += dt;

            // (elapsedMs / 250) & 1 flips every 250 ms: 0 to 249 gives 0, and 250 to 499 gives 3.
            if ((elapsedMs / 250 & 1) == 0) blinkPhase = 0; else blinkPhase = 3;
            // The splash lasts until 4000 ms of accumulated frame time, then the menu is requested
            // and this loop ends.
            if (mainState == 7 && elapsedMs > 4000) { requestState(1); return; }
            if (mainState == 2)
            {
                redrawRequested = false;
                if (exitRequested)
                {
                    requestState(getExitState());
                    returnMainState = 1;
                    return;
                }
            }

            // Keys released during the last frame leave keyState now, so a key pressed and
            // released within one frame is still seen for exactly one frame.
            keyState &= ~releasedKeys;
            releasedKeys = 0;

            try
            {
                // The canvas game runs update; other outer states run the updateScreen hook.
                if (mainState == 2) update(dt);
                else updateScreen(dt);
            }
            catch (Exception ex) { return; }
            // A loop that the update stopped, for example by quitting, ends without a last frame.
            if (Thread.currentThread() != gameThread) return;

            repaintBuffer();

            // Sleeps for the rest of the frame but at least 5 ms: with 83 ms per frame and 30 ms
            // of work it sleeps 53 ms, and with 100 ms of work it sleeps 5.
            try
            {
                if (frameDelayMs > 0)
                {
                    Thread.sleep(Math.max(5, frameDelayMs - (System.currentTimeMillis() - now)));
                    continue;
                }
                // With no frame rate set, the loop yields instead of sleeping.
                Thread.yield();
            }
            catch (Exception ex) { ; }
        }
    }


    public void setProgress(int step)
    {
        // drawFrame draws (progressValue - 1) * barWidth / 110 pixels, so step 0 fills 9/110 of
        // the bar and step 101 fills all of it.
        progressValue = 10 + step;
        repaintBuffer();
    }


    public void clearScreen(Graphics g)
    {
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());
    }


    public void updateScreen(long dt) {}


    public void drawSplash(Graphics g)
    {
        // Fills the screen when a splash image exists or outside the splash state: with bgColor
        // once the second splash has loaded, otherwise white (-1 is 0xFFFFFFFF).
        if (splashImage != null || mainState != 7)
        {
            if (splashLoaded) clearScreen(g);
            else
            {
                g.setColor(-1);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        if (splashImage != null) g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }


    public void drawFrame(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());

        // The canvas game paints its whole frame in paintScene and draws nothing of the splash.
        if (mainState == 2) { paintScene(g); return; }

        drawSplash(g);

        if (mainState == 7 && splashShown)
        {
            // Once resources are loaded the bar gives way to loadedImage and the blinking arrow.
            if (resourcesLoaded)
            {
                if (loadedImage != null) g.drawImage(loadedImage, barX, barY, Graphics.LEFT | Graphics.TOP);
                drawBlinkArrow(g);
            }
            else if (splashLoaded && progressValue > 0)
            {
                g.setColor(barColor);
                g.fillRect(barX, barY, (progressValue - 1) * barWidth / 110, barHeight);
                g.setColor(bgColor);
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        }
    }


    public void loadSplash()
    {
        if (!splashLoaded)
        {
            try
            {
                // Image 0 is shown for 2 s, and only on the first load, since splashLoaded is
                // static; it is then dropped before image 2 replaces it.
                splashImage = loadImage(0);
                repaintBuffer();
                Thread.sleep(2000);
                splashImage = null;
                System.gc();
            }
            catch (Exception ex) { ; }
        }
        try
        {
            // Image 2 stays as splashImage and marks the splash as loaded. Failures of either
            // image are ignored, and the splash then stays blank.
            splashImage = loadImage(2);
            splashLoaded = true;
            splashShown = true;
            repaintBuffer();
        }
        catch (Exception ex) { ; }
        splashPending = false;
    }


    public int getExitState()
    {
        // settings.mapState turns the current key mask into the state that runGameLoop requests on
        // exit.
        return settings.mapState(getKeyState());
    }


    public void resetTimer()
    {
        // Restarts frame timing so a long blocking step, such as loading a sound, does not show up
        // as one large delta.
        lastTickMs = System.currentTimeMillis();
    }


    public int getState()
    {
        return mainState;
    }


    public void setDisplayable(Displayable displayable)
    {
        Display d = Display.getDisplay(settings);
        // Switching to the displayable already shown does nothing, not even clearing the keys.
        if (d != null && d.getCurrent() == displayable) return;
        canvasShown = displayable == this;
        if (d != null) d.setCurrent(displayable);
        // Every real switch forgets all keys: keyState 0, and releasedKeys -1 so that nothing
        // pressed on the old screen counts.
        keyState = 0;
        releasedKeys = -1;
    }


    public void changeState(int newState)
    {
        // Case 2 later overwrites this with 8, so leaving the game returns to the menu.
        returnMainState = mainState;
        // The running loop is stopped first; the states that need a loop start a new thread below.
        stopThread();
        keyState = 0;
        releasedKeys = -1;
        exitRequested = false;

        switch (newState)
        {
            case 1:
                // Entering the menu from the splash swaps the canvas's back command for ok; then
                // it shares the menu handling of case 8.
                if (backCommand != null)
                {
                    removeCommand(backCommand);
                    addCommand(okCommand);
                }
                // falls through
            case 8:
                // The menu is built later, in runGameLoop, via callSerially, which calls this
                // object's run serialized with the UI events.
                splashImage = null;
                returnToMenu = true;
                if (display != null) display.callSerially(this);
                break;
            case 2:
                // The first entry starts a new game, or calls onStartGame in trial; later entries
                // resume through onResumeGame.
                if (!gameStarted) { if (!isTrial()) startNewGame(); else onStartGame(); }
                else onResumeGame();
                returnMainState = 8;
                gameStarted = true;
                startThread();
                showGameCanvas();
                break;
            case 3:
                showHighScores();
                break;
            case 4:
                showAboutForm();
                break;
            case 5:
                showHelpForm();
                break;
            case 6:
                buildOptionsList();
                break;
            case 9:
                // Loads splash image -1 and sets mainState early so that the frame drawn at once
                // already uses state 9. It then shows the canvas and starts the loop like state 7.
                try { splashImage = loadImage(-1); }
                catch (Exception ex) { ; }
                this.mainState = newState;
                repaintBuffer();
                // falls through
            case 7:
                setDisplayable(this);
                startThread();
                break;
            default:
                break;
        }

        this.mainState = newState;
    }


    public void onStartGame()
    {
    }


    public void onResumeGame()
    {
    }


    public void tickState(long keys)
    {
        // Called from onKeyDown for every mapped key press outside the title state.
        handleSoftKeys(keys);
    }


    public void tickIdle(long keys)
    {
    }


    public void handleGameKeys(long keys)
    {
        // On the splash, any key goes to the menu once resources are loaded. In the game, 0x4000
        // (also what the ok and back commands inject) or 0x2000 requests the in-game menu.
        if (mainState == 7)
        {
            if (resourcesLoaded) requestState(1);
        }
        else if (mainState == 2 && ((keys & 1 << 14) > 0 || (keys & 1 << 13) > 0 ))
            requestState(8);
    }


    public long getKeyState()
    {
        return readKeyState();
    }


    public long readKeyState()
    {
        return keyState;
    }


    int mapKeyToMask(int code)
    {
        // Example: '5' is index 5 and yields 0x20. A code found nowhere yields 0, which keyPressed
        // treats as no game key.
        int v = 0;
        for (int i = 0; i < keyCodeMap.length; i ++)
        {
            if (code == keyCodeMap[i]) v |= powersOfTwo[i];
        }

        return v;
    }


    public void keyPressed(int keyCode)
    {
        int digit = 0;
        // Digits 0 to 9, * as 10 and # as 11 are shifted into keyBuffer four bits at a time. Any
        // other key clears the buffer first, and then a 0 nibble is shifted in.
        switch(keyCode)
        {
            case '#' : digit = 11; break;
            case '*' : digit = 10; break;
            case '0' : digit = 0; break;
            case '1' : digit = 1; break;
            case '2' : digit = 2; break;
            case '3' : digit = 3; break;
            case '4' : digit = 4; break;
            case '5' : digit = 5; break;
            case '6' : digit = 6; break;
            case '7' : digit = 7; break;
            case '8' : digit = 8; break;
            case '9' : digit = 9; break;
            default : keyBuffer = 0;
        }

        // After 1, 2, 3 the buffer holds 0x123; older nibbles fall off the top after eight keys.
        keyBuffer = keyBuffer << 4 | digit;

        // A match runs the cheat and empties the buffer, so the same sequence must be typed again
        // in full.
        for (int i = 0; i < cheatCount; i ++)
        {
            if (cheatCodes[i] == keyBuffer)
            {
                applyCheat(i);
                keyBuffer = 0;
                break;
            }
        }

        // A press sets the bits and cancels any pending release of them, so a key pressed again in
        // the same frame stays held.
        int mask = mapKeyToMask(keyCode);
        keyState |= mask;
        releasedKeys &= ~mask;
        if (mask != 0) onKeyDown(mask);
    }


    @Override
    public void keyReleased(int key) {
        // The bits are not cleared here. They leave keyState at the start of the next frame, so a
        // press and release inside one frame is still seen once.
        int synthMask = mapKeyToMask(key);
        releasedKeys |= synthMask;
        if (synthMask != 0) {
            onKeyUp(synthMask);
        }
    }


    void startThread() {
        // Each call makes a new thread the gameThread, which stops any loop still running at its
        // next check; priority 1 is Thread.MIN_PRIORITY.
        gameThread = new Thread(this);
        gameThread.setPriority(1);
        gameThread.start();
    }



    public void returnToMenu() {
        changeState(returnMainState);
    }


    public void stopThread() {
        // Does not interrupt or join. The loop notices at its next check, so at most one more
        // update may still run.
        gameThread = null;
    }


    public void quitApp() {
        stopThread();
        // settings.destroyApp(true) runs after the loop has been told to stop.
        settings.destroyApp(true);
    }


    public void onResume() {
        // The splash and state 9 loops restart at once. A paused game restarts only when no loop
        // is running, and runGameLoop then sends it to the in-game menu.
        inBackground = false;
        if (resourcesLoaded) {
            if (pausedMainState == 7 || pausedMainState == 9) {
                pausedMainState = -1;
                startThread();
            } else if (pausedMainState == 2 && gameThread == null) {
                startThread();
            }
        }
    }


    public void pauseGame() {
        try {
            // Sounds stop in every case. The loop stops and mainState is saved only once resources
            // are loaded and a state has been requested since the last pause.
            stopAllSounds();
        } catch (Exception e) { }
        if (resourcesLoaded && commandReceived) {
            stopLoop();
            pausedMainState = mainState;
            commandReceived = false;
        }
    }


    public String loadText(int id) {
        return settings.getString(id);
    }


    public void markExit() {
        gameStarted = false;
        // runGameLoop picks this up in its next frame of mainState 2 and leaves the game.
        exitRequested = true;
    }


    // -----------------------------------------------------------------------
    // Menu / canvas command handling
    // -----------------------------------------------------------------------

    public synchronized void handleCommand(Command cmd, Displayable screen) {
        // Answer "yes" (row 0) keeps the saved choice but makes sure one of sound or music is on,
        // sound by default; "no" turns both off. notifyAll then wakes askSoundOnOff.
        if (screen == menuList) {
            boolean saved = menuList.isSelected(0);
            menuList = null;
            if (!saved) {
                checkStates[0] = false;
                checkStates[1] = false;
            } else if (!checkStates[0] && !checkStates[1]) {
                checkStates[0] = true;
            }
            applyOptions(checkStates);
            notifyAll();
        } else if (screen == alert) {
            alertDone(alertReturnState);
        } else if (cmd == okCommand || cmd == backCommand) {
            // The canvas's own ok and back commands act as a press of key bit 0x4000 (16384).
            injectKeys(16384L);
        }
    }


    public void alertDone(int state) { }


    // -----------------------------------------------------------------------
    // Resource loading
    // -----------------------------------------------------------------------

    public void initResources(Settings midlet) {
        // init attaches the settings. The sound pool then starts with five slots, one prefetched
        // player at a time, eviction by deallocation, and a 1024-byte cache limit.
        init(midlet);
        this.settings = midlet;
        resizePlayerArrays(5);
        currentSoundId = -1;
        maxPrefetched = 1;
        deallocateOnEvict = true;
        cacheLimit = 0x400;
    }


    public void playSound(int mode, int id, int repeats, boolean record) {
        // A volume of 99 leaves the player's volume untouched.
        playSoundLooped(mode, id, repeats, record, 99);
    }


    public void playSoundLooped(int mode, int id, int repeats, boolean record, int volume) {
        // Mode 0 is music and needs music on; modes 1 and up are effects and need sound on; with
        // both off nothing plays. Mode -1, used for sound 160 at load, passes the first two tests
        // and needs only one of the two options on.
        if (mode == 0 && !settings.musicEnabled || mode >= 1 && !settings.soundEnabled
                || !settings.musicEnabled && !settings.soundEnabled) {
            return;
        }
        try {
            // Only one sound plays at a time, since every player is stopped before the new one
            // starts.
            stopAllSounds();
            int slot = loadSound(id);
            // activeFlags lets playerUpdate release this slot once its repeats are used up.
            activeFlags[slot] = true;
            repeatsLeft = repeats;
            // A loop count of -1 makes the player repeat without end.
            players[slot].setLoopCount(repeats);
            if (volume < 99) {
                try {
                    ((VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception exn) { }
            }
            try {
                // Rewinds a reused player; errors from players that cannot seek are ignored.
                players[slot].setMediaTime(0L);
            } catch (Exception exn) { }
            players[slot].start();
            // playCounts counts starts per slot, and prefetchPlayer evicts the slot with the
            // fewest.
            playCounts[slot]++;
            soundPlaying = true;
        } catch (Exception exn) { }
    }


    public void stopSounds(int mode) {
        // Zeroing repeatsLeft makes the stopped event that follows release the sound instead of
        // counting a repeat.
        repeatsLeft = 0;
        for (int i = 0; i < playerCount; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException mx) { }
            }
        }
        soundPlaying = false;
        currentSoundId = -1;
    }


    public void stopAllSounds() {
        stopSounds(0);
    }


    public void playerUpdate(Player player, String stateName, Object data) {
        int slot;
        if (stateName.equals("started")) {
            // On start, currentSoundId is set to the sound id stored for the player's slot, which
            // getCurrentSound then reports.
            for (slot = 0; slot < playerCount && players[slot] != player; slot++) { }
            if (slot < playerCount) {
                // currentSoundId is set only here, from the started event, so getCurrentSound
                // reports -1 until the player has reported its start.
                currentSoundId = soundIds[slot];
            }
        }
        if (stateName.equals("endOfMedia") || stateName.equals("stopped") || stateName.equals("deviceUnavailable") || stateName.equals("closed")) {
            // Players are matched by reference; an event from a player no longer in the table
            // changes only soundPlaying.
            for (slot = 0; slot < playerCount && players[slot] != player; slot++) { }
            if (slot < playerCount) {
                currentSoundId = -1;
                if (activeFlags[slot]) {
                    // A sound looping with -1 keeps its slot across endOfMedia events.
                    if (stateName.equals("endOfMedia") && repeatsLeft == -1) {
                        return;
                    }
                    // repeatsLeft holds the repeats passed to playSoundLooped, so each stop or end
                    // of media counts one down, and the sound is released only when it reaches
                    // zero or less.
                    if (--repeatsLeft > 0) {
                        return;
                    }
                    activeFlags[slot] = false;
                    releaseSound(soundIds[slot]);
                }
            }
            // soundPlaying clears on any end, stop, close or loss of the device, even for players
            // no longer in the table.
            soundPlaying = false;
        }
    }


    public int getCurrentSound() {
        return currentSoundId;
    }


    public int loadSound(int id) throws MediaException, IOException {
        // Reuses the slot already holding this id; otherwise it takes a free or new slot and
        // starts its play count at 0.
        int slot = findPlayer(id);
        if (slot == -1) {
            slot = allocatePlayer();
            soundIds[slot] = (short) id;
            playCounts[slot] = 0;
        }
        int mediaType;
        byte[] rawBytes;
        if (streams[slot] == null) {
            // A null from Settings.loadBytes falls back to trying each extension in order; the first
            // resource found fixes the media type, and an IOException follows when none exists.
            rawBytes = Settings.loadBytes(id);
            if (rawBytes == null) {
                // Try each known audio extension until one resource exists
                for (mediaType = 0; mediaType < mediaExtensions.length; mediaType++) {
                    rawBytes = Settings.readResource(Settings.resourceName(id, mediaExtensions[mediaType]));
                    if (rawBytes != null) {
                        break;
                    }
                }
                if (rawBytes == null) {
                    throw new IOException();
                }
            } else {
                // Bytes from Settings.loadBytes take their media type from
                // settings.getAudioFormat() - 3, an index into MEDIA_MIME_TYPES.
                mediaType = settings.getAudioFormat() - 3;
            }
            // cachedBytes adds up the length of every cached stream, and prefetchPlayer compares
            // it with cacheLimit.
            cachedBytes += rawBytes.length;
            streams[slot] = new ByteArrayInputStream(rawBytes);
            mediaTypes[slot] = mediaType;
        }
        // Without a mark, a ByteArrayInputStream resets to position 0, so the player reads the
        // sound from its start.
        streams[slot].reset();
        // A player is created once per slot from its cached stream, registered with this listener,
        // and reused until it is closed.
        if (players[slot] == null) {
            players[slot] = Manager.createPlayer(streams[slot], MEDIA_MIME_TYPES[mediaTypes[slot]]);
            players[slot].addPlayerListener(this);
        }
        prefetchPlayer(slot);
        // Resets the frame clock so the time spent loading is not passed to update as one delta.
        resetTimer();
        return slot;
    }


    public void releaseSound(int id) {
        int slot = findPlayer(id);
        if (slot == -1) {
            return;
        }
        try {
            currentSoundId = -1;
            releasePlayer(slot, false);
            if (streams[slot] != null) {
                streams[slot].reset();
                // The stream is rewound first so that available() equals its full length, the
                // amount that was added to cachedBytes.
                cachedBytes -= streams[slot].available();
                streams[slot] = null;
            }
            streams[slot] = null;
            soundIds[slot] = 0;
            // Only a trailing slot shrinks playerCount. A freed slot in the middle keeps soundIds
            // 0, and allocatePlayer reuses it.
            if (slot == playerCount - 1) {
                playerCount--;
            }
        } catch (Exception e) { }
    }


    private void resizePlayerArrays(int n) {
        // Keeps the first playerCount entries of every parallel array in arrays of size n; n must
        // be at least playerCount.
        Player[] oldPlayers = players;
        boolean[] oldActive = activeFlags;
        short[] oldRows = soundIds;
        short[] oldTimers = playCounts;
        InputStream[] oldStreams = streams;
        int[] oldFieldRows = mediaTypes;
        players = new Player[n];
        soundIds = new short[n];
        activeFlags = new boolean[n];
        playCounts = new short[n];
        streams = new InputStream[n];
        mediaTypes = new int[n];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, players, 0, playerCount);
            System.arraycopy(oldActive, 0, activeFlags, 0, playerCount);
            System.arraycopy(oldRows, 0, soundIds, 0, playerCount);
            System.arraycopy(oldTimers, 0, playCounts, 0, playerCount);
            System.arraycopy(oldStreams, 0, streams, 0, playerCount);
            System.arraycopy(oldFieldRows, 0, mediaTypes, 0, playerCount);
        }
        playerCapacity = n;
    }


    private int findPlayer(int id) {
        // Linear search over the used slots; -1 when no slot holds the id.
        int i = 0;
        while (i < playerCount && soundIds[i] != id) i++;
        return i < playerCount ? i : -1;
    }


    private int allocatePlayer() {
        // Returns the first slot whose id is not positive, or appends a new slot at the end.
        int i = 0;
        while (i < playerCount && soundIds[i] > 0) i++;
        if (i == playerCount) {
            // playerCapacity holds the array capacity; the arrays grow five slots at a time,
            // starting from the five set in initResources.
            if (playerCount == playerCapacity) {
                resizePlayerArrays(playerCapacity + 5);
            }
            playerCount++;
        }
        return i;
    }


    private void prefetchPlayer(int slot) {
        // Players already prefetched or started are already counted in prefetchedCount and need
        // nothing more.
        int state = players[slot].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            return;
        }
        // Free the least used players until the prefetch and memory limits allow one more
        while (prefetchedCount >= maxPrefetched || cachedBytes > cacheLimit) {
            // The victim is another live slot with the lowest playCounts among those holding
            // resources; while cachedBytes is over its limit, any live player qualifies. Example
            // with maxPrefetched 1: slot 0, prefetched and played 3 times, is released before slot
            // 1 is prefetched.
            int victim = -1;
            int minTimer = Integer.MAX_VALUE;
            for (int i = 0; i < playerCount; i++) {
                if (slot == i || players[i] == null) {
                    continue;
                }
                int st = players[i].getState();
                if ((st == Player.PREFETCHED || st == Player.STARTED || cachedBytes > cacheLimit)
                        && playCounts[i] < minTimer) {
                    victim = i;
                    minTimer = playCounts[i];
                }
            }
            // Without a victim the limits cannot be met, and the new player is left unprefetched.
            if (victim == -1) {
                return;
            }
            // deallocateOnEvict decides whether the victim is only deallocated, which keeps its cached
            // bytes, or closed, which frees them.
            releasePlayer(victim, deallocateOnEvict);
        }
        try {
            // A failed prefetch is ignored and not counted.
            players[slot].prefetch();
            prefetchedCount++;
        } catch (Exception e) { }
    }


    private void releasePlayer(int slot, boolean keepAlive) {
        int state = players[slot].getState();
        // A player holding resources leaves the prefetched count.
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            prefetchedCount--;
        }
        // While over the byte limit the player is always closed, so that its bytes can be freed.
        if (cachedBytes > cacheLimit) {
            keepAlive = false;
        }
        // keepAlive stops and deallocates, keeping the player object and its cached stream for a
        // quick restart. Otherwise the stream's bytes leave cachedBytes and the player is closed
        // and cleared.
        if (keepAlive) {
            try {
                players[slot].stop();
                players[slot].deallocate();
            } catch (Exception e) { }
        } else {
            try {
                streams[slot].reset();
                cachedBytes -= streams[slot].available();
                streams[slot] = null;
            } catch (Exception e) { }
            players[slot].close();
            players[slot] = null;
        }
        if (cachedBytes > cacheLimit && streams[slot] != null) {
            try {
                streams[slot].reset();
                cachedBytes -= streams[slot].available();
                streams[slot] = null;
            } catch (Exception e) { }
        }
    }


    public void attachResources(Settings midlet) {
        initResources(midlet);
    }


    private Image[] getMenuIcons() {
        // Images 6 to 12 are loaded once; icons that fail to load stay null. Entries 5 and 6 are
        // the unchecked and checked boxes used by setOptionChecked.
        if (menuIcons == null) {
            menuIcons = new Image[7];
            for (int i = 0; i < menuIcons.length; i++) {
                menuIcons[i] = loadMenuIcon(6 + i);
            }
        }
        return menuIcons;
    }


    protected void initUi() {
        // initGame runs first and may block on the sound question. The commands are built before
        // the forms that attach them.
        initGame();
        buildCommands();
        aboutLabel = settings.getString(2);
        settingsLabel = settings.getString(19);
        highScoresLabel = settings.getString(1);
        exitLabel = settings.getString(9);
        restartLabel = settings.getString(40);
        buildConfirmForm();
        // Credits are text 200 followed by 199 and 198 when those texts exist.
        String creditText = settings.getString(200);
        String sponsor = settings.getString(199);
        String year = settings.getString(198);
        if (sponsor != null) {
            creditText = creditText + sponsor;
        }
        if (year != null) {
            creditText = creditText + year;
        }
        buildAboutForm(creditText);
        helpLabel = settings.getString(10);
        // The help form shows text 201 followed by 42 under title 10.
        helpForm = new Form(settings.getString(10));
        appendText(helpForm, settings.getString(201) + settings.getString(42));
        helpForm.setCommandListener(this);
        helpForm.addCommand(doneCommand);
    }


    public void buildConfirmForm() {
        // One form serves both restart (title 40) and exit; commandAction retitles it to exitLabel
        // for exit and back afterwards.
        confirmForm = new Form(settings.getString(40));
        confirmForm.append(settings.getString(41));
        confirmForm.addCommand(confirmCommand);
        confirmForm.addCommand(cancelCommand);
        confirmForm.setCommandListener(this);
    }


    public void buildCommands() {
        // confirm and done share label 35 but differ in type (OK and BACK), and commandAction
        // tells them apart by identity.
        confirmCommand = new Command(settings.getString(35), Command.OK, 0);
        cancelCommand = new Command(settings.getString(12), Command.BACK, 0);
        doneCommand = new Command(settings.getString(35), Command.BACK, 0);
        menuBackCommand = new Command("", Command.BACK, 0);
    }


    public void updateMenuCommand(int state) {
        // For menu states 8 and 1, the list's back command is rebuilt with text 0 for 8 and text 9
        // for 1. Every state then goes through changeState.
        if (state == 8 || state == 1) {
            if (mainMenu != null) {
                mainMenu.removeCommand(menuBackCommand);
            }
            menuBackCommand = new Command(settings.getString(state == 1 ? 9 : 0), Command.BACK, 0);
            if (mainMenu != null) {
                mainMenu.addCommand(menuBackCommand);
            }
        }
        changeState(state);
    }


    public synchronized void buildMainMenu() {
        boolean trial = isTrial();
        mainMenu = new List(settings.getString(201), 3);
        Image[] icons = getMenuIcons();
        // The first row is text 0 while a game runs, 13 in trial and 31 otherwise; the restart row
        // follows only in trial or during a game.
        playerLabel = settings.getString(gameStarted ? 0 : trial ? 13 : 31);
        mainMenu.append(playerLabel, icons[0]);
        if (trial || gameStarted) {
            mainMenu.append(restartLabel, icons[0]);
        }
        Vector extras = getExtraItems();
        if (extras != null) {
            // Entries come in triples: label, icon, visibility mask
            for (int i = 0; i < extras.size() / 3; i++) {
                int visibility = ((Integer) extras.elementAt(i * 3 + 2)).intValue();
                // Bit 1 of the mask shows the entry before a game starts and bit 2 during one, so
                // a mask of 3 shows it in both.
                if (!gameStarted && (visibility & 1) == 1 || gameStarted && (visibility & 2) == 2) {
                    mainMenu.append((String) extras.elementAt(i * 3), (Image) extras.elementAt(i * 3 + 1));
                }
            }
        }
        // The label field objects themselves are appended, because commandAction compares the
        // selected string with them by reference.
        mainMenu.append(aboutLabel, icons[1]);
        mainMenu.append(settingsLabel, icons[2]);
        mainMenu.append(highScoresLabel, icons[3]);
        mainMenu.append(helpLabel, icons[1]);
        mainMenu.append(exitLabel, icons[4]);
        mainMenu.setCommandListener(this);
        if (extraCommand != null) {
            mainMenu.addCommand(extraCommand);
        }
        mainMenu.addCommand(menuBackCommand);
    }


    public Vector getExtraItems() {
        // Hook for extra menu rows, given as label, icon and Integer mask triples; null adds none.
        return null;
    }


    Image loadMenuIcon(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) {
            return null;
        }
    }


    public void showConfirm() {
        setDisplayable(confirmForm);
    }


    public void showHighScores() {
        // A new form is built on each call, one line per stored score, as "n. name score".
        Form form = new Form(settings.getString(1));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < settings.scoreCount; i++) {
            sb.append(i + 1);
            sb.append(". ");
            sb.append(settings.scoreNames[i]);
            sb.append(" ");
            sb.append(settings.scores[i]);
            sb.append("\n");
        }
        form.append(sb.toString());
        form.addCommand(doneCommand);
        form.setCommandListener(this);
        setDisplayable(form);
    }


    public void buildAboutForm(String content) {
        infoForm = new Form(settings.getString(2));
        appendText(infoForm, content);
        infoForm.setCommandListener(this);
        infoForm.addCommand(doneCommand);
    }


    void appendText(Form f, String text) {
        try {
            // Append failures are ignored, leaving the form without that text.
            f.append(text);
        } catch (Exception e) { }
    }


    public void showMenuScreen() {
        setDisplayable(mainMenu);
    }


    public void showGameCanvas() {
        setDisplayable(this);
    }


    public void showAboutForm() {
        // The first item is removed and appended again before the form is shown.
        Item item = infoForm.get(0);
        infoForm.delete(0);
        infoForm.append(item);
        setDisplayable(infoForm);
    }


    public void showHelpForm() {
        setDisplayable(helpForm);
    }


    public void buildOptionsList() {
        // Rows are appended in option index order, so each list index equals the checkStates index
        // that setOptionChecked and getOption use.
        optionsList = new List(settings.getString(19), 3);
        if (soundOptionIndex != -1) {
            optionsList.append(settings.getString(3), null);
        }
        if (musicOptionIndex != -1) {
            optionsList.append(settings.getString(4), null);
        }
        if (vibrationOptionIndex != -1) {
            optionsList.append(settings.getString(5), null);
        }
        if (flashOptionIndex != -1) {
            optionsList.append(settings.getString(6), null);
        }
        if (extraOptions != null) {
            for (int i = 0; i < extraOptions.length; i++) {
                optionsList.append(extraOptions[i], null);
            }
        }
        optionsList.setCommandListener(this);
        optionsList.addCommand(doneCommand);
        // Setting every option again gives each row its checkbox icon.
        applyOptions(checkStates);
        setDisplayable(optionsList);
    }


    public void setOptionChecked(int id, boolean checked) {
        // The list keeps its row text, and the row icon shows icon 6 when checked and icon 5 when
        // not.
        setOption(id, checked);
        if (optionsList != null) {
            optionsList.set(id, optionsList.getString(id), getMenuIcons()[checked ? 6 : 5]);
        }
    }


    public void onMenuItem(String label) { }


    @Override
    public void commandAction(Command cmd, Displayable screen) {
        // handleCommand runs first, for the sound question, alerts and the canvas commands.
        handleCommand(cmd, screen);
        if (screen == mainMenu) {
            // selectedLabel remembers the chosen main-menu row, so the confirm form later knows
            // that it is confirming exit.
            selectedLabel = mainMenu.getString(mainMenu.getSelectedIndex());
        }

        // Exit, or back from the menu before any game has started (outside the splash), asks for
        // confirmation on the shared form.
        if (screen == mainMenu && selectedLabel == exitLabel
                || cmd == menuBackCommand && !gameStarted && mainState != 7) {
            returnMainState = mainState;
            selectedLabel = exitLabel;
            confirmForm.setTitle(exitLabel);
            setDisplayable(confirmForm);
        } else if (screen == confirmForm && selectedLabel == exitLabel) {
            // Confirming exit quits. Cancelling goes back to the state left and restores the
            // form's restart title.
            if (cmd == confirmCommand) {
                quitApp();
            } else {
                changeState(returnMainState);
                confirmForm.setTitle(settings.getString(40));
            }
        } else if (cmd == doneCommand || cmd == cancelCommand) {
            // Done or cancel return to the state left, through a worker thread.
            startAction(returnMainState);
        } else {
            if (cmd == confirmCommand) {
                // Confirm on the restart form marks the game started and enters it; confirm on any
                // other screen requests the menu.
                if (screen == confirmForm) {
                    onCardsShown();
                    gameStarted = true;
                    startAction(2);
                } else {
                    changeState(1);
                }
            }
            if (screen == optionsList) {
                int index = optionsList.getSelectedIndex();
                // Selecting a row of the options list toggles that option and its icon.
                if (cmd == List.SELECT_COMMAND) {
                    setOptionChecked(index, !getOption(index));
                }
            } else if (screen == mainMenu) {
                // Back reaching here without a game means mainState is 7, since the earlier branch
                // handles the other case; it resumes a game or quits.
                if (cmd == menuBackCommand) {
                    if (gameStarted) {
                        startAction(2);
                    } else {
                        quitApp();
                    }
                } else {
                    String label = mainMenu.getString(mainMenu.getSelectedIndex());
                    // Labels are compared by reference with the strings buildMainMenu appended;
                    // rows from getExtraItems go to onMenuItem.
                    if (label == playerLabel) {
                        startAction(2);
                    } else if (label == restartLabel) {
                        returnMainState = 1;
                        showConfirm();
                    } else if (label == aboutLabel) {
                        startAction(4);
                    } else if (label == highScoresLabel) {
                        startAction(3);
                    } else if (label == helpLabel) {
                        startAction(5);
                    } else if (label == settingsLabel) {
                        startAction(6);
                    } else if (label == exitLabel) {
                        quitApp();
                    } else {
                        onMenuItem(label);
                    }
                }
            }
        }
    }


    void startAction(int action) {
        // A new action waits until the last action thread has taken its own.
        while (actionThread != null) { try { Thread.sleep(5L); } catch (Exception e) { } }
        // The state change runs on its own thread, so commandAction returns at once while
        // changeState does its work.
        pendingAction = action;
        actionThread = new Thread(this);
        actionThread.start();
    }


    @Override
    public void run() {
        // Both the frame loop and one-shot actions run through this method. A thread counts as an
        // action only if it is the current actionThread, which it clears right after reading
        // pendingAction so that the next startAction can go ahead.
        if (Thread.currentThread() == actionThread) {
            int action = pendingAction;
            actionThread = null;
            changeState(action);
        } else {
            runGameLoop();
        }
    }


    // -----------------------------------------------------------------------
    // Entry helpers
    // -----------------------------------------------------------------------

    public void loadResources(Settings midlet) {
        // Entry point used by startGame to set up settings and the sound pool.
        attachResources(midlet);
    }


    public void startGame(Settings midlet) throws IOException {
        // 12 frames per second; state 7 then shows the canvas and starts the splash loop.
        loadResources(midlet);
        setFrameRate(12);
        requestState(7);
    }


    public boolean isTrial() {
        // Hook; when true, changeState(2) calls onStartGame instead of startNewGame, and the menu
        // adds restart.
        return false;
    }


    public int measureMenuWidth(int textId, int maxId) {
        int maxPx = 0;
        for (int id = textId; id <= maxId; id++) {
            int px = textWidth(loadText(id));
            // Text 41, the yes or no question, is measured with answer 388 appended. Stage names
            // (from 365) get their number and a space in front, as paintMenuPanel draws them.
            if (textId == 41) {
                px += textWidth(" " + loadText(388));
            } else if (textId == 365) {
                px += textWidth((id - textId + 1) + " ");
            }
            if (px > maxPx) {
                maxPx = px;
            }
        }
        // Round up to whole 16px tiles plus one border tile on each side
        int tiles = maxPx / 16;
        if (maxPx % 16 != 0) {
            tiles++;
        }
        tiles += 2;
        // Example: a widest entry of 100 px is 7 tiles after rounding up, plus 2 gives 144. 50 px
        // gives 6 tiles (96), which the minimum raises to 128.
        return Math.max(tiles * 16, 128);
    }


    public void layoutMenu(int mode) {
        if (layoutMode == mode) {
            return;
        }
        layoutMode = mode;
        int rows;
        int cols;
        switch (mode) {
            case 0: {
                // Full-screen panel: 320 / 16 = 20 rows by 240 / 16 = 15 columns.
                rows = screenHeight / 16;
                cols = screenWidth / 16;
                menuPanelWidth = cols * 16;
                menuPanelX = 0;
                break;
            }
            case 1:
            case 2: {
                // Main menus add 32 px to the measured width. The panel starts just off the left
                // edge, at -width - 1, and processInput slides it in.
                menuPanelWidth = measureMenuWidth(221, 230) + 32;
                rows = 7;
                cols = menuPanelWidth / 16;
                menuPanelX = -menuPanelWidth - 1;
                menuInPlace = false;
                break;
            }
            case 3: {
                menuPanelWidth = measureMenuWidth(365, 365 + maxUnlockedLevel);
                rows = 7;
                cols = menuPanelWidth / 16;
                menuPanelX = -menuPanelWidth - 1;
                menuInPlace = false;
                break;
            }
            case 4: {
                menuPanelWidth = measureMenuWidth(382, 385);
                rows = 7;
                cols = menuPanelWidth / 16;
                menuPanelX = -menuPanelWidth - 1;
                menuInPlace = false;
                break;
            }
            case 5: {
                // The yes or no panel adds 16 px and is one row shorter.
                menuPanelWidth = measureMenuWidth(41, 41) + 16;
                rows = 6;
                cols = menuPanelWidth / 16;
                menuPanelX = -menuPanelWidth - 1;
                menuInPlace = false;
                break;
            }
            default: {
                rows = 0;
                cols = 0;
                break;
            }
        }
        menuPanel = new Panel(cols, rows, menuTileImage, 16, 16);
        // Every panel except the full-screen one sits at y 170.
        menuPanel.setPosition(menuPanelX, mode != 0 ? 170 : 0);
        // A panel narrower than the screen less 10 px stops at x 10; wider ones are centred.
        if (menuPanel.getWidth() + 10 < screenWidth) {
            menuTargetX = 10;
        } else {
            menuTargetX = screenWidth - menuPanel.getWidth() >> 1;
        }
        // Frame tiles: corners and edges around a filled centre
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Tile ids: 3, 5, 4 across the top row, 8, 9, 6 across middle rows, and 1, 7, 2
                // across the bottom.
                if (y == 0) {
                    menuPanel.setCell(x, y,
                        x == 0 ? 3 : (x == cols - 1 ? 4 : 5));
                } else if (y == rows - 1) {
                    menuPanel.setCell(x, y,
                        x == 0 ? 1 : (x == cols - 1 ? 2 : 7));
                } else {
                    menuPanel.setCell(x, y,
                        x == 0 ? 8 : (x == cols - 1 ? 6 : 9));
                }
            }
        }
    }


	public void setMenu(int menu)
	{
		// drop the cached wrapped text of the stage menu
		this.flags &= 0xf0ffffff;
		// Clearing bit 28 as well forces paintMenuPanel to re-wrap the stage text, since messageLines may
		// now hold lines of another entry.
		this.flags &= 0xefffffff;
		// wait until no other menu rebuild is running
		while((this.flags & 4) != 0) { try { Thread.sleep(5L); } catch(Exception e) { } }
		this.flags |= 4;
		// State 7 is left alone so that a menu change does not go through setGameState from that
		// state.
		if(state != 7)
		{
			setGameState(0);
		}
		// prevMenuType keeps the menu being left. The new entry list is rebuilt from scratch, with
		// the cursor on its first entry.
		this.prevMenuType = menuType;
		menuType = menu; menuEntryIds = null; menuItem = 0;
		if(menuType == 0 || menuType == 1)
		{
			caption = loadText(394);
			layoutMenu(1);
			// The in-game menu (1) puts entry 228 first, which shifts the ten shared entries down
			// one place.
			int additional = menu == 1 ? 1 : 0;
			menuEntryIds = new int[10 + additional];
			if(menu == 1){ menuEntryIds[0] = 228; }
			try
			{
				menuEntryIds[additional + 0] = 222;
				menuEntryIds[additional + 1] = 223;
				menuEntryIds[additional + 2] = 221;
				menuEntryIds[additional + 3] = 229;
				menuEntryIds[additional + 4] = 225;
				menuEntryIds[additional + 5] = 224;
				menuEntryIds[additional + 6] = 230;
				menuEntryIds[additional + 7] = 226;
				menuEntryIds[additional + 8] = 10;
				menuEntryIds[additional + 9] = 227;
			}
			catch(RuntimeException re)
			{
				re.printStackTrace();
			}
		}
		else if(menuType == 2)
		{
			caption = loadText(395);
			layoutMenu(2);
			boolean platform = true;
			// With platform true this is 2 + 1 + 1 = 4 entries: sound 3, music 4, reset 393 and
			// back 12.
			menuEntryIds = new int[(platform ? 1 : 0) * 2 + 1 + 1];
			int y = 0;
			if(platform) { menuEntryIds[y++] = 3;
			menuEntryIds[y++] = 4; }
			menuEntryIds[y] = 393;
			// Entry 393 is pre-wrapped into messageLines when it is wider than the screen less 20
			// pixels; paintMenuPanel then draws its first two lines from that vector.
			if(textWidth(loadText(393)) > screenWidth - 20) { wrapText(loadText(393), screenWidth - 20, messageLines); }
			menuEntryIds[y + 1] = 12;
		}
		else if(menuType == 3)
		{
			caption = loadText(396);
            
			layoutMenu(3);
            
			// One slot per unlocked stage from 0 to maxUnlockedLevel, plus a trailing back entry 12;
			// with maxUnlockedLevel 2 the array is {365, 366, 367, 12}.
			menuEntryIds = new int[maxUnlockedLevel + 2];
			for(int j = 0; j < maxUnlockedLevel + 1; j++)
			{
				menuEntryIds[j] = j + 365;
			}
			menuEntryIds[maxUnlockedLevel + 1] = 12;
		}
		else if(menuType == 4)
		{
			caption = loadText(397);
			layoutMenu(4);
			menuEntryIds = new int[5];
 			menuEntryIds[0] = 382;
			menuEntryIds[1] = 383;
			menuEntryIds[2] = 384;
			menuEntryIds[3] = 385;
			menuEntryIds[4] = 12;
		}
		else if(menuType == 5)
		{
			// The yes or no menu has no caption, and its answer starts at "no".
			caption = null;
			confirmYes = false;
			layoutMenu(5);
            
			menuEntryIds = new int[1];
			menuEntryIds[0] = 41;
		}
		// A new menu must slide in again before it accepts input.
		menuInPlace = false;
		// Clears bit 4 so that a waiting setMenu on another thread can go ahead.
		this.flags &= ~4;
	}


	public void paintMenuPanel(Graphics g)
	{
		if(menuEntryIds == null)
		{
			// A menu used before any setMenu is built here, in-game or main depending on
			// gameInProgress.
			setMenu(gameInProgress ? 1 : 0);
		}
		menuPanel.paint(g);
		g.setColor(0xffffff);
		int yOff = 0;
		if(caption != null)
		{
			// A caption at y 186 pushes the entry text and arrows down by 24 px.
			drawText(g, caption, menuPanelX + (menuPanelWidth >> 1), 186, 1);
			yOff = 24;
		}
        
		// The clip shows one 12 by 12 cell of arrowImage, the third cell here (offset 24) above
		// the entry.
		g.setClip(menuPanelX + (menuPanelWidth >> 1) - 6, 187 + yOff, 12, 12);
		g.drawImage(arrowImage, menuPanelX + (menuPanelWidth >> 1) - 6 - 24, 187 + yOff, 0);
		if(menuEntryIds[menuItem] == 3)
		{
			// Toggle entries show their state after a colon: text 7 when on, text 8 when off.
			drawText(g, (new StringBuffer()).append(loadText(3)).append(": ").append(loadText(settings.soundEnabled ? 7 : 8)).toString(), menuPanelX + (menuPanelWidth >> 1), 202 + yOff, 1);
		}
		else
		if(menuEntryIds[menuItem] == 4)
		{
			drawText(g, (new StringBuffer()).append(loadText(4)).append(": ").append(loadText(settings.musicEnabled ? 7 : 8)).toString(), menuPanelX + (menuPanelWidth >> 1), 202 + yOff, 1);
		}
		else
		if(menuEntryIds[menuItem] == 5)
		{
			drawText(g, (new StringBuffer()).append(loadText(5)).append(": ").append(loadText(settings.vibrationEnabled ? 7 : 8)).toString(), menuPanelX + (menuPanelWidth >> 1), 202 + yOff, 1);
		}
		else
		if(menuEntryIds[menuItem] == 41)
		{
			// Question and answer share one line when it is narrower than the screen less 32 px;
			// otherwise they take two lines, 24 px apart.
			if(textWidth((new StringBuffer()).append(loadText(41)).append(" ").append(loadText(confirmYes ? 388 : 389)).toString()) < screenWidth - 32) { drawText(g, (new StringBuffer()).append(loadText(41)).append(" ").append(loadText(confirmYes ? 388 : 389)).toString(), menuPanelX + menuPanelWidth / 2, 202 + yOff, 1); }
			else
			{
				yOff += 6;
				drawText(g, loadText(41), menuPanelX + (menuPanelWidth >> 1), 190 + yOff, 1);
				yOff += 24;
				drawText(g, loadText(confirmYes ? 388 : 389), menuPanelX + (menuPanelWidth >> 1), 190 + yOff, 1);
				yOff -= 6;
			}
		}
		else if(menuType == 3)
		{
			// The last stage entry is back (12) and is drawn as plain text.
			if(menuItem == menuEntryIds.length - 1)
			{
				drawText(g, loadText(menuEntryIds[menuItem]), menuPanelX + (menuPanelWidth >> 1), 202 + yOff, 1);
			}
			else
			{
				g.setColor(0xffffff);
				// bits 24-27 remember which entry the wrapped lines belong to, bit 28 marks them valid
				if((flags & 0x10000000) == 0 || (flags & 0xf000000) >> 24 != menuItem)
				{
					wrapText((new StringBuffer()).append(menuItem + 1).append(" ").append(loadText(menuEntryIds[menuItem])).toString(), screenWidth, messageLines);
					flags |= 0x10000000;
					flags &= 0xf0ffffff;
					flags |= menuItem << 24 & 0xf000000;
				}
				int nl = messageLines.size();
				for(int i = 0; i < nl; i++)
				{
					drawText(g, (String)messageLines.elementAt(i), menuPanelX + (menuPanelWidth >> 1), 202 + yOff, 1);
					if(i < nl - 1) { yOff += 24; }
				}
			}
		}
		else
		if(menuEntryIds[menuItem] == 393 && textWidth(loadText(menuEntryIds[menuItem])) > screenWidth - 20)
		{
			yOff += 12;
			drawText(g, (String)messageLines.elementAt(0), menuPanelX + (menuPanelWidth >> 1), 190 + yOff, 1);
			yOff += 24;
			drawText(g, (String)messageLines.elementAt(1), menuPanelX + (menuPanelWidth >> 1), 190 + yOff, 1);
			yOff -= 12;
		}
		else
		{
			drawText(g, loadText(menuEntryIds[menuItem]), menuPanelX + (menuPanelWidth >> 1), 202 + yOff, 1);
		}
		g.setClip(menuPanelX + (menuPanelWidth >> 1) - 6, 229 + yOff, 12, 12);
		// The fourth cell of arrowImage (offset 36), below the entry.
		g.drawImage(arrowImage, menuPanelX + (menuPanelWidth >> 1) - 6 - 36, 229 + yOff, 0);
		// Sub-menus also show the scroll arrow in the bottom right.
		if(menuType == 3 || menuType == 2
				|| menuType == 5 || menuType == 4)
		{
			drawScrollArrow(g);
		}
	}


	public void stopLoop()
	{
		stopThread();
		// The loop stops at its next check, and the loading screen is dropped.
		loading = false;
	}


    public void finishTransition()
    {
		// A closing curtain is forced shut and updateTransition runs once, so the action it
		// triggers happens now; any other transition is simply dropped.
		if(transitionState == 0)
		{
			debugTrace += " BC ";
			transitionY = screenHeight / 2 - 8;
			updateTransition();
		}
		transitionState = -1;
    }


	public void hideNotify()
	{
        // Bit 8 of flags makes the notification a no-op.
        if((flags & 0x100) != 0) { return; }
		hidden = true;
		// With notifySuspended set only the hidden flag is recorded; sounds and the game keep running.
		if(notifySuspended) 
		{ 
			return; 
		}
		debugTrace += " HN ";
		inBackground = true;
		debugTrace += String.valueOf(state);
		// Outside the splash, a running transition is completed unless bit 0x80 shows that
		// updateTransition is already running from update.
		if (getState() != 7 && (flags & 0x80) == 0) 
		{
			debugTrace += " HN ";
			finishTransition();
		}
		// With music on, the inner state decides which hook runs; state 7 releases title sound
		// 160.
		if ( settings.musicEnabled )
		{
			switch (state)
			{
				case 0:
				case 5:
				case 6:
				case 9:
					releaseExtras();
					break;
				case 1:
				case 2:
				case 8:
					onMenuClose();
					break;
				case 3:
					resetExtras();
					break;
				case 7:
					releaseSound(160);
                    break;
			}
		}
		if(settings.musicEnabled)
		{
			// The sound still marked current is released, freeing its player and cached bytes.
			if(getCurrentSound() != -1)
			{
				releaseSound(getCurrentSound());
			}
		}
		// pauseGame stops sounds and, when allowed, the loop; loading is cleared so the next frame
		// does not show the loading screen.
		pauseGame();
		loading = false;
	}


	public void showNotify()
	{
        if((flags & 0x100) != 0) { return; }
		// Mirrors hideNotify: when its hide was only recorded, nothing is resumed.
		if(notifySuspended) { return; }
		onResume();
	}


	//general menu buttons pressed handling
	public void processInput()
	{
        // Marks that menu input has been handled; from then on updateTitleScreen only animates the
        // intro when forced.
        flags |= 8;
		long keys = getKeyState();
		// Both counters at -1 hide the loading bar in drawTitleBackground.
		loadTickTotal = -1;
		loadTicks = -1;
		// No input is taken while setGameState runs on another thread.
		if(changingState) { return; }
		inMenu = true;
		// The menu loop sound 161 is restarted unless it is already playing.
		if(getCurrentSound() != 161)
		{
            playSound(0, 161, -1, true);
		}
		debugMode = false;
		focusLost = false;

		// Navigation needs the panel in place, no transition running and keyReady set; keyReady is
		// cleared here so one press moves only one step.
		if(transitionState == -1 && menuInPlace && ((keys & 0x80000) != 0 || (keys & 0x20000) != 0 || (keys & 0x100) != 0 || (keys & 0x40) != 0) && keyReady)
		{
			keyReady = false;
			menuItem++;
			if(menuType == 5)
			{
				// Menu 5 has one entry, so moving up or down flips the yes or no choice held in
				// confirmYes.
				confirmYes = !confirmYes;
			}
			if(state != 7 && getCurrentSound() != 161 && getCurrentSound() != 166 && getCurrentSound() != 167 && getCurrentSound() != 168 && !inBackground)
			{
				playSound(0, 161, -1, true);
			}
			if(!inBackground)
			{
				playSound(1, 181, 1, true);
			}
		}
		if(transitionState == -1 && menuInPlace && ((keys & 0x40000) != 0 || (keys & 0x10000) != 0 || (keys & 0x4) != 0 || (keys & 0x10) != 0) && keyReady)
		{
			keyReady = false;
			menuItem--;
			if(menuType == 5)
			{
				confirmYes = !confirmYes;
			}
			if(!inBackground && state != 7 && getCurrentSound() != 161 && getCurrentSound() != 166 && getCurrentSound() != 167 && getCurrentSound() != 168)
			{
				playSound(0, 161, -1, true);
				autoDell = true;
			}
			if(!inBackground)
			{
				playSound(1, 181, 1, true);
			}
		}
		if(menuItem < 0)
		{
			// Wraps from the first entry to the last and back; with 4 entries, -1 becomes 3.
			menuItem = (byte)(menuEntryIds.length - 1);
		}
		else
		if(menuItem >= menuEntryIds.length)
		{
			menuItem = 0;
		}
		// slide the menu panel into place before it accepts input
		if(!menuInPlace)
		{
			// Slides 15 px per frame and clamps at menuTargetX; a 144 px panel moving from -145 to
			// 10 takes 11 frames.
			if(menuPanelX < menuTargetX)
			{
				menuPanelX += 15;
				if(menuPanelX > menuTargetX) { menuPanelX = menuTargetX; }
				menuPanel.setPosition(menuPanelX, 170);
			}
			menuInPlace = menuPanelX == menuTargetX;
			// menuPosY must also reach 220, in 8 px steps, before the menu counts as in place.
			if(menuPosY < 220)
			{
				menuPosY += 8;
				if(menuPosY < 220) { menuInPlace = false; }
			}
		}
		// The first key test is not gated by keyReady, so that key confirms on every frame it is
		// reported.
		if(transitionState == -1 && ((keys & 0x100000) != 0 || (keys & 0x20) != 0 && keyReady))
		{
			keyReady = false;
			if(!inBackground)
			{
				playSound(1, 182, 1, true);
			}
			// A confirm while the panel is still sliding snaps it into place instead of selecting.
			if(menuInPlace)
			{
				if(menuType == 0 || menuType == 1)
				{
					switch(menuEntryIds[menuItem])
					{
						case 221:
							if(menuType == 1)
							{
								confirmEntryId = menuEntryIds[menuItem];
								// Selections that need confirming store their entry in confirmEntryId and
								// open the yes or no menu 5, which acts on confirmEntryId.
								setMenu(5);
							}
							else
							{
								// Starting a game sets its mode and closes the curtain;
								// updateTransition starts the round once it is shut.
								gameMode = 0;
								savedGameMode = gameMode;
								transitionY = -8;
								transitionState = 0;
								returnState = 3;
								gameInProgress = true;
							}
							break;

						case 222:
							confirmEntryId = menuEntryIds[menuItem];
							setMenu(3);
							break;

						case 223:
							if(menuType == 1)
							{
								confirmEntryId = menuEntryIds[menuItem];
								setMenu(5);
							}
							else
							{
								gameMode = 2;
								savedGameMode = gameMode;
								transitionY = -8;
								transitionState = 0;
								returnState = 3;
								gameInProgress = true;
							}
							break;

						case 224:
							// returnState 0 marks the menu as the state that training returns to.
							returnState = 0;
							setMenu(4);
							break;

						case 225:
							openInfoPages();
							break;

						case 226:
							// Credits are texts 200 and 199 joined by a backslash, which wrapText
							// treats as a line break, shown as a scroll list in state 5.
							layoutMenu(0);
							wrapText((new StringBuffer()).append(loadText(200)).append("\\").append(loadText(199)).toString(), 185, textLines);
							setGameState(5);
							firstVisibleLine = 0;
							break;

						case 227:
							confirmEntryId = menuEntryIds[menuItem];
							setMenu(5);
							break;
						case 228:
							//Resume
							if(gameMode == 3 && previousState == 1)
							{
								tutorialPage = savedTutorialPage;
								transitionY = screenHeight / 2 - 32 - 8;
								transitionState = 2;
							}
							gameMode = savedGameMode;
							setGameState(previousState);
							break;
						case 229:
							setMenu(2);
							break;
						case 230:
							showRecords(0);
							setGameState(9);
							break;
						case 10:
							layoutMenu(0);
							wrapText((new StringBuffer()).append(loadText(201)).append("\\").append(loadText(42)).toString(), 185, textLines);
							setGameState(5);
							firstVisibleLine = 0;
							break;
					}
				}
				else if(menuType == 2)
				{
					switch(menuEntryIds[menuItem])
					{
						case 3:
							// Sound is stopped and released before the option is toggled, then
							// reloaded through onMenuOpen, prepareExtras and refreshExtras.
							if(settings.soundEnabled || settings.musicEnabled)
							{
								stopAllSounds();
								resetExtras();
								onMenuClose();
								releaseExtras();
							}
							// menuItem doubles as the option index: sound is row 0 and music row 1
							// of menu 2, the same as their checkStates slots.
							setOptionChecked(menuItem, !settings.soundEnabled);
							onMenuOpen();
							prepareExtras();
							refreshExtras();
							saveOptions();
							break;

						case 4:
							if(settings.soundEnabled || settings.musicEnabled)
							{
								stopAllSounds();
								resetExtras();
								onMenuClose();
								releaseExtras();
							}

							setOptionChecked(menuItem, !settings.musicEnabled);
							onMenuOpen();
							refreshExtras();
							prepareExtras();
							if(settings.musicEnabled)
							{
								playSound(0, 161, -1, true);
								autoDell = true;
							}
							saveOptions();
							break;

						case 5:
							// Vibration is row 2 of this menu, which setOption matches only if
							// vibrationOptionIndex is 2.
							setOptionChecked(menuItem, !settings.vibrationEnabled);
							saveOptions();
							break;

						case 12:
							setMenu(gameInProgress ? 1 : 0);
							break;
						case 393:
							confirmEntryId = menuEntryIds[menuItem];
							setMenu(5);
							break;
					}
				}
				else if(menuType == 4)
				{
					// Training texts 382 to 385 are the only entries here besides back.
					if(menuEntryIds[menuItem] >= 382 && menuEntryIds[menuItem] <= 385)
					{
						transitionY = -8;
						transitionState = 0;
						savedTutorialPage = tutorialPage;
						gameMode = 3;
						// Training entries 382 to 385 map to tutorialPage 11 to 14; the previous
						// page and difficulty are kept so resume can restore them.
						tutorialPage = menuEntryIds[menuItem] - 382 + 11;
						// Bit 5 marks that training was entered from the menu; requestState
						// clears it and restores tutorialPage.
						flags |= 0x20;
					}
					else
					if(menuEntryIds[menuItem] == 12)
					{
						setMenu(gameInProgress ? 1 : 0);
					}
				}
				else
				if(menuType == 3)
				{
					if(menuEntryIds[menuItem] != 12)
					{
						// The stage index is the row number. During a game, changing stage must be
						// confirmed first.
						chosenStage = menuItem;
						if(gameInProgress)
						{
							setMenu(5);
						}
						else
						{
							transitionY = -8;
							transitionState = 0;
							gameMode = 1;
							savedGameMode = gameMode;
							returnState = 2;
							// levelNumber holds the index, and nextLevel raises it by one when the
							// round starts, so row 0 plays level 1.
							levelNumber = chosenStage;
							gameInProgress = true;
						}
					}
					else
					if(menuEntryIds[menuItem] == 12)
					{
						setMenu(gameInProgress ? 1 : 0);
					}
				}
				else if(menuType == 5)
				{
					if(confirmYes)
					{
						switch(confirmEntryId)
						{
							case 221:
								gameMode = 0;
								savedGameMode = gameMode;
								transitionY = -8;
								transitionState = 0;
								returnState = 3;
								gameInProgress = true;
							break;
							case 223:
								gameMode = 2;
								savedGameMode = gameMode;
								transitionY = -8;
								transitionState = 0;
								returnState = 3;
								gameInProgress = true;
							break;
							case 222:
								transitionY = -8;
								transitionState = 0;
								gameMode = 1;
								savedGameMode = gameMode;
								returnState = 2;
								levelNumber = chosenStage;
								gameInProgress = true;
							break;
							// Clearing the records also resets the options, then saves them and
							// returns to the main menu.
							case 393:
								clearRecords();
								saveOptions();
								setMenu(0);
							break;
							case 227:
								totalScore = 0;
								if(getCurrentSound() != -1) { stopAllSounds(); }
								// Quitting stops every sound, then ends the application through
								// stopGame.
								stopGame();
							break;
						}
					}
					else
					{
						setMenu(gameInProgress ? 1 : 0);
					}
				}
			}
			else
			{
				menuInPlace = true;
				menuPanelX = menuTargetX;
				menuPanel.setPosition(menuPanelX, 170);
				menuPosY = 220;
			}
		}
		else
		if(transitionState == -1 && (keys & 0x4000) != 0 && (menuType == 3 || menuType == 2
				|| menuType == 4 || menuType == 5))
		{
			setMenu(gameInProgress ? 1 : 0);
		}
		// Confirm (0x100000) and the navigation bits 0x70054 (0x40000, 0x20000, 0x10000, 0x40,
		// 0x10 and 0x4) are released at the next frame, so holding them acts once.
		releasedKeys |= 0x100000L;
		releasedKeys |= 0x70054L;
	}


	public void setGameState(int newState)
	{
		if((flags & 0x100) != 0) { return; }
		// wait until no other state change is running
		while((flags & 2) != 0) { try { Thread.sleep(5L); } catch(Exception e) { } }
		// Bit 2 makes any other caller wait until this change is complete.
		flags |= 2;
		changingState = true;
		// Entering state 1 at any time, or state 2 straight from the menu with no transition
		// running, begins with the curtain opening.
		if(transitionState == -1 && state == 0 && newState == 2 || newState == 1)
		{
			transitionState = 1;
		}
		state = newState;
		if(state == 0)
		{
			menuItem = 0;
		}
		// Resources are loaded once, on the first entry into states 1, 2 or 3; loading is held
		// true while they load.
		if((state == 1 || state == 2 || state == 3) && !gameAssetsLoaded)
		{
			loadTicks = 0;
			loadTickTotal = 19;
			loading = true;
			loadScreenAssets();
			loadBoardAssets();
			if (!gameLoaded) try { loadGameAssets(); } catch (IOException e) { }
			loading = false;
			gameAssetsLoaded = true;
		}
		if(state == 1 || state == 2)
		{
			// Entering either dialogue state runs the onMenuOpen hook.
			onMenuOpen();
		}
		if(state == 3)
		{
			refreshExtras();
		}
		if(state == 0 || state == 6)
		{
			prepareExtras();
		}
		if(state == 0)
		{
			// Main menus rebuild layout 1 unless it is already built. Options and stage select
			// restore their own layouts, and the yes or no and training menus keep whatever is
			// there.
			if(menuType != 0 && menuType != 1 || layoutMode == 1)
			{
				if(menuType == 2 && layoutMode != 2)
				{
					layoutMenu(2);
				}
				else if(menuType == 3 && layoutMode != 3)
				{
					layoutMenu(3);
				}
			}
			else
			{
				layoutMenu(1);
			}
		}
		if(state == 2)
		{
			// Stage dialogue uses id levelNumber - 1 and tutorial dialogue uses tutorialPage; both
			// replace the opening set above with the partial one.
			transitionState = 2;
			dialogueStep = 0;
			advanceDialogue(false, levelNumber - 1);
		}
		if(state == 1)
		{
			transitionState = 2;
			dialogueStep = 0;
			advanceDialogue(false, tutorialPage);
		}
		if((state == 6 || state == 5 || state == 8 || state == 9) && layoutMode != 0)
		{
			// Text, info and records screens use the full-screen panel.
			layoutMenu(0);
		}
		if(state == 9 && notifySuspended)
		{
			notifySuspended = false;
		}
		changingState = false;
		flags &= ~2;
	}


	public void handleSoftKeys(long keys)
	{
		// Only in play-related states and never on the title.
		if(state != 7 && state != 5 && state != 8 && state != 6 && getState() != 7)
		{
			if(((keys & 0x4000L) != 0L || (keys & 0x2000L) != 0L) && !inBackground)
			{
				debugTrace += "rk ";
				finishTransition();
			}
			// From level 11, the soft key during the stage dialogue goes straight to
			// handleGameKeys.
			if(gameMode == 1 && levelNumber >= 11 && ((keys & 0x4000L) != 0L || (keys & 0x2000L) != 0L) && state == 2)
			{
				handleGameKeys(keys);
				return;
			}
			// During play, in phase 2 or 1 whose hint (seenFlags bit 1 or 2) is not yet set, the
			// soft key opens the in-game menu at its first entry.
			if(getState() == 2 && inputEnabled && state != 7 && state != 3 && !inMenu
					&& (playPhase == 2 && (seenFlags & 1) == 0 || playPhase == 1 && (seenFlags & 2) == 0)
					&& ((keys & 0x4000L) != 0L || (keys & 0x2000L) != 0L))
			{
				menuItem = 0;
				requestState(8);
			}
			else if(inputEnabled && state != 7)
			{
				handleGameKeys(keys);
			}
		}
	}


	public void requestState(int command)
	{
		if((flags & 0x100) != 0) { return; }
		int mode = getState();
		// Marks that a state was requested, which pauseGame needs before it saves the state.
		commandReceived = true;
		// Ignored in menu state while bit 0x4000 is held.
		if(state == 0 && (getKeyState() & 0x4000L) != 0L)
		{
			return;
		}
		// A menu request (8) while the inner state is 0, 7 or another unlisted state goes straight
		// to mainState 2.
		if(state != 3 && state != 2 && state != 6 && state != 9 && state != 1 && state != 5 && state != 8 && command == 8)
		{
			updateMenuCommand(2);
			return;
		}
		// Requests 1, 8 and 3 are handled inside the canvas: the inner menu or records are set up,
		// and the shell then goes to mainState 2.
		if(command == 1 || command == 8 || command == 3)
		{
			if(mode != command)
			{
				if(command == 1)
				{
					setMenu(0);
					if(mode == 7)
					{
						// Coming from the splash, the inner state becomes 7, the title.
						setGameState(7);
					}
					gameMode = -1;
				}
				else if(command == 8)
				{
					// previousState records a play state for resume. From tutorial state 1 it is
					// kept unless the training was entered from the menu, in which case the saved
					// page comes back instead.
					if(state != 0 && state != 6 && state != 5 && state != 1 && state != 8 && state != 9)
					{
						previousState = state;
					}
					else if(gameInProgress && state == 1)
					{
						if(showingTutorial)
						{
							previousState = state;
						}
						else if((flags & 0x20) == 0)
						{
							previousState = state;
						}
						else
						{
							flags &= ~0x20;
							tutorialPage = savedTutorialPage;
						}
					}
					setMenu(gameInProgress ? 1 : 0);
				}
				else if(command == 3)
				{
					showRecords(gameMode);
					setGameState(9);
				}
			}
			command = 2;
		}
		updateMenuCommand(command);
	}


	public void applyCheat(int code)
	{
		// Index into cheatCodes: 0 ends the stage's bonus, 1 closes the curtain during stage play,
		// 2 unlocks all ten stages and saves, 3 queues card 1 with value 1, 4 fills the meter to
		// 99.
		if(code == 0)
		{
			completeLevel();
		}
		if(code == 1 && gameMode == 1 && state == 3)
		{
			transitionState = 0;
		}
		if(code == 2)
		{
			maxUnlockedLevel = 10;
			currentLevel = 10;
			saveState();
		}
		if(code == 3)
		{
			enqueueCard(1, 1);
		}
		if(code == 4)
		{
			progress = 99;
			progressTarget = 99;
		}
	}


	public void loadTick()
	{
		// One step of a loading bar, followed by a painted frame. On the title it also advances
		// the intro by real time, so the animation keeps moving during loading.
		loadTicks++;
		long now = 0L;
		if(state == 7)
		{
			now = System.currentTimeMillis();
			if (lastFrameTime == 0L) lastFrameTime = now;
			updateTitleScreen(now - lastFrameTime, false);
		}
		repaintBuffer();
		if(state == 7)
		{
			lastFrameTime = now;
		}
	}


	public void loadResources() throws IOException
	{
		// Bit 0x10 makes paintScene set the font on its next frame.
		flags |= 0x10;
		// Key code 1048576 matches no keyCodeMap entry, so this press and release only clear
		// keyBuffer.
		keyPressed(1048576);
		keyReleased(1048576);
		loadState();
		// Both pointer handlers are empty here.
		pointerPressed(-50, -50);
		pointerReleased(-50, -50);
		long currentTimeMillis = System.currentTimeMillis();
		inputEnabled = false;
		touchActive = false;
		dragStarted = false;
		fullRedraw = true;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		softKeyPressed = false;
		if (!soundDisabled) {
			try {
				// Mode -1 loops sound 160 if either sound or music is on.
				playSound(-1, 160, -1, true);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		debrisParticles = new Vector<>();
		sparkParticles = new Vector<>();
		menuParticles = new Vector<>();
		shapeList = new Vector<>();
		textLines = new Vector<>();
		messageLines = new Vector<>();
		// The random generator is seeded from loadImageStartTime, which loadGameAssets sets.
		Settings.seedRandom(loadImageStartTime);
		gameLoaded = false;
		setProgress(0);
		mascotSprite = Sprite.load(this, 134);
		loadFonts();
		loadMenuAssets();
		logoTop = 149;
		logoBottom = 199;
		introStep = -1;
		introFrame = -1;
		introTimer = 0;
		centerX = screenWidth / 2;
		introSpeed = 0;
		particleTimer = 120;
		pendingAction = -1;
		returnState = -1;
		firstDialogue = true;
		// The two limits are passed to settings unexplained here.
		settings.setLimits(50, 25);
		fontChars = loadText(386);
		digitChars = loadText(377);
		// matchMask has one array per colour 1 to 5, each with 12 mask rows for board rows 3 to
		// 14.
		matchMask = new byte[5][12];
		matchedRows = new byte[15];
		clearMask = new byte[15];
		loadDuration = System.currentTimeMillis() - currentTimeMillis;
	}


	public void loadFonts()
	{
		try {
			// fontSpacing holds how far each glyph of fontImage is drawn to the left; sparks are 8
			// by 8 frames of image 31.
			fontSpacing = Settings.loadBytes(132);
			fontImage = loadImage(24);
			sparkSprite = new Sprite(loadImage(31), 8, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void loadMenuAssets()
	{
		overlayState = 0;
		try {
			// Each image is followed by a loadTick, so the title bar moves one step per image. A
			// missing box image is tolerated, but any other failure skips the rest of the list.
			logoBottomImage = loadImage(54);
			loadTick();
			logoImage = loadImage(55);
			loadTick();
			logoIntroImage = loadImage(56);
			loadTick();
			menuBackdropImage = loadImage(57);
			loadTick();
			try {
				boxImage = loadImage(58);
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadTick();
			menuTileImage = loadImage(25);
			loadTick();
			onMenuAssetsLoaded();
			collectGarbage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void loadScreenAssets()
	{
		overlayState = 0;
		try {
			// Actor sprites 136 to 138, frame images 39 to 42 and the dialogue decorations are
			// needed by states 1 and 2.
			characterSprites = new Sprite[3];
			for (int i = 0; i < 3; i++) {
				characterSprites[i] = Sprite.load(this, 136 + i);
			}
			collectGarbage();
			frameImages = new Image[4];
			for (int i = 0; i < 4; i++) {
				frameImages[i] = loadImage(39 + i);
				loadTick();
			}
			sceneSideImage = loadImage(72);
			loadTick();
			bubbleCornersImage = loadImage(44);
			loadTick();
			scrollMarkerImage = loadImage(60);
			loadTick();
			collectGarbage();
			onScreenAssetsLoaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		collectGarbage();
	}


	public void collectGarbage()
	{
		// Requests a collection and pauses 125 ms, which adds about that much to every loading
		// step that calls it.
		System.gc();
		try {
			Thread.sleep(125L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	public void onMenuAssetsLoaded()
	{
	}


	public void prepareExtras()
	{
	}


	public void onScreenAssetsLoaded()
	{
	}


	public void releaseExtras()
	{
	}


	public void onBoardAssetsLoaded()
	{
	}


	public void refreshExtras()
	{
	}


	public void loadBoardAssets()
	{
		overlayState = 0;
		try {
			collectGarbage();
			loadTick();
			smallFontImage = loadImage(29);
			loadTick();
			multiplierImage = loadImage(35);
			loadTick();
			tileImage = loadImage(16);
			loadTick();
			collectGarbage();
			board = new Panel(7, 15, tileImage, 24, 24);
			// Eight animated tiles hold the highlight, the joker and one per die face 1 to 5.
			board.allocateAnimatedTiles(8);
			highlightTile = board.createAnimatedTile(14);
			jokerTile = board.createAnimatedTile(6);
			dieTiles = new int[5];
			for (int i = 1; i < 6; i++) {
				dieTiles[i - 1] = board.createAnimatedTile(i);
			}
			// A grid that already exists is redrawn onto the new board.
			if (grid != null) {
				refreshBoard(false);
			}
			previewPanels = new Panel[3];
			slotJokerTiles = new int[3];
			for (int i = 0; i < previewPanels.length; i++) {
				previewPanels[i] = new Panel(1, 3, tileImage, 24, 24);
				previewPanels[i].allocateAnimatedTiles(1);
				slotJokerTiles[i] = previewPanels[i].createAnimatedTile(6);
				// Preview slots redraw their current pieces, with value 6 shown as the slot's
				// joker tile.
				if (diceFaces != null && diceFaces[i] != null) {
					for (int row = 0; row < 3; row++) {
						previewPanels[i].setCell(0, row, diceFaces[i][row] == 6 ? slotJokerTiles[i] : diceFaces[i][row]);
					}
				}
			}
			collectGarbage();
			columnPanels = new Panel[7];
			columnJokerTiles = new int[7];
			for (int i = 0; i < 7; i++) {
				columnPanels[i] = new Panel(1, 15, tileImage, 24, 24);
				columnPanels[i].allocateAnimatedTiles(1);
				columnJokerTiles[i] = columnPanels[i].createAnimatedTile(6);
			}
			loadTick();
			bgImage = loadImage(17);
			loadTick();
			pieceHighlightImage = loadImage(28);
			loadTick();
			shapeTileImage = loadImage(31);
			loadTick();
			collectGarbage();
			gemImage = loadImage(21);
			loadTick();
			debrisSprite = new Sprite(gemImage, 8, 8);
			loadTick();
			meterFrameImage = loadImage(22);
			loadTick();
			// The meter fill is a sprite of 12 by 107 frames, one per third of the meter.
			meterFillSprite = new Sprite(loadImage(23), 12, 107);
			loadTick();
			collectGarbage();
			previewFrameImage = loadImage(26);
			loadTick();
			// The bonus timer is loaded here and again in loadGameAssets, which also hides it.
			bonusTimerSprite = Sprite.load(this, 142);
			bonusTimerSprite.setPosition(212, 125);
			bonusTimerSprite.setFrame(0);
			meterFlashSprite = new Sprite(loadImage(27), 20, 115);
			loadTick();
			collectGarbage();
			iconsImage = loadImage(61);
			loadTick();
			fieldOverlayImage = loadImage(63);
			loadTick();
			collectGarbage();
			onBoardAssetsLoaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		collectGarbage();
	}


	public void loadGameAssets() throws IOException
	{
		loadImageStartTime = System.currentTimeMillis();
		loading = true;
		returnState = 0;
		// Once the play assets load, the intro logo strip is dropped and drawTitleBackground draws
		// logoImage instead.
		logoIntroImage = null;
		// Every call starts with a fresh, empty grid.
		grid = new byte[15][7];
		diagramTileImage = loadImage(38);
		loadTick();
		arrowImage = loadImage(52);
		loadTick();
		curtainEdgeImage = loadImage(47);
		loadTick();
		indicatorImage = loadImage(30);
		loadTick();
		burstSprite = Sprite.load(this, 129);
		loadTick();
		particleSprite = Sprite.load(this, 133);
		loadTick();
		levelTimes = Settings.loadBytes(135);
		loadTick();
		phaseSprite = Sprite.load(this, 140);
		phaseSprite.setPosition(57, 182);
		phaseSprite.setFrame(0);
		phaseSprite.setVisible(false);
		loadTick();
		cardPreviewSprite = Sprite.load(this, 141);
		cardPreviewSprite.setPosition(44, 50);
		cardPreviewSprite.setFrame(0);
		cardPreviewSprite.setVisible(false);
		loadTick();
		loadTick();
		bonusTimerSprite = Sprite.load(this, 142);
		bonusTimerSprite.setPosition(212, 125);
		bonusTimerSprite.setFrame(0);
		bonusTimerSprite.setVisible(false);
		loadTick();
		dialSprite = Sprite.load(this, 143);
		dialSprite.setPosition(93, 95);
		dialSprite.setFrame(0);
		dialSprite.setVisible(false);
		loadTick();
		glintSprite = Sprite.load(this, 127);
		glintSprite.setVisible(false);
		// The first glint comes after 2500 ms plus a random part.
		glintDelay = 2500 + Settings.randomInt(2500);
		loadTick();
		blinkSprite = Sprite.load(this, 126);
		blinkSprite.setVisible(false);
		ringRadius = 30;
		loadTick();
		// The three layers are added on every call, each getting the next free index.
		greyBurstLayer = addLayer();
		burstLayer = addLayer();
		removalLayer = addLayer();
		// 84 = 12 visible rows by 7 columns.
		removalCells = new int[84];
		removalNext = -1;
		removalEnd = -1;
		loadTick();
		byte[] shapeBytes = Settings.loadBytes(131);
		// each record: 16-bit id, three attribute bytes, data length, then the data
		byte dataLength;
		for (int i = 0; i < shapeBytes.length; i += dataLength) {
			// Example record: bytes 0x00 0x05, 3, -1, 1, 2, a, b give shape 5 with 3 columns,
			// colour row -1 (any colour), action 1 and two data bytes; the loop then steps over
			// those 2 bytes.
			int id = (shapeBytes[i++] & 0xff) << 8 | shapeBytes[i++] & 0xff;
			byte columns = shapeBytes[i++];
			byte colorRow = shapeBytes[i++];
			byte action = shapeBytes[i++];
			dataLength = shapeBytes[i++];
			byte[] data = new byte[dataLength];
			System.arraycopy(shapeBytes, i, data, 0, dataLength);
			shapeList.addElement(new Shape(this, id, columns, colorRow, action, dataLength, data));
		}
		loadTick();
		diagramLayouts = Settings.loadBytes(159);
		loadTick();
		int[] anchorData = Settings.loadInts(125);
		// Only the first four pairs are copied, the four preview slot positions that paintGame
		// reads.
		anchorPoints = new int[anchorData.length / 2][2];
		for (int j = 0; j < 4; j++) {
			anchorPoints[j][0] = anchorData[2 * j];
			anchorPoints[j][1] = anchorData[2 * j + 1];
		}
		loadTick();
		columnDropOrder = new byte[7];
		columnDropOffsets = new short[7];
		// gameLoaded and inputEnabled are set, and loading cleared, only after every asset is
		// loaded and state is saved.
		returnState = -1;
		transitionState = -1;
		columnsFull = false;
		angleOffsets = new int[3];
		saveState();
		saveOptions();
		gameLoaded = true;
		inputEnabled = true;
		loading = false;
	}


	public void openInfoPages()
	{
		lastReturnState = state;
		setGameState(6);
		// Stage mode uses the level reached, otherwise maxUnlockedLevel. With none unlocked the
		// pages open at 9, and after a new stage at the newest unlocked page.
		unlockedCards = gameMode == 1 ? currentLevel : maxUnlockedLevel;
		showInfoPage(unlockedCards > 0 ? (showNextLevel ? unlockedCards - 1 : 0) : 9);
		showNextLevel = false;
	}


	public void showRecords(int ruleIndex)
	{
		popupVisible = true;
		String rulesText = "";
		firstVisibleLine = 0;
		// Each entry becomes "n. name value" followed by a backslash, which wrapText turns into a
		// line break.
		for (int ruleLine = 0; ruleLine < Settings.entryCounts[ruleIndex]; ruleLine++) {
			rulesText = new StringBuffer().append(rulesText).append(ruleLine + 1).append(". ").append(Settings.entryNames[ruleIndex][ruleLine]).append(" ").append(Settings.entryValues[ruleIndex][ruleLine]).append("\\").toString();
		}

		// An empty table shows text 392 instead.
		if (Settings.entryCounts[ruleIndex] == 0)
			rulesText = loadText(392);
		recordsPage = ruleIndex;
		wrapText(rulesText, 185, textLines);
	}


	public void resetExtras()
	{
	}


	public void newRound(boolean resetScore)
	{
		difficulty = 1;
		previewShiftStep = -1;
		meterAnim = -1;
		// The card ring starts empty with 20 slots.
		cardIds = new byte[20];
		cardValues = new byte[20];
		cardTail = 0;
		cardHead = 0;
		cardCount = 0;
		cardShownAt = -1L;
		comboStreak = 0;
		slowdownStart = -1L;
		flashStart = -1L;
		pieceLanded = true;
		progress = 0;
		progressTarget = 0;
		playPhase = 0;
		columnDropStart = -1L;
		dropPending = false;
		gameOver = false;
		jokerChance = 0;
		piecesPlaced = 0;
		blinkStep = -1;
		messageId = -1;
		lastDecayMs = 0L;
		removalNext = -1;
		removalEnd = -1;
		paused = false;
		// Stage mode reaches play through nextLevel's dialogue instead of going straight to state
		// 3.
		if (gameMode != 1) {
			setGameState(3);
		}
		clearGrid();
		// Three new preview pieces, mirrored into their panels when those exist.
		diceFaces = new byte[3][3];
		currentPiece = new byte[3];
		for (int i = 0; i < 3; i++) {
			diceFaces[i] = rollDice();
			if (previewPanels != null) {
				for (int row = 0; row < 3; row++) {
					previewPanels[i].setCell(0, row, diceFaces[i][row] == 6 ? slotJokerTiles[i] : diceFaces[i][row]);
				}
			}
		}
		garbageEvent = 0;
		// The meter starts at 50, which replaces the 0 set above.
		progress = 50;
		progressTarget = 50;
		decayInterval = 3000;
		bonusCount = 0;
		timeUp = false;
		showNextLevel = false;
		if (gameMode == 1) {
			nextLevel();
		} else if (gameMode == 2) {
			currentLevel = maxUnlockedLevel;
		}
		// Stage rounds after the first keep their score unless resetScore is set.
		if (resetScore || gameMode != 1) {
			totalScore = 0;
		}
		// Drop speed follows the reset difficulty or the new level.
		updateDropDelay();
		mascotSprite.setFrame(0);
		mascotSprite.setPosition(195, 258);
		idleFrameShown = true;
		reactionPending = false;
		phaseSprite.setVisible(false);
		cardPreviewSprite.setVisible(false);
		bonusTimerSprite.setVisible(false);
		glintSprite.setVisible(false);
		dialSprite.setVisible(false);
		blinkSprite.setVisible(false);
		glintDelay = 2500 + Settings.randomInt(2500);
		spawnCount = 0;
		debrisParticles.removeAllElements();
		sparkParticles.removeAllElements();
		menuParticles.removeAllElements();
		clearLayer(burstLayer);
		clearLayer(greyBurstLayer);
		clearLayer(removalLayer);
		busy = false;
		hintShown = false;
		idleTimeMs = 0L;
		bonusDuration = 0L;
		warningShown = false;
		canRestart = false;
	}


	public void nextLevel()
	{
		levelNumber++;
		showNextLevel = levelNumber >= 2;
		// The meter starts lower on later stages: level 3 gives 50 - 6 = 44.
		progress = 50 - levelNumber * 2;
		progressTarget = 50 - levelNumber * 2;
		// Every level opens with its dialogue; from level 11 on nothing below runs.
		if (levelNumber < 11) {
			setGameState(2);
		} else if (levelNumber >= 11) {
			setGameState(2);
			return;
		}
		// The levelTimes byte times 100 gives decayInterval; levels past 10 reuse entry 9, and a
		// byte of 30 gives 3000 ms.
		decayInterval = levelTimes[levelNumber <= 10 ? levelNumber - 1 : 9] * 100;
		currentLevel = levelNumber - 1;
		// maxUnlockedLevel only rises, to at most 9, and is saved each time it does.
		if (currentLevel > maxUnlockedLevel && currentLevel < 10) {
			maxUnlockedLevel = (byte) currentLevel;
			saveState();
		}
	}


	public boolean advanceDialogue(boolean dismissFirst, int id)
	{
		if (dismissFirst) {
			firstDialogue = false;
		}
		// Step 0 loads dialogue data 144 + id and places the actors at their starting x.
		if (dialogueStep == 0) {
			actorX = new int[3];
			actorTargetX = new int[3];
			actorFrame = new int[3];
			actorAction = new int[3];
			dialogueSkippable = false;
			dialogueId = id;
			dialogueData = Settings.loadInts(144 + id);
			// Dialogues 11 to 14 are the training pages and get titles 382 to 385.
			dialogueTitle = dialogueId >= 11 && dialogueId <= 14 ? 382 + (dialogueId - 11) : -1;
			for (int actor = 0; actor < 3; actor++) {
				// x is a percentage of the screen width: 50 on 240 px gives 120.
				actorX[actor] = dialogueData[2 + actor * 2 + 0] * screenWidth / 100;
				actorTargetX[actor] = actorX[actor] * screenWidth / 100;
				actorFrame[actor] = dialogueData[2 + actor * 2 + 1];
				characterSprites[actor].setFrame(actorFrame[actor]);
				characterSprites[actor].setPosition(actorX[actor], 188 - characterSprites[actor].getHeight());
			}
		}
		dialogueStep++;
		// Returns false once every step has been shown; dialogueData[1] holds the step count.
		if (dialogueStep > dialogueData[1]) {
			return false;
		}
		// each step holds 11 values: text id, signed speaker, then x, frame and action for three actors
		int speaker = dialogueData[8 + (dialogueStep - 1) * 11 + 1];
		dialogueAtBottom = speaker < 0;
		int speakerIndex = Math.abs(speaker) - 1;
		// Skipping becomes possible from the second step on, once any earlier step had text.
		dialogueSkippable = dialogueSkippable || dialogueStep >= 2 && dialogueData[8 + (dialogueStep - 2) * 11 + 0] != -1;
		int textId = dialogueData[8 + (dialogueStep - 1) * 11 + 0];
		wrapText(textId >= 0 ? loadText(textId) : "", 177, textLines);
		// The two prompt texts 380 and 381 are wrapped as separate lines at the bottom.
		wrapText(new StringBuffer().append(loadText(380)).append('\\').append(loadText(381)).toString(), screenWidth, messageLines);
		// Panel height is lines * 24 + 6 while there are fewer than (80 - 6) / 24 = 3 lines,
		// otherwise 80; two lines give 54.
		dialogueHeight = textLines.size() < (80 - 6) / 24 ? textLines.size() * 24 + 6 : 80;
		for (int actor = 0; actor < 3; actor++) {
			actorTargetX[actor] = dialogueData[8 + (dialogueStep - 1) * 11 + actor * 3 + 0 + 2] * screenWidth / 100;
			actorFrame[actor] = dialogueData[8 + (dialogueStep - 1) * 11 + actor * 3 + 1 + 2];
			actorAction[actor] = dialogueData[8 + (dialogueStep - 1) * 11 + actor * 3 + 2 + 2];
		}
		// The speaker is |speaker| - 1, and the pointer aims at the centre of that actor's width.
		speakerX = actorTargetX[speakerIndex] + SLOT_SIZES[speakerIndex] / 2;
		actorsInPlace = actorTargetX[speakerIndex] == actorX[speakerIndex];
		// Top panels end at y 120 whatever their height: two lines start at 40 + 80 - 54 = 66.
		dialogueY = dialogueAtBottom ? 210 : 40 + 80 - dialogueHeight;
		firstVisibleLine = 0;
		return true;
	}


	public byte[] rollDice()
	{
		byte[] faces = new byte[3];
		do {
			for (int i = 0; i < faces.length; i++) {
				// min(5, 4 + difficulty / 3) colours are used: 4 below difficulty 3, 5 from 3 on.
				faces[i] = (byte) (Settings.randomInt(Math.min(5, 4 + difficulty / 3)) + 1);
			}
		} while (faces[0] == faces[1] && faces[0] == faces[2]);
		// face 6 is the joker
		if (Settings.randomInt(6) < jokerChance - 1) {
			faces[1] = 6;
		}
		jokerChance = 0;
		return faces;
	}


	public void drawSmallText(Graphics graphics, String s, int x, int y, int anchor, boolean bitmapFont)
	{
		int penX = x;
		// Bitmap digits are 8 by 12 cells, ten per row of smallFontImage, so glyph 13 is column 3
		// of row 1. Anchor 8 right-aligns and 1 centres.
		if (bitmapFont) {
			if (anchor == 8) {
				penX -= s.length() * 8;
			} else if (anchor == 1) {
				penX -= s.length() * 8 / 2;
			}
			for (int pos = 0; pos < s.length(); pos++) {
				int glyph = digitChars.indexOf(s.charAt(pos));
				graphics.setClip(penX, y, 8, 12);
				graphics.drawImage(smallFontImage, penX - glyph % 10 * 8, y - glyph / 10 * 12, 20);
				penX += 8;
			}
		} else {
			if (anchor == 8) {
				penX -= graphics.getFont().stringWidth(s);
			} else if (anchor == 1) {
				penX -= graphics.getFont().stringWidth(s) / 2;
			}
			graphics.drawString(s, penX, y, 0);
		}
	}


	public void drawMultiplier(Graphics graphics, int midX, int y, boolean bitmapFont)
	{
		// Nothing is drawn below x2. Digit cells are 16 by 20, cell n for digit n with 0 at cell
		// 10, and cell 0 is the x sign; 12 draws cells 1, 2 and then 0.
		if (multiplier < 2) {
			return;
		}
		if (bitmapFont) {
			if (multiplier < 10) {
				midX -= 16;
			} else {
				midX -= 24;
			}
			if (multiplier >= 10) {
				graphics.setClip(midX, y, 16, 20);
				graphics.drawImage(multiplierImage, midX - multiplier / 10 * 16, y, 20);
				midX += 16;
			}
			graphics.setClip(midX, y, 16, 20);
			graphics.drawImage(multiplierImage, midX - (multiplier % 10 == 0 ? 10 : multiplier % 10) * 16, y, 20);
			midX += 16;
			graphics.setClip(midX, y, 16, 20);
			graphics.drawImage(multiplierImage, midX, y, 20);
			midX += 16;
		} else {
			int textX = midX - graphics.getFont().stringWidth(new StringBuffer().append(multiplier).append("x").toString()) / 2;
			graphics.drawString(new StringBuffer().append(multiplier).append("x").toString(), textX, y, 0);
		}
	}


	public void drawText(Graphics graphics, String s, int x, int y, int anchor)
	{
		drawText(graphics, s, x, y, anchor, false);
	}


	public void drawText(Graphics graphics, String s, int x, int y, int anchor, boolean bitmapFont)
	{
		int penX = x;
		// Alignment uses the system font's width in both modes.
		if (anchor == 8) {
			penX -= textWidth(s);
		} else if (anchor == 1) {
			penX -= textWidth(s) / 2;
		}
		// Bitmap glyphs are 8 by 24 cells, 26 per row of fontImage; each first moves left by its
		// fontSpacing entry. Characters missing from fontChars are skipped.
		if (bitmapFont) {
			int length = s.length();
			for (int pos = 0; pos < length; pos++) {
				int glyph = fontChars.indexOf(s.charAt(pos));
				if (glyph >= 0) {
					try {
						penX -= fontSpacing[glyph];
					} catch (RuntimeException e) {}
					graphics.setClip(penX, y, 8, 24);
					graphics.drawImage(fontImage, penX - glyph % 26 * 8, y - glyph / 26 * 24, 20);
					penX += 8;
				}
			}
		} else {
			// The system font path resets the clip to the whole screen before drawing.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString(s, penX, y, 0);
		}
	}


	public int textWidth(String s)
	{
		return textWidth(s, false);
	}


	public int textWidth(String s, boolean bitmapFont)
	{
		int width = 0;
		// Each glyph counts 8 minus its spacing; a glyph without a spacing entry counts 8, and
		// unknown characters count nothing.
		if (bitmapFont) {
			for (int pos = 0; pos < s.length(); pos++) {
				int glyph = fontChars.indexOf(s.charAt(pos));
				if (glyph >= 0) {
					try {
						width += 8 - fontSpacing[glyph];
					} catch (RuntimeException e) {
						width += 8;
					}
				}
			}
		} else {
			width = font.stringWidth(s);
		}
		return width;
	}


	public void adjustPower(int delta)
	{
		// Keeps the target within 0 to 99; a rise above the shown value starts the meter flash.
		progressTarget = Math.min(99, Math.max(0, progressTarget + delta));
		if (progressTarget > progress && meterAnim < 0) {
			meterAnim = 0;
		}
	}


    /**
     * Queues a card (shape index and value) in a 20-slot ring: cardTail is the write slot,
     * cardHead the read slot and cardCount the count.
     */
    public void enqueueCard( int shapeIndex, int color )
    {
    	// Sound 184 is skipped if it is already current.
    	if ( getCurrentSound() != 184 && !inBackground )
      playSound( 1 , 184, 1, true );

        // An empty queue restarts at slot 0.
        if ( cardCount == 0 )
        {
            cardTail   = 0;
            cardHead = 0;
        }

        cardIds[cardTail        ] = (byte)shapeIndex;
        cardValues[ cardTail ] = (byte)color;
        cardCount++;

        // The count stops at 20; once full, each new card overwrites the slot at cardTail.
        if ( cardCount > 20 )
        cardCount = 20;

        cardTail++;
        if ( cardTail >= 20 )
            cardTail = 0;
    }

    
    /**
     * Shows the card at the read slot: sets its label and, if the shape has a grid, builds
     * cardShapePanel from its row masks centred on 93, 99. It also resets the banner to slide from y
     * 33.
     */
    public void showPreview() {

       cardPreviewSprite.setVisible(true);

       // Shows the card at the read slot without removing it; processQueuedAction removes it
       // later.
       Shape q = (Shape)shapeList.elementAt( cardIds[ cardHead ] );

       cardShapeIndex = cardIds[ cardHead ];

        
        // Shapes with text 214 are colour cards whose label is text 214 plus the card's value.
        if ( q.textId == 214 )
            cardLabel = loadText( q.textId + cardValues[ cardHead ] );
        else
            cardLabel = ( (Shape)shapeList.elementAt( cardShapeIndex  ) ).label;
       
        if ( q.columns != 0 )
        {
            cardShapePanel = new Panel( q.columns, q.rows, shapeTileImage , 8, 8 );

            // each row mask is read from bit 0x80 downwards, one bit per column
            for ( int i = 0; i < q.rows; i++ )
            {
        short bits = q.rowMasks[ i ];
                for ( int j = 0; j < q.columns; j++ )
                {
                    if ( ( bits & 0x80 ) > 0 )
            cardShapePanel.setCell( j, i, cardValues[ cardHead ] + 1 );

                    bits <<= 1;
                }
            }
            
            cardShapePanel.setPosition(93-(cardShapePanel.getWidth() / 2),99-(cardShapePanel.getHeight() / 2));
        }

        // The spark ring starts at radius 33 moving outward, with the three arcs 33 degrees apart.
        sparkRadius = 33;
 sparkSpeed = 1;
         for(int i=0;i<3;i++){
                 angleOffsets[i]=i*33;
        }
        bannerColor = 0xFFFF00;
    }

    
    
    public void processQueuedAction()
    {
       
        Shape     q     = (Shape)shapeList.elementAt( cardIds[ cardHead ] );
       

        // In state 2, set from updatePlayfield, adding weight is switched off for every action.
        if ( playPhase != 2 )
       adjustPower( 5 );
        
        switch( q.action )
        {
            case 1:
                // Action 1 removes every visible cell of the card's colour (value + 1).
                busy = collectCells( cardValues[ cardHead ] + 1 );
                break;
            
            case 2:
            { 
                int dropRow     = 0;
                
                int maxCount = 0;
                
                // pick the fullest row
                for ( int i = 14; i >= 0; i-- )
                {
                    int count = 0;
                    
                    for ( int j = 0; j < 7; j++ )
                    {
                        if ( grid[ i ][ j ] != 0 )
                            count++;
                    }
                    
                    // Strictly greater keeps the lowest of equally full rows, since rows are
                    // scanned from 14 upward.
                    if ( count > maxCount )
                    {
                        maxCount    = count;
                        dropRow = i;
                    }
                }
                
                if ( maxCount > 0 )
                {
                    // A negative removalEnd means no removal is running; a running one is appended
                    // to rather than restarted.
                    if ( removalEnd < 0 )
                    {
                        removalEnd = 0;
                        removalNext   = 0;
                    }

                    cardRemoval = true;
                    
                    for ( int j = 0; j < 7; j++ )
                    {
                        if ( grid[ dropRow ][ j ] != 0 )
                        {
                            // Cells go in as column + row * 7, so row 14, column 2 is 100.
                            removalCells[ removalEnd ] = j + dropRow * 7;
                            removalEnd++;
                        }
                    }

                    busy = true;
                    
                    if ( removalEnd == 0 )
                    {
                        removalEnd = -1;
                        removalNext   = -1;
                    }
                }
            }
            break;
            
            case 3:
            {
                int maxCount = 0;
                int bestColumn = 0;
                
                // pick the fullest column, preferring the one nearest the centre
                for ( int i = 6; i >= 0; i-- )
                {
                    int count = 0;
                    
                    for ( int j = 0; j < 15; j++ )
                    {
                        if ( grid[ j ][ i ] != 0 )
                            count++;
                    }
                    
                    // Ties go to the column nearest the centre column 3.
                    if ( count > maxCount || ( count == maxCount 
                        && Math.abs( 3 - i ) < Math.abs( 3 - bestColumn ) ) )
                    {
                        maxCount    = count;
                        bestColumn = i;
                    }
                }
                
                if ( maxCount > 0 )
                {
                    if ( removalEnd < 0 )
                    {
                        removalEnd = 0;
                        removalNext   = 0;
                    }
                    
                    cardRemoval = true;
                    
                    for ( int i = 0; i < 15; i++ )
                    {
                        if ( grid[ i ][ bestColumn ] != 0 )
                        {
                            removalCells[ removalEnd ] = bestColumn + i * 7;
                            removalEnd++;
                        }
                    }
                    
                    busy        = true;
                    
                    if ( removalEnd == 0 )
                    {
                        removalEnd = -1;
                        removalNext   = -1;
                    }
                }
            }
            break;
            
            case 4:
            {
                int maxCount = 0;
                int bestColumn = 0;
                
                for ( int i = 6; i >= 0; i-- )
                {
                    int count = 0;
                    
                    for ( int j = 0; j < 15; j++ )
                    {
                        if ( grid[ j ][ i ] != 0 )
                            count++;
                    }
                    
                    if ( count > maxCount || ( count == maxCount 
                        && Math.abs( 3 - i ) < Math.abs( 3 - bestColumn ) ) )
                    {
                        maxCount = count;
                        bestColumn = i;
                    }
                }
                
                if ( maxCount > 0 )
                {
                    cardRemoval = true;
                    
                    if ( removalEnd < 0 )
                    {
                        removalEnd = 0;
                        removalNext   = 0;
                    }
                    
                    // Action 4 queues only the bottom cell of the fullest column: 98 + column is
                    // row 14, since 14 * 7 = 98.
                    removalCells[ removalEnd ] = bestColumn + 98;
                    removalEnd++;
                    
                    busy = true;
                }
            }
            break;
            
            case 5:
                // Action 5 scatters every cell into new columns and then looks for lines.
                shuffleBoard();
                busy = findMatches( false );
                break;
                
            case 6:
            	 if ( playPhase != 2 )
                adjustPower( 15 );
                break;
                
            case 7:
            	 if ( playPhase != 2 )
                adjustPower( 10 );
                break;
                
            case 8:
                // Action 8 slows the drop until 20 s have passed; updatePlayfield ends it.
                slowdownStart = System.currentTimeMillis();
                
                updateDropDelay();
                break;
                
            case 9:
                collectFilledCells();
                break;
            case 11:
                // Action 11 turns the card's colour into jokers and looks for the lines they make.
                turnCellsToJokers( cardValues[ cardHead ] + 1 );
                busy = findMatches( false );
                break;
            default:
                // An unknown action returns before the card is removed, so it stays at the head of
                // the queue.
                return;
            }
            
        // Every action that runs makes the mascot react.
        mascotReactionFrame  = 5;
        reactionPending  = true;
        
        
        // The read slot wraps at 20 like the write slot; an empty queue brings both back to 0.
        cardCount--;
        if ( ++cardHead >= 20 )
            cardHead = 0;
        
        if ( cardCount == 0 )
        {
            cardTail   = 0;
            cardHead = 0;
        }
    }


    public void updatePlayfield( long elapsed )
    {
    	// A frame longer than 1 s, after the first, is replaced by the previous frame's length, so
    	// a pause does not jump the timers.
    	if(prevElapsedMs > 0 && elapsed > 1000)
    		elapsed = prevElapsedMs;
    	
    	prevElapsedMs = elapsed;
    	
        // Joker tiles cycle through five frames, one step every second tick: 6, 13, 20, 27, 34.
        board.setAnimatedTile( jokerTile, 6 + animTicks/2 % 5 * 7 ); 
        
        for ( int i = 0; i < 7; i++ )
            columnPanels[ i ].setAnimatedTile( columnJokerTiles[ i ], 6 + (animTicks/2 % 5) * 7 );
        
        for ( int i = 0; i < previewPanels.length; i++ )
            previewPanels[ i ].setAnimatedTile( slotJokerTiles[ i ], 6 + (animTicks/2 % 5) * 7 );
        
        
        
        // Counts down the piece highlight that paintGame shows while it is positive.
        if ( highlightTimer > 0 )
        	highlightTimer -= elapsed;
        
        // A glint appears on a random filled cell every 2500 ms plus a random part.
        if ( glintDelay < 0 )
        {
        	placeGlint();
            glintDelay = 2500 + Settings.randomInt( 2500 );
        }
        else
        	glintDelay -= elapsed;
        
        if ( glintSprite.isVisible() )
        {
        	glintSprite.update( elapsed );
            
        	if ( glintSprite.isFinished() )
        		glintSprite.setVisible( false );
        }
        
        // On even ticks blinkStep goes through 0 to 5, then back to -1, idle; on finishing it
        // redraws every grid piece except empty and type 6.
        if ( blinkStep >= 0 && animTicks % 2 == 0 )
        {
            if ( blinkStep < 6 )
            {
                for ( int i = 0; i < 5; i++ )
            	    board.setAnimatedTile( dieTiles[ i ], ( blinkStep * 7 ) + i + 1 );
                blinkStep++;
            }
            else
            {
                blinkStep = -1;
                
                for ( int i = 0; i < 15; i++ )
                {
                    for ( int j = 0; j < 7; j++ )
                    {
                byte piece;
                        
                        if ( ( piece = grid[ i ][ j ] ) > 0 && piece != 6 )
            		board.setCell( j, i, piece );
                    }
                }
            }
        }
        
        int prevSpeed = mascotIdleFrame;
        
        // Idle animation by meter band: 12 during a garbage event, 7 below 33, 0 below 66 with a
        // small random chance of reaction 2 or 3, and 10 from 66.
        if ( garbageEvent!=0)
            mascotIdleFrame = 12;
        else if ( progress < 33 )
            mascotIdleFrame = 7;
        else if ( progress < 66 )
        {
            mascotIdleFrame = 0;
            
            int randomSpin = Settings.randomInt(100);
            
            if ( randomSpin < 3 )
            {
                mascotReactionFrame       = 2;
                reactionPending        = true;
            }
            else if ( randomSpin < 6 )
            {
                mascotReactionFrame       = 3;
                reactionPending        = true;
            }
        }
        else
            mascotIdleFrame = 10;
        
        
        mascotSprite.update( elapsed );
        
        // A requested frame is shown once the current one finishes, or at once if the idle frame
        // is still showing (idleFrameShown); the idle frame then returns when it ends or when the speed
        // band changes.
        if ( reactionPending && (idleFrameShown || mascotSprite.isFinished() ) )
        {
            mascotSprite.setFrame( mascotReactionFrame );
            idleFrameShown = false;
            reactionPending     = false;
        }
        
        if ( !idleFrameShown && mascotSprite.isFinished() || (prevSpeed != mascotIdleFrame && idleFrameShown ) )
        {
            mascotSprite.setFrame( mascotIdleFrame );
            idleFrameShown         = true;
        }
        
        // Removes one queued cell every second tick: removalCells holds row * 7 + column, so 23
        // is row 3, column 2.
        if ( animTicks % 2 == 0 && removalNext >= 0 )
        { 
                Sprite particle = new Sprite( particleSprite );
                
                particle.setFrame( cardRemoval ? 1 : 0 );
                
                int col = removalCells[ removalNext ] % 7;
                int row = removalCells[ removalNext ] / 7;
                
                // Row 3, the top visible row, is at y 16, and column c at x 11 + c * 24.
                particle.setPosition(( 9 + 2 ) + col * 24,
                                       16 + (row - 3 ) * 24 );
                
                // Only ordinary matches throw debris, coloured by the cell value - 1; card
                // removals do not.
                if ( !cardRemoval )
                {
                    for ( int i = 0; i < 3; i++ )
                    {
                        int[] debris = createParticle((9 + 2 ) + col * 24 + Settings.randomInt( 24 / 2 ), 
                                                          16 + (row - 3 ) * 24 + Settings.randomInt( 24 / 2 ), 
                                                          grid[ row ][ col ] - 1, 0 );                        

                    
                        // At most 20 debris particles exist at once.
                        if ( debrisParticles.size() >= 20 )
                            break;
                        
                        debrisParticles.addElement( debris );
                    }
                }
                
                vibrate(200L);
                
                // The cell leaves both grid and board as its particle appears.
                grid[ row ][ col ] = 0;
                
    	    board.setCell( col, row, 0 );
            
            addToLayer( removalLayer, particle );
              
                removalNext++;
                
                // Once the last queued cell is taken, the removal returns to idle and cardRemoval
                // clears.
                if ( removalNext == removalEnd )
                {
                    removalNext = -1;
                    removalEnd   = -1;
                    cardRemoval        = false;
                }
        }
        

        if ( getLayerSize( removalLayer ) > 0 )
        {
        	int sound = getCurrentSound();
        	
        	// The removal loop 177 plays while particles exist, unless a card or combo sound (184,
        	// 186) is current.
        	if ( sound != 177 && sound != 184 && sound != 186 && !inBackground )
        		playSound( 1, 177, -1, true );
        	
            for ( int i = 0; i < getLayerSize( removalLayer ); i++ )
            {
                Sprite particle = getLayerSprite( removalLayer, i );
                
                particle.update( elapsed );
                
                if ( particle.isFinished() ) {
                	
                    removeFromLayer( removalLayer, i-- );
                    
                    // dropPending starts the cooldown only after the last particle is gone and no
                    // removal is pending.
                    if ( getLayerSize( removalLayer ) == 0 && removalNext < 0 )
                    	dropPending = true;
                }
            }
        }
        
        int garbageSize = getLayerSize( burstLayer );
        
        // The burst plays only after every removal particle and queued cell is done.
        if ( garbageSize > 0 && getLayerSize( removalLayer ) <= 0 && removalNext < 0 
            )
        {
            burstStep++;
            
            burstSprite.update( elapsed );
            vibrate(200L);
            int spriteX = burstSprite.getX();
            int spriteY = burstSprite.getY();
            
            // pieces fly outwards along a circle; the table holds sine values scaled to 127
            for ( int i = 0; i < garbageSize; i++ )
            {
                Sprite sprite = getLayerSprite( burstLayer, i );
                
                // Positions follow a spread pattern: index i's phase is 256 * i / burstPieceCount and
                // grows by 10 per burstStep; +64 adds a quarter turn for x.
                sprite.setPosition( spriteX + 
                                      (burstStep * amplitudes[ i ]
                                      * sineTable[ ( ( 256 * i ) / burstPieceCount + 64 
                                      + (burstStep * 10) ) % 256 ]) / 127,
                                    spriteY - 
                                      (burstStep * amplitudes[ i  ]
                                      * sineTable[ ( ( 256 * i ) / burstPieceCount 
                                      + (burstStep * 10) ) % 256 ]) / 127 );
                
                sprite.update( elapsed );
                
                if ( sprite.isFinished() )
                {
                    removeFromLayer( burstLayer, i-- );
                    garbageSize--;
                }
            }
        }
            // The 300 ms cooldown set by a match runs only once nothing is animating.
            if ( cooldown > 0 && dropPending && getLayerSize( removalLayer ) <= 0 
            && removalNext < 0 && getLayerSize( burstLayer ) <= 0 )
                cooldown -= elapsed;
        
        // Then cells fall into the gaps and lines are searched again, which can start another
        // cooldown and chain combos.
        if ( dropPending && cooldown <= 0  )
        {
            dropPending = false;
            
            if ( getCurrentSound() == 177 )
              stopAllSounds();
            
            dropBlocks();
            busy = findMatches( false );
        }
        
        // Up to 20 sparks rise from the centre while a combo flash runs.
        if ( flashStart != -1 && sparkParticles.size() < 20 )
        {
            int[] spark = createParticle( 95, screenHeight / 3, 
                                  Settings.randomInt( 5 ), 1 );
            
            sparkParticles.addElement( spark );
        }
        
        // Particles that finish are removed, and i is stepped back so the next one is not skipped.
        for ( int i = 0; i < debrisParticles.size(); i++ )
        {
            if ( updateParticle( (int[])debrisParticles.elementAt( i ) ) )
                debrisParticles.removeElementAt( i-- );
        }
        
        for ( int i = 0; i < sparkParticles.size(); i++ )
        {
            if ( updateParticle( (int[])sparkParticles.elementAt( i ) ) )
                sparkParticles.removeElementAt( i-- );
        }
        
        if ( gameMode != 0 )
        {
            for ( int i = 0; i < getLayerSize( greyBurstLayer ); i++ )
            {
                Sprite effect = getLayerSprite( greyBurstLayer, i );
                
                effect.update( elapsed );
                
                if ( effect.isFinished() )
                    removeFromLayer( greyBurstLayer, i-- );
            }
        }
        
        // The next queued card is shown once no removal is running and no card is on show.
        if ( removalNext < 0 && cardCount > 0 && cardShownAt == -1 )
        {
            cardShownAt = System.currentTimeMillis();
            showPreview();
        }
        
        if ( slowdownStart != -1 && 
            System.currentTimeMillis() - slowdownStart > 20000 )
            slowdownStart = -1;
        
        if ( cardShownAt != -1 )
        {
            // After 3 s on show the card's action runs, the preview hides, and the dial and blink
            // ring start.
            if ( System.currentTimeMillis() - cardShownAt > 3000 )
            {
                processQueuedAction();

                cardShownAt = -1;

                cardPreviewSprite.setVisible( false );

                dialSprite.setVisible( true );
                dialSprite.setFrame( 0 );

                blinkSprite.setVisible( true );
                blinkSprite.setFrame( 0 );

                ringRadius = 30;
            }
            else
            {
                cardPreviewSprite.update( elapsed );
                
                if ( sparkSpeed != 0 )
                {
                    for ( int i = 0; i < 3; i++ )
                    {
                        if ( i == 0 )
                    angleOffsets[ i ] -= 5;
                        else if ( i == 1 )
                    angleOffsets[ i ] -= 11;
                        else if ( i >= 2 )
                    angleOffsets[ i ] -= 17;
                    }
                    
                    // The spark ring grows by sparkSpeed * elapsed / 4 pixels: it slides down to 160,
                    // bounces, and stops back at 33.
                    sparkRadius += sparkSpeed * elapsed / 4;
                    
                    // Example: sparkSpeed 1 with 80 ms frames adds 20 px per frame, so from 33 it
                    // reaches 160 in about 7 frames, then shrinks back.
                    if ( sparkRadius <= 33 )
                    {
                        sparkSpeed = 0;
                        sparkRadius         = 33;
                    }
                    
                    if ( sparkRadius >= 20  + 140 )
                    {
                        sparkSpeed *= -1;
                        sparkRadius         = 20  + 140;
                    }
                }
                
                // The banner colour runs from 0xFFFF00 up by elapsed milliseconds and restarts
                // after about 255 ms.
                bannerColor += elapsed;
                
                if ( bannerColor > 0xFFFFFF )
                    bannerColor = 0xFFFF00;
            }
        }
        else
        {
            // With no card shown, the dial and blink ring play out; while the blink ring is
            // unfinished, ringRadius grows one pixel per frame.
            dialSprite.update( elapsed );
            
            if ( dialSprite.isFinished() )
                dialSprite.setVisible( false );

                blinkSprite.update( elapsed );

                if ( blinkSprite.isFinished() )
                    blinkSprite.setVisible( false );
            else
                ringRadius++;
        }
        
        
        // move the shown progress one step towards its target
        if ( progressTarget != progress )
            progress += ( progressTarget - progress ) 
                         / Math.abs( ( progressTarget - progress ) );
        
        // meterAnim steps once per frame through the 9 bounceFrames, then returns to -1.
        if ( meterAnim >= 0 )
        {
            meterAnim++;
            
            if ( meterAnim >= bounceFrames.length )
                meterAnim = -1;
        }
        else
            meterAnim = -1;
        
        if ( playPhase == 1 || playPhase == 2 )
            phaseSprite.update( elapsed );
        
        // When progress reaches 99 with pieces left, mode switches to state 2: sounds restart, a 3
        // s message shows, and bit 1 of seenFlags makes the hint show once.
        if ( gameMode != 0 && progress >= 99 && playPhase == 0 && !isBoardEmpty()
                && !gameOver )
        {
        	if ( getCurrentSound() != 165 && !inBackground )
        		playSound( 0, 165, -1, true );
        	
        	if ( getCurrentSound() != 184 && !inBackground )
        		playSound( 1, 184, 1, true );

        
        playPhase       = 2;
        idleTimeMs         = 3000;
        bonusDuration  = 30000;

    // Each bonus phase outside stage mode shortens the meter decay by 200 ms while it is above 500
    // ms.
    if ( decayInterval > 500 && gameMode != 1 )
        decayInterval -= 200;

        messageId   = 249;
        messageLines.removeAllElements();
        messageTimer = 3000;

        phaseSprite.setVisible( true );

        bonusTimerSprite.setVisible( true );
        bonusTimerSprite.setFrame( 0 );

        if (  (seenFlags & 1) == 0 )
        {
            seenFlags |= 1;

            hintShown = true;
        }
        }

        if (  gameMode != 0 && playPhase == 2 )
        {

            // The bonus phase counts down its 30 s and handles its own drops in updateBonus.
            updateBonus(elapsed);
        }


        // timeUp clears once nothing is busy, so the next empty board can start phase 1 again.
        if ( !busy )
            timeUp = false;
        
        if ( messageId > 0 || messageTimer >= 0 )
        {
            // A message disappears when its timer reaches 0.
            messageTimer -= elapsed;
            
            if ( messageTimer <= 0 )
                messageId = -1;
        }
        
        // Emptying the board by a match in phase 0 or 1 builds a new board with generateLevel,
        // shows text 209 and enters phase 1; bit 2 of seenFlags marks the first time.
        if ( gameMode != 0 
            && ( playPhase == 0 || playPhase == 1 ) && busy && 
            !timeUp && isBoardEmpty() )
        {
        	if ( getCurrentSound() != 164 && !inBackground )
        		playSound( 0, 164, -1, true );
        	
        	if ( getCurrentSound() != 184 && !inBackground )
        		playSound( 1, 184, 1, true );

            
            generateLevel();
            messageId = 209;
            messageLines.removeAllElements();
            messageTimer       = 3000;
            phaseSprite.setVisible( true );
            
            playPhase = 1;
            
 if (  (seenFlags & 2) == 0 )
            {
                seenFlags |= 2;
                hintShown = true;
            }
        }
        
        // Phase 1 ends once nothing is busy and the piece has landed; play returns to phase 0 with
        // a fresh first preview.
        if ( gameMode != 0 && playPhase == 1 
            && !busy && pieceLanded )
        {
        	if ( getCurrentSound() != 163 && !inBackground )
        		playSound( 0, 163, -1, true );
        	
        playPhase = 0;
        diceFaces[ 0 ] = rollDice();

       for ( int i = 0; i < 3; i++ )
                previewPanels[ 0 ].setCell( 0, i, diceFaces[ 0 ][ i ] == 6 ? slotJokerTiles[ 0 ] : diceFaces[ 0 ][ i ] );
            
       phaseSprite.setVisible( false );
            messageId = -1;
        }
        
        // When a piece first reaches row 3, the visible field, the previews start sliding up by
        // one slot.
        if ( pieceY == 3 && !pieceMoved )
        {
            previewShiftStep = 0;
            pieceMoved   = true;
        }
        
        // The column animation runs while its start time is set.
        if ( columnDropStart >= 0 )
            animateColumns();
        
       
        
        // Once per decayInterval ms, weight goes down by one outside state 2.
        if ( System.currentTimeMillis() - lastDecayMs >= decayInterval )
        {
            lastDecayMs = System.currentTimeMillis();
            
            if ( playPhase != 2 )
           adjustPower( -1 );
        }
        
        // Garbage events run only in modes 1 and 2, in phase 0, with no card, flash, match or game
        // over.
        if ( ( gameMode == 1 || gameMode == 2 ) && playPhase != 1 && playPhase != 2 
            && cardCount == 0 && flashStart == -1 && !busy &&
            !gameOver )
            updateGarbageEvent();
    }

    
    /**
     * Only starts a timed garbage event (garbageEvent 2) at most once every 10 s and only while
     * progress is below 30. Lower progress makes the event both likelier and longer.
     */
    public void updateGarbageEvent() {

        // The 10 s wait restarts with every roll, whether or not it starts an event.
        if ( garbageEvent == 0 && (System.currentTimeMillis() - eventStartMs
            >= 10000) )
        {
            int typeChance = 0;

            // Chance by meter: 75% below 10, 50% below 20, 30% below 30, and none from 30 on.
            if (  progress < 10 )
                typeChance = 75;
            else if (  progress < 20 )
                typeChance = 50;
            else if (  progress < 30 )
                typeChance = 30;

            if ( typeChance > 0 )
            {
                eventStartMs = System.currentTimeMillis();

                if ( Settings.randomInt( 100 ) < typeChance )
                {
                    // Duration is (30 - progress) * 250 ms, so progress 10 gives 5000 ms.
                    eventDurationMs =  (30 - progress) *500 / 2;
                    garbageEvent   = 2;


                    lastGarbageRowMs = -1;
                }
            }
        }
        else if ( garbageEvent == 2)
        {
            if ( System.currentTimeMillis() - eventStartMs >= eventDurationMs )
            {
                eventDurationMs = 0;
                garbageEvent  = 0;

                eventStartMs = System.currentTimeMillis();
            }
            else if ( lastGarbageRowMs == -1 || System.currentTimeMillis() - 
                lastGarbageRowMs >= 500 )  
            {
                lastGarbageRowMs = System.currentTimeMillis();

                addGarbageDie();
            }
        }
    }

    
    /**
     * Derives dropInterval in milliseconds from difficulty, or from level in mode 1. A recent move
     * from action 8 (slowdownStart set) lowers the mode 1 score by 3 and then doubles the result.
     */
    public void updateDropDelay()
    {
        // The level or difficulty, lowered by 3 during a slowdown before the mode 1 formula uses
        // it.
        int score = ( gameMode == 1 ? levelNumber : difficulty );
        
        if ( slowdownStart != -1 )
            score -= 3;
            
        if ( gameMode != 1 )
        {
            // Outside mode 1, 2000 ms shrinks by 10% per difficulty step with a floor of 150:
            // difficulty 3 gives 2000, 1800, 1620.
            dropInterval = 2000;
            
            for ( int i = 0; i < difficulty - 1; i++ )
            {
                dropInterval = ( dropInterval * 90 ) / 100;
                
                if ( dropInterval < 150 )
                {
                    dropInterval = 150;
                    break;
                }
            }
        }
        else
        {
            // Mode 1: level 4 gives 2000 - 800 = 1200 ms with a floor of 200; slowed, level 4
            // counts as 1, giving 2000, doubled to 4000.
            if ( score <= 1 )
                dropInterval = 2000;
            else
                dropInterval = Math.max( 2000 - score * 200, 200 );
        }
        
        if ( slowdownStart != -1 )
            dropInterval *= 2;
    }

    
    public void addGarbageDie()
    {
        int row, column, tries = 0;
        
        // find the lowest free cell of a random column, retrying while the column is full
        do
        {
      column = Settings.randomInt( 7 );

            // The scan stops at row 3, so a column full up to row 3 leaves the loop trying other
            // columns, up to 70 tries.
            for ( row = 14; row > 3 && grid[ row ][ column ] != 0; row-- )
            {
            }
        }
        while ( grid[ row ][ column ] != 0 && ++tries < 70 );
        // When every try hit a full column, no garbage cell is added.
        if ( grid[ row ][ column ] != 0 )
            return;
        
        // Type 7 is written to both grid and the drawn board so they stay in step.
        grid[ row ][ column ] = 7;
        
        board.setCell( column, row, 7 );
        vibrate(200L);
    }


    /**
     * Empties grid and the board panel and sets up columnDropOrder, the order in which animateColumns
     * drops the seven columns. With animate set, only row 14 is cleared and its columns are sorted
     * by whether that cell held a piece.
     */
    public void resetBoard( boolean animate )
    {
        // Starts the clock of the column fall animation.
        columnDropStart = System.currentTimeMillis();
        
        maxStack     = 0;
        
        int tallestColumn = 0;
        int nextFilledSlot          = 0;
        // With animate set, occupied columns fill columnDropOrder from the front and empty ones from
        // index 6 backwards, so the two groups never overlap in the seven slots.
        int nextEmptySlot        = 6;
        
        for ( int i = 6; i >= 0; i-- )
        {
            int stackSize = 0;
            
            for ( int j = 14; j >= 0; j-- )
            {
                if ( grid[ j ][ i ] != 0 )
                    stackSize++;
                
                // Type 6 cells are shown with the column's columnJokerTiles entry rather than the stored
                // byte; with animate set only row 14 is drawn.
                columnPanels[ i ].setCell( 0, j, animate && j != 14 ?
                                               0 : ( grid[ j ][ i ] == 6 ? 
                                                     columnJokerTiles[ i ] : 
                                                     grid[ j ][ i ] ) );

                // The clear and the columnDropOrder sorting happen per cell in the same inner loop, so
                // row 14 is read before it is zeroed.
                if ( !animate || j == 14 )
                {
                              if ( animate )
                {
                    if ( grid[ j ][ i ] != 0 )
                    {
                        columnDropOrder[ nextFilledSlot ] = (byte)i;
                        nextFilledSlot++;
                    }
                    else
                    {
                        columnDropOrder[ nextEmptySlot ] = (byte)i;
                        nextEmptySlot--;
                    }
                }
               
                    grid[ j ][ i ] = 0;
                    
        		board.setCell( i, j, 0 );
                }
            }
            
            if ( stackSize > maxStack )
            {
                maxStack      = stackSize;
                tallestColumn = i;
            }
            
            columnDropOffsets[ i ] = 0;
        }
        
        // order the columns outwards from the tallest one
        if ( !animate )
        {
            // Example: tallest column 2 gives r 4 and l 2, so the order is 2, 3, 1, 4, 0, 5, 6.
            int r = 6 - tallestColumn, l  = tallestColumn;
            
            boolean rightDir = ( r >= l );

            int dir  = ( rightDir ? r : l );

            columnDropOrder[ 0 ] = (byte)tallestColumn;

            for ( int k = 1, i = 1; i <= dir; i++ )
            {
                if ( rightDir  && tallestColumn + i < 7 )
                {
                    columnDropOrder[ k ] = (byte)( tallestColumn + i );
                    k++;
                }

                if ( tallestColumn - i >= 0 )
                {
                       columnDropOrder[ k ] = (byte)( tallestColumn - i );
                    k++;
                }
                
                if ( !rightDir && tallestColumn + i < 7 )
                {
                    columnDropOrder[ k] = (byte)( tallestColumn + i );
                    k++;
                }
            }
        }
    }

    
   
    public void animateColumns()
    {
        long elapsed = System.currentTimeMillis() - columnDropStart;
        
        for ( int i = 6; i >= 0; i-- )
        {
            // Columns start one after another in columnDropOrder order, 100 ms apart, or 200 ms apart
            // when gameOver is set; a column whose start is still ahead gets offset 0.
            long duration = elapsed - i * ( gameOver ? 200 : 100 );
            // The offset grows with the square of time: 320 ms after its start a column has fallen
            // 320 * 320 / 1024 = 100 px.
            columnDropOffsets[ columnDropOrder[ i ] ] = (short)( duration > 0L ? 
                ( duration * duration ) >> 10 : 0L );
        }
        
        // The animation ends when the last column in order has fallen past the tallest stack plus
        // one row and 15 px; with maxStack 5 that is 159 px.
        if ( (maxStack + 1) * 24 + 15 < columnDropOffsets[ columnDropOrder[ 6 ] ] )
        {
            // Setting columnDropStart below zero stops updatePlayfield from calling animateColumns again.
            columnDropStart = -2;
            
            if ( gameOver )
                canRestart = true;
        }
    }


    public void updateBonus(long deltaTime) {
        this.bonusTimerSprite.update(deltaTime);

        // During the bonus the meter target swings between 99 and 40, so the meter rises and
        // falls.
        if (this.progress >= 99) {
            this.progressTarget = 40;
        } else if (this.progress <= 40) {
            this.progressTarget = 99;
        }

        if (this.ammo < 0) {
            this.ammo = 0;
        }
        // A columnDropStart of -2 asks for a drop-and-match pass once the board is no longer busy; -1
        // marks that request as consumed.
        if (((this.columnDropStart == -2L) && (!this.busy))) {
            this.columnDropStart = -1L;

            dropBlocks();

            this.busy = findMatches(true);
        }
        // The idle countdown runs only while nothing is busy. After 3 s without a match the bottom
        // row is cleared with the column animation, and the drop-and-match pass follows when the
        // animation ends.
        if (!this.busy) {
            this.idleTimeMs -= deltaTime;
        }

        if ((this.idleTimeMs <= 0L) && (!this.busy)) {
            resetBoard(true);

            this.idleTimeMs = 3000L;
        }
        if (this.bonusDuration > 0L) {
            this.bonusDuration -= deltaTime;
        }
        // The bonus ends at game over or after its 30 s: music 163 returns and the meter target
        // goes back to its base.
        if ((isTimeOver()) || (this.bonusDuration <= 0L)) {
            this.bonusDuration = 0L;
            if ((getCurrentSound() != 163) && (!this.inBackground) && (!this.gameOver)) {
                playSound(0, 163, -1, true);
            }
            // In stage mode the end of the bonus ends the stage: text 390 shows for 2 s, every
            // filled cell is removed, and endPending leads to the end message.
            if (gameMode == 1) {
                this.progressTarget = (50 - this.levelNumber * 2);
            } else {
                this.progressTarget = 50;
            }
            this.timeUp = true;
            this.phaseSprite.setVisible(false);
            this.bonusTimerSprite.setVisible(false);
            this.messageId = -1;
            this.messageLines.removeAllElements();
            if (gameMode == 1) {
                if ((getCurrentSound() != 166) && (!this.inBackground) && (!this.gameOver)) {
                    playSound(0, 166, 1, true);
                }
                if (!this.gameOver) {
                    this.messageId = 390;
                    this.messageLines.removeAllElements();
                    this.messageTimer = 2000L;
                }
                this.messageActive = true;
                this.endPending = true;
                collectFilledCells();
            } else {
                // Other modes just let the cells fall and look for new lines.
                dropBlocks();

                this.busy = findMatches(false);
            }

            if (this.gameOver) {
                this.messageId = 391;
                this.messageLines.removeAllElements();
                wrapText(loadText(this.messageId), 182, this.messageLines);
                this.shownTextId = this.messageId;
                this.messageTimer = 5000L;
            }
            this.playPhase = 0;
        }
    }


    public void updateTitleScreen(long deltaTime, boolean force) {
        long keys = getKeyState();

        this.introTimer = (int) (this.introTimer + deltaTime);

        // The intro runs when forced (state 7), or before menu input has been handled while input
        // is enabled.
        if ((force) || (((this.flags & 0x8) == 0) && (this.inputEnabled))) {
            // Logo frames step at 250, 450 and 650 ms: from -1 to 0, 1 and 2.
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
                // The logo accelerates upward: its speed grows by one each frame, and it moves
                // half of that.
                this.logoTop -= this.introSpeed / 2;
                this.logoBottom -= this.introSpeed / 2;

                this.introSpeed += 1;
                if (this.logoTop < 20) {
                    this.logoTop = 20;
                    this.logoBottom = 70;
                    this.introTimer = 0;
                    this.introFrame = 3;
                    try {
                        // When the logo arrives, the play assets load, which also sets gameLoaded.
                        loadGameAssets();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                if ((this.introFrame == 2) && (this.logoTop == 20)) {
                    this.introTimer = 0;
                    this.introFrame = 3;
                }
                // any key skips the intro
                if ((keys != 0L) && (this.keyReady)) {
                    this.keyReady = false;
                    if (this.introFrame < 3) {
                        this.introFrame = 3;
                    }
                    this.introStep = 2;
                    this.logoTop = 20;
                    this.logoBottom = 70;
                    // Skipping loads the play assets unless either flag shows them loaded.
                    if ((!this.gameLoaded) && (!this.gameAssetsLoaded)) {
                        try {
                            loadGameAssets();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if ((this.inputEnabled) && (!this.gameAssetsLoaded)) {
                        setGameState(0);
                    }
                }
            } catch (Exception e) {
            }
        }
        try {
            // After the intro, the bottom strip loops through frames 3, 4 and 5, one per 100 ms.
            if ((this.introFrame >= 3) && (this.introTimer > 100)) {
                this.introTimer -= 100;

                this.introFrame += 1;
                if (this.introFrame > 5) {
                    this.introFrame = 3;
                }
            }
        } catch (Exception e) {
        }
        try {
            // One falling particle is added every 120 ms, up to 30 at once.
            this.particleTimer = ((int) (this.particleTimer - deltaTime));
            if (this.particleTimer < 0) {
                this.particleTimer = 120;
                int[] particle = createParticle(Settings.randomInt(this.screenWidth), 0, Settings.randomInt(5), 2);

                if (this.menuParticles.size() < 30) {
                    this.menuParticles.addElement(particle);
                }

            }
            for (int i = 0; i < this.menuParticles.size(); i++) {
                if (updateParticle((int[]) this.menuParticles.elementAt(i))) {
                    this.menuParticles.removeElementAt(i--);
                }
            }
        } catch (Exception e) {
        }
        // Confirm and the navigation bits 0x70354 are released at the next frame, so a held key
        // does not repeat.
        this.releasedKeys |= 1048576L;
        this.releasedKeys |= 459604L;
    }


    public void checkGameOver() {
        // Any filled cell in rows 0 to 2, above the field, ends the game: text 391 shows for 5 s,
        // sound 168 plays and the columns fall away.
        for (int row = 2; row >= 0; row--) {
            for (int col = 6; col >= 0; col--) {
                if (this.grid[row][col] > 0) {
                    this.messageId = 391;
                    this.messageLines.removeAllElements();
                    wrapText(loadText(this.messageId), 182, this.messageLines);
                    this.shownTextId = this.messageId;
                    this.messageTimer = 5000L;

                    if ((getCurrentSound() != 168) && (!this.inBackground)) {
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
        // stopped makes update and paintScene return at once from now on.
        this.stopped = true;

        finishTransition();
        try {
            stopAllSounds();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        this.gameStarted = false;

        markExit();
        quitApp();
    }


    public void spawnPiece() {
        if (this.pieceLanded) {
            this.pieceMoved = false;

            // The new piece is the first preview, or the second while the previews are still
            // sliding.
            System.arraycopy(this.diceFaces[(this.previewShiftStep == -1 ? 0 : 1)], 0, this.currentPiece, 0, this.currentPiece.length);
            this.rotation = 0;
            this.pieceX = 3;
            this.pieceY = 0;
            // pieceX and pieceY already equal 3 and 0, so moveTo clears and redraws the spawn
            // cells.
            moveTo(3, 0);

            this.lastDropTime = System.currentTimeMillis();
            this.piecesPlaced += 1;
            // Difficulty rises after 13 + min(difficulty, 12) pieces: 14 at difficulty 1, and at
            // most 25.
            if (this.piecesPlaced == 13 + Math.min(this.difficulty, 12)) {
                this.piecesPlaced = 0;
                this.difficulty += 1;
            }
            this.pieceLanded = false;
            this.dropFast = false;
            // The down key is released so that a held drop does not carry over to the new piece.
            this.releasedKeys |= 524288L;
            this.inputTimer = 0L;
        }
    }


    public void rotatePiece() {
        int currentSound = getCurrentSound();
        if ((currentSound != 184) && (currentSound != 186)) {
            if (!this.inBackground) {
                playSound(1, 178, 1, true);
            }
        }
        // Each value moves one place toward index 0, and the first goes to index 2; grid and board
        // are rewritten in the same cells.
        byte first = this.currentPiece[0];
        this.currentPiece[0] = this.currentPiece[1];
        this.currentPiece[1] = this.currentPiece[2];
        this.currentPiece[2] = first;
        for (int i = 0; i < 3; i++) {
            this.grid[(this.pieceY + (this.rotation == 0 ? i : 0))][(this.pieceX + (this.rotation == 1 ? i : 0))] = this.currentPiece[i];

            // Panel takes (x, y) while grid is indexed [row][col], so the two offsets swap
            // places here.
            this.board.setCell(this.pieceX + (this.rotation == 1 ? i : 0), this.pieceY + (this.rotation == 0 ? i : 0), this.currentPiece[i] == 6 ? this.jokerTile : this.currentPiece[i]);
        }
        // While the piece is still above the field, the first preview mirrors its new order.
        if (this.pieceY < 3) {
            for (int i = 0; i < 3; i++) {
                this.diceFaces[0][i] = this.currentPiece[i];

                this.previewPanels[0].setCell(0, i, this.currentPiece[i] == 6 ? this.slotJokerTiles[0] : this.currentPiece[i]);
            }
        }
    }


    public void flipPiece() {
        if (canMove(1)) {
            int currentSound = getCurrentSound();
            if ((currentSound != 184) && (currentSound != 186)) {
                if (!this.inBackground) {
                    playSound(1, 179, 1, true);
                }
            }
            clearPiece(this.pieceX, this.pieceY);
            // Vertical to horizontal pivots on the middle cell, moving to x - 1, y + 1 with the
            // end values swapped. Back to vertical moves to x + 1, y - 1.
            if (this.rotation == 0) {
                this.pendingSound = 176;
                this.rotation = 1;
                byte first = this.currentPiece[0];
                this.currentPiece[0] = this.currentPiece[2];
                this.currentPiece[2] = first;
                placePiece(--this.pieceX, ++this.pieceY);
                if (this.pieceY < 3) {
                    for (int i = 0; i < 3; i++) {
                        this.diceFaces[0][i] = this.currentPiece[i];

                        this.previewPanels[0].setCell(0, i, this.currentPiece[i] == 6 ? this.slotJokerTiles[0] : this.currentPiece[i]);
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
        long keys = getKeyState();
        // Up (0x40000, or digit 2 as 0x4) rotates once per press.
        if (((keys & 262144L) > 0L) || ((keys & 0x4) > 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                rotatePiece();
            }
        }
        // Down (0x80000, or digit 8 as 0x100) makes the piece fall this frame and scores one point
        // per frame held; it does not wait for keyReady.
        if (((keys & 524288L) > 0L) || ((keys & 256L) > 0L)) {
            this.lastDropTime = 0L;

            this.totalScore += 1;
        }
        // Left (digit 4 as 0x10) moves the piece with direction 2, and right (digit 6 as 0x40)
        // with direction 3.
        if ((((keys & 65536L) > 0L) || ((keys & 0x10) > 0L)) && (this.keyReady)) {
            this.keyReady = false;
            movePiece(2);
        } else if ((((keys & 131072L) > 0L) || ((keys & 0x40) > 0L)) && (this.keyReady)) {
            this.keyReady = false;
            movePiece(3);
        }

        if ((((keys & 1048576L) > 0L) || ((keys & 0x20) > 0L)) && (this.keyReady)) {
            this.keyReady = false;
            flipPiece();
        }

        // 0x8000 opens the in-game menu outside mode 0 and tells updateRound to stop this frame.
        if (((keys & 32768L) != 0L) && (this.keyReady) && (gameMode != 0)) {
            this.keyReady = false;

            this.previousState = this.state;

            requestState(8);

            return true;
        }

        this.releasedKeys |= 1048576L;
        this.releasedKeys |= 459604L;

        return false;
    }


    public void updateDropTimer() {
        if (System.currentTimeMillis() - this.lastDropTime >= this.dropInterval) {
            // pieceLanded is set when the piece can no longer move down.
            this.pieceLanded = (!movePiece(1));
            this.lastDropTime = System.currentTimeMillis();
        }
    }


    public void updateRound(long deltaTime, boolean checkKeys) {
        this.inMenu = false;

        // New pieces and input only while nothing blocks them: no message, match, game over,
        // overlay or shown card, and no stage-end text 390.
        if ((!this.messageActive) && (!this.busy) && (!this.gameOver) && (this.overlayState == 0) && (this.cardShownAt == -1L) && (this.messageId != 390)) {
            spawnPiece();
            if ((checkKeys) && (handleInput())) {
                return;
            }
            updateDropTimer();
        }
        updatePlayfield(deltaTime);

        // A stage-end message that has timed out closes the curtain, which leads updateTransition
        // to the next stage.
        if ((!this.busy) && (this.messageActive) && (this.messageTimer <= 0L) && (!this.gameOver) && (this.cardShownAt == -1L) && (this.overlayState == 0)) {
            this.messageActive = false;
            this.transitionState = 0;
        }
        if ((!this.busy) && (!this.gameOver) && (this.overlayState == 0) && (this.cardShownAt == -1L)) {
            if (getCurrentSound() == 177) {
                stopAllSounds();
            }

            if (this.endPending) {
                showEndMessage();
            }
        }
        // After game over, once the columns have fallen and the message is gone, the score is
        // recorded and the menu returns.
        if ((this.gameOver) && (this.canRestart) && (this.messageTimer <= 0L)) {
            this.gameInProgress = false;

            endGame();
        }
    }


    public void showEndMessage() {
        this.endMessageShown = true;
        if (this.playPhase == 1) {
            this.cardPreviewSprite.setVisible(false);
        }
        this.previousState = this.state;
        // playPhase 1 selects text 379, any other value text 378; the lines are wrapped to 185
        // pixels.
        wrapText(loadText(this.playPhase == 1 ? 379 : 378), 185, this.textLines);
        this.firstVisibleLine = 0;
        setGameState(8);
        saveState();

        this.endPending = false;
    }


    public void updateTransition() {
        long keys = getKeyState();
        if (this.transitionState == 0) {
            // Closing ends when a key is pressed or the curtain is shut at 152. What follows
            // depends on the inner state.
            if (((keys != 0L) && (this.keyReady)) || (this.transitionY >= this.screenHeight / 2 - 8)) {
                this.transitionY = (this.screenHeight / 2 - 8);
                if (this.state == 0) {
                    switch (gameMode) {
                    // From the menu, the first start of each mode shows its tutorial (page 12 for
                    // mode 0, 11 then 13 for mode 1, 11 then 14 for mode 2) and saves the seen
                    // bit; later starts begin a new round.
                    case 0:
                        if ((this.seenFlags & 8) == 0) {
                            this.seenFlags = ((byte) (this.seenFlags | 0x8));

                            saveState();

                            this.transitionState = 2;
                            this.tutorialPage = 12;
                            this.showingTutorial = true;
                            setGameState(1);
                        } else {
                            this.transitionState = 1;
                            newRound(true);
                        }
                        break;
                    case 1:
                        if ((this.seenFlags & 4) == 0) {
                            this.seenFlags = ((byte) (this.seenFlags | 0x4));

                            saveState();

                            this.transitionState = 2;
                            this.tutorialPage = 11;
                            this.showingTutorial = true;
                            setGameState(1);
                        } else if ((this.seenFlags & 16) == 0) {
                            this.seenFlags = ((byte) (this.seenFlags | 16));

                            saveState();

                            this.transitionState = 2;
                            this.tutorialPage = 13;
                            this.showingTutorial = true;
                            setGameState(1);
                        } else {
                            this.transitionState = 2;
                            newRound(true);
                        }
                        break;
                    case 2:
                        if ((this.seenFlags & 4) == 0) {
                            this.seenFlags = ((byte) (this.seenFlags | 0x4));

                            saveState();

                            this.transitionState = 2;
                            this.tutorialPage = 11;
                            this.showingTutorial = true;
                            setGameState(1);
                        } else if ((this.seenFlags & 32) == 0) {
                            this.seenFlags = ((byte) (this.seenFlags | 32));

                            saveState();

                            this.transitionState = 2;
                            this.tutorialPage = 14;
                            this.showingTutorial = true;
                            setGameState(1);
                        } else {
                            this.transitionState = 1;
                            newRound(true);
                        }
                        break;
                    // Training shows the tutorial page already chosen in tutorialPage.
                    case 3:
                        this.transitionState = 2;
                        this.showingTutorial = false;
                        setGameState(1);
                        break;
                    default:
                        break;
                    }
                } else if (this.state == 2) {
                    this.transitionState = 1;
                    // From level 11 on the game ends instead of moving on.
                    if (this.levelNumber >= 11) {
                        this.transitionState = -1;
                        this.gameInProgress = false;

                        endGame();

                        setGameState(0);
                    } else {
                        setGameState(3);
                    }

                    // A key skips the opening animation.
                    if (((keys != 0L) && (this.keyReady))) {
                        this.transitionY = -8;

                        this.transitionState = -1;
                    }
                } else if (this.state == 3) {
                    this.transitionState = 2;
                    if (this.levelNumber >= 11) {
                        this.transitionState = -1;
                        this.gameInProgress = false;

                        endGame();

                        setGameState(0);
                    } else {
                        newRound(false);
                    }
                    if (((keys != 0L) && (this.keyReady))) {
                        this.transitionY = (this.screenHeight / 2 - 32);
                    }
                } else if (this.state == 1) {
                    this.transitionState = 1;
                    switch (gameMode) {
                    case 0:
                        if ((this.seenFlags & 8) == 0) {
                            this.seenFlags = ((byte) (this.seenFlags | 0x8));

                            saveState();

                            this.transitionState = 2;
                            this.tutorialPage = 12;
                            this.showingTutorial = true;
                            setGameState(1);
                        } else {
                            newRound(false);
                        }
                        break;
                    case 1:
                        if ((this.seenFlags & 16) == 0) {
                            this.seenFlags = ((byte) (this.seenFlags | 16));

                            saveState();

                            this.transitionState = 2;
                            this.tutorialPage = 13;
                            this.showingTutorial = true;
                            setGameState(1);
                        } else {
                            this.transitionState = 2;
                            newRound(true);
                        }
                        break;
                    case 2:
                        if ((this.seenFlags & 32) == 0) {
                            this.seenFlags = ((byte) (this.seenFlags | 32));

                            saveState();

                            this.transitionState = 2;
                            this.tutorialPage = 14;
                            this.showingTutorial = true;
                            setGameState(1);
                        } else {
                            newRound(false);
                        }
                        break;
                    case 3:
                        this.showingTutorial = false;
                        setGameState(this.returnState);
                        break;
                    default:
                        break;
                    }
                    this.releasedKeys |= 1048576L;
                }
            }
            // The curtain closes 6 px per frame and stops at 152.
            this.transitionY += 6;
            if (this.transitionY > this.screenHeight / 2 - 8) {
                this.transitionY = (this.screenHeight / 2 - 8);
            }
        } else if (this.transitionState == 1) {
            // Opening fully: up 6 px per frame until past -8.
            this.transitionY -= 6;
            if (((keys != 0L) && (this.keyReady)) || (this.transitionY < -8)) {
                this.transitionY = -8;

                this.transitionState = -1;
            }
        } else if (this.transitionState == 2) {
            // Partial opening stops at 120, leaving the middle 80 px open for the dialogue.
            this.transitionY -= 6;
            if (((keys != 0L) && (this.keyReady)) || (this.transitionY < this.screenHeight / 2 - 32 - 8)) {
                this.transitionY = (this.screenHeight / 2 - 32 - 8);

                this.transitionState = -1;
            }
        }
    }


    public void updateDialogue(long deltaTime) {
        // Runs only while dialogueStep lies between 0 and the value in dialogueData[1].
        if ((this.dialogueStep <= this.dialogueData[1]) && (this.dialogueStep >= 0)) {
            long keys = getKeyState();
            // Confirm acts only after the actors have arrived and their animations have finished,
            // and only when no tutorial step takes the key.
            if (((this.transitionState == -1) && ((keys & 1L) != 0L) && (this.keyReady)) || (
                    ((keys & 1048576L) != 0L) || ((keys & 0x20) != 0L)) && (this.keyReady) && (this.actorsInPlace) && (this.animsDone) && (!advanceDialogue(true, this.tutorialPage))) {
                this.keyReady = false;
                // Leaving the level 11 dialogue plays sound 166, and with blockingSound the thread
                // waits 2 s for it.
                if ((this.levelNumber == 11) && (this.state == 2) && (!this.inBackground) && (getCurrentSound() != 166)) {
                    playSound(0, 166, 1, true);
                    if (this.settings.blockingSound) {
                        try {
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                    }
                }

                this.transitionState = 0;

                return;
            }
            // A panel of height 80 holds (80 - 6) / 24 = 3 lines; longer text scrolls one line per
            // frame held.
            if ((this.transitionState == -1) && (this.textLines.size() > (this.dialogueHeight - 6) / 24)) {
                if ((((keys & 524288L) != 0L) || ((keys & 256L) != 0L)) && (this.firstVisibleLine < this.textLines.size() - (this.dialogueHeight - 6) / 24)) {
                    this.firstVisibleLine += 1;
                } else if ((((keys & 262144L) != 0L) || ((keys & 0x4) != 0L)) && (this.firstVisibleLine > 0)) {
                    this.firstVisibleLine -= 1;
                }
            }
            for (int i = 0; i < 3; i++) {
                this.characterSprites[i].update(deltaTime);
            }
            // move each actor towards its target x, 3 pixels per step
            this.actorsInPlace = true;
            for (int i = 0; i < 3; i++) {
                int targetX = this.actorTargetX[i];
                int x = this.actorX[i];

                if (x != targetX) {
                    // Actors move 3 pixels per frame and are clamped to the target so they cannot
                    // overshoot; the walk animation (2 or 3) is set only while still moving.
                    if (x > targetX) {
                        x -= 3;
                        if (x < targetX) {
                            x = targetX;
                        } else if (this.characterSprites[i].getAnimation() != 2) {
                            this.characterSprites[i].setFrame(2);
                        }
                    } else if (x < targetX) {
                        x += 3;
                        if (x > targetX) {
                            x = targetX;
                        } else if (this.characterSprites[i].getAnimation() != 3) {
                            this.characterSprites[i].setFrame(3);
                        }
                    }

                    this.actorX[i] = x;

                    this.characterSprites[i].setPosition(x, 188 - this.characterSprites[i].getHeight());
                }
                this.actorsInPlace = ((this.actorsInPlace) && (x == targetX));
            }
            this.animsDone = true;
            for (int i = 0; i < 3; i++) {
                int targetX = this.actorTargetX[i];
                int x = this.actorX[i];
                if (x == targetX) {
                    if ((!this.characterSprites[i].isFinished()) && (this.actorAction[i] >= 0)) {
                        if (this.characterSprites[i].getAnimation() != this.actorAction[i]) {
                            // A pending animation plays only after all actors are in place; until
                            // then an actor waits in its idle animation.
                            this.characterSprites[i].setFrame(this.actorsInPlace ? this.actorAction[i] : this.actorFrame[i]);
                        }
                    } else if (this.characterSprites[i].getAnimation() != this.actorFrame[i]) {
                        this.characterSprites[i].setFrame(this.actorFrame[i]);
                        this.actorAction[i] = -1;
                    }

                    this.characterSprites[i].setPosition(x, 188 - this.characterSprites[i].getHeight());
                }
                // animsDone stays true only while every actor's action is -1.
                this.animsDone = ((this.animsDone) && (this.actorAction[i] < 0));
            }
            // Each step takes 11 entries in dialogueData, starting at index 8; a negative first
            // entry means no more steps for this dialogue.
            if ((this.actorsInPlace) && (this.dialogueData[(8 + (this.dialogueStep - 1) * 11 + 0)] < 0) && (this.animsDone)) {
                if (!advanceDialogue(false, this.tutorialPage)) {
                    this.transitionState = 0;
                }
                this.actorsInPlace = false;
            }

            // Any key held this frame must be pressed again for the next action.
            if (keys != 0L) {
                this.keyReady = false;
            }
            this.releasedKeys |= 1048576L;
            this.releasedKeys |= 459604L;
        }
    }


    public void handleRecordsInput() {
        long keys = getKeyState();
        if (this.changingState) {
            return;
        }
        // The records are shown first; state 1 becomes 2 and the menu goes on, while any lower state
        // keeps input waiting.
        if (Settings.recordsState < 2) {
            showRecords(this.recordsPage);
            if (Settings.recordsState == 1)
                Settings.recordsState = 2;
            else
                return;
        }
        // Six lines fit (240 / 24 - 4); scroll keys move one line per frame held.
        if (this.textLines.size() > boardHeight / 24 - 4) {
            if ((((keys & 524288L) != 0L) || ((keys & 256L) != 0L)) && (this.firstVisibleLine < this.textLines.size() - (boardHeight / 24 - 4))) {
                this.firstVisibleLine += 1;
            } else if ((((keys & 262144L) != 0L) || ((keys & 0x4) != 0L)) && (this.firstVisibleLine > 0))
                this.firstVisibleLine -= 1;
        }
        if (((keys & 131072L) != 0L) || ((keys & 0x40) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                this.recordsPage += 1;
                // Records pages wrap around through 0, 1 and 2 in both directions.
                if (this.recordsPage == 3)
                    this.recordsPage = 0;
                showRecords(this.recordsPage);
            }
        }
        if (((keys & 65536L) != 0L) || ((keys & 0x10) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                this.recordsPage -= 1;
                if (this.recordsPage < 0)
                    this.recordsPage = 2;
                showRecords(this.recordsPage);
                // Paging left also re-enters state 9 through setGameState.
                setGameState(9);
            }
        }
        if (((keys & 1048576L) != 0L) || ((keys & 0x20) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                if (!this.inBackground) {
                    playSound(1, 182, 1, true);
                }

                // Confirm returns to the main or in-game menu.
                setMenu(this.gameInProgress ? 1 : 0);

                setGameState(0);
            }
        }
        this.releasedKeys |= 1048576L;
        this.releasedKeys |= 459604L;
    }


    public void handleListScreenInput() {
        long keys = getKeyState();
        // Eleven lines fit; longer text scrolls one line per frame held.
        if (this.textLines.size() > 11) {
            if ((((keys & 524288L) != 0L) || ((keys & 256L) != 0L)) && (this.firstVisibleLine < this.textLines.size() - 11)) {
                this.firstVisibleLine += 1;
            } else if ((((keys & 262144L) != 0L) || ((keys & 0x4) != 0L)) && (this.firstVisibleLine > 0))
                this.firstVisibleLine -= 1;
        }
        // Back, confirm or fire leaves: to the menu for credits or help opened from it, otherwise
        // back to play.
        if (((keys & 0x4000) != 0L) || ((keys & 1048576L) != 0L) || ((keys & 0x20) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                this.inputTimer = 0L;
                if (!this.inBackground) {
                    playSound(1, 182, 1, true);
                }
                // Leaving the phase 1 end message shows the card preview again.
                if (this.state == 8 && this.playPhase == 1) {
                    this.cardPreviewSprite.setVisible(true);
                }
                setGameState(this.state == 5 && this.inMenu ? 0 : 3);
            }
        }
        this.releasedKeys |= 1048576L;
        this.releasedKeys |= 459604L;
    }


    public void updateInfoPages(long deltaTime) {
        long keys = getKeyState();
        this.inputTimer = 0L;
        // Back, confirm or fire return to the menu or to play.
        if (((keys & 0x4000) != 0L) || ((keys & 1048576L) != 0L) || ((keys & 0x20) != 0L)) {
            if (this.keyReady) {
                this.keyReady = false;
                if (!this.inBackground) {
                    playSound(1, 182, 1, true);
                }
                setGameState(this.inMenu ? 0 : 3);
            }
        }
        if ((((keys & 65536L) != 0L) || ((keys & 0x10) != 0L)) &&
                (this.keyReady) && (this.infoPage > 0)) {
            this.keyReady = false;
            if (!this.inBackground) {
                playSound(1, 181, 1, true);
            }

            showInfoPage(this.infoPage - 1);
        }
        if ((((keys & 131072L) != 0L) || ((keys & 0x40) != 0L)) &&
                (this.keyReady) && (this.infoPage < 17)) {
            this.keyReady = false;
            if (!this.inBackground) {
                playSound(1, 181, 1, true);
            }

            showInfoPage(this.infoPage + 1);
        }

        // Text space is the panel less 56 px of header, 16 px of border and the shown diagram,
        // with one row kept back: 320 - 56 - 16 - 144 = 104 gives 4 - 1 = 3 lines.
        int len = (this.menuPanel.getHeight() - 56) - 16 - (this.diagramCount > 0 ? this.infoDiagrams[this.shownDiagram].getHeight() : 0);

        int lines = len / 24 - 1;
        // cycle the info pages once per second
        if (this.cycleTimer > 0) {
            this.cycleTimer = ((int) (this.cycleTimer - deltaTime));
            if (this.cycleTimer <= 0) {
                this.cycleTimer = 1000;
                // shownDiagram steps through the diagramCount diagrams and wraps to 0.
                this.shownDiagram += 1;
                if (this.shownDiagram >= this.diagramCount)
                    this.shownDiagram = 0;
            }
        }
        if (this.textLines.size() > lines) {
            if ((((keys & 524288L) != 0L) || ((keys & 256L) != 0L)) && (this.firstVisibleLine < this.textLines.size() - lines)) {
                this.firstVisibleLine += 1;
            } else if ((((keys & 262144L) != 0L) || ((keys & 0x4) != 0L)) && (this.firstVisibleLine > 0))
                this.firstVisibleLine -= 1;
        }
        this.releasedKeys |= 1048576L;
        this.releasedKeys |= 459604L;
    }


    public void showInfoPage(int itemIndex) {
        this.actionFlag = true;
        // Indices wrap within 0..17: stepping below 0 lands on 17, and stepping past 17 lands on
        // 0, or on 9 when there are no entries below unlockedCards.
        if (itemIndex < 0) itemIndex = 17;
        else if (itemIndex > 17) itemIndex = this.unlockedCards > 0 ? 0 : 9;
        else if (itemIndex >= this.unlockedCards && itemIndex < 9) itemIndex = (itemIndex <= this.infoPage && this.unlockedCards != 0) ? this.unlockedCards - 1 : 9;
        this.infoPage = itemIndex;
        // Title text is 203 + index and body text 231 + index.
        this.infoTitle = this.loadText(203 + itemIndex);
        this.wrapText(this.loadText(231 + itemIndex), 185, this.textLines);
        this.firstVisibleLine = 0;
        int colorIndex = -1;
        // Pages from 11 (texts from 214) are colour cards; pages 11 to 15 draw their shapes in
        // values 1 to 5, and other pages use 6.
        if (203 + itemIndex >= 214) colorIndex = 203 + itemIndex - 214;
        if (this.infoDiagrams == null) this.infoDiagrams = new Panel[6];
        this.diagramCount = 0;
        this.shownDiagram = 0;
        this.cycleTimer = 1000;
        if (itemIndex == 16 || itemIndex == 17) {
            // Fixed 4x6 layouts taken from the level data
            this.diagramCount = (itemIndex == 16) ? 4 : 6;
            int baseIdx = (itemIndex == 16) ? 0 : 96;
            for (int k = 0; k < this.diagramCount; k++) {
                this.infoDiagrams[k] = new Panel(4, 6, this.diagramTileImage, 24, 24);
                for (int sy = 0; sy < 6; sy++)
                    for (int sx = 0; sx < 4; sx++) this.infoDiagrams[k].setCell(sx, sy, this.diagramLayouts[k * 24 + sy * 4 + sx + baseIdx]);
                int listH = Math.min(this.textLines.size(), (this.menuPanel.getHeight() - 56 - 16 - (this.diagramCount > 0 ? this.infoDiagrams[this.shownDiagram].getHeight() : 0)) / 24);
                if (listH < 1) listH = 1;
                int listYStart = 56 + listH * 24;
                int promptCenterY = listYStart + (this.menuPanel.getHeight() - listYStart) / 2;
                promptCenterY -= this.infoDiagrams[k].getHeight() / 2 + 8;
                this.infoDiagrams[k].setPosition(this.screenWidth - this.infoDiagrams[k].getWidth() >> 1, promptCenterY);
            }
        } else {
            // Build every matching shape from its row bit masks
            for (int si = this.shapeList.size() - 1; si >= 0; si--) {
                Shape shape = (Shape)this.shapeList.elementAt(si);
                // A shape belongs to the page whose title text it uses, and colour-card shapes
                // (214) appear on every page from 11.
                if (shape.textId == 203 + itemIndex || (shape.textId == 214 && 203 + itemIndex >= 214)) {
                    this.infoDiagrams[this.diagramCount] = new Panel(shape.columns, shape.rows, this.diagramTileImage, 24, 24);
                    for (int sy = 0; sy < shape.rows; sy++) {
                        // Bit 7 is column 0, so a row mask holds at most 8 columns and shape.columns
                        // must not exceed 8.
                        int mask = 128;
                        for (int sx = 0; sx < shape.columns; sx++) { if ((mask & shape.rowMasks[sy]) > 0) this.infoDiagrams[this.diagramCount].setCell(sx, sy, (colorIndex >= 0) ? (colorIndex + 1) : 6); mask >>= 1; }
                    }
                    int listH = Math.min(this.textLines.size(), (this.menuPanel.getHeight() - 56 - 16 - (this.diagramCount > 0 ? this.infoDiagrams[this.diagramCount].getHeight() : 0)) / 24);
                    int listYStart = 56 + listH * 24;
                    listYStart -= 5;
                    // The diagram is centred in the space left below the text.
                    int promptCenterY = listYStart + (this.menuPanel.getHeight() - listYStart - 16 - this.infoDiagrams[this.diagramCount].getHeight() >> 1);
                    this.infoDiagrams[this.diagramCount].setPosition(this.screenWidth - this.infoDiagrams[this.diagramCount].getWidth() >> 1, promptCenterY);
                    // diagramCount also indexes infoDiagrams, which holds 6 entries, so no more than
                    // six shapes may match one item.
                    this.diagramCount++;
                }
            }
        }
    }


    public void update(long deltaTime) {
        // Nothing runs once stopped, while loading, or for a negative delta.
        if (this.stopped || deltaTime < 0L || this.loading) return;
        // animTicks counts frames; many animations step on every second tick.
        this.animTicks++;
        int curMusic = this.getCurrentSound();
        if ((this.flags & 64) != 0) { this.debugTrace = this.debugTrace + "u fix."; this.finishTransition(); this.flags &= -65; }
        switch (this.state) {
            case 0:
                this.updateTitleScreen(deltaTime, false);
                this.processInput();
                // The menu stops play, dialogue and title music, so its own loop 161, started in
                // processInput, takes over.
                if (this.getCurrentSound() == 160 || this.getCurrentSound() == 177 || this.getCurrentSound() == 163 || this.getCurrentSound() == 164 || this.getCurrentSound() == 165 || this.getCurrentSound() == 166 || this.getCurrentSound() == 167
                        || this.getCurrentSound() == 168 || this.getCurrentSound() == 169) this.stopAllSounds();
                // Bit 128 is set only for the duration of updateTransition, letting that call tell it
                // was reached from here.
                if (this.transitionState != -1) { this.flags |= 128; this.updateTransition(); this.flags &= -129; }
                break;
            case 1:
            case 2: {
                int m = this.getCurrentSound();
                // Dialogue states loop music 169 unless an end or result track is playing.
                if (m != 169 && m != 166 && m != 167 && m != 168 && !this.inBackground) this.playSound(0, 169, -1, true);
                if (this.getCurrentSound() == 177) this.stopAllSounds();
                this.updateDialogue(deltaTime);
                if (this.transitionState != -1) { this.flags |= 128; this.updateTransition(); this.flags &= -129; }
                break;
            }
            case 3:
                // The looping track follows playPhase: 2 picks 165, 1 picks 164, anything else
                // 163.
                if (curMusic != 167 && curMusic != 168 && curMusic != 163 && curMusic != 164 && curMusic != 165 && curMusic != 166 && !this.inBackground && !this.gameOver && this.messageId != 390) this.playSound(0, this.playPhase == 2 ? 165 : (this.playPhase == 1 ? 164 : 163), -1, true);
                if ((this.gameOver || this.messageId == 390) && curMusic != 166 && curMusic != 167 && curMusic != 168) this.stopAllSounds();
                // progress moves one unit per tick toward progressTarget. The division only yields the
                // sign, and the guard keeps the divisor non-zero.
                if (this.progressTarget != this.progress) this.progress += (this.progressTarget - this.progress) / Math.abs(this.progressTarget - this.progress);
                // The message text is wrapped once per new message id, or again if its lines were
                // cleared.
                if (this.messageId > 0 && (this.messageId != this.shownTextId || this.messageLines.size() == 0)) { this.wrapText(this.loadText(this.messageId), 182, this.messageLines); this.shownTextId = this.messageId; }
                // Play pauses while a curtain moves; updateRound reads input only while isVisible
                // is false.
                if (this.transitionState != -1) { this.updateTransition(); } else { this.updateRound(deltaTime, !this.isVisible); }
                break;
            case 5:
            case 8: {
                int m = this.getCurrentSound();
                // Text screens loop menu music 161 unless a play or result track is current.
                if (m != 161 && m != 164 && m != 165 && m != 166 && m != 167 && m != 168 && !this.inBackground) this.playSound(0, 161, -1, true);
                if (this.getCurrentSound() == 177) this.stopAllSounds();
                this.handleListScreenInput();
                break;
            }
            case 6: {
                int m = this.getCurrentSound();
                if (m != 161 && m != 166 && m != 167 && m != 168 && !this.inBackground) this.playSound(0, 161, -1, true);
                if (this.getCurrentSound() == 177) this.stopAllSounds();
                this.updateInfoPages(deltaTime);
                break;
            }
            // The title forces the intro to run.
            case 7: this.updateTitleScreen(deltaTime, true); break;
            case 9: this.handleRecordsInput(); break;
        }
    }


    public void paintFrame(Graphics g) {
        // Bit 1 of flags is set only while a frame is being painted.
        this.flags |= 1;
        this.drawFrame(g);
        this.flags &= -2;
    }


    public void paintGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // A black fill first, so any gap around the background image stays black.
        g.drawImage(this.bgImage, 0, 0, 0);
        if (this.playPhase == 1 || this.playPhase == 2) this.phaseSprite.paint(g, 0, 0);
        // While columnDropStart is non-negative, the field clip grows 15 pixels to show the column sprites
        // sliding in below.
        g.setClip(11, 16, 168, 288 + (this.columnDropStart >= 0L ? 15 : 0));
        if (this.columnDropStart >= 0L) {
            // Columns are painted right to left, seven of them, each 24 pixels wide and offset by
            // its own columnDropOffsets entry.
            for (int fx = 6; fx >= 0; fx--) this.columnPanels[fx].paint(g, 11 + fx * 24, -56 + this.columnDropOffsets[fx]);
        }
        // Offset -56 puts row 3 at y 16, the top of the field clip, so rows 0 to 2 are clipped
        // off.
        this.board.paint(g, 11, -56);
        if (this.highlightTimer > 0 && this.pieceY >= 3) {
            // The clip is a 3 x 3 cell square (72 pixels) around the piece. The highlight image is
            // shifted a full 72 pixels left when the piece is not rotated, selecting its second
            // frame.
            g.setClip(11 + (this.pieceX - (this.rotation == 1 ? 0 : 1)) * 24, 16 + (this.pieceY - 3 - (this.rotation == 1 ? 1 : 0)) * 24, 72, 72);
            g.drawImage(this.pieceHighlightImage, 11 + (this.pieceX - (this.rotation == 1 ? 0 : 1)) * 24 - (this.rotation == 1 ? 0 : 1) * 72, 16 + (this.pieceY - 3 - (this.rotation == 1 ? 1 : 0)) * 24, 0);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.glintSprite.paint(g, 0, 0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Colour markers above the column(s) the current piece occupies
        if (this.rotation == 0 && this.pieceY == 0) {
            // A vertical piece above the field shows the colour of its bottom cell, and a
            // horizontal one shows all three. Values outside 1 to 6 use the last colour.
            int colorSlot = this.currentPiece[2] - 1;
            if (colorSlot < 0) colorSlot = 5;
            if (colorSlot > 5) colorSlot = 5;
            g.setColor(markerColors[colorSlot]);
            g.drawLine(11 + this.pieceX * 24, 16, 11 + this.pieceX * 24 + 24, 16);
        } else if (this.rotation == 1 && this.pieceY < 3) {
            for (int j = 2; j >= 0; --j) {
                int colorSlot = this.currentPiece[j] - 1;
                if (colorSlot < 0) colorSlot = 5;
                if (colorSlot > 5) colorSlot = 5;
                g.setColor(markerColors[colorSlot]);
                g.drawLine(11 + (this.pieceX + j) * 24, 16, 11 + (this.pieceX + j) * 24 + 24, 16);
            }
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Footer image anchored BOTTOM|LEFT (36)
        g.drawImage(this.iconsImage, -3, this.screenHeight, 36);
        g.drawImage(this.fieldOverlayImage, 0, 0, 20);
        // The indicator blinks every 200 ms while blinkOn is set, and shows steadily outside mode
        // 0 otherwise.
        if ((this.blinkOn && System.currentTimeMillis() / 200L % 2L == 0L) || (!this.blinkOn && gameMode != 0)) g.drawImage(this.indicatorImage, 21, this.screenHeight, 33);
        if (gameMode != 0) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.meterFrameImage, 183, 106, 0);
            if (gameMode != 0 && this.meterAnim != -1 && this.meterAnim < bounceFrames.length) {
                this.meterFlashSprite.setFrame(bounceFrames[this.meterAnim]);
                this.meterFlashSprite.paint(g, 183, 106);
            }
            // The fill clip: progress 99 shows all 107 px from y 110, and progress 0 shows
            // nothing.
            g.setClip(187, 217 - 107 * this.progress / 99, 12, 107);
            // The fill colour changes by band: frame 0 below 33, 1 below 66, 2 below 99, 3 at 99.
            this.meterFillSprite.setFrame(this.progress / 33);
            this.meterFillSprite.paint(g, 187, 110);
        }
        g.setClip(187, 12, 44, 90);
        // While previewShiftStep counts 0..5, each preview board slides linearly from slot j + 1
        // toward slot j. At step 3, the previewPanels are halfway.
        for (int j = 0; j < this.previewPanels.length; ++j) this.previewPanels[j].paint(g, this.anchorPoints[j + 1][0] + ((this.previewShiftStep != -1) ? ((this.anchorPoints[j][0] - this.anchorPoints[j + 1][0]) * this.previewShiftStep / 6) : 0), this.anchorPoints[j + 1][1] + ((this.previewShiftStep != -1) ? ((this.anchorPoints[j][1] - this.anchorPoints[j + 1][1]) * this.previewShiftStep / 6) : 0));
        // After six frames the previews shift down a slot, and the last gets a new roll.
        if (this.previewShiftStep != -1) {
            ++this.previewShiftStep;
            if (this.previewShiftStep == 6) {
                this.previewShiftStep = -1;
                for (int j = 0; j < 2; ++j) {
                    this.diceFaces[j] = this.diceFaces[j + 1];
                    for (int k = 0; k < 3; ++k) this.previewPanels[j].setCell(0, k, this.previewPanels[j + 1].getCell(0, k));
                }
                this.diceFaces[2] = this.rollDice();
                for (int j = 0; j < 3; ++j) this.previewPanels[2].setCell(0, j, (this.diceFaces[2][j] == 6) ? this.slotJokerTiles[2] : this.diceFaces[2][j]);
            }
        }
        g.drawImage(this.previewFrameImage, 187, 12, 20);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        // Only the last five digits of totalScore fit: 1234567 shows as 34567.
        this.drawSmallText(g, totalScore % 100000 + "", 230, 234, 8, true);
        if (this.playPhase == 2 && System.currentTimeMillis() % 400L > 200L) {
            g.setColor(0);
            this.drawText(g, "x2", 230, 160, 8);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.playPhase == 2) {
            this.bonusTimerSprite.paint(g, 0, 0);
            g.setColor(16711680);
            // Timer arc: the full -359 degrees at 30 s left, about -179 at 15 s; arcs under 10
            // degrees are not drawn.
            int arc = (int)(-359L * this.bonusDuration / 30000L);
            if (arc < -10) g.fillArc(217, 130, 14, 14, 90, arc);
        }
        // The difficulty is shown outside stage mode, and the level number inside it.
        this.drawSmallText(g, "" + ((gameMode != 1) ? this.difficulty : this.levelNumber), 230, 211, 8, true);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int j = 0; j < this.debrisParticles.size(); ++j) {
            int[] debris = (int[])this.debrisParticles.elementAt(j);
            this.debrisSprite.setFrame(debris[8]);
            this.debrisSprite.paint(g, debris[0], debris[1]);
        }
        if (this.getLayerSize(this.burstLayer) > 0 && this.getLayerSize(this.removalLayer) <= 0) {
            this.drawLayer(this.burstLayer, g, 0, 0);
            // Each of the four rings is 2 pixels smaller than the last, all centred on the burst
            // sprite.
            int ringSize = this.burstStep * this.burstPieceCount * 4;
            for (int j = 0; j < 4; ++j) {
                g.setColor(ringColors[j]);
                ringSize -= 2;
                g.drawArc(this.burstSprite.getX() - ringSize / 2, this.burstSprite.getY() - ringSize / 2, ringSize, ringSize, 0, 360);
            }
            if (!this.burstSprite.isFinished()) {
                this.burstSprite.paint(g);
            }
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int j = 0; j < this.sparkParticles.size(); ++j) {
            int[] spark = (int[])this.sparkParticles.elementAt(j);
            this.sparkSprite.setFrame(spark[8]);
            this.sparkSprite.paint(g, spark[0], spark[1]);
        }
        this.mascotSprite.paint(g, 0, 0);
        // The combo multiplier shows for 1 s after a chain, unless a card or dial is on show.
        if (this.flashStart != -1L) {
            if (System.currentTimeMillis() - this.flashStart > 1000L) {
                this.flashStart = -1L;
            }
            if (this.cardShownAt < 0L) {
                if (!this.dialSprite.isVisible()) {
                    this.drawMultiplier(g, 95, 89, true);
                }
            }
        }
        if (gameMode != 0) {
            if (this.getLayerSize(this.greyBurstLayer) > 0) {
                this.drawLayer(this.greyBurstLayer, g, 0, 0);
            }
        }
        if (this.getLayerSize(this.removalLayer) > 0) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawLayer(this.removalLayer, g, 0, 0);
        }
        // Random-coloured sparks around the centre while the combo is shown
        if (this.cardShownAt != -1L) {
            int sparkAge = (int)(System.currentTimeMillis() - this.cardShownAt);
            if (this.sparkSpeed != 0) {
                for (int si = 0; si < 12; ++si) {
                    g.setColor(sparkColors[Settings.randomInt(4)]);
                    int sparkR = 2 * this.sparkRadius;
                    int sparkCX = 93 - this.sparkRadius;
                    int sparkCY = 99 - this.sparkRadius;
                    // Twelve arcs 30 degrees apart, each 5 degrees wide, rotating with their
                    // angleOffsets.
                    int sparkAngle = this.angleOffsets[si % 3] + si * 360 / 12; // 12 slices
                    g.fillArc(sparkCX, sparkCY, sparkR, sparkR, sparkAngle, 5);
                }
            }
            this.cardPreviewSprite.paint(g, 0, 0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.cardShapePanel != null) this.cardShapePanel.paint(g);
            g.setColor(0);
            // Text blinks for the first 1500 ms
            if (sparkAge > 1500 || this.animTicks % 2 == 0) this.drawText(g, this.cardLabel, 95, 26, 1);
        } else {
            this.dialSprite.paint(g, 0, 0);
            if (this.blinkSprite.isVisible()) {
                for (int j = 0; j < 12; ++j) {
                    int angle = 256 * j / 12;
                    // The 256-step index is offset by a quarter (64) for x, so the twelve copies
                    // form a ring whose radius scales with ringRadius.
                    this.blinkSprite.paint(g, 93 + this.ringRadius * this.sineTable[(angle + 64) % 256] / 127, 99 + this.ringRadius * this.sineTable[angle % 256] / 127);
                }
            }
        }
        g.setColor(16777215);
        if (this.messageId > 0) {
            // The game-over text stays steady; other messages blink every 300 ms and hide while a
            // card is on show.
            if (this.messageId == 391 || (this.cardShownAt == -1L && System.currentTimeMillis() % 600L > 300L)) {
                for (int j = 0; j < this.messageLines.size(); ++j) {
                    this.drawText(g, (String)this.messageLines.elementAt(j), 11 + (168 - this.textWidth((String)this.messageLines.elementAt(j))) / 2, 16 + j * 24, 0);
                }
            }
        }
    }


    public void paintBorders(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        // Black bands of transitionY come from the top and bottom, with a 16 px edge strip on
        // each; at 152 they meet in the middle.
        g.fillRect(0, 0, this.screenWidth, this.transitionY);
        g.fillRect(0, this.screenHeight - this.transitionY, this.screenWidth, this.transitionY + 2);
        int i = this.screenWidth / 16;
        while (i >= 0) {
            g.drawImage(this.curtainEdgeImage, i * 16, this.transitionY, 0);
            g.drawImage(this.curtainEdgeImage, i * 16, this.screenHeight - 8 - this.transitionY, 0);
            --i;
        }
    }


    public void paintLoading(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(16777215);
        // Text 403 sits above the bar in the middle of the screen.
        this.drawText(g, this.loadText(403), this.screenWidth >> 1, (this.screenHeight >> 1) - 24, 1);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Guards the division below. The bar width is loadTicks / loadTickTotal of the inner width.
        if (this.loadTickTotal > 0) {
            g.setColor(16711680);
            g.fillRect(2, this.screenHeight >> 1, (this.screenWidth - 4) * this.loadTicks / this.loadTickTotal, 5);
            g.setColor(16777215);
            g.drawRect(2, this.screenHeight >> 1, this.screenWidth - 4, 5);
        }
    }


    public void paintScene(Graphics g) {
        if (this.stopped) return;
        try {
            // The font is set once, after loadResources requested it.
            if ((this.flags & 16) != 0) { g.setFont(this.font); this.flags &= -17; }
            if (this.loading) { this.paintLoading(g); return; }
            switch (this.state) {
            // The menu draws its backdrop and panel, then the curtain if it is moving.
            case 0: this.drawTitleBackground(g); this.paintMenuPanel(g); if (this.transitionState != -1) this.paintBorders(g); break;
            case 1:
            case 2:
                try {
                    // A still curtain is drawn under the dialogue and a moving one over it.
                    if (this.transitionState == -1) this.paintBorders(g);
                    this.paintDialogue(g);
                    if (this.transitionState != -1) this.paintBorders(g);
                    this.drawScrollArrow(g);
                } catch (Exception ex) { ex.printStackTrace(); }
                break;
            case 3: this.paintGame(g); if (this.transitionState != -1) this.paintBorders(g); this.drawScrollArrow(g); break;
            case 5:
            case 8: if (this.menuTileImage != null) this.drawListScreen(g); this.drawBlinkArrow(g); break;
            case 6: this.drawInfoPage(g); break;
            case 7: this.drawTitleBackground(g); break;
            case 9: this.drawRecordsPage(g); break;
            default: break;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }


    public void paintDialogue(Graphics g) {

        // Draw top level transition text
        if (!this.hasPhases && this.levelNumber < 11 && this.state != 1) {
            g.setColor(16777215);
            this.drawText(g, "Level " + levelNumber, this.screenWidth / 2, -4, 1);
            Vector lines = new Vector();
            this.wrapText(this.loadText(365 + this.levelNumber - 1), this.screenWidth, lines);
            int lineCount = lines.size();
            for (int i = 0; i < lineCount; i++) {
                this.drawText(g, (String)lines.elementAt(i), this.screenWidth / 2, 20 + i * 24, 1);
            }
        }

        // Draw the top icon transition text
        if (!this.hasPhases && this.dialogueTitle > 0) {
            g.setColor(16777215);
            // Training dialogues show text 224 and their own title instead.
            this.drawText(g, this.loadText(224), this.screenWidth / 2, -4, 1);
            this.drawText(g, this.loadText(this.dialogueTitle), this.screenWidth / 2, 20, 1);
        }

        // Draw the bottom transition text
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < this.messageLines.size(); i++) {
            // The prompt lines are centred at the bottom, the last one on the bottom row.
            this.drawText(g, (String)this.messageLines.elementAt(i), this.screenWidth - this.textWidth((String)this.messageLines.elementAt(i)) >> 1, this.screenHeight - (this.messageLines.size() - i) * 24, 0);
        }

        // Draw the center animation

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // dialogueData[0] picks the frame image; values of 4 or more fall back to 0.
        g.drawImage(this.frameImages[this.dialogueData[0] < 4 ? this.dialogueData[0] : 0], this.screenWidth / 2, this.screenHeight / 2, 3);
        for (int k = 0; k < 3; ++k) {
            this.characterSprites[k].paint(g, 0, 0);
        }
        g.drawImage(this.sceneSideImage, 28, this.screenHeight / 2, 6);
        g.drawImage(this.sceneSideImage, this.screenWidth - 28, this.screenHeight / 2, 10);
        g.setColor(0);
        // Black bars hide anything beyond the scene's sides.
        g.fillRect(0, this.screenHeight / 2 - 32, 28, 64);
        g.fillRect(this.screenWidth - 28, this.screenHeight / 2 - 32, 28, 64);

        // Scrollable text panel with rounded corners and a pointer

        if (this.actorsInPlace && this.dialogueStep <= this.dialogueData[1] && this.dialogueData[8 + (this.dialogueStep - 1) * 11 + 0] >= 0) {
            int panelBottom = this.dialogueY + this.dialogueHeight - 6;
            int left = 30;
            int right = 204;
            g.setColor(16777215);
            g.fillRect(36, this.dialogueY, 168, this.dialogueHeight);
            // Two overlapping rectangles leave 6-pixel notches at the corners, which the corner
            // clips below fill from bubbleCornersImage.
            g.fillRect(30, this.dialogueY + 6, 180, this.dialogueHeight - 12);
            g.setClip(left, this.dialogueY, 6, 6);
            g.drawImage(this.bubbleCornersImage, left - 12, this.dialogueY, 0);
            g.setClip(right, this.dialogueY, 6, 6);
            g.drawImage(this.bubbleCornersImage, right - 18, this.dialogueY, 0);
            g.setClip(left, panelBottom, 6, 6);
            g.drawImage(this.bubbleCornersImage, left, panelBottom, 0);
            g.setClip(right, panelBottom, 6, 6);
            g.drawImage(this.bubbleCornersImage, right - 6, panelBottom, 0);
            // The pointer is kept within the panel's x range.
            this.speakerX = Math.max(Math.min(this.speakerX, right), left);
            // The pointer sits above the panel when dialogueAtBottom is set, and below it otherwise.
            // Each choice picks a different 6-pixel cell of bubbleCornersImage.
            g.setClip(this.speakerX - 3, this.dialogueAtBottom ? (this.dialogueY - 6) : (panelBottom + 6), 6, 6);
            g.drawImage(this.bubbleCornersImage, this.speakerX - (this.dialogueAtBottom ? 5 : 4) * 6 - 3, this.dialogueAtBottom ? (this.dialogueY - 6) : (panelBottom + 6), 0);
            g.setColor(0);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int k = this.firstVisibleLine;
            int row = 0;
            // Only (dialogueHeight - 6) / 24 rows fit, starting at firstVisibleLine.
            while (k < this.textLines.size() && row < (this.dialogueHeight - 6) / 24) {
                this.drawText(g, (String)this.textLines.elementAt(k), left + 3, row * 24 + this.dialogueY + 3, 0);
                ++k;
                ++row;
            }
            // Scroll markers show above when lines are hidden above, and below when more follow.
            if (this.textLines.size() > (this.dialogueHeight - 6) / 24) {
                if (this.firstVisibleLine > 0) {
                    g.setClip(left + 90 - 3, this.dialogueY + 2, 6, 3);
                    g.drawImage(this.scrollMarkerImage, left + 90 - 3, this.dialogueY + 1, 0);
                }
                if (this.firstVisibleLine < this.textLines.size() - (this.dialogueHeight - 6) / 24) {
                    g.setClip(left + 90 - 3, panelBottom - 1 - 3 + 6, 6, 3);
                    g.drawImage(this.scrollMarkerImage, left + 90 - 3 - 6, panelBottom - 2 - 3 + 6, 0);
                }
            }
        }
    }


    public void drawRecordsPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.menuPanel.paint(g);
        this.drawBlinkArrow(g);
        g.setColor(16777215);
        // Title text 230 over the mode name 221 + page, with arrows on each side of the name.
        this.drawText(g, this.loadText(230), this.screenWidth / 2, 12, 1);
        this.drawText(g, this.loadText(221 + this.recordsPage), this.screenWidth / 2, 36, 1);
        int i = this.firstVisibleLine;
        for (int j = 0; i < this.textLines.size() && j < this.boardHeight / 24 - 4; ++i, ++j) {
            this.drawText(g, (String) this.textLines.elementAt(i), this.screenWidth / 2, 16 + j * 24 + 12 + 48, 1);
        }

        int k = this.textWidth(this.loadText(221 + this.recordsPage)) / 2;
        g.setClip((this.screenWidth >> 1) - k - 12 - 2, 38, 12, 12);
        g.drawImage(this.arrowImage, (this.screenWidth >> 1) - k - 12 - 2, 38, 0);
        g.setClip((this.screenWidth >> 1) + k + 2, 38, 12, 12);
        g.drawImage(this.arrowImage, (this.screenWidth >> 1) + k - 12 + 2, 38, 0);
        int l = this.screenWidth - 16 - 12;
        int arrowY = this.screenHeight - 32 - 12;
        // Scroll arrows show only while lines are hidden below or above.
        if (this.firstVisibleLine < this.textLines.size() - (this.boardHeight / 24 - 4)) {
            g.setClip(l, arrowY, 12, 12);
            g.drawImage(this.arrowImage, l - 36, arrowY, 0);
        }

        if (this.firstVisibleLine > 0) {
            g.setClip(l, 14, 12, 12);
            g.drawImage(this.arrowImage, l - 24, 14, 0);
        }
    }


    public void drawBlinkArrow(Graphics g) {
        int i = this.screenWidth - 12 - 12;
        int j = this.screenHeight - 12;
        // Blinks every 250 ms in the bottom-right corner.
        if (System.currentTimeMillis() / 250L % 2L == 0L) {
            g.setClip(i, j, 12, 12);
            g.drawImage(this.arrowImage, i - 36, j, 0);
        }
    }


    public void drawScrollArrow(Graphics g) {
        int i = this.screenWidth - 12 - 12;
        int j = this.screenHeight - 12;
        if (this.state == 0 && this.menuPanelX != this.menuTargetX) {
            // The arrow drops by up to 12 px according to how much of the slide, which starts
            // at -menuPanelWidth - 1, is still left.
            j += Math.abs(12 * (this.menuTargetX - this.menuPanelX) / (this.menuTargetX + this.menuPanelWidth + 1));
        }

        g.setClip(i, j, 12, 12);
        g.drawImage(this.arrowImage, i - 36, j, 0);
    }


    public void drawListScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.menuPanel.paint(g);
        this.drawBlinkArrow(g);
        int i;
        int j;
        // Arrows show only when more than eleven lines exist.
        if (this.textLines.size() > 11) {
            i = this.menuPanel.getWidth() - 16 - 12;
            j = this.menuPanel.getHeight() - 16 - 12;
            if (this.firstVisibleLine < this.textLines.size() - 11) {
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

        for (j = 0; i < this.textLines.size() && j < 11; ++i, ++j) {
            this.drawText(g, (String) this.textLines.elementAt(i), 12 + 4, 12 + j * 24 + 4, 0);
        }

    }


    public void drawInfoPage(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.menuPanel.paint(g);
        if (this.diagramCount > 0) {
            this.infoDiagrams[this.shownDiagram].paint(g);
        }

        g.setColor(16777215);
        this.drawText(g, this.infoTitle, this.screenWidth >> 1, 12, 1);
        // The status line is text 400 for pages from 16, 398 for unlocked pages and 399 for locked
        // ones.
        this.drawText(g, this.infoPage >= 16 ? this.loadText(400) : (this.infoPage < this.unlockedCards ? this.loadText(398) : this.loadText(399)), this.screenWidth >> 1, 36, 1);
        int i = Math.max((this.menuPanel.getHeight() - 56 - 16 - (this.diagramCount > 0 ? this.infoDiagrams[this.shownDiagram].getHeight() : 0)) / 24 - 1, 1);
        int j = this.firstVisibleLine;

        for (int k = 0; j < this.textLines.size() && k < i; ++j, ++k) {
            this.drawText(g, (String) this.textLines.elementAt(j), 12 + 4, k * 24 + 56, 0);
        }

        int k = this.textWidth(this.infoTitle) >> 1;
        // The left arrow hides on page 0, and on page 9 when nothing is unlocked, since moving
        // left from there stays on 9.
        if (this.infoPage > 0 && (this.unlockedCards != 0 || this.infoPage != 9)) {
            g.setClip((this.screenWidth >> 1) - k - 12 - 2, 18, 12, 12);
            g.drawImage(this.arrowImage, (this.screenWidth >> 1) - k - 12 - 2, 18, 0);
        }

        if (this.infoPage < 17) {
            g.setClip(this.screenWidth / 2 + k + 2, 18, 12, 12);
            g.drawImage(this.arrowImage, this.screenWidth / 2 + k - 12 + 2, 18, 0);
        }

        int l;
        int arrowY;
        if (this.textLines.size() > i) {
            l = this.menuPanel.getWidth() - 16 - 12;
            arrowY = this.menuPanel.getHeight() - 16 - 12;
            if (this.firstVisibleLine < this.textLines.size() - i) {
                g.setClip(l, arrowY, 12, 12);
                g.drawImage(this.arrowImage, l - 36, arrowY, 0);
            }

            if (this.firstVisibleLine > 0) {
                g.setClip(l, 40 + 12 + 6, 12, 12);
                g.drawImage(this.arrowImage, l - 24, 40 + 12 + 6, 0);
            }
        }

        this.drawBlinkArrow(g);
    }


    public void drawTitleBackground(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        int i;
        for (i = this.screenWidth / 16 + 1; i >= 0; --i) {
            g.drawImage(this.menuBackdropImage, i * 16, 0, 0);
        }

        for (i = 0; i < this.menuParticles.size(); ++i) {
            int[] j = (int[]) this.menuParticles.elementAt(i);
            this.sparkSprite.setFrame(j[8]);
            this.sparkSprite.paint(g, j[0], j[1]);
        }

        if (this.boxImage != null) {
            // Anchor 17 is HCENTER | TOP.
            g.drawImage(this.boxImage, this.centerX, 135, 17);
        }

        if (this.introStep >= 0) {
            if (this.logoIntroImage != null) {
                // The intro logo strip holds 70 px frames, and introStep picks one.
                g.setClip(0, this.logoTop, this.screenWidth, 70);
                g.drawImage(this.logoIntroImage, this.screenWidth >> 1, this.logoTop - this.introStep * 70, 17);
            } else {
                g.drawImage(this.logoImage, this.screenWidth >> 1, this.logoTop, 17);
            }
        }

        if (this.introStep >= 0) {
            g.setClip(0, this.logoBottom, this.screenWidth, 32);
            // The bottom strip holds 32 px frames, picked by introFrame.
            g.drawImage(this.logoBottomImage, this.screenWidth >> 1, this.logoBottom - this.introFrame * 32, 17);
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.loadTicks >= 0) {
            g.setColor(16711680);
            // The progress bar fills in 19 steps as loadTicks goes from 0 to 19.
            g.fillRect(2, this.screenHeight - 7, (this.screenWidth - 4) * this.loadTicks / 19, 5);
            g.setColor(0);
            g.drawRect(2, this.screenHeight - 7, this.screenWidth - 4, 5);
        } else if (this.state == 7 && this.isFalling) {
            if (System.currentTimeMillis() % 800L > 400L) {
                g.setColor(0);
                this.drawBlinkArrow(g);
            }
        }

    }


    public void onKeyUp(long keys) {
        // Both hooks skip the title state and the time while setGameState runs.
        if (this.state != 7 && this.getState() != 7) {
            if (!this.changingState) {
                this.tickIdle(keys);
            }
        }
    }


    public void onKeyDown(long keys) {
        // keyReady is set on every mapped key press, before any state check.
        this.keyReady = true;
        if (this.state != 7 && this.getState() != 7) {
            if (!this.changingState) {
                this.tickState(keys);
            }
        }
    }


    public int getScore() {
        return this.totalScore;
    }


    public boolean canMove(int direction) {
        int i;
        int j;
        // Direction 0 checks one row down: a vertical piece needs the cell under its bottom, a
        // horizontal one the three cells under it.
        if (direction == 0) {
            if (this.pieceY + (this.rotation == 0 ? this.currentPiece.length : 1) >= 15) {
                return false;
            }

            if (this.rotation == 0) {
                return this.grid[this.pieceY + this.currentPiece.length][this.pieceX] == 0;
            }

            for (i = 0; i < this.currentPiece.length; ++i) {
                if (this.grid[this.pieceY + 1][this.pieceX + i] != 0) {
                    return false;
                }
            }
        } else if (direction != 2 && direction != 3) {
            // Direction 1 checks the flip: a vertical piece needs the cells left and right of its
            // middle (row y + 1), a horizontal one the cells above and below its middle (column x
            // + 1).
            if (direction == 1) {
                if (this.rotation == 0 && (this.pieceX <= 0 || this.pieceX >= 6)) {
                    return false;
                }

                if (this.rotation == 1 && this.pieceY >= 14) {
                    return false;
                }

                for (i = 0; i < this.currentPiece.length; i += 2) {
                    j = this.pieceX + (this.rotation == 1 ? 1 : i - 1);
                    if (this.grid[this.pieceY + (this.rotation == 1 ? i - 1 : 1)][j] != 0) {
                        return false;
                    }
                }
            }
        } else {
            // Left and right: a horizontal piece checks only the cell past its end, a vertical one
            // the three cells beside it.
            if (direction == 2 && this.pieceX == 0) {
                return false;
            }

            if (direction == 3 && this.pieceX + (this.rotation == 0 ? 1 : this.currentPiece.length) >= 7) {
                return false;
            }

            if (this.rotation != 0) {
                return this.grid[this.pieceY][this.pieceX + (direction == 2 ? -1 : this.currentPiece.length)] == 0;
            }

            for (i = 0; i < this.currentPiece.length; ++i) {
                if (this.grid[this.pieceY + i][this.pieceX + (direction == 2 ? -1 : 1)] != 0) {
                    return false;
                }
            }
        }

        return true;
    }


    public boolean isBoardEmpty() {
        // True when no filled cell lies outside the falling piece.
        int i = 0;

        for (int j = 0; j < 15; ++j) {
            for (int k = 0; k < 7; ++k) {
                // Cells covered by the current piece (three cells along its direction) are not
                // counted, unless pieceLanded is set, in which case every nonzero cell counts.
                if (this.grid[j][k] != 0 && ((this.rotation != 0 || k != this.pieceX || j < this.pieceY || j > this.pieceY + 2) && (this.rotation != 1 || j != this.pieceY || k < this.pieceX || k > this.pieceX + 2) || this.pieceLanded)) {
                    ++i;
                }
            }
        }

        return i == 0;
    }


    public boolean collectCells(int cellValue) {
        // Queues every visible cell of the given value and returns whether any was found.
        if (this.removalEnd < 0) {
            this.removalEnd = 0;
            this.removalNext = 0;
        }

        boolean flag = false;

        for (int j = 3; j < 15; ++j) {
            for (int k = 0; k < 7; ++k) {
                if (this.grid[j][k] == cellValue) {
                    this.cardRemoval = true;
                    this.removalCells[this.removalEnd] = k + j * 7;
                    ++this.removalEnd;
                    flag = true;
                }
            }
        }

        // An empty queue goes back to idle; a queue that was already running keeps its place.
        if (this.removalEnd == 0) {
            this.removalEnd = -1;
            this.removalNext = -1;
        }

        return flag;
    }


    public boolean turnCellsToJokers(int cellValue) {
        // Returns false in every case, and the caller runs findMatches for the new jokers.
        for (int row = 3; row < 15; ++row) {
            for (int col = 0; col < 7; ++col) {
                if (this.grid[row][col] == cellValue) {
                    // Matching cells become 6, the value that matches any color. The Panel shows
                    // them with the joker tile.
                    this.grid[row][col] = 6;
                    this.board.setCell(col, row, this.jokerTile);
                }
            }
        }

        return false;
    }


    public void shuffleBoard() {
        byte[] columnHeights = new byte[7];
        byte[][] shuffled = new byte[15][7];
        int tallest = -1;
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                if (this.grid[row][col] != 0) {
                    // never drop onto the currently tallest column
                    int randomInt = Settings.randomInt(7);
                    while (randomInt == tallest) {
                        randomInt = Settings.randomInt(7);
                    }
                    columnHeights[randomInt] = (byte) (columnHeights[randomInt] + 1);
                    if (tallest == -1 || columnHeights[randomInt] > columnHeights[tallest]) {
                        tallest = randomInt;
                    }
                    // Cells stack upward from row 14 in their new column: the n-th cell placed in
                    // a column lands at row 15 - n.
                    shuffled[15 - columnHeights[randomInt]][randomInt] = this.grid[row][col];
                    this.grid[row][col] = 0;
                }
            }
        }
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                this.grid[row][col] = shuffled[row][col];
                // Cells of value 6 are shown with the joker tile rather than as a raw value.
                this.board.setCell(col, row, this.grid[row][col] == 6 ? this.jokerTile : this.grid[row][col]);
            }
        }
    }


    // Marks every line of three matching cells (row, column, both diagonals) and scores them.
    public boolean findMatches(boolean skipPiece) {
        int j;
        int i;
        boolean matched = false;
        // The masks are cleared so only this pass's lines are recorded.
        for (i = 4; i >= 0; --i) {
            for (j = 11; j >= 0; --j) {
                this.matchMask[i][j] = 0;
            }
        }
        for (i = 14; i >= 0; --i) {
            this.matchedRows[i] = 0;
            this.clearMask[i] = 0;
        }
        i = 0;
        for (j = 3; j < 15; ++j) {
            for (int k = 0; k < 7; ++k) {
                int cell;
                // Rows 3 to 14 are scanned. With skipPiece the falling piece's cells are not used
                // as line centres, and empty or garbage (7) cells never are.
                if (skipPiece && !((this.rotation != 0 || k != this.pieceX || j > this.pieceY + 2 || j < this.pieceY) && (this.rotation != 1 || j != this.pieceY || k > this.pieceX + 2 || k < this.pieceX)) || (cell = this.grid[j][k]) == 0 || cell == 7) continue;
                // A line counts when the three colour masks share a bit, and a joker (mask -1)
                // joins any colour: 1, 6, 1 matches but 1, 6, 2 does not.
                if (k > 0 && k < 6 && (colorMasks[this.grid[j][k - 1]] & colorMasks[cell] & colorMasks[this.grid[j][k + 1]]) != 0) {
                    // matchedRows holds one bit per column for each board row; bit k marks the
                    // cell in column k as part of a match.
                    this.matchedRows[j] = (byte)(this.matchedRows[j] | 1 << k - 1);
                    this.matchedRows[j] = (byte)(this.matchedRows[j] | 1 << k);
                    this.matchedRows[j] = (byte)(this.matchedRows[j] | 1 << k + 1);
                    matched = true;
                    for (int step = 0; step < 3; ++step) {
                        int color;
                        // Jokers stay out of matchMask, so shape tests see only real colours.
                        if ((color = this.grid[j][k - 1 + step]) == 6) continue;
                        byte[] maskRows = this.matchMask[color - 1];
                        int index = j - 3;
                        // For a horizontal line, the mask row is row - 3 and the bit is 7 -
                        // column: column 2 in row 5 sets bit 5 of mask row 2.
                        maskRows[index] = (byte)(maskRows[index] | 1 << 7 - (k - 1 + step));
                    }
                }
                if (j < 14 && (colorMasks[this.grid[j - 1][k]] & colorMasks[cell] & colorMasks[this.grid[j + 1][k]]) != 0) {
                    this.matchedRows[j - 1] = (byte)(this.matchedRows[j - 1] | 1 << k);
                    this.matchedRows[j] = (byte)(this.matchedRows[j] | 1 << k);
                    this.matchedRows[j + 1] = (byte)(this.matchedRows[j + 1] | 1 << k);
                    matched = true;
                    for (int step = 0; step < 3; ++step) {
                        int color;
                        if ((color = this.grid[j - 1 + step][k]) == 6) continue;
                        byte[] maskRows = this.matchMask[color - 1];
                        // The index is (j - 1 + step) - 3, the row of each of the three cells
                        // counted from row 3. For example, j = 3 and step = 0 give index -1, a
                        // cell in row 2 above the mask rows, which is left out.
                        int index = j - 4 + step;
                        if (index >= 0) maskRows[index] = (byte)(maskRows[index] | 1 << 7 - k);
                    }
                }
                if (k > 0 && k < 6 && j < 14 && (colorMasks[this.grid[j - 1][k - 1]] & colorMasks[cell] & colorMasks[this.grid[j + 1][k + 1]]) != 0) {
                    this.matchedRows[j - 1] = (byte)(this.matchedRows[j - 1] | 1 << k - 1);
                    this.matchedRows[j] = (byte)(this.matchedRows[j] | 1 << k);
                    this.matchedRows[j + 1] = (byte)(this.matchedRows[j + 1] | 1 << k + 1);
                    matched = true;
                    for (int step = 0; step < 3; ++step) {
                        int color;
                        if ((color = this.grid[j - 1 + step][k - 1 + step]) == 6) continue;
                        byte[] maskRows = this.matchMask[color - 1];
                        int index = j - 4 + step;
                        if (index >= 0) maskRows[index] = (byte)(maskRows[index] | 1 << 7 - (k - 1 + step));
                    }
                }
                if (k <= 0 || k >= 6 || j >= 14 || (colorMasks[this.grid[j + 1][k - 1]] & colorMasks[cell] & colorMasks[this.grid[j - 1][k + 1]]) == 0) continue;
                this.matchedRows[j + 1] = (byte)(this.matchedRows[j + 1] | 1 << k - 1);
                this.matchedRows[j] = (byte)(this.matchedRows[j] | 1 << k);
                this.matchedRows[j - 1] = (byte)(this.matchedRows[j - 1] | 1 << k + 1);
                matched = true;
                for (int step = 0; step < 3; ++step) {
                    int color;
                    if ((color = this.grid[j + 1 - step][k - 1 + step]) == 6) continue;
                    byte[] maskRows = this.matchMask[color - 1];
                    // The anti-diagonal runs from row j + 1 at the left to row j - 1 at the right;
                    // index j - 2 - step is row (j + 1 - step) - 3.
                    int index = j - 2 - step;
                    if (index >= 0) maskRows[index] = (byte)(maskRows[index] | 1 << 7 - (k - 1 + step));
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
                    if ((this.matchedRows[row] & 1 << col) == 0) continue;
                    minCol = Math.min(col, minCol);
                    minRow = Math.min(row, minRow);
                    maxCol = Math.max(col, maxCol);
                    maxRow = Math.max(row, maxRow);
                    if (gameMode != 0) {
                        if (col < 6 && this.grid[row][col + 1] == 7) {
                            remove = true;
                            byte[] rowBits = this.clearMask;
                            rowBits[row] = (byte)(rowBits[row] | 1 << col + 1);
                        }
                        if (col > 0 && this.grid[row][col - 1] == 7) {
                            remove = true;
                            byte[] rowBits = this.clearMask;
                            rowBits[row] = (byte)(rowBits[row] | 1 << col - 1);
                        }
                        if (row < 14 && this.grid[row + 1][col] == 7) {
                            remove = true;
                            byte[] rowBits = this.clearMask;
                            rowBits[row + 1] = (byte)(rowBits[row + 1] | 1 << col);
                        }
                        if (row > 0 && this.grid[row - 1][col] == 7) {
                            remove = true;
                            byte[] rowBits = this.clearMask;
                            rowBits[row - 1] = (byte)(rowBits[row - 1] | 1 << col);
                        }
                    }
                    points += 15;
                    if (this.playPhase != 2) {
                        this.adjustPower(1);
                    }
                    if (this.removalEnd < 0) {
                        this.removalEnd = 0;
                        this.removalNext = 0;
                    }
                    // removalCells stores each matched cell as col + row * 7. For example, row 5,
                    // col 2 gives 37. A removalEnd of -1 means the list is empty, so it is reset
                    // to 0 before the first append.
                    this.removalCells[this.removalEnd] = col + row * 7;
                    ++this.removalEnd;
                }
            }
            ++this.comboStreak;
            if (this.comboStreak >= 2) {
                if (this.getCurrentSound() != 184 && !this.inBackground) {
                    this.playSound(1, 186, 1, true);
                }
                this.eventDurationMs = 0;
            }
            this.cooldown = 300;
            ++this.jokerChance;
        } else {
            this.comboStreak = 0;
        }
        // The multiplier is the combo streak, plus one when playPhase is 2. For example, 3 cells
        // on a second chained match with playPhase 2 give 45 * 3 = 135. With no match, points is
        // 0, so the score does not change.
        this.totalScore += points * (this.comboStreak + (this.playPhase == 2 ? 1 : 0));
        if (remove) {
            for (int row = 0; row < 15; ++row) {
                for (int col = 0; col < 7; ++col) {
                    if ((this.clearMask[row] & 1 << col) == 0) continue;
                    this.grid[row][col] = 0;
                    this.board.setCell(col, row, 0);
                    Sprite effect = new Sprite(this.burstSprite);
                    effect.setFrame(0);
                    effect.setPosition(11 + col * 24 - 12, 16 + row * 24);
                    this.addToLayer(this.greyBurstLayer, effect);
                }
            }
        }
        // The particle count is at least 3.
        if (gameMode != 0 && matched && this.playPhase == 0 && this.matchShapes()) {
            this.spawnParticles(minCol, maxCol, minRow, maxRow, Math.max(this.cardCount, 3));
        }
        if (this.comboStreak > 1) {
            this.spawnParticles(minCol, maxCol, minRow, maxRow, this.comboStreak);
            this.multiplier = this.comboStreak;
            this.flashStart = System.currentTimeMillis();
        }
        if (matched) {
            this.mascotReactionFrame = this.progress < 33 ? 8 : (this.progress < 66 ? (Settings.randomInt(2) == 0 ? 4 : 6) : 9);
            this.reactionPending = true;
        }
        return matched;
    }


    public void spawnParticles(int startCol, int endCol, int startRow, int endRow, int count) {
        int x = 11 + (startCol + endCol) * 24 / 2;
        int y = 16 + (startRow + endRow - 6) * 24 / 2;
        this.burstSprite.setPosition(x, y);
        this.burstSprite.setFrame(0);
        this.burstStep = 0;
        this.burstPieceCount = 2 + count * 2;
        this.amplitudes = new int[this.burstPieceCount];
        this.clearLayer(this.burstLayer);
        for (int i = 0; i < this.burstPieceCount; ++i) {
            this.amplitudes[i] = 5 + count + Settings.randomInt(8);
            Sprite sprite = new Sprite(this.burstSprite);
            sprite.setFrame(0);
            sprite.setPosition(x, y);
            this.insertIntoLayer(this.burstLayer, sprite, Settings.randomInt(this.getLayerSize(this.burstLayer)));
        }
    }


    public boolean matchShapes() {
        Shape shape;
        boolean found = false;
        for (int i = 0; i < this.shapeList.size(); ++i) {
            shape = (Shape)this.shapeList.elementAt(i);
            // A shape is skipped while its textId lies in the window from currentLevel + 203 to 211.
            if (shape.textId > this.currentLevel + 203 - 1 && shape.textId < 212) continue;
            int j = shape.colorRow == -1 ? 0 : shape.colorRow;
            while (j < (shape.colorRow == -1 ? 5 : shape.colorRow + 1)) {
                for (int k = 0; k <= 12 - shape.rows; ++k) {
                    for (int l = 0; l <= 7 - shape.columns; ++l) {
                        boolean fits = true;
                        for (int shapeRow = 0; shapeRow < shape.rows; ++shapeRow) {
                            byte mask = (byte)(shape.rowMasks[shapeRow] >> l);
                            if ((this.matchMask[j][k + shapeRow] & mask) == mask) continue;
                            fits = false;
                            break;
                        }
                        if (!fits) continue;
                        found = true;
                        // enqueueCard is called for every placement that fits, so one shape can be
                        // queued more than once in the same pass.
                        this.enqueueCard(i, j);
                    }
                }
                ++j;
            }
        }
        return found;
    }


    public void dropBlocks() {
        // A piece is held only when there are no active animations, playPhase is 2, the piece
        // can still fall and overlap is off. In that case the compaction in each column stops at
        // the piece's lowest cell, so the piece is not collapsed.
        boolean holdPiece = this.getLayerSize(this.removalLayer) <= 0 && this.playPhase == 2 && this.canMove(0) && !this.pieceLanded;
        for (int i = 0; i < 7; ++i) {
            int j = 14;
            for (int k = 14; k >= 3 && (!holdPiece || (this.rotation != 0 || i != this.pieceX || k != this.pieceY + 2) && (this.rotation != 1 || k != this.pieceY || i != this.pieceX && i != this.pieceX + 1 && i != this.pieceX + 2)); --k) {
                if (this.grid[k][i] == 0) continue;
                this.grid[j][i] = this.grid[k][i];
                this.board.setCell(i, j--, this.board.getCell(i, k));
            }
            while (j >= 3 && (!holdPiece || (this.rotation != 0 || i != this.pieceX || j != this.pieceY + 2) && (this.rotation != 1 || j != this.pieceY || i != this.pieceX && i != this.pieceX + 1 && i != this.pieceX + 2))) {
                this.grid[j][i] = 0;
                this.board.setCell(i, j--, 0);
            }
        }
        this.updateDropDelay();
    }


	public boolean movePiece(int direction) {
		boolean success = false;

		// Direction 1 moves down one row when possible; otherwise the piece lands: its cells are
		// redrawn with card faces, a horizontal piece drops, game over is checked, and matches are
		// searched unless the game is over.
		if (direction == 1) {
			success = canMove(0);
			if (success) {
				moveTo(pieceX, pieceY + 1);
			} else {
				int type = getCurrentSound();
				if ((type != 184) && (type != 186) && !inBackground) {
					playSound(1, 180, 1, true);
				}
				for (int i = 0; i < 3; i++) {
					if ((grid[pieceY + i * (rotation == 0 ? 1 : 0)][pieceX
							+ i * (rotation == 1 ? 1 : 0)] != 0)
							&& (grid[pieceY + i * (rotation == 0 ? 1 : 0)][pieceX
									+ i * (rotation == 1 ? 1 : 0)] != 6)) {
						if (blinkStep < 0) {
							blinkStep = 0;
						}
						board.setCell(pieceX + i * (rotation == 1 ? 1 : 0), pieceY + i
								* (rotation == 0 ? 1 : 0), dieTiles[currentPiece[i] - 1]);
					}
				}
				for (int i = 0; i < 5; i++) {
					board.setAnimatedTile(dieTiles[i], 1 + i);
				}
				if (rotation == 1) {
					dropBlocks();
				}
				checkGameOver();
				if (!gameOver) {
					busy = findMatches(false);
				}
			}
		} else if (direction == 2) {
			success = canMove(2);
			if (success) {
				moveTo(pieceX - 1, pieceY);
			}
		} else if (direction == 3) {
			success = canMove(3);
			if (success) {
				moveTo(pieceX + 1, pieceY);
			}
		}
		return success;
	}


	public void placeGlint() {
		int x = Settings.randomInt(7);
		int y;
		for (int i = 0; (grid[14][x] == 0);) {
			if (++x >= 7) {
				x = 0;
			}
			if (++i > 7) {
				return;
			}
		}
		for (y = Settings.randomInt(15); y < 15; y++) {
			if (grid[y][x] != 0) {
				break;
			}
		}
		if (y >= 15) {
			return;
		}
		glintSprite.setVisible(true);
		glintSprite.setPosition(11 + x * 24 + 12, 16
				+ (y - 3) * 24 - 12);
		glintSprite.setFrame(0);
	}


	public void clearGrid() {
		for (int i = 0; i < 15; i++)
			for (int j = 0; j < 7; j++) {
				this.grid[i][j] = 0;
				if (this.board != null)
					this.board.setCell(j, i, 0);
			}
	}


	public void collectFilledCells() {
		if (this.removalEnd < 0) {
			this.removalEnd = (this.removalNext = 0);
		}
		for (int i = 3; i < 15; i++) {
			for (int j = 0; j < 7; j++) {
				if (this.grid[i][j] != 0) {
					this.cardRemoval = true;
					this.busy = true;
					this.removalCells[this.removalEnd] = (j + i * 7);
					this.removalEnd += 1;
				}
			}
		}
		if (this.removalEnd == 0)
			this.removalEnd = (this.removalNext = -1);
	}


	// 清除x、y处的当前方块
	public void clearPiece(int x, int y) {
		for (int i = 0; i < this.currentPiece.length; i++) {
			this.grid[(y + (this.rotation == 0 ? i : 0))][(x + (this.rotation == 1 ? i : 0))] = 0;
			this.board.setCell(x + (this.rotation == 1 ? i : 0), y + (this.rotation == 0 ? i : 0), 0);
		}
	}


	public void placePiece(int x, int y) {
		for (int i = 0; i < this.currentPiece.length; i++) {
			this.grid[(y + (this.rotation == 0 ? i : 0))][(x + (this.rotation == 1 ? i : 0))] = this.currentPiece[i];
			// Value 6 is drawn with the joker tile instead of its own value.
			this.board.setCell(x + (this.rotation == 1 ? i : 0), y + (this.rotation == 0 ? i : 0), this.currentPiece[i] == 6 ? this.jokerTile
					: this.currentPiece[i]);
		}
	}


	public void moveTo(int x, int y) {
		clearPiece(this.pieceX, this.pieceY);
		this.pieceX = x;
		this.pieceY = y;
		placePiece(x, y);
	}


	// 随机生成棋盘并取出当前方块，取不出则重新生成
	public void generateLevel() {
		newLevel: while (true) {
			clearGrid();
			repaintBuffer();
			int a = Settings.randomInt(5) + 1;
			int i = Settings.randomInt(5);
			int y = 14;
			int baseOrientation = 1;
			insertPiece(i, y, baseOrientation, a);
			boolean flag = true;
			nextPiece: while (true) {
				int b = Settings.randomInt(5) + 1;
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
								if (isSafePlacement(k, h, baseOrientation, j) && canPlace(i + k, y + h, j)
										&& insertPiece(i + k, y + h, j, b)) {
									if (hasSingleMatch()) {
										i += k;
										y += h;
										baseOrientation = j;
										a = b;
										flag = true;
										this.actionFlag = true;
										refreshBoard(true);
										repaintBuffer();
									} else {
										restoreGrid();
									}
								} else {
									flag = false;
								}
								xOffset++;
								if (++k >= 3) {
									k -= 5;
								}
							} while ((!flag) && (xOffset < 5));
							yOffset++;
							if (++h >= 5) {
								h -= 7;
							}
							if ((flag) || (yOffset >= 7)) {
								rotationTries++;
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
									this.currentPiece = extractPiece(i, y, baseOrientation);
									if (this.currentPiece != null) {
										this.rotation = 0;
										this.pieceX = 3;
										this.pieceY = 0;
										this.lastDropTime = System.currentTimeMillis();
										this.pieceLanded = false;
										System.arraycopy(this.currentPiece, 0, this.diceFaces[0], 0, 3);
										for (int n = 0; n < 3; n++)
											this.previewPanels[0].setCell(0, n, this.diceFaces[0][n]);
										this.pieceMoved = false;
										refreshBoard(false);
										this.backupGrid = null;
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


	public boolean isSafePlacement(int x, int y, int prevOrientation, int orientation) {
		int overlapCount = 0;
		for (int i = 0; i < 3; i++) {
			if ((x + i * (orientation != 0 ? 1 : 0) < 0)
					|| (x + i * (orientation != 0 ? 1 : 0) > 2 * (prevOrientation != 0 ? 1
							: 0)))
				continue;
			if (y
					+ i
					* (orientation == 3 ? -1 : orientation == 1 ? 0 : 1) < (x + i)
					* (prevOrientation == 3 ? -1 : prevOrientation == 1 ? 0 : 1))
				continue;
			overlapCount++;
		}
		return (overlapCount > 0) && (overlapCount < 3);
	}


	public boolean canPlace(int x, int y, int orientation) {
		int xOffset = orientation != 0 ? 1 : 0;
		int yOffset = orientation == 3 ? -1 : orientation == 1 ? 0 : 1;
		if ((x < 0) || (x >= 7) || ((xOffset == 1) && (x + 2 >= 7)))
			return false;
		if ((y < 8) || (y >= 15) || ((yOffset == 1) && (y + 2 >= 15))
				|| ((yOffset == -1) && (y - 2 < 8)))
			return false;
		if (orientation == 0)
			return (y == 12) || (this.grid[(y + 3)][x] != 0);
		for (int i = 2; i >= 0; i--) {
			if (y + i * yOffset + 1 == 15)
				continue;
			if (y + i * yOffset + 1 <= 15) {
				if (this.grid[(y + i * yOffset + 1)][(x + i * xOffset)] == 0)
					return false;
				continue;
			}
			return false;
		}
		return true;
	}


	// 消除检测：是否恰好有一组三连 (Find matching)
	public boolean hasSingleMatch() {
		int a = 0;
		for (int k = 3; k < 15; k++)
			for (int x = 0; x < 7; x++) {
				byte c = this.grid[k][x];
				if (c == 0)
					continue;
				if ((x > 0) && (x < 6) && ((colorMasks[this.grid[k][(x - 1)]]
						& colorMasks[c] & colorMasks[this.grid[k][(x + 1)]]) != 0))
					a += 3;
				if ((k < 14) && ((colorMasks[this.grid[(k - 1)][x]]
						& colorMasks[c] & colorMasks[this.grid[(k + 1)][x]]) != 0))
					a += 3;
				if ((x > 0) && (x < 6) && (k < 14)
						&& ((colorMasks[this.grid[(k - 1)][(x - 1)]]
								& colorMasks[c] & colorMasks[this.grid[(k + 1)][(x + 1)]]) != 0))
					a += 3;
				if ((x <= 0) || (x >= 6) || (k >= 14)
						|| ((colorMasks[this.grid[(k + 1)][(x - 1)]]
								& colorMasks[c] & colorMasks[this.grid[(k - 1)][(x + 1)]]) == 0))
					continue;
				a += 3;
			}
		return a == 3;
	}


	// 插入方块，原有格子向上推 (Insert piece)
	public boolean insertPiece(int x, int y, int orientation, int color) {
		int xOffset = orientation != 0 ? 1 : 0;
		int yOffset = orientation == 3 ? -1 : orientation == 1 ? 0 : 1;
		if ((x < 0) || (x >= 7) || ((xOffset == 1) && (x + 2 >= 7)))
			return false;
		if ((y < 8) || (y >= 15) || ((yOffset == 1) && (y + 2 >= 15))
				|| ((yOffset == -1) && (y - 2 < 8)))
			return false;
		backupGrid();
		for (int i = 2; i >= 0; i--) {
			if (this.grid[(y + i * yOffset)][(x + i * xOffset)] != 0) {
				if (this.grid[7][(x + i * xOffset)] != 0) {
					restoreGrid();
					return false;
				}
				for (int j = 8; j <= y + i * yOffset; j++)
					this.grid[(j - 1)][(x + i * xOffset)] = this.grid[j][(x + i
							* xOffset)];
			}
			this.grid[(y + i * yOffset)][(x + i * xOffset)] = ((byte) color);
		}
		return true;
	}


	public byte[] extractPiece(int x, int y, int orientation) {
		int xOffset = orientation != 0 ? 1 : 0;
		int yOffset = orientation == 3 ? -1 : orientation == 1 ? 0 : 1;
		byte noneAbove = 0;
		byte fewAbove = 0;
		for (int i = 2; i >= 0; i--) {
			int aboveCount = 0;
			// Counts filled cells above each of the piece's cells. Bits in noneAbove mark columns with
			// none above; bits in fewAbove mark columns with 1 or 2.
			for (int j = y + i * yOffset - 1; j > 0; j--) {
				if (this.grid[j][(x + i * xOffset)] != 0) {
					aboveCount++;
				}
			}
			if (aboveCount < 3) {
				if (aboveCount == 0)
					noneAbove = (byte) (noneAbove + (1 << i));
				else
					fewAbove = (byte) (fewAbove + (1 << i));
			}
		}
		byte[] piece = null;
		if (noneAbove != 0) {
			piece = new byte[3];
			int i;
			for (int k = 0; k < 3; k++) {
				for (i = 0; (this.grid[i][(x + k * xOffset)] == 0); i++) {
				}
				piece[k] = this.grid[i][(x + k * xOffset)];
				this.grid[i][(x + k * xOffset)] = 0;
			}
		} else {
			if (fewAbove == 0) {
				return null;
			}
			int i;
			for (i = Settings.randomInt(3); (fewAbove & 1 << i) == 0; i %= 3) {
				i++;
			}
			piece = new byte[3];
			for (int k = 0, j = 7; (j < 15) && (k < 3); j++) {
				if (this.grid[j][(x + i * xOffset)] != 0) {
					piece[k] = this.grid[j][(x + i * xOffset)];
					this.grid[j][(x + i * xOffset)] = 0;
					k++;
				}
			}
		}
		return piece;
	}


	public void refreshBoard(boolean recover) {
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 15; j++) {
				this.board.setCell(i, j, recover ? this.backupGrid[j][i]
						: this.grid[j][i]);
			}
		}
	}


	public void backupGrid() {
		if (this.backupGrid == null)
			this.backupGrid = new byte[15][7];
		for (int i = 0; i < 15; i++)
			System.arraycopy(this.grid[i], 0, this.backupGrid[i], 0, 7);
	}


	public void restoreGrid() {
		for (int i = 0; i < 15; i++)
			System.arraycopy(this.backupGrid[i], 0, this.grid[i], 0, 7);
	}


	public void wrapText(String text, int width, Vector lines) {
		String s = "";
		String t = "";
		char c = ' ';
		int i = 0;
		int j = 0;
		lines.removeAllElements();
		int l = text.length();
		while (i <= l) {
			if ((i == l) || ((c = text.charAt(i)) == ' ') || (c == '\\')
					|| (c == '\n')) {
				int len = textWidth(s)
						+ (j > 0 ? textWidth(" ") : 0);
				if (j + len < width) {
					t = t + (j > 0 ? " " + s : s);
					j += len;
				} else {
					lines.addElement(t);
					t = s;
					j = len;
				}
				if (i < l && ((c == '\\') || (c == '\n'))) {
					lines.addElement(t);
					t = "";
					j = 0;
				}
				s = "";
			} else {
				s = s + c;
			}
			i++;
		}
		if (t != "")
			lines.addElement(t);
	}


	public void saveState() {
		byte[] record = new byte[2];
		record[0] = this.maxUnlockedLevel;
		record[1] = this.seenFlags;
		this.settings.writeRecord(0, record, true);
	}


	public void loadState() {
		try {
			byte[] record = this.settings.readRecord(0);
			if ((record != null) && (record.length == 2)) {
				this.maxUnlockedLevel = record[0];
				this.seenFlags = record[1];
			} else {
				this.maxUnlockedLevel =0;
				this.seenFlags =0;
			}
		} catch (Exception e) {
			this.maxUnlockedLevel =0;
			this.seenFlags =0;
			saveState();
		}
	}


	public void clearRecords() {
		this.maxUnlockedLevel = 0;
		this.seenFlags = 0;
		saveState();
		this.gameInProgress = false;
		int i = 0;
		int sel3 = -1;
		int sel1 = i++;
		int sel2 = i++;
		if (sel1 >= 0) {
			setOptionChecked(sel1, true);
		}
		if (sel2 >= 0) {
			setOptionChecked(sel2, sel1 < 0);
		}
		if (sel3 >= 0) {
			setOptionChecked(sel3, true);
		}
		this.settings.clearScores();
		this.settings.saveScores();
	}


	protected void pointerPressed(int x, int y) {

	}


	protected void pointerReleased(int x, int y) {

	}


	public int[] createParticle(int x, int y, int color, int type) {
		// Layout: 0,1 position; 2,3 velocity; 4 colour; 5 age, bumped every 2 ticks; 6 random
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
		data[4] = color;
		data[8] = color;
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
			particle[1] += particle[3]++;
			break;
		case 2:
			particle[1] += particle[3];
		}
		return (((particle[9] == 0) || (particle[9] == 1)) && (particle[5] >= 8))
				|| ((particle[9] == 2) && (particle[1] > this.screenHeight));
	}

    /** True when the x2 bonus phase must end before its time: the game is over. */
    public boolean isTimeOver() {
        return gameOver;
    }

    /** Ends a game: its score goes into the records of its mode, and the main menu comes back. */
    public void endGame() {
        int m = gameMode;
        if (m >= 0 && m <= 2 && totalScore > 0) {
            int n = Settings.entryCounts[m], len = Settings.entryValues[m].length;
            int i = Math.min(n, len - 1);
            // A full table takes the score only when it beats the last entry.
            if (n < len || Settings.entryValues[m][i] < totalScore) {
                while (i > 0 && Settings.entryValues[m][i - 1] < totalScore) {
                    Settings.entryNames[m][i] = Settings.entryNames[m][i - 1];
                    Settings.entryValues[m][i] = Settings.entryValues[m][i - 1];
                    i--;
                }
                Settings.entryNames[m][i] = "Player";
                Settings.entryValues[m][i] = totalScore;
                Settings.entryCounts[m] = Math.min(n + 1, len);
                settings.saveScores();
            }
        }
        setMenu(0);
    }

    /** Cheat 0: ends the running stage as its time running out would. */
    public void completeLevel() {
        if (gameMode == 1 && state == 3) {
            playPhase = 2;
            bonusDuration = 0L;
        }
    }

    public void startNewGame() {
    }

    public void onCardsShown() {
    }

    /** Presses and releases the keys of mask m, as the soft keys of the LCDUI screens do. */
    public void injectKeys(long keys) {
        keyState |= keys;
        releasedKeys &= ~keys;
        onKeyDown(keys);
    }

    public void onMenuOpen() {
    }

    public void onMenuClose() {
    }
}
