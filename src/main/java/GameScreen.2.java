import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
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

// -----------------------------------------------------------------------------
// Game screen: canvas host, menus, sound management and resource loading.
// -----------------------------------------------------------------------------
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    // --- Core -------------------------------------------------------------
    public Settings settings;
    private Graphics graphics;
    public int[] backBuffer;
    public int clipWidth;
    public int clipHeight;

    // --- State ------------------------------------------------------------
    protected boolean active = true;
    /**
     * Table of powers of two from 2^0 to 2^24.
     */
    private static final int[] powersOfTwo = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048,
        4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
        1048576, 2097152, 4194304, 8388608, 16777216
    };
    Thread gameThread;
    static boolean exitRequested;

    public Image spriteSheet;
    public String message = "";
    boolean loaded2;

    // --- Menu state machine ----------------------------------------------
    protected int mainState = 7;
    protected int menuState = 7;
    public boolean active2;
    int ticks;
    int tickLimit;

    // --- List menus / options --------------------------------------------
    Command okCommand;
    Command backCommand;
    int pendingMenu = -1;
    int musicOptionIndex = -1;
    int selectedIndex = -1;
    int flashOptionIndex = -1;
    String[] extraOptions;
    boolean[] checkStates;
    private List menuList;
    private Vector items;

    // --- Flags & frame timing --------------------------------------------
    public boolean muted = false;
    public boolean hidden = false;
    public Image background2 = null;
    public Graphics cacheGraphics = null;
    public boolean exiting2;
    public long elapsed3;

    public long dirtyFlags;
    int lastPosition;
    public boolean exiting = false;

    // --- Alert -------------------------------------------------------------
    private Alert alert;
    private int alertReturnState;

    // --- Media playback ----------------------------------------------------
    static final String[] mediaExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] MEDIA_MIME_TYPES = {
        "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"
    };

    Player[] players;
    InputStream[] streams;
    int[] fieldRows;
    short[] rowOffsets;
    short[] cooldowns;
    boolean[] activeFlags;
    int currentPlayer;
    int playerCount;
    int cursorRow2;
    int prefetchedCount;
    int cacheLimit;
    int cachedBytes;
    int columnIndex;
    boolean hasCustomFont;
    boolean autoRepeat;
    int cellCount2;

    // --- Menu strings ----------------------------------------------------
    String playerLabel;
    String continueLabel;
    String nameText;
    String errorText;
    String statusText2;
    String scoresLabel;
    String backLabel;
    public Command infoCommand;
    public Command confirmCommand;
    public Command cancelCommand;
    public Command extraCommand;
    public Command helpCommand;
    Form helpForm;
    Form infoForm;
    Form aboutForm;
    List levelList;
    List mainMenu;
    Image[] digitImages;

    // --- Menu dispatch & worker thread -----------------------------------
    String currentName;
    Thread actionThread;
    int pendingAction;

    public final int screenWidth = getWidth();
    public final int screenHeight = getHeight();

    public Panel activeSprite;
    public Image logoImage;
    public Image hintImage;
    public Image flagImage;
    public byte extraItemCount;
    public int pieceX;
    public int columnCount2;
    public int bonus;
    public int offsetX;
    public int bonusTimer;
    public int layoutMode;
    public int cycleTimer;
    public int animFrame;
    public int iconIndex;
    public int columnCount;

    public int cooldown;
    public int jumpDir;
    public int cursorRow;
    public boolean isMoving;

    @Override
    public void keyReleased(int key) {
        int synthMask = mapKeyToMask(key);
        dirtyFlags |= (long) synthMask;
        if (synthMask != 0) {
            updateIdle((long) synthMask);
        }
    }

    void startThread() {
        gameThread = new Thread(this);
        // Priority 1 is the lowest Java thread priority.
        gameThread.setPriority(1);
        gameThread.start();
    }


    public void returnToMenu() {
        changeState(menuState);
    }

    public void stopThread() {
        gameThread = null;
    }

    public void quitApp() {
        settings.destroyApp(true);
    }

    public void onResume() {
        exiting = false;
        if (loaded2) {
            // Restarts the loop only when paused in state 7 or 9, or in state 2 with no thread
            // running.
            if (lastPosition == 7 || lastPosition == 9) {
                lastPosition = -1;
                startThread();
            } else if (lastPosition == 2 && gameThread == null) {
                startThread();
            }
        }
    }

    public void pauseGame() {
        try {
            stopAllSounds();
        } catch (Exception e) { }
        if (loaded2 && exiting2) {
            resume();
            lastPosition = mainState;
            exiting2 = false;
        }
    }

    public String loadText(int id) {
        return settings.getString(id);
    }

    public void markExit() {
        active2 = false;
        exitRequested = true;
    }

    // -----------------------------------------------------------------------
    // Menu / canvas command handling
    // -----------------------------------------------------------------------

    public synchronized void handleCommand(Command cmd, Displayable screen) {
        if (screen == menuList) {
            boolean saved = menuList.isSelected(0);
            menuList = null;
            int n = 0;
            // Unticking the first entry clears both option flags; with it ticked but neither flag
            // set, the first flag is turned on so one stays enabled.
            if (!saved) {
                checkStates[n++] = false;
                checkStates[n] = false;
            } else if (!checkStates[0] && !checkStates[1]) {
                checkStates[0] = true;
            }
            applyOptions(checkStates);
            // Wakes any thread waiting on this screen for the options list to close.
            notifyAll();
        } else if (screen == alert) {
            alertDone(alertReturnState);
        } else if (cmd == okCommand || cmd == backCommand) {
            injectKeys(16384L);
        }
    }

    public void alertDone(int state) { }

    // -----------------------------------------------------------------------
    // Resource loading
    // -----------------------------------------------------------------------

    public void initResources(Settings midlet) {
        init(midlet);
        this.settings = midlet;
        resizePlayerArrays(5);
        columnIndex = -1;
        cursorRow2 = 1;
        hasCustomFont = true;
        cacheLimit = 0x400;
    }

    public void playSound(int mode, int id, int repeats, boolean record) {
        playSoundLooped(mode, id, repeats, record, 99);
    }

    public void playSoundLooped(int mode, int id, int repeats, boolean record, int volume) {
        // Music is mode 0 and effects are mode 1 and up; each is silent when its setting is off.
        if (mode == 0 && !settings.musicEnabled || mode >= 1 && !settings.soundEnabled
                || !settings.musicEnabled && !settings.soundEnabled) {
            return;
        }
        boolean play = true;
        try {
            // Only one sound plays at a time: every player is stopped before the next one starts.
            stopAllSounds();
            int slot = loadSound(id);
            // The active flag makes playerUpdate count down the repeats and free the slot when the
            // sound ends.
            activeFlags[slot] = play;
            cellCount2 = repeats;
            players[slot].setLoopCount(repeats);
            // 99 stands for leaving the volume unchanged; lower values are set through
            // VolumeControl when the player has one.
            if (volume < 99) {
                try {
                    ((VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception exn) { }
            }
            try {
                players[slot].setMediaTime(0L);
            } catch (Exception exn) { }
            players[slot].start();
            // Counts plays per slot; the least played prefetched slot is the first to be released
            // when limits are hit.
            cooldowns[slot]++;
            autoRepeat = true;
        } catch (Exception exn) { }
    }

    public void stopSounds(int mode) {
        cellCount2 = 0;
        for (int i = 0; i < playerCount; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException mx) { }
            }
        }
        autoRepeat = false;
        columnIndex = -1;
    }

    public void stopAllSounds() {
        stopSounds(0);
    }

    public void playerUpdate(Player player, String stateName, Object data) {
        int slot;
        if (stateName.equals("started")) {
            // On start, columnIndex is set to the sound id stored for the player's slot, which
            // getCurrentSound then reports.
            for (slot = 0; slot < playerCount && players[slot] != player; slot++) { }
            if (slot < playerCount) {
                columnIndex = (int) rowOffsets[slot];
            }
        }
        if (stateName.equals("endOfMedia") || stateName.equals("stopped") || stateName.equals("deviceUnavailable") || stateName.equals("closed")) {
            // Players are matched by reference; an event from a player no longer in the table
            // changes only autoRepeat.
            for (slot = 0; slot < playerCount && players[slot] != player; slot++) { }
            if (slot < playerCount) {
                columnIndex = -1;
                if (activeFlags[slot]) {
                    if (stateName.equals("endOfMedia") && cellCount2 == -1) {
                        return;
                    }
                    // cellCount2 holds the repeats passed to playSoundLooped, so each stop or end
                    // of media counts one down, and the sound is released only when it reaches
                    // zero or less.
                    if (--cellCount2 > 0) {
                        return;
                    }
                    activeFlags[slot] = false;
                    releaseSound((int) rowOffsets[slot]);
                }
            }
            autoRepeat = false;
        }
    }

    public int getCurrentSound() {
        return columnIndex;
    }

    public int loadSound(int id) throws MediaException, IOException {
        int slot = findPlayer(id);
        if (slot == -1) {
            slot = allocatePlayer();
            rowOffsets[slot] = (short) id;
            cooldowns[slot] = 0;
        }
        int mediaType;
        byte[] rawBytes;
        if (streams[slot] == null) {
            // A null from loadResource falls back to trying each extension in order; the first
            // resource found fixes the media type, and an IOException follows when none exists.
            rawBytes = Settings.loadResource(id);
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
                // The format code from settings is shifted down by three to index
                // MEDIA_MIME_TYPES; a code below 3 or above 8 would fall outside the table.
                mediaType = settings.getAudioFormat() - 3;
            }
            // cachedBytes counts every buffered sound and is checked against cacheLimit when
            // players are prefetched or released.
            cachedBytes += rawBytes.length;
            streams[slot] = new ByteArrayInputStream(rawBytes);
            fieldRows[slot] = mediaType;
        }
        // The stream is rewound on every load so a cached sound plays from its first byte.
        streams[slot].reset();
        if (players[slot] == null) {
            // The player is made once per slot and kept for reuse until releasePlayer closes it.
            players[slot] = Manager.createPlayer(streams[slot], MEDIA_MIME_TYPES[fieldRows[slot]]);
            players[slot].addPlayerListener(this);
        }
        prefetchPlayer(slot);
        resetTimer();
        return slot;
    }

    public void releaseSound(int id) {
        int slot = findPlayer(id);
        if (slot == -1) {
            return;
        }
        try {
            columnIndex = -1;
            releasePlayer(slot, false);
            if (streams[slot] != null) {
                streams[slot].reset();
                // reset() rewinds to the start so available() equals the whole length counted in
                // at load time.
                cachedBytes -= streams[slot].available();
                streams[slot] = null;
            }
            streams[slot] = null;
            rowOffsets[slot] = 0;
            // Only the top slot shrinks playerCount; a freed slot lower down keeps id 0 and is
            // reused by allocatePlayer.
            if (slot == playerCount - 1) {
                playerCount--;
            }
        } catch (Exception e) { }
    }

    private void resizePlayerArrays(int n) {
        Player[] oldPlayers = players;
        boolean[] oldActive = activeFlags;
        short[] oldRows = rowOffsets;
        short[] oldTimers = cooldowns;
        InputStream[] oldStreams = streams;
        int[] oldFieldRows = fieldRows;
        players = new Player[n];
        rowOffsets = new short[n];
        activeFlags = new boolean[n];
        cooldowns = new short[n];
        streams = new InputStream[n];
        fieldRows = new int[n];
        if (oldPlayers != null) {
            // Only the first playerCount entries are live, so only those are copied into the
            // larger arrays.
            System.arraycopy(oldPlayers, 0, players, 0, playerCount);
            System.arraycopy(oldActive, 0, activeFlags, 0, playerCount);
            System.arraycopy(oldRows, 0, rowOffsets, 0, playerCount);
            System.arraycopy(oldTimers, 0, cooldowns, 0, playerCount);
            System.arraycopy(oldStreams, 0, streams, 0, playerCount);
            System.arraycopy(oldFieldRows, 0, fieldRows, 0, playerCount);
        }
        currentPlayer = n;
    }

    private int findPlayer(int id) {
        int i = 0;
        while (i < playerCount && rowOffsets[i] != id) i++;
        return i < playerCount ? i : -1;
    }

    private int allocatePlayer() {
        int i = 0;
        while (i < playerCount && rowOffsets[i] > 0) i++;
        if (i == playerCount) {
            // currentPlayer holds the array capacity; the arrays grow five slots at a time,
            // starting from the five set in initResources.
            if (playerCount == currentPlayer) {
                resizePlayerArrays(currentPlayer + 5);
            }
            playerCount++;
        }
        return i;
    }

    private void prefetchPlayer(int slot) {
        int state = players[slot].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            return;
        }
        // Free the least used players until the prefetch and memory limits allow one more
        while (prefetchedCount >= cursorRow2 || cachedBytes > cacheLimit) {
            int victim = -1;
            int minTimer = Integer.MAX_VALUE;
            for (int i = 0; i < playerCount; i++) {
                if (slot == i || players[i] == null) {
                    continue;
                }
                int st = players[i].getState();
                // While over the byte limit any loaded player may be picked, not only prefetched
                // or started ones; the one with the lowest play count in cooldowns goes first.
                if ((st == Player.PREFETCHED || st == Player.STARTED || cachedBytes > cacheLimit)
                        && cooldowns[i] < minTimer) {
                    victim = i;
                    minTimer = cooldowns[i];
                }
            }
            // If no other player can be freed the prefetch is skipped, and start() is left to do
            // the prefetch itself.
            if (victim == -1) {
                return;
            }
            // hasCustomFont decides whether the victim is only deallocated, which keeps its cached
            // bytes, or closed, which frees them.
            releasePlayer(victim, hasCustomFont);
        }
        try {
            players[slot].prefetch();
            prefetchedCount++;
        } catch (Exception e) { }
    }

    private void releasePlayer(int slot, boolean keepAlive) {
        int state = players[slot].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            prefetchedCount--;
        }
        // Over the byte limit a player is always closed and its stream dropped, whatever keepAlive
        // asks for.
        if (cachedBytes > cacheLimit) {
            keepAlive = false;
        }
        if (keepAlive) {
            try {
                players[slot].stop();
                players[slot].deallocate();
            } catch (Exception e) { }
        } else {
            try {
                // Resetting first makes available() return the full buffered length, so
                // cachedBytes drops by exactly what loadSound added.
                streams[slot].reset();
                cachedBytes -= streams[slot].available();
                streams[slot] = null;
            } catch (Exception e) { }
            players[slot].close();
            players[slot] = null;
        }
        // When the player is only deallocated, its stream is still dropped if the cache is over
        // the limit.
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
        if (digitImages == null) {
            // Seven icons from ids 6 to 12; indices 5 and 6 are the unchecked and checked marks
            // used by setOptionChecked.
            digitImages = new Image[7];
            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = loadMenuIcon(6 + i);
            }
        }
        return digitImages;
    }

    protected void initUi() {
        initGame();
        buildCommands();
        nameText = settings.getString(2);
        scoresLabel = settings.getString(19);
        statusText2 = settings.getString(1);
        backLabel = settings.getString(9);
        continueLabel = settings.getString(40);
        buildConfirmForm();
        String creditText = settings.getString(200);
        String sponsor = settings.getString(199);
        String year = settings.getString(198);
        if (sponsor != null) {
            creditText = creditText + sponsor;
        }
        if (year != null) {
            creditText = creditText + year;
        }
        showInfo(creditText);
        errorText = settings.getString(10);
        helpForm = new Form(settings.getString(10));
        appendText(helpForm, settings.getString(201) + settings.getString(42));
        helpForm.setCommandListener(this);
        helpForm.addCommand(infoCommand);
    }

    public void buildConfirmForm() {
        aboutForm = new Form(settings.getString(40));
        aboutForm.append(settings.getString(41));
        aboutForm.addCommand(confirmCommand);
        aboutForm.addCommand(cancelCommand);
        aboutForm.setCommandListener(this);
    }

    public void buildCommands() {
        confirmCommand = new Command(settings.getString(35), 4, 0);
        cancelCommand = new Command(settings.getString(12), 2, 0);
        infoCommand = new Command(settings.getString(35), 2, 0);
        helpCommand = new Command("", 2, 0);
    }

    public void updateMenuCommand(int state) {
        if (state == 8 || state == 1) {
            if (mainMenu != null) {
                mainMenu.removeCommand(helpCommand);
            }
            // State 1 labels the back command with text 9, state 8 with text 0.
            helpCommand = new Command(settings.getString(state == 1 ? 9 : 0), Command.BACK, 0);
            if (mainMenu != null) {
                mainMenu.addCommand(helpCommand);
            }
        }
        setState(state);
    }

    public synchronized void buildMainMenu() {
        boolean trial = isTrial();
        mainMenu = new List(settings.getString(201), 3);
        Image[] icons = getMenuIcons();
        playerLabel = settings.getString(active2 ? 0 : trial ? 13 : 31);
        mainMenu.append(playerLabel, icons[0]);
        if (trial || active2) {
            mainMenu.append(continueLabel, icons[0]);
        }
        Vector extras = getExtraItems();
        if (extras != null) {
            // Entries come in triples: label, icon, visibility mask
            for (int i = 0; i < extras.size() / 3; i++) {
                int visibility = ((Integer) extras.elementAt(i * 3 + 2)).intValue();
                if (!active2 && (visibility & 1) == 1 || active2 && (visibility & 2) == 2) {
                    mainMenu.append((String) extras.elementAt(i * 3), (Image) extras.elementAt(i * 3 + 1));
                }
            }
        }
        mainMenu.append(nameText, icons[1]);
        mainMenu.append(scoresLabel, icons[2]);
        mainMenu.append(statusText2, icons[3]);
        mainMenu.append(errorText, icons[1]);
        mainMenu.append(backLabel, icons[4]);
        mainMenu.setCommandListener(this);
        if (extraCommand != null) {
            mainMenu.addCommand(extraCommand);
        }
        mainMenu.addCommand(helpCommand);
    }

    public Vector getExtraItems() {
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
        setDisplayable(aboutForm);
    }

    public void showCredits() {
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
        form.addCommand(infoCommand);
        form.setCommandListener(this);
        setDisplayable(form);
    }

    public void showInfo(String content) {
        infoForm = new Form(settings.getString(2));
        appendText(infoForm, content);
        infoForm.setCommandListener(this);
        infoForm.addCommand(infoCommand);
    }

    void appendText(Form f, String text) {
        try {
            f.append(text);
        } catch (Exception e) { }
    }

    public void showMainMenu2() {
        setDisplayable(mainMenu);
    }

    public void showGameCanvas() {
        setDisplayable(this);
    }

    public void cycleInfo() {
        Item item = infoForm.get(0);
        infoForm.delete(0);
        infoForm.append(item);
        setDisplayable(infoForm);
    }

    public void showHelpForm() {
        setDisplayable(helpForm);
    }

    public void buildOptionsList() {
        levelList = new List(settings.getString(19), 3);
        if (pendingMenu != -1) {
            levelList.append(settings.getString(3), null);
        }
        if (musicOptionIndex != -1) {
            levelList.append(settings.getString(4), null);
        }
        if (selectedIndex != -1) {
            levelList.append(settings.getString(5), null);
        }
        if (flashOptionIndex != -1) {
            levelList.append(settings.getString(6), null);
        }
        if (extraOptions != null) {
            for (int i = 0; i < extraOptions.length; i++) {
                levelList.append(extraOptions[i], null);
            }
        }
        levelList.setCommandListener(this);
        levelList.addCommand(infoCommand);
        applyOptions(checkStates);
        setDisplayable(levelList);
    }

    public void setOptionChecked(int id, boolean checked) {
        setOption(id, checked);
        if (levelList != null) {
            String label = levelList.getString(id);
            levelList.set(id, label, getMenuIcons()[checked ? 6 : 5]);
        }
    }

    public void onMenuItem(String label) { }

    @Override
    public void commandAction(Command cmd, Displayable screen) {
        handleCommand(cmd, screen);
        if (screen == mainMenu) {
            currentName = mainMenu.getString(mainMenu.getSelectedIndex());
        }

        // Menu labels are compared by reference, so only the very String objects stored at build
        // time match.
        if (screen == mainMenu && currentName == backLabel
                || cmd == helpCommand && !active2 && mainState != 7) {
            menuState = mainState;
            currentName = backLabel;
            aboutForm.setTitle(backLabel);
            setDisplayable(aboutForm);
        } else if (screen == aboutForm && currentName == backLabel) {
            if (cmd == confirmCommand) {
                exitGame();
            } else {
                changeState(menuState);
                aboutForm.setTitle(settings.getString(40));
            }
        } else if (cmd == infoCommand || cmd == cancelCommand) {
            // Screen changes run on a new thread so the command callback returns at once.
            startAction(menuState);
        } else {
            if (cmd == confirmCommand) {
                if (screen == aboutForm) {
                    onCardsShown();
                    active2 = true;
                    startAction(2);
                } else {
                    changeState(1);
                }
            }
            if (screen == levelList) {
                int index = levelList.getSelectedIndex();
                if (cmd == List.SELECT_COMMAND) {
                    setOptionChecked(index, !getOption(index));
                }
            } else if (screen == mainMenu) {
                if (cmd == helpCommand) {
                    if (active2) {
                        startAction(2);
                    } else {
                        exitGame();
                    }
                } else {
                    String label = mainMenu.getString(mainMenu.getSelectedIndex());
                    if (label == playerLabel) {
                        startAction(2);
                    } else if (label == continueLabel) {
                        menuState = 1;
                        showConfirm();
                    } else if (label == nameText) {
                        startAction(4);
                    } else if (label == statusText2) {
                        startAction(3);
                    } else if (label == errorText) {
                        startAction(5);
                    } else if (label == scoresLabel) {
                        startAction(6);
                    } else if (label == backLabel) {
                        exitGame();
                    } else {
                        onMenuItem(label);
                    }
                }
            }
        }
    }

    void startAction(int action) {
        pendingAction = action;
        actionThread = new Thread(this);
        actionThread.start();
    }

    @Override
    public void run() {
        // One run() serves two threads: the action thread changes state once, any other thread
        // runs the game loop.
        if (Thread.currentThread() == actionThread) {
            changeState(pendingAction);
        } else {
            runGameLoop();
        }
    }

    // -----------------------------------------------------------------------
    // Entry helpers
    // -----------------------------------------------------------------------

    public void loadResources(Settings midlet) {
        attachResources(midlet);
    }

    public void startGame(Settings midlet) throws IOException {
        loadResources(midlet);
        setFrameRate(12);
        setState2(7);
    }

    public boolean isTrial() {
        return false;
    }

    public int measureMenuWidth(int textId, int maxId) {
        int maxPx = 0;
        for (int id = textId; id <= maxId; id++) {
            int px = measureText(loadText(id));
            if (textId == 41) {
                px += measureText(" " + loadText(388));
            } else if (textId == 365) {
                // Entries of the 365 list get a width for their "n " number prefix added; 41 gets
                // the extra text 388 appended.
                px += measureText((id + 1) + " ");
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
        return Math.max(tiles * 16, 128);
    }

    public void layoutMenu(int mode) {
        // The panel is rebuilt only when the mode changes, so calling again with the same mode
        // does nothing.
        if (layoutMode == mode) {
            return;
        }
        layoutMode = mode;
        int rows;
        int cols;
        switch (mode) {
            case 0: {
                rows = screenHeight / 16;
                cols = screenWidth / 16;
                bonusTimer = cols * 16;
                bonus = 0;
                break;
            }
            case 1:
            case 2: {
                bonusTimer = measureMenuWidth(221, 230) + 32;
                rows = 7;
                cols = bonusTimer / 16;
                // Starts the panel one pixel past its own width to the left, fully off screen.
                bonus = -bonusTimer - 1;
                isMoving = false;
                break;
            }
            case 3: {
                bonusTimer = measureMenuWidth(365, 365 + extraItemCount);
                rows = 7;
                cols = bonusTimer / 16;
                bonus = -bonusTimer - 1;
                isMoving = false;
                break;
            }
            case 4: {
                bonusTimer = measureMenuWidth(382, 385);
                rows = 7;
                cols = bonusTimer / 16;
                bonus = -bonusTimer - 1;
                isMoving = false;
                break;
            }
            case 5: {
                bonusTimer = measureMenuWidth(41, 41) + 16;
                rows = 6;
                cols = bonusTimer / 16;
                bonus = -bonusTimer - 1;
                isMoving = false;
                break;
            }
            default: {
                rows = 0;
                cols = 0;
                break;
            }
        }
        activeSprite = new Panel(cols, rows, hintImage, 16, 16);
        activeSprite.moveTo(bonus, mode != 0 ? 170 : 0);
        if (activeSprite.getPixelWidth() + 10 < screenWidth) {
            offsetX = 10;
        } else {
            // A panel too wide for a 10px margin is centred instead; the shift binds after the
            // subtraction.
            offsetX = screenWidth - activeSprite.getPixelWidth() >> 1;
        }
        // Frame tiles: corners and edges around a filled centre
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (y == 0) {
                    activeSprite.setTile(x, y,
                        x == 0 ? 3 : (x == cols - 1 ? 4 : 5));
                } else if (y == rows - 1) {
                    activeSprite.setTile(x, y,
                        x == 0 ? 1 : (x == cols - 1 ? 2 : 7));
                } else {
                    activeSprite.setTile(x, y,
                        x == 0 ? 8 : (x == cols - 1 ? 6 : 9));
                }
            }
        }
    }
}
