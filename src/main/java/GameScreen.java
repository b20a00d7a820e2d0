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
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public Settings settings;
    private Graphics graphics;

    // pixel buffer of the view and the blank row used to clear it after drawing
    public int[] viewPixels;
    public int[] blankRow;
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    public boolean viewDirty;
    protected boolean clearAfterDraw = true;

    private static final int[] powersOfTwo = new int[] { 0x00001, 0x00002, 0x00004, 0x00008,
        0x00010, 0x00020, 0x00040, 0x00080, 0x00100, 0x00200, 0x00400, 0x00800, 0x01000,
        0x02000, 0x04000, 0x08000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000,
        0x400000, 0x800000, 0x1000000 };

    Thread gameThread;
    private int frameDelayMs;
    static boolean exitRequested;
    static boolean pendingTransition;
    static boolean splashLoaded;
    public byte[] noiseTable;
    public Image splashImage;
    public Image loadedImage;
    public String message = "";
    boolean splashShown;
    int progressValue;
    boolean resourcesLoaded;
    protected int mainState = 7;
    protected int previousState = 7;
    public boolean gameStarted;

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
    public int blinkPhase;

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
    private int[] keyFlagTable = new int[] { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824,
        524288, 655360, 4194304, 16777216 };

    Command okCommand;
    Command backCommand;

    int soundOptionIndex = -1;
    int musicOptionIndex = -1;
    int vibrationOptionIndex = -1;
    int flashOptionIndex = -1;
    String[] extraOptions;
    boolean[] checkStates;

    private int keyBuffer;
    // key sequences packed four bits per key
    private int[] cheatCodes;
    private int cheatCount;
    private List menuList;
    private Vector layers;
    private Display display;

    public boolean exiting = false;
    public boolean redrawRequested = false;
    public boolean splashPending = false;
    public Image bufferImage = null;
    public Graphics bufferGraphics = null;
    public int[] bufferPixels = null;
    public int[] optionFlags = null;

    public long elapsedMs;
    long lastTickMs;
    public boolean canvasShown;
    private boolean returnToMenu;
    // keys currently held and keys released since the last frame
    public long keyState;
    public long releasedKeys;
    int lastPosition;
    public boolean debugMode = false;
    private Alert alert;
    private int alertReturnState;

    static final String[] mediaExtensions = new String[] { "mid", "wav", "amr", "mmf", "spf", "mp3" };
    static final String[] MEDIA_MIME_TYPES = new String[]
    {
        "audio/midi",
        "audio/x-wav",
        "audio/amr",
        "audio/mmf",
        "audio/x-smaf",
        "audio/mp3"
    };
    Player[] players;
    InputStream[] streams;
    int[] playerIds;
    short[] soundOffsets;
    short[] soundLengths;
    boolean[] soundLooping;
    int currentSound;
    int soundCount;
    int activeSound;
    int queuedSound;
    int soundVolume;
    int soundRepeat;
    int soundPriority;
    boolean soundPlaying;
    boolean soundPaused;
    int soundPosition;

    String playerLabel;
    String continueText;
    String nameText;
    String errorText;
    String helpText;
    String scoresLabel;
    String backLabel;

    public Command infoCommand, confirmCommand, cancelCommand;
    public Command extraCommand, helpCommand;
    Form helpForm;
    Form infoForm;
    Form aboutForm;
    List levelList;
    List mainMenu;
    Image[] digitImages;
    String continueLabel;
    Thread actionThread;
    int pendingAction;

    public static final int[] palette = new int[]
    {
        0xffffff, 0xffff00, 0xff8000, 0xff0000
    };
    public static final int[] cellSizes = new int[] { 32, 32, 24 };
    public static final int[] colorTable = new int[] { 16719623, 8329127, 1538047, 515847, 16777031, 13553374 };

    public final int screenWidth = getWidth();
    public final int screenHeight = getHeight();
    public final int boardHeight = screenHeight - 48 - 32;
    public int frameCount;

    public Panel board;
    public Panel boards[];
    public Panel bonusSprite;
    public Panel columnSprites[];
    public Panel levelViews[];
    public Panel activeSprite;

    public Image logoImage;
    public Image bgImage;
    public Image buttonImage;
    public Image bgImage2;
    public Image borderImage;
    public Image fontImage;
    public Image cursorImage;
    public Image digitImage;
    public Image hintImage;
    public Image coinImage;
    public Image boardImage;
    public Image frameImages[];
    public Image arrowImage2;
    public Image arrowImage3;
    public Image arrowImage;
    public Image lockImage;
    public Image buttonsImage;
    public Image flagImage;
    public Image bannerImage;
    public Image comboImage;
    public Image boxImage;
    public Image borderImage2;
    public Image heartImage;
    public Image iconsImage;
    public Image background;
    public Image cloudImage;

    public Sprite hudWidget;
    public Sprite enemySprite;
    public Sprite bulletSprite;
    public Sprite cursorSprite;
    public Sprite digitSprite;
    public Sprite bossSprite;
    public Sprite particleSprite;
    public Sprite dropTimer2;
    public Sprite columnAnimators[];
    public Sprite gateSprite;
    public Sprite coinSprite;
    public Sprite dropAnimator;
    public Sprite dialSprite;
    public Sprite bonusWidget;
    public Sprite blinkSprite;

    public Vector enemies;
    public Vector bullets;
    public Vector effects;
    public Vector shapeList;
    public Vector menuItems;
    public Vector effects2;

    public String statusText;
    public String levelName;
    public String fontChars;
    public String smallFontChars;
    public String languageCode;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public byte board2[][];
    public byte dieOffset[][];
    public byte matchMask[][];
    public byte backupGrid[][];
    public byte currentPiece[];
    public byte paletteBytes[];
    public byte clearMask[];
    public byte musicBytes[];
    public byte charWidths[];
    public byte levelTable[];
    public byte levelBytes[];
    public byte hudItemCount;
    public byte gridByte;
    public byte cellByte;
    public byte diceValues[];
    public byte coinDrift[];
    public byte queueHead;
    public byte hoverCard;
    public byte dragCard;
    public byte moveQueue;
    public short jumpQueue[];

    public int snakeYStart;
    public int dropOffset;
    public int curDrop;
    public int curHDrop;
    public int dropCellY;
    public int vCellDrop;
    public int swapTimer;
    public int attempts;
    public int level;
    public int bgOffset;
    public int vOffset[];
    public int animStep;
    public int fallSpeed;
    public int menuIndex;
    public int hOffset[];
    public int hDropDir[];
    public int levelScores[];
    public int menuCount;
    public int cellCount;
    public int cycleTimer;
    public int page;
    public int menuOffset[];
    public int iconIndex = -1;
    public int animFrame;
    public int flashTimer;
    public int arrowX;
    public int arrowY;
    public int panelHeight;
    public int bonusPoints;
    public int hoverSlot;
    public int frameTick;
    public int levelOffset;
    public int animY;
    public int dropTimer;
    public int colsVisible;
    public int delay;
    public int columnSize[];
    public int comboFrame;
    public int centerX;
    public int accel;
    public int columnCount;
    public int cooldown;
    public int bonusTimer;
    public int bannerY;
    public int bannerSpeed;
    public int bannerColor;
    public int moveDir;
    public int levelHeight;
    public int cursorRow;
    public int score;
    public int bestScore;
    public int lives;
    public int scrollX;
    public int scrollY;
    public int targetX;
    public int targetY;
    public int stepCount;
    public int moveCount;
    public int spawnTimer;
    public int spawnDelay;
    public int waveIndex;
    public int waveCount;
    public int spawnY[];
    public int selectedRow;
    public int selectedColumn;
    public int selectedItem;
    public int doorX[];
    public int doorY[];
    public int angles[];
    public int speeds[];
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int lineHeight = 19;
    public int scrollOffset;
    public int pageCount;
    public int itemCount;
    public int keyRepeatTimer;
    public int holdTime;
    public int comboCount;
    public int comboTimer;
    public int bonusCount;
    public int timeLeft;
    public int timeLimit;
    public int levelCount;
    public int unlockedLevels;
    public int levelStars[];
    public int totalStars;
    public int rank;
    public int shakeTimer;
    public int shakeOffset;
    public int[][] gridCells;
    public static int gameMode;
    public static int musicVolume;

    public long levelStartTime;
    public long pauseTime;
    public long lastMoveTime;
    public long lastDropTime;
    public long lastSpawnTime;
    public long bonusStartTime;
    public long comboStartTime;
    public long blinkTime;
    public long messageTime;
    public long hintTime;
    public long animTime;
    public long idleTime;
    public long totalPlayTime;

    public boolean levelClearedTransition;
    public boolean clearPrevState;
    public boolean allowOverlap;
    public boolean armClearAll;
    public boolean firstRun;
    public boolean spinning;
    public boolean levelPassed;
    public boolean autoDrop;
    public boolean placementOK;
    public boolean actionDone;
    public boolean isVisible;
    public boolean busy;
    public boolean ended;
    public boolean fastMode;
    public boolean arrowMoving;
    public boolean canFire;
    public boolean isShooting;
    public boolean isMoving;
    public boolean bonusRound;
    public boolean isFalling;
    public boolean hasPhases;
    public boolean isBoss;
    public boolean initialized;
    public boolean hintShown;
    public boolean isSelected;
    public boolean blinkOn;
    public boolean dirty;
    public boolean dropRequested;
    public boolean cancelled;
    public boolean canAct;
    public boolean isBlocked;
    public boolean canRestart;
    public boolean gameOver;
    public boolean drawing;
    public boolean isSolid;
    public boolean autoPlay;

    protected static final int[] colorMasks = new int[] { 0, 0x001, 0x002, 0x004, 0x008, 0x010, -1, 0 };
    protected static final int[] bounceFrames = new int[] { 0, 1, 2, 3, 4, 3, 2, 1, 0 };
    protected static final int[] colorPalette = new int[] { 16777215, 16774548, 16109702, 15576380 };
    public int flags = 0;
    long tickAccumulator = 0;
    public boolean menuShown = false;
    public boolean soundMuted;

    public void attach(Settings s)
    {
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
        // If painting fails, the Graphics object is fetched again so the next frame starts with a
        // fresh context.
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
        // The buffers are thrown away only when the size changes. Moving the view keeps its
        // pixels.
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
            int roffs = 0, rw = viewWidth, rh = viewHeight;
            g.setClip(x, y, viewWidth, viewHeight);
            draw:
            {
                if (x < 0)
                {
                    // A view lying entirely to the left or above the screen is skipped. The check
                    // is x < -rw, so a view whose right edge is exactly at 0 still reaches drawRGB
                    // with a width of 0.
                    if (x < -rw) break draw;
                    roffs = -x; rw += x; x = 0;
                }
                if (y < 0)
                {
                    if (y < -rh) break draw;
                    // Clipping from the top moves the start offset down by whole rows of
                    // viewWidth, on top of any left-side column offset already added.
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
                // Each row of the view is cleared by copying blankRow into it. viewPixels.length
                // has to be a multiple of viewWidth, and blankRow has to be at least viewWidth
                // long.
                for (int i = 0; i < viewPixels.length; i += viewWidth)
                    System.arraycopy(blankRow, 0, viewPixels, i, viewWidth);
            }
        }
        // The flag is cleared even when nothing was drawn, so a view drawn wholly offscreen is not
        // retried.
        viewDirty = false;
    }

    public int getWidth()
    {
        return 240;
    }

    public int getHeight()
    {
        return 320;
    }

    public void vibrate(long v)
    {
        // Vibration does nothing when the setting is off, and any failure from the device is
        // ignored.
        try { if (settings.vibrationEnabled) Display.getDisplay(settings).vibrate((int)v); }
        catch (Exception ex) { ; }
    }

    public void onOptionToggled(int index, boolean v) {}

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
        maxX = getWidth() - marginX;
        maxY = getHeight() - marginY;
        display = Display.getDisplay(s);
    }

    protected void initGame()
    {
        setProgress(0);

        if (!settings.isValid()) return;

        cheatCount = 0;
        cheatCodes = new int[10];
        cheatCodes[cheatCount ++] = 624064328;
        cheatCodes[cheatCount ++] = 1401116497;
        cheatCodes[cheatCount ++] = 926118741;
        cheatCodes[cheatCount ++] = 1113995072;
        cheatCodes[cheatCount ++] = 608385079;

        initOptions();
        loadOptions();
        try { loadLevel(3); } catch (Exception ex) { ; }
        showMainMenu();
        noiseTable = Settings.loadResource(5);
    }

    public void loadLevel(int levelIdx) throws IOException
    {
    }

    protected synchronized void showMainMenu()
    {
        // This method blocks the calling thread in wait() until a command handler calls notify on
        // this object, and only then sets the canvas as current again.
        menuList = new List(loadText(45), 3, new String[] { loadText(7), loadText(8) }, null);
        menuList.setCommandListener(this);
        setDisplayable(menuList);
        try { wait(); } catch (Exception ex) { ; }
        setDisplayable(this);
    }

    int initOptions()
    {
        int idx = 0;
        soundOptionIndex = idx ++;
        musicOptionIndex = idx ++;

        // Extra options take the slots after sound and music. The vibration and flash indices stay
        // -1 and never match an index here.
        if (extraOptions != null) idx += extraOptions.length;

        checkStates = new boolean[idx];
        return idx;
    }

    void loadOptions()
    {
        String v = settings.loadSetting("cfg");
        // With no saved configuration, every option defaults to on.
        if (v == null) v = "1111";
        // A saved string shorter or longer than the option count is cut to the shorter of the two.
        // Options beyond the string keep false.
        for (int i = 0; i < Math.min(v.length(), checkStates.length); i ++)
        {
            checkStates[i] = v.charAt(i) == '1';
        }
        applyOptions(checkStates);
    }

    public void saveOptions()
    {
        StringBuffer strv = new StringBuffer();
        if (checkStates != null)
        {
            for (int i = 0; i < checkStates.length; i ++)
            {
                strv.append(checkStates[i] ? '1' : '0');
            }
            settings.saveSetting("cfg", strv.toString(), true);
        }
    }

    public void applyOptions(boolean[] v)
    {
        // Options are applied from last to first, so the sound option at index 0 is applied last.
        for (int i = v.length - 1; i >= 0; i --) setOptionChecked(i, v[i]);
    }

    public void setOption(int idx, boolean v)
    {
        checkStates[idx] = v;
        // Sound and music exclude each other: turning one on while the other is enabled unchecks
        // the other. Turning either off stops its own channel. The channel argument is 1 for sound
        // and 0 for music.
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
        // The PNG resource is tried first. If it fails or gives null, the raw resource bytes are
        // decoded instead, and an IOException is thrown when neither source gives an image.
        try { Image v = Image.createImage(Settings.getResource(id, "png")); if (v != null) return v; }
        catch (Exception ex) { ; }

        byte[] buff = Settings.loadResource(id);
        if (buff != null) return Image.createImage(buff, 0, buff.length);
        throw new IOException();
    }

    public int addLayer()
    {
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
        Vector items = (Vector) layers.elementAt(layer);
        // An index past the end is ignored rather than thrown. A negative index is still passed to
        // the Vector.
        if (index < items.size()) items.removeElementAt(index);
    }

    public void clearLayer(int layer)
    {
        ((Vector) layers.elementAt(layer)).removeAllElements();
    }

    public Sprite getLayerSprite(int layer, int index)
    {
        return (Sprite) ((Vector) layers.elementAt(layer)).elementAt(index);
    }

    // draws the layer back to front
    public void drawLayer(int layer, Graphics g, int x, int y)
    {
        Vector items = (Vector) layers.elementAt(layer);
        // Items are drawn from the last index down to the first, so index 0 is drawn last and ends
        // up on top. The view buffer is then drawn over all of them.
        for (int i = items.size() - 1; i >= 0; i --)
        {
            Object item = items.elementAt(i);
            // Any item that is not a Sprite is cast to Panel, so a layer may hold only these two
            // types.
            if (item instanceof Sprite) ((Sprite) item).draw(this, g, x, y);
            else ((Panel) item).draw(g, x, y);
        }
        if (viewDirty) paintView(g);
    }

    public void setFrameRate(int fps)
    {
        // The result is integer division: 30 fps gives 33 ms. fps must not be 0.
        frameDelayMs = 1000 / fps;
    }

    public void runGameLoop()
    {
        if (returnToMenu)
        {
            returnToMenu = false;
            buildMainMenu();
            showMenuScreen();
            return;
        }

        if (mainState == 9) ;
        else if (mainState == 7)
        {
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
            if (lastPosition == 2)
            {
                lastPosition = -1;
                // On this path the game goes back to state 8 unless a transition is pending, in
                // which case the flag is consumed and play goes on.
                if (!pendingTransition) { requestState(8); return; } else pendingTransition = false;
            }
            synchronized (this) { System.gc(); }
        }

        lastTickMs = System.currentTimeMillis();

        // The loop runs only while this thread is the current gameThread. Replacing or clearing
        // gameThread ends the old loop at its next check.
        while (Thread.currentThread() == gameThread)
        {
            long now = System.currentTimeMillis();
            long dt = now - lastTickMs; // frame delta
            lastTickMs = now;
            elapsedMs += dt;

            // blinkPhase flips every 250 ms. For example, elapsedMs 600 gives 600 / 250 = 2, which
            // is even, so the phase is 0; at 800 the quotient is 3, so the phase is 3.
            if ((elapsedMs / 250 & 1) == 0) blinkPhase = 0; else blinkPhase = 3;
            // State 7 moves on to state 1 by itself once more than 4000 ms of elapsed time has
            // built up.
            if (mainState == 7 && elapsedMs > 4000) { requestState(1); return; }
            if (mainState == 2)
            {
                redrawRequested = false;
                if (exitRequested)
                {
                    requestState(getExitState());
                    // After an exit request the next state comes from the pressed keys, and
                    // previousState is forced to 1.
                    previousState = 1;
                    return;
                }
            }

            // Keys released since the last frame are dropped from keyState only here, once per
            // tick, so a press and release between two ticks is still seen by one update.
            keyState &= ~releasedKeys;
            releasedKeys = 0;

            try
            {
                if (mainState == 2) updateGame(dt);
                else updateScreen(dt);
            }
            catch (Exception ex) { return; }

            repaintBuffer();

            try
            {
                if (frameDelayMs > 0)
                {
                    // The sleep is the frame delay minus the time the frame took, with a floor of
                    // 5 ms. For example, a delay of 33 and a frame that took 40 ms still sleeps 5
                    // ms, so other threads get time to run.
                    Thread.sleep(Math.max(5, frameDelayMs - (System.currentTimeMillis() - now)));
                    continue;
                }
                Thread.yield();
            }
            catch (Exception ex) { ; }
        }
    }

    public void setProgress(int i)
    {
        // The stored value is offset by 10, so the bar in drawFrame is drawn even at step 0, where
        // progressValue > 0.
        progressValue = 10 + i;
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
        // The background is cleared unless this is state 7 with no splash image. When the splash
        // has not been loaded, the screen is filled white instead of bgColor.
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

        if (mainState == 2) { drawGame(g); return; }

        drawSplash(g);

        if (mainState == 7 && splashShown)
        {
            if (resourcesLoaded)
            {
                if (loadedImage != null) g.drawImage(loadedImage, barX, barY, Graphics.LEFT | Graphics.TOP);
                drawBlinkArrow(g);
            }
            else if (splashLoaded && progressValue > 0)
            {
                g.setColor(barColor);
                // The fill width is (progressValue - 1) / 110 of the bar. setProgress adds 10, so
                // setProgress(0) fills 9/110 of the bar and setProgress(100) fills it completely.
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
                splashImage = loadImage(0);
                repaintBuffer();
                // The first splash stays up for two seconds and is then released before the second
                // image is loaded. It is shown only once per process, because splashLoaded is
                // static.
                Thread.sleep(2000);
                splashImage = null;
                System.gc();
            }
            catch (Exception ex) { ; }
        }
        try
        {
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
        return settings.mapState(getPressedMask());
    }

    public void resetTimer()
    {
        lastTickMs = System.currentTimeMillis();
    }

    public int getState()
    {
        return mainState;
    }

    public void setDisplayable(Displayable displayable)
    {
        Display d = Display.getDisplay(settings);
        // Setting the same displayable again returns early, without resetting the key state.
        if (d != null && d.getCurrent() == displayable) return;
        canvasShown = displayable == this;
        if (d != null) d.setCurrent(displayable);
        // Switching displayables clears the held keys and marks every bit as released, so a key
        // held across the switch cannot leak into the new screen.
        keyState = 0;
        releasedKeys = -1;
    }

    public void changeState(int newState)
    {
        previousState = mainState;
        prepareStateChange();
        // The same reset is done on every state change. A key held through the change counts as
        // released until it is pressed again.
        keyState = 0;
        releasedKeys = -1;
        exitRequested = false;

        switch (newState)
        {
            case 1:
                if (backCommand != null)
                {
                    removeCommand(backCommand);
                    addCommand(okCommand);
                }
                // falls through
            case 8:
                splashImage = null;
                returnToMenu = true;
                if (display != null) display.callSerially(this);
                break;
            case 2:
                // The first entry into play starts a new game, or calls onStartGame when in trial.
                // Later entries resume. previousState is then forced to 8.
                if (!gameStarted) { if (!isTrial()) startNewGame(); else onStartGame(); }
                else onResumeGame();
                previousState = 8;
                gameStarted = true;
                startThread();
                showGameCanvas();
                break;
            case 3:
                showCredits();
                break;
            case 4:
                showInfo();
                break;
            case 5:
                showHelpForm();
                break;
            case 6:
                showOptions();
                break;
            case 9:
                try { splashImage = loadImage(-1); }
                catch (Exception ex) { ; }
                // mainState is set before the repaint so the frame is drawn in state 9. The case
                // then falls into case 7 to show the canvas and start the thread.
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

        // mainState is assigned only after the switch, so the handlers above still see the old
        // state.
        this.mainState = newState;
    }

    public void onStartGame()
    {
    }

    public void onResumeGame()
    {
    }

    public void tickState(long dt)
    {
        if (getState() == 7) handleKeys(dt);
        else if (getState() != 7) handleKeys(dt);
    }

    public void tickIdle(long dt)
    {
        if (getState() == 7)
        {
        }
    }

    public void onInputTick(long val)
    {
        if (mainState == 7)
        {
            if (resourcesLoaded) requestState(1);
        }
        else if (mainState == 2 && ((val & 1 << 14) > 0 || (val & 1 << 13) > 0 ))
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
        int v = 0;
        for (int i = 0; i < keyCodeMap.length; i ++)
        {
            // The loop does not stop at the first match, so a code that appears more than once in
            // the table sets every matching bit. '*', '0' and '#' sit at both the start and the
            // end of the table, and one of the negative codes appears twice.
            if (code == keyCodeMap[i]) v |= powersOfTwo[i];
        }

        return v;
    }

    public void keyPressed(int keyCode)
    {
        int rv = 0;
        switch(keyCode)
        {
            case '#' : rv = 11; break;
            case '*' : rv = 10; break;
            case '0' : rv = 0; break;
            case '1' : rv = 1; break;
            case '2' : rv = 2; break;
            case '3' : rv = 3; break;
            case '4' : rv = 4; break;
            case '5' : rv = 5; break;
            case '6' : rv = 6; break;
            case '7' : rv = 7; break;
            case '8' : rv = 8; break;
            case '9' : rv = 9; break;
            default : keyBuffer = 0;
        }

        // Each key shifts in four bits, so the buffer holds only the last eight keys pressed. A
        // non-digit key first zeroes the buffer and then shifts in 0, so any other key breaks a
        // sequence in progress.
        keyBuffer = keyBuffer << 4 | rv;

        int cc = keyBuffer;
        for (int i = 0; i < cheatCount; i ++)
        {
            // A match needs the whole 32-bit buffer to equal the stored code, which means a code
            // spans exactly the last eight keys, with leading zero nibbles standing for key '0' or
            // for keys before a reset.
            if (cheatCodes[i] == cc)
            {
                onCheatCode(i);
                // The buffer is cleared after a match so the same sequence cannot fire again on
                // the next key press.
                keyBuffer = 0;
                break;
            }
        }

        // The key mask is built after the cheat check, so a key that completes a code still
        // reaches onKeyDown as a normal press.
        int mask = mapKeyToMask(keyCode);
        keyState |= mask;
        // A key that is pressed again in the same frame is taken out of the released set, so the
        // loop's keyState &= ~releasedKeys will not drop it.
        releasedKeys &= ~mask;
        if (mask != 0) onKeyDown(mask);
    }
}
