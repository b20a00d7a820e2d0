import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public Settings settings;
	private Graphics g;
	public int[] cellValues;
	public int[] rowValues;
	public int bonusSteps;
	public boolean quitRequested;
	protected boolean active = true;
	private static final int[] powersOfTwo = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };
	Thread gameThread;
	static boolean suspended;
	public String statusText = "";
	public boolean keyLocked;
	int maxX;
	Command okCommand;
	Command backCommand;
	int pendingKey = -1;
	int lastKey = -1;
	public boolean vibrationOn = false;
	public boolean popupVisible = false;
	public boolean soundDisabled = false;
	public Image splashImage = null;
	public long loadDuration;
	public boolean repaintPending;
	private int tickCounter;
	static final String[] mediaExtensions = { "mid", "wav", "amr", "mmf", "spf", "mp3" };
	int[] fieldRows;
	short[] fieldValues;
	boolean[] keyStates;
	boolean initialized;
	public Command helpCommand;
	public static final int[] SLOT_SIZES = { 32, 32, 24 };
	public final int screenWidth = getWidth();
	public final int screenHeight = getHeight();
	public int totalScore;
	public TileGrid boardGrid;
	public TileGrid[] slotGrids;
	public TileGrid[] columnGrids;
	public Image tileImage;
	public Image boardFrameImage;
	public Image meterImage;
	public Image sideImage;
	public Image gemImage;
	public Image fontImage;
	public Image smallFontImage;
	public Image multiplierImage;
	public Image menuArrowImage;
	public Image iconImage;
	public Image hudImage;
	public Image[] panelImages;
	public Image overlayImage;
	public Image frameImage;
	public Image hudIconImage;
	public Image buttonImage;
	public Image menuFrameImage;
	public Image menuTitleImage;
	public Image menuLogoImage;
	public Image menuBackgroundImage;
	public Image menuExtraImage;
	public Image levelImage;
	public Image scorePanelImage;
	public Image winImage;
	public Image loseImage;
	public Image bonusImage;
	public GameSprite gemSprite;
	public GameSprite smallIconSprite;
	public GameSprite starSprite;
	public GameSprite barSprite;
	public GameSprite meterSprite;
	public GameSprite burstSprite;
	public GameSprite pointerSprite;
	public GameSprite[] characterSprites;
	public GameSprite comboSprite;
	public GameSprite bannerSprite;
	public GameSprite effectSprite;
	public GameSprite popupSprite;
	public GameSprite ambientSprite;
	public GameSprite sparkleSprite;
	public Vector effects;
	public Vector particles;
	public Vector popups;
	public Vector shapeList;
	public Vector menuItems;
	public Vector promptLines;
	public String fontChars;
	public String digitChars;
	public Font font = Font.getFont(0, 0, 8);
	public byte[][] boardCells;
	public byte[][] slotDice;
	public byte[][] scoreGrid;
	public byte[] slotLocks;
	public byte[] levelStars;
	public byte[] levelFlags;
	public byte[] columnCounts;
	public byte[] fontSpacing;
	public byte[] levelTimes;
	public byte[] bonusTable;
	public byte maxUnlockedLevel;
	public byte loadStep;
	public byte[] moveHistory;
	public byte[] scoreHistory;
	public byte historyCount;
	public byte historyIndex;
	public byte historyMode;
	public short[] columnScores;
	public int targetPower;
	public int power;
	public int highlightTile;
	public int boardLayer;
	public int backgroundLayer;
	public int overlayLayer;
	public int[] layerSlots;
	public int draggedShape;
	public int selectedShape;
	public int jokerTile;
	public int[] slotJokerTiles;
	public int[] columnJokerTiles;
	public int[] dieTiles;
	public int pickedDie;
	public int meterAnim;
	public int selectedSlot = -1;
	public int comboCount;
	public int multiplier;
	public int jokerChance;
	public int round;
	public int streak;
	public int moves;
	public int state;
	public int returnState;
	public int currentLevel;
	public int levelNumber;
	public int hintCount;
	public int pendingAction;
	public int scrollLine;
	public int timeLimit;
	public int roundScore;
	public int targetCell;
	public int menuLevel;
	public int dialogueStep;
	public int dialogueId;
	public int dialogueTitle;
	public int[] dialogueData;
	public int speakerX;
	public int dialogueY;
	public int dialogueHeight;
	public int[] actorStartX;
	public int[] actorTargetX;
	public int[] actorFrame;
	public int[] actorAction;
	public int bonusIndex;
	public int lastColumn;
	public int pendingState;
	public int panelLeft;
	public int panelTop;
	public int selectedItem;
	public int hoverItem;
	public int scrollOffset;
	public int centerX;
	public int animationFrame;
	public int animationDelay;
	public int bonusCount;
	public int spawnCount;
	public int[] slotScores;
	public int sparkleDelay;
	public int ambientDelay;
	public int cursorRow;
	public int[][] anchorPoints;
	public static int gameMode;
	public long roundStartTime;
	public long lastTickTime;
	public long pauseTime;
	public long hintTime;
	public long comboTime;
	public long bonusEndTime;
	public long elapsedTime;
	public long loadImageStartTime;
	public boolean timerRunning;
	public boolean firstDialogue;
	public boolean comboActive;
	public boolean gameOver;
	public boolean bonusActive;
	public boolean paused;
	public boolean speakerStill;
	public boolean dialogueAtBottom;
	public boolean timeUp;
	public boolean gameLoaded;
	public boolean dialogueSkippable;
	public boolean hintShown;
	public boolean warningShown;
	public boolean showNextLevel;
	public boolean showCursor;
	public boolean dragging;
	public boolean columnsFull;
	public boolean ready;
	public boolean isBlocked;
	public boolean finished;
	public boolean touchActive;
	public boolean dragStarted;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean firePressed;
	public boolean softKeyPressed;
	public int flags = 0;
	public boolean fullRedraw = false;

	public void initGame() throws IOException
	{
		// The flag is set before the synthetic key and pointer events below, so their handlers see
		// it during startup. The pointer events at -50,-50 land off-screen.
		flags |= 0x10;
		keyPressed(1048576);
		keyReleased(1048576);
		loadState();
		pointerPressed(-50, -50);
		pointerReleased(-50, -50);
		long currentTimeMillis = System.currentTimeMillis();
		ready = false;
		touchActive = false;
		dragStarted = false;
		fullRedraw = true;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		softKeyPressed = false;
		if (!soundDisabled) {
			try {
				playSound(-1, 160, -1, true);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		effects = new Vector<>();
		particles = new Vector<>();
		popups = new Vector<>();
		shapeList = new Vector<>();
		menuItems = new Vector<>();
		promptLines = new Vector<>();
		Settings.seedRandom(loadImageStartTime);
		gameLoaded = false;
		setProgress(0);
		pointerSprite = GameSprite.load(this, 134);
		loadFonts();
		loadMenuAssets();
		panelLeft = 149;
		panelTop = 199;
		selectedItem = -1;
		hoverItem = -1;
		scrollOffset = 0;
		centerX = screenWidth / 2;
		animationFrame = 0;
		animationDelay = 120;
		pendingAction = -1;
		pendingState = -1;
		firstDialogue = true;
		settings.setLimits(50, 25);
		fontChars = loadText(386);
		digitChars = loadText(377);
		scoreGrid = new byte[5][12];
		levelStars = new byte[15];
		levelFlags = new byte[15];
		loadDuration = System.currentTimeMillis() - currentTimeMillis;
	}

	public void loadFonts()
	{
		try {
			fontSpacing = Settings.loadBytes(132);
			fontImage = loadImage(24);
			smallIconSprite = new GameSprite(loadImage(31), 8, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadMenuAssets()
	{
		loadStep = 0;
		try {
			menuBackgroundImage = loadImage(54);
			tick();
			menuTitleImage = loadImage(55);
			tick();
			menuLogoImage = loadImage(56);
			tick();
			menuFrameImage = loadImage(57);
			tick();
			// This image is optional. A failed load is logged and loading carries on, while any
			// other failure ends the method early.
			try {
				menuExtraImage = loadImage(58);
			} catch (IOException e) {
				e.printStackTrace();
			}
			tick();
			menuArrowImage = loadImage(25);
			tick();
			onMenuAssetsLoaded();
			collectGarbage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadScreenAssets()
	{
		loadStep = 0;
		try {
			characterSprites = new GameSprite[3];
			for (int i = 0; i < 3; i++) {
				characterSprites[i] = GameSprite.load(this, 136 + i);
			}
			collectGarbage();
			panelImages = new Image[4];
			for (int i = 0; i < 4; i++) {
				panelImages[i] = loadImage(39 + i);
				tick();
			}
			overlayImage = loadImage(72);
			tick();
			frameImage = loadImage(44);
			tick();
			buttonImage = loadImage(60);
			tick();
			collectGarbage();
			onScreenAssetsLoaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		collectGarbage();
	}

	public void collectGarbage()
	{
		System.gc();
		try {
			// The pause after the gc request gives the collector time before the next large
			// allocation.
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
		loadStep = 0;
		try {
			collectGarbage();
			tick();
			smallFontImage = loadImage(29);
			tick();
			multiplierImage = loadImage(35);
			tick();
			tileImage = loadImage(16);
			tick();
			collectGarbage();
			boardGrid = new TileGrid(7, 15, tileImage, 24, 24);
			boardGrid.allocateAnimatedTiles(8);
			highlightTile = boardGrid.createAnimatedTile(14);
			jokerTile = boardGrid.createAnimatedTile(6);
			dieTiles = new int[5];
			for (int i = 1; i < 6; i++) {
				dieTiles[i - 1] = boardGrid.createAnimatedTile(i);
			}
			// Board cells may already exist from a restored state. They are redrawn into the new
			// grid, and the slot dice below likewise.
			if (boardCells != null) {
				refreshBoard(false);
			}
			slotGrids = new TileGrid[3];
			slotJokerTiles = new int[3];
			for (int i = 0; i < slotGrids.length; i++) {
				slotGrids[i] = new TileGrid(1, 3, tileImage, 24, 24);
				slotGrids[i].allocateAnimatedTiles(1);
				slotJokerTiles[i] = slotGrids[i].createAnimatedTile(6);
				if (slotDice != null && slotDice[i] != null) {
					for (int i1 = 0; i1 < 3; i1++) {
						// Die value 6 maps to the grid's animated joker tile. Other values are
						// used directly as tile indices.
						slotGrids[i].setCell(0, i1, slotDice[i][i1] == 6 ? slotJokerTiles[i] : (int) slotDice[i][i1]);
					}
				}
			}
			collectGarbage();
			columnGrids = new TileGrid[7];
			columnJokerTiles = new int[7];
			for (int i = 0; i < 7; i++) {
				columnGrids[i] = new TileGrid(1, 15, tileImage, 24, 24);
				columnGrids[i].allocateAnimatedTiles(1);
				columnJokerTiles[i] = columnGrids[i].createAnimatedTile(6);
			}
			tick();
			boardFrameImage = loadImage(17);
			tick();
			scorePanelImage = loadImage(28);
			tick();
			iconImage = loadImage(31);
			tick();
			collectGarbage();
			gemImage = loadImage(21);
			tick();
			gemSprite = new GameSprite(gemImage, 8, 8);
			tick();
			meterImage = loadImage(22);
			tick();
			meterSprite = new GameSprite(loadImage(23), 12, 107);
			tick();
			collectGarbage();
			sideImage = loadImage(26);
			tick();
			effectSprite = GameSprite.load(this, 142);
			effectSprite.setPosition(212, 125);
			effectSprite.setFrame(0);
			barSprite = new GameSprite(loadImage(27), 20, 115);
			tick();
			collectGarbage();
			winImage = loadImage(61);
			tick();
			loseImage = loadImage(63);
			tick();
			collectGarbage();
			onBoardAssetsLoaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		collectGarbage();
	}

	public void startGame() throws IOException
	{
		loadImageStartTime = System.currentTimeMillis();
		isBlocked = true;
		pendingState = 0;
		// The logo image is dropped to free memory before the game assets are loaded.
		menuLogoImage = null;
		boardCells = new byte[15][7];
		hudImage = loadImage(38);
		tick();
		hudIconImage = loadImage(52);
		tick();
		levelImage = loadImage(47);
		tick();
		bonusImage = loadImage(30);
		tick();
		starSprite = GameSprite.load(this, 129);
		tick();
		burstSprite = GameSprite.load(this, 133);
		tick();
		levelTimes = Settings.loadBytes(135);
		tick();
		comboSprite = GameSprite.load(this, 140);
		comboSprite.setPosition(57, 182);
		comboSprite.setFrame(0);
		comboSprite.setVisible(false);
		tick();
		bannerSprite = GameSprite.load(this, 141);
		bannerSprite.setPosition(44, 50);
		bannerSprite.setFrame(0);
		bannerSprite.setVisible(false);
		tick();
		tick();
		effectSprite = GameSprite.load(this, 142);
		effectSprite.setPosition(212, 125);
		effectSprite.setFrame(0);
		effectSprite.setVisible(false);
		tick();
		popupSprite = GameSprite.load(this, 143);
		popupSprite.setPosition(93, 95);
		popupSprite.setFrame(0);
		popupSprite.setVisible(false);
		tick();
		ambientSprite = GameSprite.load(this, 127);
		ambientSprite.setVisible(false);
		ambientDelay = 2500 + Settings.random(2500);
		tick();
		sparkleSprite = GameSprite.load(this, 126);
		sparkleSprite.setVisible(false);
		sparkleDelay = 30;
		tick();
		backgroundLayer = createLayer();
		boardLayer = createLayer();
		overlayLayer = createLayer();
		layerSlots = new int[84];
		selectedShape = -1;
		draggedShape = -1;
		tick();
		byte[] shapeBytes = Settings.loadBytes(131);
		// each record: 16-bit id, three attribute bytes, data length, then the data
		byte dataLength;
		// Records are variable length: the loop header skips the data by adding its length after
		// the six header bytes have moved i forward. A length byte above 127 reads as negative and
		// makes the array allocation throw.
		for (int i = 0; i < shapeBytes.length; i += dataLength) {
			// The id is big-endian, so bytes 0x01 0x2C give 300.
			int id = (shapeBytes[i++] & 0xff) << 8 | shapeBytes[i++] & 0xff;
			byte byte1 = shapeBytes[i++];
			byte byte2 = shapeBytes[i++];
			byte byte3 = shapeBytes[i++];
			dataLength = shapeBytes[i++];
			byte[] data = new byte[dataLength];
			System.arraycopy(shapeBytes, i, data, 0, dataLength);
			shapeList.addElement(new ShapeData(this, id, byte1, byte2, byte3, dataLength, data));
		}
		tick();
		bonusTable = Settings.loadBytes(159);
		tick();
		int[] anchorData = Settings.loadInts(125);
		// The table is sized from the resource, but only the first four pairs are copied, so the
		// resource must hold at least eight ints.
		anchorPoints = new int[anchorData.length / 2][2];
		for (int j = 0; j < 4; j++) {
			anchorPoints[j][0] = anchorData[2 * j];
			anchorPoints[j][1] = anchorData[2 * j + 1];
		}
		tick();
		columnCounts = new byte[7];
		columnScores = new short[7];
		// pendingState was 0 and isBlocked true while loading ran. Both are cleared only after
		// every asset is loaded and state is saved.
		pendingState = -1;
		lastColumn = -1;
		columnsFull = false;
		slotScores = new int[3];
		saveState();
		saveOptions();
		gameLoaded = true;
		ready = true;
		isBlocked = false;
	}

	public void finishTurn()
	{
		returnState = state;
		setState2(6);
		// In mode 1 the menu opens at the level being played. Other modes open at the highest
		// unlocked level, and 0 falls back to entry 9.
		menuLevel = gameMode == 1 ? currentLevel : (int) maxUnlockedLevel;
		buildMenu(menuLevel > 0 ? (showNextLevel ? menuLevel - 1 : 0) : 9);
		showNextLevel = false;
	}

	public void showRules(int ruleIndex)
	{
		popupVisible = true;
		String rulesText = "";
		scrollLine = 0;
		for (int ruleLine = 0; ruleLine < Settings.entryCounts[ruleIndex]; ruleLine++) {
			// A backslash ends each line for wrapText.
			rulesText = new StringBuffer().append(rulesText).append(ruleLine + 1).append(". ").append(Settings.entryNames[ruleIndex][ruleLine]).append(" ").append(Settings.entryValues[ruleIndex][ruleLine]).append("\\").toString();
		}

		if (Settings.entryCounts[ruleIndex] == 0)
			rulesText = loadText(392);
		cursorRow = ruleIndex;
		wrapText(rulesText, 185, menuItems);
	}

	public void resetExtras()
	{
	}

	public void newRound(boolean resetScore)
	{
		round = 1;
		selectedSlot = -1;
		meterAnim = -1;
		moveHistory = new byte[20];
		scoreHistory = new byte[20];
		historyCount = 0;
		historyIndex = 0;
		historyMode = 0;
		roundStartTime = -1L;
		comboCount = 0;
		pauseTime = -1L;
		lastTickTime = -1L;
		timerRunning = true;
		targetPower = 0;
		power = 0;
		moves = 0;
		bonusEndTime = -1L;
		bonusActive = false;
		gameOver = false;
		jokerChance = 0;
		streak = 0;
		pickedDie = -1;
		targetCell = -1;
		elapsedTime = 0L;
		selectedShape = -1;
		draggedShape = -1;
		paused = false;
		// Mode 1 leaves state changes to nextLevel below.
		if (gameMode != 1) {
			setState2(3);
		}
		clearGrid();
		slotDice = new byte[3][3];
		slotLocks = new byte[3];
		for (int i = 0; i < 3; i++) {
			slotDice[i] = rollDice();
			if (slotGrids != null) {
				for (int i1 = 0; i1 < 3; i1++) {
					slotGrids[i].setCell(0, i1, slotDice[i][i1] == 6 ? slotJokerTiles[i] : (int) slotDice[i][i1]);
				}
			}
		}
		roundScore = 0;
		targetPower = 50;
		power = 50;
		timeLimit = 3000;
		bonusCount = 0;
		timeUp = false;
		showNextLevel = false;
		if (gameMode == 1) {
			nextLevel();
		} else if (gameMode == 2) {
			currentLevel = maxUnlockedLevel;
		}
		// In mode 1 the score carries over between levels unless a reset is asked for.
		if (resetScore || gameMode != 1) {
			totalScore = 0;
		}
		updateDropDelay();
		pointerSprite.setFrame(0);
		pointerSprite.setPosition(195, 258);
		showCursor = true;
		dragging = false;
		comboSprite.setVisible(false);
		bannerSprite.setVisible(false);
		effectSprite.setVisible(false);
		ambientSprite.setVisible(false);
		popupSprite.setVisible(false);
		sparkleSprite.setVisible(false);
		ambientDelay = 2500 + Settings.random(2500);
		spawnCount = 0;
		effects.removeAllElements();
		particles.removeAllElements();
		popups.removeAllElements();
		clearLayer(boardLayer);
		clearLayer(backgroundLayer);
		clearLayer(overlayLayer);
		comboActive = false;
		hintShown = false;
		hintTime = 0L;
		comboTime = 0L;
		warningShown = false;
		finished = false;
	}

	public void nextLevel()
	{
		levelNumber++;
		showNextLevel = levelNumber >= 2;
		// The meter target drops by 2 per level, so level 3 starts at 44.
		targetPower = 50 - levelNumber * 2;
		power = 50 - levelNumber * 2;
		if (levelNumber < 11) {
			setState2(2);
		} else if (levelNumber >= 11) {
			setState2(2);
			return;
		}
		// Level times are stored in tenths of the final value. A byte of 30 gives a limit of 3000,
		// the same default newRound uses.
		timeLimit = levelTimes[levelNumber <= 10 ? levelNumber - 1 : 9] * 100;
		currentLevel = levelNumber - 1;
		// The saved progress only rises, and only for levels below 10. The save runs only when it
		// changes.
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
		// Actor arrays and dialogue data are set up only on the first step. Later calls reuse
		// them, so dialogueStep must be reset to 0 before a new dialogue.
		if (dialogueStep == 0) {
			actorStartX = new int[3];
			actorTargetX = new int[3];
			actorFrame = new int[3];
			actorAction = new int[3];
			dialogueSkippable = false;
			dialogueId = id;
			dialogueData = Settings.loadInts(144 + id);
			dialogueTitle = dialogueId >= 11 && dialogueId <= 14 ? 382 + (dialogueId - 11) : -1;
			for (int i1 = 0; i1 < 3; i1++) {
				// Header layout is index 1 for the step count, then x percent and frame pairs for
				// three actors starting at index 2. With a 240-pixel width, 50 gives x = 120.
				actorStartX[i1] = dialogueData[2 + i1 * 2 + 0] * screenWidth / 100;
				actorTargetX[i1] = actorStartX[i1] * screenWidth / 100;
				actorFrame[i1] = dialogueData[2 + i1 * 2 + 1];
				characterSprites[i1].setFrame(actorFrame[i1]);
				characterSprites[i1].setPosition(actorStartX[i1], 188 - characterSprites[i1].getHeight());
			}
		}
		dialogueStep++;
		// Returns false once every step has been shown. The step counter still rises past the
		// count.
		if (dialogueStep > dialogueData[1]) {
			return false;
		}
		// each step holds 11 values: text id, signed speaker, then x, frame and action for three actors
		int speaker = dialogueData[8 + (dialogueStep - 1) * 11 + 1];
		// A negative speaker puts the box at the bottom. Its absolute value, 1 to 3, picks the
		// actor, so 0 would give index -1 and fail.
		dialogueAtBottom = speaker < 0;
		int speakerIndex = Math.abs(speaker) - 1;
		// Once set, this flag stays set for the rest of the dialogue. It is set from step 2 on if
		// the previous step had a text id other than -1.
		dialogueSkippable = dialogueSkippable || dialogueStep >= 2 && dialogueData[8 + (dialogueStep - 2) * 11 + 0] != -1;
		int textId = dialogueData[8 + (dialogueStep - 1) * 11 + 0];
		wrapText(textId >= 0 ? loadText(textId) : "", 177, menuItems);
		wrapText(new StringBuffer().append(loadText(380)).append('\\').append(loadText(381)).toString(), screenWidth, promptLines);
		// With the 80-pixel box, (80 - 6) / 24 is 3. Up to two lines give lines*24 + 6, for
		// example 54 for two lines. Three or more lines use the full 80.
		dialogueHeight = menuItems.size() < ((dialogueAtBottom ? 80 : 80) - 6) / 24 ? menuItems.size() * 24 + 6 : dialogueAtBottom ? 80 : 80;
		for (int i4 = 0; i4 < 3; i4++) {
			// Each actor takes three values after the text id and speaker: x as a percent of
			// screen width, frame and action. For step 1, actor 2's x is at 8 + 2 + 6 = 16.
			actorTargetX[i4] = dialogueData[8 + (dialogueStep - 1) * 11 + i4 * 3 + 0 + 2] * screenWidth / 100;
			actorFrame[i4] = dialogueData[8 + (dialogueStep - 1) * 11 + i4 * 3 + 1 + 2];
			actorAction[i4] = dialogueData[8 + (dialogueStep - 1) * 11 + i4 * 3 + 2 + 2];
		}
		// The speaker point sits at the centre of the actor's slot width, for example x + 16 for
		// actor 0 or 1 and x + 12 for actor 2.
		speakerX = actorTargetX[speakerIndex] + SLOT_SIZES[speakerIndex] / 2;
		speakerStill = actorTargetX[speakerIndex] == actorStartX[speakerIndex];
		dialogueY = dialogueAtBottom ? 210 : 40 + (dialogueAtBottom ? 80 : 80) - dialogueHeight;
		scrollLine = 0;
		return true;
	}

	public byte[] rollDice()
	{
		byte[] faces = new byte[3];
		// Faces are redrawn until not all three match. The face range grows with the round, from
		// 1..4 while round is below 3 up to 1..5 from round 3 on.
		do {
			for (int i = 0; i < faces.length; i++) {
				faces[i] = (byte) (Settings.random(Math.min(5, 4 + round / 3)) + 1);
			}
		} while (faces[0] == faces[1] && faces[0] == faces[2]);
		// face 6 is the joker
		if (Settings.random(6) < jokerChance - 1) {
			faces[1] = 6;
		}
		jokerChance = 0;
		return faces;
	}

	public void drawSmallText(Graphics graphics, String s, int i, int i1, int i2, boolean z1)
	{
		int i3 = i;
		if (z1) {
			if (i2 == 8) {
				i3 -= s.length() * 8;
			} else if (i2 == 1) {
				i3 -= s.length() * 8 / 2;
			}
			for (int i4 = 0; i4 < s.length(); i4++) {
				char charAt = s.charAt(i4);
				int indexOf = digitChars.indexOf(charAt);
				graphics.setClip(i3, i1, 8, 12);
				// The small font sheet is 10 glyphs per row, each 8x12. The glyph index 13 sits at
				// column 3, row 1, and the sheet is shifted so the clip shows only that cell.
				graphics.drawImage(smallFontImage, i3 - indexOf % 10 * 8, i1 - indexOf / 10 * 12, 20);
				i3 += 8;
			}
		} else {
			if (i2 == 8) {
				i3 -= graphics.getFont().stringWidth(s);
			} else if (i2 == 1) {
				i3 -= graphics.getFont().stringWidth(s) / 2;
			}
			graphics.drawString(s, i3, i1, 0);
		}
	}

	public void drawMultiplier(Graphics graphics, int i, int i1, boolean z1)
	{
		// Nothing is drawn for multipliers below 2.
		if (multiplier < 2) {
			return;
		}
		if (z1) {
			if (multiplier < 10) {
				i -= 16;
			} else {
				i -= 24;
			}
			if (multiplier >= 10) {
				graphics.setClip(i, i1, 16, 20);
				graphics.drawImage(multiplierImage, i - multiplier / 10 * 16, i1, 20);
				i += 16;
			}
			graphics.setClip(i, i1, 16, 20);
			// Glyphs are 16 pixels wide, digit d at offset d*16. A zero digit uses cell 10, and
			// the frame at offset 0 is drawn last after the digits. For 12: the tens digit comes
			// from cell 1, the ones digit from cell 2, then cell 0.
			graphics.drawImage(multiplierImage, i - (multiplier % 10 == 0 ? 10 : multiplier % 10) * 16, i1, 20);
			i += 16;
			graphics.setClip(i, i1, 16, 20);
			graphics.drawImage(multiplierImage, i, i1, 20);
			i += 16;
		} else {
			int i2 = i - graphics.getFont().stringWidth(new StringBuffer().append(multiplier).append("x").toString()) / 2;
			graphics.drawString(new StringBuffer().append(multiplier).append("x").toString(), i2, i1, 0);
		}
	}

	public void drawText(Graphics graphics, String s, int i, int i1, int i2)
	{
		drawText(graphics, s, i, i1, i2, false);
	}

	public void drawText(Graphics graphics, String s, int i, int i1, int i2, boolean z1)
	{
		int i3 = i;
		// Anchor 8 right-aligns and 1 centres. Any other value draws from x as given.
		if (i2 == 8) {
			i3 -= textWidth(s);
		} else if (i2 == 1) {
			i3 -= textWidth(s) / 2;
		}
		if (z1) {
			int length = s.length();
			for (int i4 = 0; i4 < length; i4++) {
				char charAt = s.charAt(i4);
				int indexOf = fontChars.indexOf(charAt);
				if (indexOf >= 0) {
					try {
						// The per-glyph spacing narrows the glyph by moving it left. A missing
						// spacing entry leaves the position unchanged.
						i3 -= fontSpacing[indexOf];
					} catch (RuntimeException e) {}
					graphics.setClip(i3, i1, 8, 24);
					// The large font sheet has 26 glyphs per row, each 8x24. Characters missing
					// from fontChars are skipped and take no space.
					graphics.drawImage(fontImage, i3 - indexOf % 26 * 8, i1 - indexOf / 26 * 24, 20);
					i3 += 8;
				}
			}
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString(s, i3, i1, 0);
		}
	}

	public int textWidth(String s)
	{
		return textWidth(s, false);
	}

	public int textWidth(String s, boolean z1)
	{
		int i = 0;
		if (z1) {
			int i1 = 0;
			for (int i2 = 0; i2 < s.length(); i2++) {
				char charAt = s.charAt(i2);
				int indexOf = fontChars.indexOf(charAt);
				if (indexOf >= 0) {
					try {
						// The width matches drawText: each glyph takes 8 minus its spacing, or 8
						// if there is no spacing entry. Unknown characters add nothing.
						i += 8 - fontSpacing[indexOf];
					} catch (RuntimeException e) {
						i += 8;
					}
				}
			}
		} else {
			i = font.stringWidth(s);
		}
		return i;
	}

	public void adjustPower(int i)
	{
		// Power is clamped to 0..99. Meter animation starts only when it passes the target and no
		// animation is already running.
		power = Math.min(99, Math.max(0, power + i));
		if (power > targetPower && meterAnim < 0) {
			meterAnim = 0;
		}
	}
}
