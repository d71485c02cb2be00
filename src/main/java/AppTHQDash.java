/*
 * Game-wide state lives in static fields that the static initializer fills in, starting with a
 * quarter-wave sine table and the per-screen, per-resource and per-channel arrays. The helper
 * methods work on shared number formats: angles with 512 steps per turn, 20.12 fixed-point values,
 * (x, y) pairs packed into one long, and direction bitmasks with bits 1, 2, 4 and 8. Scene changes
 * go through setScene, which runs the old screen's exit commands and keeps a back-link history in
 * itemOrder. It then enters the new screen, reassigns slots and restarts the scene timer from
 * clock. Actions arrive directly, through a slot, or deferred through pendingAction, and all of
 * them end in processAction.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All shown state and helpers are static, and the single MIDlet object in instance serves the
 * calls that need a MIDlet, such as getAppProperty and notifyDestroyed.
 */
public class AppTHQDash extends MIDlet implements Runnable {
    /**
     * time slice in milliseconds spent per loading step
     * Period in milliseconds of the repeating tick task; it equals the 67 ms update step that
     * paintFrame uses.
     */
    private static int tickPeriod = 67;
    protected static GameScreen gameCanvas;
    protected static Display display;
    /**
     * Must be assigned before quit or readAppProperty runs, because both dereference it without a
     * null check.
     */
    static AppTHQDash instance;
    /**
     * Key press and release handlers hold this monitor for their whole body, so the bitsets and
     * latches are never half updated.
     * Guards the command queue, the channel array and buttonEdge during flushCommands; other code
     * that touches them is expected to hold the same monitor.
     * Monitor shared by painting, pausing and redraw requests, so any of them runs only while no
     * other holds the static state.
     * Monitor held by both startApp and destroyApp, so setup and teardown never interleave.
     */
    public static final Object lock = new Object();
    private static byte[] archiveData;
    private static int testStartTime;
    /**
     * Holds 129 entries so that index 128, a quarter turn, exists: entry 0 stays 0 and the
     * initializer fills entries 1 to 128.
     */
    private static int[] lookupTable = new int[129];
    /**
     * One 8-byte bitmask per screen, one bit per node, so each screen can enable up to 64 nodes.
     * One 8-byte mask per screen id; buildMenuItems treats the 64 bits as a selection of menu
     * entry ids 0 to 63.
     */
    private static byte[][] g_key_mappings;
    /**
     * Advanced once per flushCommands call through updateElapsed, before the countdown check.
     */
    private static final Stopwatch clock;
    /**
     * Selects which branch of the switch in paintFrame draws the current view.
     */
    private static int screenId;
    /**
     * A value of -1 means no action is queued, and runPendingAction checks for it.
     */
    private static int pendingAction;
    /**
     * Each entry is an action id passed to processAction, and -128 marks an empty slot.
     * Each slot holds a node index, or -128 when empty.
     * Action codes read by getSlotText, where -128 marks an empty slot; slots 0 and 4 serve the
     * left label and slots 1 and 2 the right.
     */
    private static int[] actionSlots;
    private static int sceneStartTime;
    /**
     * Integer.MAX_VALUE means the scene has no time limit, and sceneTimeLimit returns it unchanged
     * in that case.
     */
    private static int sceneDeadline;
    private static int frameTime;
    /**
     * Set in flushCommands once frameCounter reaches 1, so the top-byte command of the screen's
     * first packed value runs a single time; nothing shown here resets it.
     * Set by requestRedraw, startTimer, pauseState and the splash sequence; paintFrame moves it
     * into redrawThisFrame and clears it, so each request marks exactly one painted frame.
     */
    private static boolean needsRedraw;
    /**
     * True only while one frame's switch runs, copied from needsRedraw; it is reset right after
     * finishFrame.
     */
    private static boolean redrawThisFrame;
    private static int frameCounter;
    private static ScrollText currentScreen;
    private static ItemList currentScreen2;
    /**
     * Makes the once-per-visit exit command in the top byte run at most once per screen visit, and
     * setScene clears it after switching.
     */
    private static boolean exitCommandRun;
    /**
     * One-shot guard like dirty, for starting the worker named in the screen's second packed
     * value.
     */
    private static boolean screenFlag;
    /**
     * True only while setScene is between leaving the old screen and finishing entry into the new
     * one.
     */
    private static boolean changingScene;
    /**
     * Key code last seen by pollInput; -128 when no key is held.
     */
    private static int heldSlot;
    /**
     * Indexed by screen id, each entry holds the screen that screen was entered from, and 0 means
     * the screen is not in the history.
     */
    private static int[] itemOrder;
    /**
     * Worker slots; run() searches only indices 0 to 3, and startWorker stores a thread here
     * before starting it.
     */
    private static Thread[] threads;
    private static long timerValue;
    private static String statusText;
    /**
     * Painter that the drawing helpers read; paintFrame, drawStatus and the message overlay point
     * it at the current Graphics wrapper before they draw.
     */
    private static Painter graphics;
    private static int loadPhase;
    private static int progressTotal;
    /**
     * total asset count (set by each loading phase)
     * Counts finished work: one per handled loading stage and one per outfit entry processed by
     * loadOutfitImage, whether or not an image was decoded.
     * Counts the strings read by loadNextString; nothing here resets it.
     */
    private static int loadedCount;
    /**
     * Scratch buffer shared by record reads, image chunks and image decoding; contents are valid
     * only until the next read into it.
     * Scratch buffer shared by loadSettings and saveSettings; a settings record is read into it
     * and built in it, always as record 1 of its store.
     * Scratch buffer that the resource parsing in startApp reads from offset 3 after each
     * readResourceBytes call.
     */
    protected static final byte[] recordBuffer;
    /**
     * Stream over /images kept open between loadImageChunk calls so chunks are read in sequence;
     * releaseResources closes it.
     */
    private static DataInputStream audioStream;
    /**
     * Four bytes from chunk 8 that select which strings and chunks belong to the current content;
     * buildCheckReport swaps it for a while and restores it from savedContentKey.
     * Key passed to andMaskWith in hasSample to decide whether a sample entry counts as present.
     */
    private static byte[] contentKey;
    private static byte[] savedContentKey;
    private static byte[] requestedMask;
    /**
     * Index of the next string loadNextString will read; 150 means the scan is finished and the
     * stream is closed.
     * Next sample entry advanceSampleLoad will process, from 0 up to 46; once it reaches 46 it
     * stays there.
     */
    private static int chunkIndex;
    /**
     * Byte position reached in stringStream, so that a forward skip to the next string offset can
     * be computed.
     * Byte offset audioStream has already been read up to, so readSampleData can skip forward by
     * the difference.
     */
    private static int stringStreamPos;
    private static int[] requiredIds;
    /**
     * Number of loading stages still to run; advanceLoading decrements it per handled stage and
     * reports completion when it reaches 0.
     */
    private static int pendingCount;
    /**
     * Used by advanceLoading as the next stage to try (0 to 8), so loading resumes where the
     * previous call stopped.
     */
    private static int lifeCount;
    private static boolean needsCleanup;
    private static boolean flagP;
    private static boolean allStringsLoaded;
    private static boolean imagesLoaded;
    private static boolean flagS;
    private static boolean postloadDone;
    private static boolean preloadDone;
    private static long loadStartTime;
    private static int chunkCount;
    /**
     * Palettes by slot from /palettes; slots not flagged for loading stay null.
     */
    private static IntTable[] layers;
    /**
     * Read position inside the image chunk being loaded; -1 means no chunk is partly read and the
     * next pass must scan for one.
     */
    private static int chunkOffset;
    private static Sprite[] widgets;
    private static int imageCount;
    /**
     * Parallel to enemies: images[i] is decoded from the descriptor enemies[i].
     */
    static Image[] images;
    private static SpriteFrame[] effects;
    private static GlyphInfo[] imageInfos;
    /**
     * Per-outfit flags read by loadOutfitImage; only entries equal to 1 are decoded.
     */
    private static byte[] buffer;
    /**
     * Digits typed after * accumulate here one hex nibble each; -1 after # means no code is in
     * progress.
     */
    private static int cheatCode;
    /* Press/release latch, one bit per action. A press sets actionSeen, so
    a later release only sets actionReleased instead of clearing
    actionBits. keyData, keyBits and changeMask do the same for keys
    -255 to 255. */
    private static long actionBits;
    /**
     * Like actionReleased, zeroed at the end of every flushCommands call.
     */
    private static long actionSeen;
    /**
     * Bits released during the frame; flushCommands removes them from actionBits only at the end,
     * so a press and release inside one frame is still seen for that frame.
     */
    private static long actionReleased;
    /**
     * Byte (key & 0x1ff) >> 3, bit key & 7, so 64 bytes cover keys -255 to 255; for example key -1
     * maps to byte 63, bit 7.
     */
    private static byte[] keyBits;
    /**
     * Bits set on every press in range and never cleared here; a release checks them to decide
     * between latching and clearing.
     */
    private static byte[] keyData;
    /**
     * Per-key mask of bits removed from keyBits at the end of each frame; all 64 entries are
     * cleared with it.
     */
    private static byte[] changeMask;
    /**
     * Clock time of the last key press; pathY holds that of the last release.
     */
    private static int pathX;
    private static int pathY;
    // per-image loaded tracking (1=loaded, 2=needs unload)
    private static final TextCursor codec;
    private static final FontBase[] fonts;
    /* Text drawing state. activeFont follows inline font-switch codes. */
    private static FontBase activeFont;
    private static int charMode;
    /**
     * Index of the character where layoutText stopped, or -1 when cleared; after a full pass with
     * flag3 false it is one past the last character.
     */
    private static int breakIndex;
    /**
     * Grows by 30 for every character the flag2 branch of layoutText handles; resetLayout sets it
     * back to zero.
     */
    private static int glyphCounter;
    /**
     * Font code kept while the current font code passes isHidden, otherwise -1; set by
     * drawTextRange and drawCharAt.
     * Set to -1 by resetLayout; while it is -1 the flag2 branch of layoutText draws no ordinary
     * characters and no end-of-line hyphen.
     */
    private static int cameraY;
    /**
     * Which of fonts 0 to 5 is shown by the 872 code; -1 means none and activeScreen is null.
     */
    private static int focusIndex;
    private static TextLayout activeScreen;
    private static int cursorPos;
    // 8 bytes per text style; byte 0 is the font index
    private static byte[] textStyles;
    /**
     * One byte of bits per style: bit 1 means solid, bit 2 flagged and bit 4 hidden.
     */
    private static byte[] styleFlags;
    private static int languageCount;
    private static String languageCode;
    /**
     * Position of languageCode within the comma-separated languageList.
     */
    private static int languageIndex;
    private static String languageList;
    private static boolean languageFallback;
    /**
     * Localized strings by id, in 150 slots; null means the string is not loaded or is not part of
     * the current content.
     */
    private static String[] labelTable;
    /**
     * language fallback flag
     * For each string id, the byte position of its length field in the language resource; 0 means
     * the id is absent.
     */
    private static final int[] stringOffsets;
    // report of the strings that do not fit their boxes: "id=line:code,line:code; id=..."
    static String message;
    /**
     * Number of chunks in "/db"; the chunks from "/dbgame" are stored after them.
     */
    private static int firstSectionCount;
    private static int secondSectionCount;
    /**
     * Decoded bundle chunks, each laid out column by column: one column per field, recordCounts
     * rows, and fieldWidths bytes per value.
     */
    private static byte[][] chunks;
    private static byte[][] fieldWidths;
    private static short[] recordCounts;
    /**
     * Per-chunk content mask; zero means the chunk loads under every key.
     */
    private static byte[] chunkFlags;
    private static int updateTicks;
    /**
     * Milliseconds of elapsed time not yet used by a 67 ms update step when catch-up is on.
     */
    private static int frameAccumulator;
    /**
     * Time of the previous painted frame; the value -1 means no frame has been timed yet.
     */
    private static long lastFrameTime;
    private TimerHolder timerService;
    private UpdateTask timerTask;
    /**
     * Command queue of packed ints, valid up to queueSize; a zero entry marks a consumed command
     * and is squeezed out during compaction.
     * Command queue of packed records; only the first queueSize slots are filled, and clearSlots
     * zeroes matching entries in place without shrinking the count.
     */
    private static final int[] charOffsets;
    private static int queueSize;
    /**
     * Loaded sample bytes indexed by sample id; entries that share a source hold the same array
     * reference.
     */
    protected static final Object[] cache;
    /**
     * Sample headers indexed by id, null where the resource marks the entry absent or parsing
     * stopped early.
     */
    private static TileGrid[] cells;
    /**
     * The two playback channels scanned by flushCommands; a null entry is skipped everywhere.
     * The two playback channels; they stay null if loadSampleTable failed before creating them,
     * hence the null checks in every loop over them.
     */
    private static SoundChannel[] layers2;
    /**
     * Index 1 is the sound-on flag read by isSoundOn and set by setSoundFlag; isAnySoundFlagSet
     * tests indexes 0 to 2.
     */
    private static boolean[] actorFlags;
    private static boolean suspended;
    private static boolean audioLoaded;
    /**
     * Indexed by slot number; slot 1 is the sound setting that loadSettings and saveSettings store
     * as one byte.
     */
    private static int[] buttonHeld;
    /**
     * Set by setSlot when a slot value changes and cleared for slots 0 to 2 inside the lock at
     * every flushCommands call, so each change is visible for exactly one frame.
     */
    private static boolean[] buttonEdge;
    /**
     * Grid number last bound to each slot, or -1 for none; compared and updated while type-2
     * commands are resolved.
     * Per cue, the sound id last recorded for it, or -1 for none; triggerChannel reads it and the
     * stop routines reset it to -1.
     */
    private static int[] slotGrids;
    /**
     * Seven screens, matched by identity in drawWidgetAt; the matched index picks the popup
     * background.
     */
    private static final ScrollText[] screens;
    private static final ItemList[] screens2;
    /**
     * Startup step of the slot-3 worker: 0 to 5 are setup steps, 6 and above are loading steps,
     * and 23 ends the loop.
     */
    private static int loadCursor;
    private static String[] uiStrings;
    private static int splashIndex;
    private static boolean introDone;
    private static int splashStartTime;
    private static int frameSkip;
    /**
     * Volatile so that a change made on one thread is seen by the others without locking.
     * 1 means running and 2 means paused; volatile because the timer thread and the UI thread both
     * read it.
     * Zero until startApp runs its one-time setup, which sets it to 2 so that later startApp calls
     * (for example on resume) skip initialization.
     */
    private static volatile int gameState;
    private static boolean destroyed;
    /**
     * When true, paintFrame runs as many 67 ms steps as the elapsed time covers; when false, it
     * runs exactly one step per frame.
     * destroyApp returns after stopping the clock and timer unless this is true; only then does it
     * close the game and release resources.
     * Read by drawLabelItem to decide the label font; volatile so a change from another thread is
     * seen there.
     */
    private static volatile boolean startupComplete;
    // camera follows horizontally
    private static boolean audioReady;
    // camera follows vertically
    private static boolean active;
    // camera follow enabled
    private static boolean dragging;
    private static int leftOffset;
    private static int topOffset;
    private static int boundMinX;
    private static int boundMaxX;
    private static int boundMinY;
    private static int boundMaxY;
    /**
     * Shared scratch buffer returned by beginText and intText, so each call clears what an earlier
     * caller built; read or copy the result before the next call.
     * Shared scratch buffer reset by readScores, buildRankText and the score text; finish with its
     * content before calling another helper that clears it.
     * Scratch buffer that formatLabel fills and edits to build counter labels.
     */
    static StringBuffer textBuffer;
    private static boolean demoMode;
    private static String caption;
    private static String menuTitle;
    private static boolean gameCompleted;
    private static int quitChoice;
    private static boolean stateRequested;
    private static int selectedLanguage;
    /**
     * Current step of the sequence driven by advanceState; resetState sets it to 0, and
     * stateFlags, isTimedState and isEndingState all branch on it.
     */
    static int bonusScore;
    private static String pendingHint;
    /**
     * Integer.MAX_VALUE means no deadline is pending; advanceState sets currentTick + 9 on timed
     * steps, and while it is set stateFlags returns 0.
     */
    private static int hintEndTick;
    /**
     * Set to -1 by resetState and to currentTick + 30 by scheduleTimeout.
     */
    private static int cueTick;
    private static GameUnit inputState;
    private static boolean helpShown;
    private static boolean helpPending;
    private static int currentMode;
    private static int selectedStage;
    private static int dragStart;
    private static int dragY;
    // high score values, stored shifted left by one
    private static int[] selectedColumn;
    // high score names
    private static String[] titleFont;
    /**
     * The five characters of the letter-entry row drawn by screen 35; charIndex marks the selected
     * cell.
     */
    private static char[] charBuffer;
    private static int charIndex;
    private static boolean autoAdvance;
    private static boolean cheatsEnabled;
    private static boolean ctrlHeld;
    static int cheatIndex;
    static boolean cheatActive;
    private static int inputMode;
    private static Stopwatch stopwatch;
    private static int currentTick;
    static GameEngine engine;
    private static int offsetX;
    private static int frameCounter3;
    static int score;
    private static int[] markerOffsets;
    private static int[] spawnOffsets;
    /**
     * Records of four ints: key, x, y and a state code passed to mapStateCode; findTableIndex
     * returns the start of a record.
     */
    private static int[] indexTable;
    /**
     * Draw order for a building's four layers: a unit slot index, or -1 where the building base is
     * drawn.
     */
    private static int[] slotOrder;
    /**
     * Current camera follow position in world pixels; accel and friction below hold the target it
     * eases toward, and easing the step setting passed to compareScaled.
     */
    private static int posX;
    private static int posY;
    private static int accel;
    private static int friction;
    private static int easing;
    /**
     * Nine entries, where -1 marks an empty entry (see clearSlots).
     */
    private static int[] hitBoxY;
    /**
     * Advanced by one each time a unit on that side takes the spawn path, so units on one side use
     * successive (x, y) pairs of spawnOffsets.
     */
    private static int missCount;
    private static int hitCount;
    /**
     * Texts of up to four floating messages; lineY holds how many are in use, and lineWidths holds
     * each one's world x centre.
     */
    private static String[] labelsText;
    private static int[] lineWidths;
    // message y positions in 20.12 fixed point
    private static int[] labelY;
    /**
     * tick at which each message expires
     * Indexed by cell index: -1 while that cell's unit is on screen, otherwise the tick at which
     * it was first seen off screen.
     */
    private static int[] lineX;
    /**
     * Count of queued messages, 0 to 4; addMessage appends at this index.
     */
    private static int lineY;
    private static int hintPhase;
    private static String helpText;
    /**
     * Current hint x and its target (hintToX), both in 20.12 fixed point once startHintSlide has
     * run.
     */
    private static int hintFromX;
    private static int hintToX;
    private static int hintDelay;
    private static int hintStart;
    /**
     * Score value currently shown, rolled toward the real score each frame.
     */
    private static int scrollOffset;
    private static int[] labelWidth;
    private static Marker placeholderMarker;
    private static boolean fontReady;
    private static int gameMode;
    private static int pageIndex;
    /**
     * Tick when the alert sprite first appeared, or -1 while no alert is active.
     */
    private static int fontSize;
    /**
     * Four layouts by 18 packed rectangles each; stays null until initCellTable runs, and a zero
     * entry means that layout has no such area.
     */
    private static long[][] rowData;
    /**
     * Vertical offset last used by drawList to place its items.
     */
    private static int scrollOffset2;
    /**
     * Selection seen by the previous updateStateChanged call, compared against the current one.
     */
    private static int lastKey;
    /**
     * True when the selection differed between the last two updateStateChanged calls.
     */
    private static boolean pauseRequested;
    private static int sparkleStage;
    private static int peakStage;
    private static int peakStageHigh;
    private static int drawMode;
    private static boolean autoFire;
    static boolean overlayActive;
    private static int menuSelection;
    private static int carId;
    private static String gameTitle;
    private static String savedGame;
    private static String gameUrl;
    private static String backLabel;
    private static String appTitle;
    private static String gameCredits;
    private static int softkeyHeight;
    private static boolean restartPending;
    private static boolean resumeAvailable;
    private static String menuText;
    private static String defaultText;
    private static boolean pendingReset;
    private static int menuResult;
    private static Image splashImage;
    // A background built at the screen size; nothing builds one in this version, so it stays null
    // (GameScreen.sizeChanged drops and rebuilds it when there is one).
    static Image cachedBackground;
    private static boolean skipRequested;
    private static boolean bossDefeated;
    private static String[][] textTable;
    private static int textTableIndex;
    private static final int QUEUE_CAP = 16;
    /**
     * Length in ms of the wait that beginLoading starts at timerValue.
     */
    private static int waitDuration;
    /**
     * Properties read by loadProperties; getProperty looks here before the descriptor.
     */
    private static Hashtable properties;
    /**
     * Cleared by GameEngine at each level start.
     */
    static boolean interrupted;
    /**
     * Set for the first level after start-up; GameEngine clears it and marks that level as just
     * started.
     */
    static boolean firstRun = true;

    static {
        // Quarter-wave sine table built by stepping a fixed-point rotation.
        long sin = 0L, cos = 16777216L, stepCos = 1263L, stepSin = 205882L;
        for (int index = 0; index < 128; index++) {
            long previousCos = cos;
            // cos is overwritten first, so the sin update on the next line uses the saved
            // previousCos to keep both updates on the same rotation step.
            cos -= (stepCos * cos >> 24) + (stepSin * sin >> 24);
            sin += (stepSin * previousCos >> 24) - (stepCos * sin >> 24);
            // Stores into index + 1, so slot 0 keeps its default 0 for angle 0, and the shift by 8
            // leaves values that fixedSin treats as fractions of 65536.
            lookupTable[index + 1] = (int) (sin >> 8);
        }
        g_key_mappings = new byte[66][8];
        clock = new Stopwatch(null);
        screenId = 0;
        pendingAction = -1;
        actionSlots = new int[6];
        sceneDeadline = Integer.MAX_VALUE;
        changingScene = false;
        // -128 is the same empty marker that slots uses.
        heldSlot = -128;
        itemOrder = new int[66];
        threads = new Thread[4];
        recordBuffer = new byte[31178];
        needsCleanup = true;
        cheatCode = -1;
        keyBits = new byte[64];
        keyData = new byte[64];
        changeMask = new byte[64];
        // Unreferenced tables.
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        codec = new TextCursor();
        fonts = new FontBase[8];
        breakIndex = -1;
        focusIndex = -1;
        languageIndex = -1;
        labelTable = new String[150];
        stringOffsets = new int[150];
        frameAccumulator = 0;
        lastFrameTime = -1L;
        charOffsets = new int[QUEUE_CAP];
        cache = new Object[46];
        cells = new TileGrid[46];
        layers2 = new SoundChannel[2];
        actorFlags = new boolean[]{false, true, false};
        buttonHeld = new int[]{0, 1, 0};
        buttonEdge = new boolean[3];
        slotGrids = new int[]{-1, -1, -1};
        screens = new ScrollText[7];
        screens2 = new ItemList[66];
        uiStrings = new String[6];
        gameState = 0;
        textBuffer = new StringBuffer(1000);
        selectedColumn = new int[10];
        titleFont = new String[10];
        charBuffer = new char[5];
        stopwatch = new Stopwatch(clock);
        markerOffsets = new int[]{15, 60, 63, 60};
        int[] shakeOffsets = {-6, -8, 0, 0, 5, -8, 0, -4};
        spawnOffsets = new int[]{70, -25, 27, -45, 70, -60};
        indexTable = new int[]{25, 273, 152, 6, 29, 147, 317, 6, 30, 302, 317, 12, 32, 87, 362, 12, 33, 363, 362, 6, 34, 157,
                362, 12, 35, 292, 362, 6, 36, 192, 528, 9, 37, 252, 528, 3, 38, 225, 450, 12};
        int[] menuStarts = {1, 3, 6};
        int[] menuEnds = {2, 5, 7};
        int[] frameDurations = {1, 2, 1, 1, 1, 10, 1, 1, 1};
        int[][] animationFrames = {{0, 1, 2}, {1}, {2, 3, 3, 3, 2}, {0, 1, 2, 3}, {0, 3, 2, 1}, {4}, {0, 1, 2, 3, 0},
                {0, 4, 5, 6, 0}, {0, 1, 2, 3, 4, 5}};
        int[] layerFlags = {0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 0};
        int[] spriteLayout = {0, 1, 5, 0, 1, 5, 0, 1, 5, 0, 1, 5, 0, 0, 5, 0, 1, 5, 0, 1, 5, 0, 1, 5, -1, 0, 0, -1, 0, 0, 0, 1,
                5};
        slotOrder = new int[]{0, 1, -1, 2};
        int[] unlockFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] unlockLevels = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2};
        hitBoxY = new int[9];
        labelsText = new String[4];
        lineWidths = new int[4];
        labelY = new int[4];
        lineX = new int[4];
        labelWidth = new int[4];
        placeholderMarker = Marker.newOfType1(0);
        int[] paletteData = {-1, 0, -1, 0, -1, 422052500, -1, 419472650, -1, 19399296, -1, 19440266, -1, 19440266, -1,
                251700490, -1, 19440266, -1, 19440266, -1, 0, -1, 0, -1, 0, -1, 424714250, -1, 422093450, -1, 419472650,
                -1, 19440266, -1, 19440266, -1, 338207370, -1, 19440266, -1, 0, -1, 0, -1, 0, -1, 475045898, -1,
                19440266, -1, 19440266, -1, 89169930, -1, 19440266, -1, 19440266, -1, 419472650, -1, 19440266, -1,
                19440266, -1, 419472650, -1, 19440266, -1, 19440266, -1, 0, -1, 0, -1, 0, -1, 0, -1, 19440266, -1,
                19440266, -1, 0, -1, 673792640};
        int[] palettePart = {-1, 0, -1, 0, -1, 19440266, -1, 0, -1, 0, -1, 0, -1, 0};
        int[] paletteEmpty = {-1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0};
    }

    private static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    static final int abs(int v) { return v < 0 ? -v : v; }

    static final int max(int a, int b) { return a > b ? a : b; }

    static final int min(int a, int b) { return a < b ? a : b; }

    static final int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * Adding 128, a quarter turn, turns the sine lookup into a cosine.
     */
    private static int fixedCos(int angle, int radius) { return fixedSin(angle + 128, radius); }

    // Angles run 0..511 for a full turn; the result is scaled by radius.
    private static int fixedSin(int angle, int radius) {
        long value = 0L;
        // The angle is wrapped into 0..511 first, and the top two bits then pick the quadrant: for
        // example 300 gives quadrant 2 and reads -lookupTable[44], while 200 gives quadrant 1 and
        // mirrors to lookupTable[56].
        switch ((angle &= 511) >> 7) {
            case 0:
                value = lookupTable[angle];
                break;
            case 1:
                value = lookupTable[256 - angle];
                break;
            case 2:
                value = -lookupTable[angle - 256];
                break;
            case 3:
                value = -lookupTable[512 - angle];
        }
        // The widening to long keeps value * radius from overflowing before the shift by 16
        // rescales the table fraction to the radius.
        return (int) (value * radius >> 16);
    }

    /**
     * Maps a single direction bit to 0..3; a zero, a combined mask or any other value gives -1.
     */
    static final int bitToIndex(int bit) {
        switch (bit) {
            default:
                return -1;
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
        }
    }

    /**
     * Numbers the eight directions around the circle: 1→0, 1|2→1, 2→2, 2|4→3, 4→4, 4|8→5, 8→6,
     * 8|1→7. Masks with opposite bits or no bits give -1.
     */
    private static int dirBitToIndex(int bits) {
        switch (bits) {
            default:
                return -1;
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 1;
            case 4:
                return 4;
            case 6:
                return 3;
            case 8:
                return 6;
            case 9:
                return 7;
            case 12:
                return 5;
        }
    }

    /**
     * Zero and any mask with more than one bit set return false.
     */
    static final boolean isDirectionBit(int bit) {
        if (bit != 1 && bit != 2 && bit != 4 && bit != 8) {
            return false;
        }
        return true;
    }

    /**
     * Bit 2 counts +1 on x and bit 8 counts -1, so a mask holding both gives 0.
     */
    private static int dirX(int bits) { return ((bits & 2) >> 1) - ((bits & 8) >> 3); }

    /**
     * Bit 4 counts +1 on y and bit 1 counts -1, so mask 6 gives dirX 1 and dirY 1.
     */
    static final int dirY(int bits) { return ((bits & 4) >> 2) - (bits & 1); }

    /**
     * Fixed-point values carry 12 fraction bits, so 4096 is 1.0 and the shift truncates toward
     * negative infinity.
     */
    static final int fixedToInt(int value) { return value >> 12; }

    static final int toFixed(int value) { return value << 12; }

    /**
     * The product is formed in long, so two values near the int limit do not overflow before the
     * 12-bit rescale.
     */
    static final int fixedMul(int a, int b) { return (int) ((long) a * b >> 12); }

    /**
     * The dividend is shifted in long to keep the 12 fraction bits; a zero divisor throws
     * ArithmeticException.
     */
    static final int fixedDiv(int a, int b) { return (int) (((long) a << 12) / b); }

    // Polynomial arctangent approximation in fixed point.
    private static int atanApprox(int value) {
        // Unary minus binds before the final shift. With value 4096 (1.0), the cubic term is 65519
        // and the linear term is 327664, so the result is 262145 >> 12 = 64, an eighth turn.
        return -((65519 * (value * (value * value >> 12) >> 12) >> 12) - (value * 327664 >> 12)) >> 12;
    }

    /**
     * lo is masked to 32 bits so its sign extension cannot overwrite the high half.
     */
    static long packLong(int hi, int lo) { return (long) hi << 32 | lo & 0xFFFFFFFFL; }

    static int rangeMin(long packed) { return (int) (packed >> 32); }

    static int rangeMax(long packed) { return (int) packed; }

    // Direction of a packed (x, y) vector in 512 steps per turn.
    static final int angleOf(long vector) {
        // A zero vector returns 0 early, which also keeps the x >= 0 branch from dividing by x +
        // |y| = 0.
        if (vector == 0L) {
            return 0;
        }
        int x = (int) (vector >> 32);
        int y;
        int absY = (y = (int) vector) < 0 ? -y : y;
        int angle;
        if (x >= 0) {
            // The ratio runs from -1.0 to 1.0 around the 45-degree line. With y = 0 and x > 0 it
            // is 4096 and gives 64 - 64 = 0; with x = |y| it is 0 and gives 64.
            angle = 64 - atanApprox(fixedDiv(x - absY, x + absY));
        } else {
            angle = 192 - atanApprox(fixedDiv(x + absY, absY - x));
        }
        if (y < 0) {
            // Negative y mirrors the upper half-plane result, so angles stay in the 512-step range
            // and increase toward positive y, matching fixedSin.
            angle = 512 - angle;
        }
        return angle;
    }

    /**
     * range must be positive, because a zero range throws ArithmeticException in the modulo.
     */
    static final int randomInt(int range) { return abs(Stopwatch.nextRandom()) % range; }

    // Replaces every "{n}" with index n in the buffer by the given text.
    private static void replaceMarker(StringBuffer buffer, int index, String text) {
        // The loop bounds are read fresh each pass because the buffer length changes as
        // placeholders are replaced.
        for (int start = 0; start < buffer.length(); start++) {
            if (buffer.charAt(start) == '{') {
                int number = 0;
                int pos = start + 1;
                // At most three characters after '{' are checked, so "{12}" is matched but "{123}"
                // is never replaced.
                while (pos < start + 4 && pos < buffer.length()) {
                    int digit;
                    if ((digit = buffer.charAt(pos) - '0') >= 0 && digit < 10) {
                        number = number * 10 + digit;
                        pos++;
                        continue;
                    }
                    // A closing brace with a different number, or "{}" when index is not 0, is
                    // left in place; "{}" counts as number 0.
                    if (digit == '}' - '0' && number == index) {
                        pos++;
                        buffer.delete(start, pos);
                        if (text == null) {
                            // A null text leaves a single '\0' in place of the placeholder, and
                            // the outer loop then steps past it.
                            buffer.insert(start, '\0');
                            break;
                        }
                        buffer.insert(start, text);
                        // Jumps past the inserted text so a "{n}" inside it is not expanded again;
                        // for example, inserting "ab" at 5 moves start to 6, and start++ then
                        // resumes at 7.
                        start += text.length() - 1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the field at position index in a comma-separated string, for example "a,b,c" with
     * index 1 gives "b".
     */
    private static String splitField(String text, int index, char separator) {
        int length = text.length();
        int end;
        // An empty string skips the loop, and a trailing comma yields no empty last field, because
        // begin then exceeds length - 1.
        for (int begin = 0; begin <= length - 1; begin = end + 1) {
            if ((end = text.indexOf(',', begin)) == -1) {
                end = length;
            }
            if (index == 0) {
                return text.substring(begin, end);
            }
            index--;
        }
        // Reached when index is negative or beyond the last field.
        return null;
    }

    private static String getProperty(String name) {
        if (properties != null && properties.containsKey(name)) {
            return (String) properties.get(name);
        }
        String value;
        if ((value = instance.getAppProperty(name)) != null) {
            value = replaceUnicode(value, "\\u");
        }
        return value;
    }

    static final int currentTime() {
        return clock.getElapsed();
    }

    private static int sceneElapsed() {
        // Capped at the time limit, so once the deadline passes the elapsed value stops growing.
        return min(clock.getElapsed() - sceneStartTime, sceneDeadline - sceneStartTime);
    }

    private static int sceneTimeLimit() {
        // The MAX_VALUE sentinel is returned as is, because subtracting the start time would
        // produce a misleading finite limit.
        if (sceneDeadline == Integer.MAX_VALUE) {
            return sceneDeadline;
        }
        return sceneDeadline - sceneStartTime;
    }

    static final ItemList getActiveMenu() { return currentScreen2; }

    private static boolean tryUseSlot(int slot) {
        int action;
        // An empty slot returns false without touching pendingAction or running any command.
        if ((action = actionSlots[slot]) == -128) {
            return false;
        }
        processAction(action);
        return true;
    }

    static final void markDirty() {
        needsRedraw = true;
    }

    private static final void setScene(int newScreen, boolean goingBack) {
        int previous = screenId;
        // A forward move either links the new screen back to the current one or, if the new screen
        // is already in the history, unwinds back to it; a backward move only drops the current
        // screen's link.
        if (!goingBack) {
            if (itemOrder[newScreen] != 0) {
                // Returning to a screen already in the history: unwind the entries above it.
                int next;
                // Walks the back-links from the current screen and clears each one until it
                // reaches newScreen or screen 0, so newScreen keeps its own link to whatever came
                // before it.
                for (int entry = previous; entry != newScreen && entry != 0; entry = next) {
                    next = itemOrder[entry];
                    itemOrder[entry] = 0;
                }
            } else {
                itemOrder[newScreen] = previous;
            }
        } else {
            itemOrder[previous] = 0;
        }
        changingScene = true;
        // Read while screenId still names the old screen, so these are the old screen's exit
        // commands.
        int exitCommands = readPackedValue(0, screenId, 0);
        // The top byte runs once per visit, while bits 8 to 15 run on every exit.
        if (!exitCommandRun) {
            runCommand(exitCommands >>> 24);
            exitCommandRun = true;
        }
        runCommand(exitCommands >> 8 & 0xff);
        // The outgoing panel's text is cleared before the reference is dropped.
        if (currentScreen != null) {
            currentScreen.setText(null);
        }
        currentScreen = null;
        currentScreen2 = null;
        clearScreenObjects();
        pathX = 0;
        pathY = 0;
        screenId = newScreen;
        exitCommandRun = false;
        frameCounter = 0;
        screenFlag = false;
        int screenMode;
        // Field 2's low byte selects the entry mode, and any value other than 1 or 2 enters with
        // neither mode hook.
        if ((screenMode = readPackedValue(0, screenId, 2) & 0xff) == 1) {
            updateLabelText();
        } else if (screenMode == 2) {
            buildMenuItems();
        }
        // This now reads the new screen's field 0, and bits 16 to 23 hold its entry command.
        runCommand(readPackedValue(0, screenId, 0) >> 16 & 0xff);
        // The new screen's nodes take the slots from a clean table, so no soft key of the old
        // screen stays behind.
        clearAllSlots();
        assignSlots();
        heldSlot = -128;
        clock.update();
        sceneStartTime = clock.getElapsed();
        // If the condition fails, sceneDeadline keeps its previous value instead of being reset.
        if (checkCondition(lookupSlotValue(75) & 0xff)) {
            int limit;
            // The limit is the upper 16 bits of field 1, and 0 means no limit.
            if ((limit = readPackedValue(0, screenId, 1) >>> 16) > 0) {
                sceneDeadline = sceneStartTime + limit;
            } else {
                sceneDeadline = Integer.MAX_VALUE;
            }
        }
        changingScene = false;
        // Re-entering the same screen does not force a redraw.
        if (previous != newScreen) {
            needsRedraw = true;
        }
    }

    private static final boolean tryAction(int slot) {
        if (actionSlots[slot] != -128) {
            // The return value of tryUseSlot is ignored, so any non-empty slot counts as handled
            // and the work state is reset even if the action's condition failed.
            tryUseSlot(slot);
            resetWorkState();
            return true;
        }
        return false;
    }

    static final void setPendingAction(int pendingAction) {
        AppTHQDash.pendingAction = pendingAction;
    }

    private static boolean runPendingAction() {
        if (pendingAction != -1) {
            return processAction(pendingAction);
        }
        return false;
    }

    private static boolean processAction(int action) {
        // Cleared before any command runs, so an action queued during this call through
        // setPendingAction is kept for the next runPendingAction.
        pendingAction = -1;
        // An action matching the current panel skips the condition check and the command byte, and
        // only activates and refreshes the panel.
        if (currentScreen != null && currentScreen.getStatus() == action) {
            currentScreen.adjustScroll();
            refreshScreen();
            return true;
        }
        int previous = screenId;
        int slotValue;
        // The low byte of the slot value is the condition, bits 8 to 15 are the command, and the
        // upper half is passed on to performAction.
        if (!checkCondition((slotValue = lookupSlotValue(action)) & 0xff)) {
            return false;
        }
        runCommand(slotValue >> 8 & 0xff);
        // If the command switched screens, the upper-half action is skipped and the call returns
        // false.
        if (previous == screenId) {
            return runOpcode(slotValue >> 16);
        }
        return false;
    }

    /*
     * Drives a MIDlet's screens and menus as a state machine built from numbered opcodes, commands and
     * condition codes. runOpcode either switches scene directly or walks a chain of packed table
     * entries, and each entry pairs a condition byte with a command and a follow-on opcode.
     * checkCondition tests that byte against shared static flags and the engine, and runCommand
     * applies the side effects, which mostly means setting static fields such as requestedScreen, the
     * timer state or the text-entry buffer. A slot layer maps the current screen's node bitmask onto
     * action slots: updateLevelSlots looks for a mismatch, then clearAllSlots and assignSlots rebuild
     * every slot. pollInput records which key the scroll text or menu list reports.
     */

	/**
	 * Performs one command's side effects; numbers with no case do nothing, and break leaves the
	 * method just as return does.
	 */
	private static final void runCommand(int command) {
		dispatch: switch (command) {
			case 1: {
				int dx;
				if ((dx = dirX(buildKeyMask(0))) != 0) {
					// Adding 2 keeps the sum non-negative, so with dx of -1 or 1 the column
					// toggles between 0 and 1: (0 - 1 + 2) % 2 = 1.
					pageIndex = (pageIndex + dx + 2) % 2;
					lastKey = Integer.MIN_VALUE;
					releaseKeys(0);
					pendingAction = 63;
					refreshMenu();
				}
				return;
			}
			case 2:
				if (pauseRequested) {
					updateLevelSlots();
					updateStateChanged();
				}
				return;
			case 3: {
				// The selected item's attribute picks the action: 32 toggles sound flag 1 and
				// loads sound 1 first if its handle is still 0, 31 toggles the sound, and 33 only sets
				// stateRequested.
				int attribute = currentScreen2.getItemAttribute(currentScreen2.getSelectedIndex());
				if (attribute == 32) {
					stateRequested = true;
					if (buttonHeld[1] == 0) {
						setSlot(1);
					}
					setSoundFlag(!actorFlags[1], 1);
					break;
				}
				if (attribute == 31) {
					toggleSound();
					break;
				}
				if (attribute == 33) {
					stateRequested = true;
				}
				return;
			}
			case 4:
				toggleSound();
				return;
			case 5:
				destroyed = true;
				return;
			case 6:
				destroyed = false;
				return;
			case 7:
				setCurrentTitle(gameTitle);
				return;
			case 8:
				setCurrentTitle(gameTitle);
				skipRequested = true;
				return;
			case 9:
				currentMode = 0;
				gameCompleted = false;
				return;
			case 10:
				if (demoMode) {
					gameCompleted = true;
				}
				return;
			case 11:
				quitChoice = showMenu(7, caption, null, getString(4), getString(63), getString(64));
				return;
			case 12:
				quitChoice = -1;
				return;
			case 13:
				currentMode = currentScreen2.getSelectedIndex();
				return;
			case 14:
				helpPending = false;
				return;
			case 15:
				startGame();
				return;
			case 16:
				currentTick = 0;
				stopwatch.resume();
				inputMode = 1;
				showHint(getString(105), 1, 0);
				return;
			case 17:
				stopwatch.pause();
				inputMode = 2;
				sendAll(1000);
				return;
			case 18:
				stopwatch.resume();
				inputMode = 1;
				playModeMusic();
				return;
			case 19:
				updateGame();
				return;
			case 20:
				processFrame();
				// Hints and cues advance only in mode 1 while the engine is in phase 1.
				if (isMode(1) && engine.isPhase(1)) {
					if (isHintIdle()) {
						if (currentTick >= hintEndTick) {
							// Pushing hintEndTick to MAX_VALUE makes the hint expiry fire once.
							hintEndTick = Integer.MAX_VALUE;
							helpText = null;
							pendingAction = 73;
						} else if (pendingHint != null && !pendingHint.equals(helpText)) {
							showHint(pendingHint, 1, 0);
						}
					}
					if (cueTick != -1 && currentTick >= cueTick) {
						// cueTick of -1 means no cue; it is cleared before advanceState so the cue
						// fires once.
						cueTick = -1;
						playSound(16);
					}
				}
				// The tick advances after the checks, so a cue at tick N fires on the frame where
				// currentTick reads N.
				currentTick++;
				stopwatch.update();
				engine.updateState();
				return;
			case 21:
				engine.setPhase(1);
				showHint(getString(105), 2, 0);
				playSound(0);
				if (isMode(0)) {
					fontReady = true;
				}
				return;
			case 22:
				engine.markAllSecondary();
				return;
			case 23:
				beginText(getString(109));
				replaceMarker(textBuffer, 0, GameEngine.getStatusText());
				showHint(textBuffer.toString(), 1, 0);
				return;
			case 24:
				processFrame();
				return;
			case 25:
				return;
			case 26:
				processFrame();
				return;
			case 27:
				playModeMusic();
				return;
			case 28: {
				int stage;
				// zero unless the stage is positive
				engine.startLevel((stage = selectedStage) & -stage >> 31);
				beginLevel();
				return;
			}
			case 29:
				menuResult = showMenu(6, menuText, getString(68), getString(4), getString(69), getString(70));
				return;
			case 30:
				menuResult = -1;
				return;
			case 31:
				gameMode = currentScreen2.getSelectedIndex();
				return;
			case 32: {
				loadSettings("gd");
				String cheats;
				// Cheats turn on only when the application property is exactly "TRUE" after
				// trimming; a missing property leaves them off.
				cheatsEnabled = (cheats = getProperty("Enable-Cheats")) != null && "TRUE".equals(cheats.trim());
				cheatIndex = -1;
				cheatActive = false;
				resetInput();
				skipRequested = false;
				return;
			}
			case 33:
				skipRequested = true;
				return;
			case 34:
				currentScreen2.setSelectedIndex(languageIndex);
				return;
			case 35:
				selectedLanguage = currentScreen2.getSelectedIndex();
				return;
			case 36:
				stopAll();
				resetState();
				playMenuMusic();
				return;
			case 37: {
				int keyMask;
				int dx = dirX(keyMask = buildKeyMask(0));
				int dy = dirY(keyMask);
				if (dx != 0) {
					charIndex += dx;
					clampCharIndex();
					updateLevelSlots();
					releaseKeys(0);
					break;
				}
				if (dy != 0) {
					// cycle through 'a'..'z' and space
					char current = charBuffer[charIndex];
					int letter = current == ' ' ? -1 : current - 'a';
					// Space enters as -1, and index 26 maps back to space: 'a' with dy 1 gives (0
					// - 1 + 27) % 27 = 26, which is space, and space with dy -1 gives 27 % 27 = 0,
					// which is 'a'.
					int shifted = (letter - dy + 27) % 27;
					charBuffer[charIndex] = shifted == 26 ? ' ' : (char) (shifted + 'a');
					releaseKeys(0);
				}
				return;
			}
			case 38:
				charIndex = 0;
				return;
			case 39:
				charIndex++;
				clampCharIndex();
				updateLevelSlots();
				return;
			case 40: {
				int entry;
				// When selectedEntry is 0 the name is stored at the engine's rank index; any other
				// value writes entry 0.
				if (currentMode == 0) {
					entry = 0 + engine.getPendingResult();
				} else {
					entry = 0;
				}
				titleFont[entry] = new String(charBuffer);
				return;
			}
			case 41:
				playMenuMusic();
				if (autoAdvance) {
					initTable();
				}
				return;
			case 42:
				pageIndex = 0;
				return;
			case 43:
				return;
			case 44:
				// Moves on to screen 71 after a skip or once elapsedTime exceeds 3000.
				if (skipRequested || sceneElapsed() > 3000) {
					pendingAction = 71;
				}
				return;
			case 45:
				updateGame();
				if (isMode(1)) {
					startGame();
				}
				return;
			case 46:
				bossDefeated = true;
				return;
			case 47:
				if (engine != null) {
					engine.release();
				}
				releaseResources();
				System.gc();
				return;
			case 48:
				// Keeps frameCounter within 0..999.
				frameCounter3 = (frameCounter3 + 1) % 1000;
				return;
			case 49:
				// Steps with no case here stay unchanged; step 31 ends the engine session and
				// parks the tutorial at 9999.
				switch (bonusScore) {
					case 1:
						bonusScore = 2;
						break dispatch;
					case 7:
						bonusScore = 2;
						break dispatch;
					case 9:
						bonusScore = 10;
						break dispatch;
					case 13: {
						bonusScore = 14;
						// The text is stored as pendingHint, and case 20 shows it once the hint
						// display is idle.
						String text = getString(138);
						showHelpText();
						pendingHint = text;
						break dispatch;
					}
					case 15:
						bonusScore = 16;
						helpText = null;
						pendingHint = null;
						break dispatch;
					case 21:
						bonusScore = 22;
						break dispatch;
					case 24:
						bonusScore = 54;
						break dispatch;
					case 25:
						bonusScore = 55;
						break dispatch;
					case 30:
						bonusScore = 50;
						break dispatch;
					case 31:
						bonusScore = 9999;
						engine.endGame();
						break;
					default:
						break;
				}
				return;
			case 50:
				stopwatch.pause();
				inputMode = 2;
				return;
			case 51:
				stopwatch.resume();
				inputMode = 1;
				return;
			case 52:
				helpShown = true;
				return;
			case 53:
				changeMode(3);
				return;
			case 54:
				// Moves on only while paused and after elapsedTime reaches 200.
				if (startupComplete && sceneElapsed() >= 200) {
					pendingAction = 74;
				}
				return;
			case 55:
				reloadStrings(languageIndex);
				return;
			case 56:
				setLanguage(currentScreen2.getSelectedIndex(), false);
				return;
			case 57:
				setSoundFlag(true, 1);
				return;
			case 58:
				setSoundFlag(false, 1);
				return;
			case 59:
				instance.loadSplashImage();
				return;
			case 60:
				instance.unloadSplashImage();
				return;
			case 61: {
				byte[] record = readKeyBytes(4);
				if (loadStep(record, null, false)) {
					pendingAction = 71;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns false only for opcode 0 and true otherwise; -3 does nothing, and positive opcodes
	 * below 66 switch scene directly.
	 */
	private static final boolean runOpcode(int opcode) {
		if (opcode == 0) {
			return false;
		}
		if (opcode == -3) {
			return true;
		}
		if (opcode == -2) {
			processAction(currentScreen2.getItemAttribute(currentScreen2.getSelectedIndex()));
		} else if (opcode == -1) {
			screenId = 0;
			clearAllSlots();
			quit();
		} else if (opcode == -4) {
			setScene(itemOrder[screenId], true);
		} else {
			if (opcode >= 66) {
				// walk the packed entries until one whose condition holds
				int entry = readPackedValue(2, opcode - 66, 0);
				while (true) {
					int packed;
					// Each packed word holds the condition in its low byte, the command in the
					// next byte and the follow-on opcode in the upper 16 bits. The command runs
					// before the recursive follow-on, and the loop stops only at a matching entry,
					// so every chain must end with one whose condition holds.
					if (checkCondition((packed = readPackedValue(3, entry, 0)) & 0xff)) {
						runCommand(packed >> 8 & 0xff);
						runOpcode(packed >>> 16);
						return true;
					}
					entry++;
				}
			}
			setScene(opcode, false);
		}
		return true;
	}

	/**
	 * The low 7 bits pick a test; unlisted codes and the constant cases give true.
	 */
	private static final boolean checkCondition(int cond) {
		boolean result = true;
		switch (cond & 0x7f) {
			case 1:
				result = canAccept(currentScreen2.getItemAttribute(currentScreen2.getSelectedIndex()));
				break;
			case 2:
				result = true;
				break;
			case 3:
				result = true;
				break;
			case 4:
				result = false;
				break;
			case 5:
				result = isReady();
				break;
			case 6:
				result = savedGame != null;
				break;
			case 7:
				result = isMode(1);
				break;
			case 8:
				result = demoMode;
				break;
			case 9:
				result = demoMode;
				break;
			case 10:
				result = isConfirmed(quitChoice);
				break;
			case 11:
				result = gameCompleted;
				break;
			case 12:
				result = !engine.isPhase(0);
				break;
			case 13:
				result = engine.getBoard().hasReadyItem()
						&& !engine.isBusy();
				break;
			case 14:
				result = !engine.isBusy();
				break;
			case 15:
				result = resumeAvailable;
				break;
			case 16:
				result = isConfirmed(menuResult);
				break;
			case 17:
				result = languageCount > 1;
				break;
			case 18:
				result = getLanguageIndex() != languageIndex;
				break;
			case 19:
				result = engine.hasPendingResult();
				break;
			case 20:
				result = charIndex < 4;
				break;
			case 21:
				result = true;
				break;
			case 22:
				result = stateRequested;
				break;
			case 23:
				result = true;
				break;
			case 24:
				result = !isMode(1);
				break;
			case 25:
				result = true;
				break;
			case 26:
				result = !demoMode;
				break;
			case 27:
				result = !bossDefeated;
				break;
			case 28:
				result = !helpShown && helpPending || demoMode;
				break;
			case 29:
				result = canResume();
				break;
			case 30:
				result = languageFallback;
				break;
			case 31:
				result = true;
				break;
			case 32:
				result = startupComplete && introDone;
				break;
			default:
				break;
		}
		// the high bit negates the condition
		if (cond > 127) {
			return !result;
		}
		return result;
	}

	/**
	 * Reads from the scroll text when one exists and falls back to the menu list otherwise.
	 */
	static void pollInput() {
		Scrollable source;
		if ((source = currentScreen) == null) {
			source = currentScreen2;
		}
		if (source != null) {
			int key = source.getStatus();
			// Acts only when the key changes, so a held key is handled once.
			if (heldSlot != key) {
				// Empties whatever slots the nodes held in slots 0 and 4 occupy before recording
				// the new key; clearSlot ignores -128.
				clearSlot(actionSlots[0]);
				clearSlot(actionSlots[4]);
				// -128 means no key
				if (key != -128) {
					heldSlot = key;
					// The key serves as a node index: table 1 gives its slot, and the key is
					// stored there.
					actionSlots[readPackedValue(1, key, 0)] = key;
				} else {
					heldSlot = -128;
					// On release, slots are recomputed only for the scroll text.
					if (source != currentScreen2) {
						updateLevelSlots();
					}
				}
				needsRedraw = true;
			}
		}
	}

	/**
	 * Scans the current screen's 64 nodes and stops at the first enabled node whose condition
	 * disagrees with whether it is set; only such a mismatch triggers a full rebuild. Frozen slots
	 * are left alone.
	 */
	static final void updateLevelSlots() {
		if (!changingScene) {
			byte[] mask = g_key_mappings[screenId];
			boolean changed = false;
			scan: for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
				byte bits = mask[byteIndex];
				// node is byteIndex * 8 + bit, so byte 2 bit 3 is node 19.
				int node = byteIndex << 3; // 8 nodes per byte
				for (int bit = 0; bit < 8; bit++) {
					if ((bits & 1 << bit) != 0) {
						if (checkCondition(lookupSlotValue(node) & 0xff)) {
							if (!isSlotSet(node)) {
								changed = true;
								break scan;
							}
						} else if (isSlotSet(node)) {
							changed = true;
							break scan;
						}
					}
					node++;
				}
			}
			if (!changed) {
				return;
			}
			clearAllSlots();
			assignSlots();
			needsRedraw = true;
		}
	}

	/**
	 * Does a linear search of table 4, whose row count is the low 16 bits of chunkSizes[4], and
	 * returns column 1 of the first row whose column 0 matches.
	 */
	private static final int lookupSlotValue(int node) {
		// Screen in the low 16 bits and node above them: screen 5 with node 19 gives 5 | 19 << 16
		// = 1245189.
		int key = screenId | node << 16;
		int count = recordCounts[4] & 0xffff;
		int found = -1;
		for (int i = 0; i < count; i++) {
			if (readPackedValue(4, i, 0) == key) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			// A missing row yields condition 0, which checkCondition treats as true.
			return 0;
		}
		return readPackedValue(4, found, 1);
	}

	/**
	 * Fills slots below 5 with every enabled node whose condition holds; a later node overwrites
	 * an earlier one for the same slot.
	 */
	private static final void assignSlots() {
		byte[] mask = g_key_mappings[screenId];
		for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
			byte bits = mask[byteIndex];
			int node = byteIndex << 3; // 8 nodes per byte
			for (int bit = 0; bit < 8; bit++) {
				int slot;
				if ((bits & 1 << bit) != 0 && (slot = readPackedValue(1, node, 0)) < 5
						&& checkCondition(lookupSlotValue(node) & 0xff)) {
					actionSlots[slot] = node;
					// Slots 0 and 4 also move the menu list's topValue to that node.
					if (currentScreen2 != null && (slot == 0 || slot == 4)) {
						currentScreen2.topValue = node;
					}
				}
				node++;
			}
		}
	}

	private static void clearSlot(int node) {
		// -128 marks an empty slot, so there is nothing to clear.
		if (node == -128) {
			return;
		}
		int slot = readPackedValue(1, node, 0);
		actionSlots[slot] = -128;
	}

	private static final boolean isSlotSet(int node) {
		int slot;
		if ((slot = readPackedValue(1, node, 0)) >= 5) {
			// nodes outside the first five slots live in the menu list
			for (Node item = currentScreen2.head; item != null; item = item.next) {
				if ((item.flags & 0xff) == node) {
					return true;
				}
			}
			return false;
		}
		if (actionSlots[slot] == node) {
			return true;
		}
		return false;
	}

	/**
	 * Resets every slot to the -128 empty marker, including any beyond the five that assignSlots
	 * writes.
	 */
	private static final void clearAllSlots() {
		int length = actionSlots.length;
		for (int i = 0; i < length; i++) {
			actionSlots[i] = -128;
		}
	}

    /*
     * Runs the MIDlet's startup on a background worker thread and loads game resources incrementally
     * in time slices. run() finds which slot of the shared threads array holds the current thread.
     * Slot 3 then advances loadCursor through several steps: language selection, table and font setup,
     * panel and sprite setup, then repeated loadStep calls until loading reports done, after which it
     * starts the game. loadStep is a phase machine driven by loadPhase. It turns 4-byte key masks into
     * sets of needed images, sounds and data, drops unneeded ones and loads the rest while updating
     * progressValue and progressTotal. The threads array is the lock for its own slots.
     */

	public final void run() {
		if (threads == null) {
			return;
		}
		int slot;
		// The lookup runs under the lock so a slot written by startWorker is seen here; a thread
		// found in no slot returns without doing any work.
		synchronized (threads) {
			Thread thread = Thread.currentThread();
			int index = 0;
			int found;
			while (true) {
				if (index >= 4) {
					found = -1;
					break;
				}
				if (threads[index] == thread) {
					found = index;
					break;
				}
				index++;
			}
			slot = found;
			if (found == -1) {
				return;
			}
		}
		try {
			// Only slot 3 has work; any other slot goes straight to clearing its entry.
			switch (slot) {
				case 3:
					{
						try {
							Thread.sleep(500L);
						} catch (Exception e) {
						}
						try {
							// startup sequence, one step per pass
							while (true) {
								switch (loadCursor) {
									case 0:
										{
											String appProperty;
											// The property lists language codes separated by
											// commas. Only codes that indexOfLocale finds in the
											// built-in list are kept, in property order and joined
											// with commas.
											if ((appProperty = instance.getAppProperty("Multi-Language-Options")) == null) {
												languageList = "en,fr,it,de,es";
											} else {
												String options = appProperty.trim();
												int count = countCommas(options);
												StringBuffer accepted = new StringBuffer();
												for (int idx = 0; idx < count; idx++) {
													String code = splitField(options, idx, ',');
													if (indexOfLocale("en,fr,it,de,es", code) != -1) {
														if (accepted.length() != 0) {
															accepted.append(",");
														}
														accepted.append(code);
													}
												}
												languageList = accepted.toString();
											}
											languageCount = countCommas(languageList);
											languageIndex = -1;
											boolean fallback;
											// With a single language no saved choice is read;
											// otherwise a saved index outside 0..languageCount-1
											// falls back to language 0 and sets languageFallback.
											if (languageCount == 1) {
												setLanguage(0, true);
												fallback = false;
											} else {
												loadSettings("la");
												if (languageIndex >= 0 && languageIndex < languageCount) {
													setLanguage(languageIndex, true);
													fallback = false;
												} else {
													languageIndex = -1;
													if (languageIndex == -1) {
														setLanguage(0, true);
													}
													fallback = true;
												}
											}
											languageFallback = fallback;
											loadCursor = 1;
											break;
										}
									case 1:
										initTables();
										loadCursor = 2;
										break;
									case 2:
										{
											readFile("/fnt");
											int fontCount = BitmapFont.load(3);
											fontCount++;
											FontBase.loadFonts(fonts, 6, fontCount);
											loadCursor = 3;
											break;
										}
									case 3:
										setEffect(createBlankPanel(), 0, GameData.effectStartA, GameData.effectMidA, GameData.effectEndA, 13);
										setEffect(createBlankPanel(), 1, GameData.effectStartB, GameData.effectMidA, GameData.effectEndB, 13);
										setEffect(createBlankPanel(), 2, GameData.effectStartC, GameData.effectMidC, GameData.effectEndC, 13);
										setEffect(createBlankPanel(), 3, GameData.effectStartD, GameData.effectMidD, GameData.effectEndD, 13);
										setEffect(createBlankPanel(), 4, GameData.effectStartA, GameData.effectMidA, GameData.effectEndA, 13);
										setEffect(createBlankPanel(), 5, GameData.effectStartD, GameData.effectMidD, GameData.effectEndD, 13);
										setEffect(createBlankPanel(), 6, GameData.effectStartE, GameData.effectMidA, GameData.effectEndA, 13);
										setSprite(new ItemList(), 2, GameData.slotStartA, GameData.slotMidA, GameData.slotEndA);
										setSprite(new ItemList(), 5, GameData.slotStartA, GameData.slotMidA, GameData.slotEndA);
										setSprite(new ItemList(), 9, GameData.slotStartB, GameData.slotMidB, GameData.slotEndB);
										setSprite(new ItemList(), 22, GameData.slotStartC, GameData.slotMidC, GameData.slotEndC);
										setSprite(new ItemList(), 28, GameData.slotStartA, GameData.slotMidA, GameData.slotEndA);
										setSprite(new ItemList(), 32, GameData.slotStartA, GameData.slotMidA, GameData.slotEndA);
										setSprite(new ItemList(), 59, GameData.slotStartB, GameData.slotMidB, GameData.slotEndB);
										loadCursor = 4;
										break;
									case 4:
										initObjects();
										loadCursor = 5;
										break;
									case 5:
										loadSounds();
										loadCursor = 6;
										break;
									default:
										{
											// Each pass runs one loadStep slice; a true result
											// means loading and the progress bar are finished.
											if (loadStep(readKeyBytes(3), null, true)) {
												loadCursor = 23;
												break;
											}
											int value = loadedCount;
											int total;
											if ((total = progressTotal) == 0) {
												value = 0;
												total = 1;
											}
											// map progress onto the loading-screen steps
											loadCursor = 7 + max(0, (value << 4) / total - 1);
											break;
										}
								}
								if (loadCursor == 23) {
									break;
								}
								try {
									// The 10 ms pause between steps lets other threads run, since
									// this worker has minimum priority.
									Thread.sleep(10L);
								} catch (Exception e) {
								}
							}
							// Set before startGame so other threads can see startup has finished;
							// an exception in any step leaves it false and ends the worker.
							startupComplete = true;
							startGame();
							needsRedraw = true;
							break;
						} catch (Exception e) {
							break;
						}
					}
				default:
					break;
			}
		} catch (Exception e) {
		}
		if (threads == null) {
			return;
		}
		synchronized (threads) {
			// The slot is cleared only if it still holds this thread, so a worker that startWorker
			// has put in its place is not erased.
			if (!isThreadReplaced(slot)) {
				synchronized (threads) {
					threads[slot] = null;
				}
			}
		}
	}

	/**
	 * Also returns true when threads is null, so callers treat a missing array as if the slot had
	 * been replaced.
	 */
	private static boolean isThreadReplaced(int slot) {
		if (threads == null) {
			return true;
		}
		boolean replaced;
		synchronized (threads) {
			replaced = threads[slot] != Thread.currentThread();
		}
		return replaced;
	}

	/**
	 * The thread is stored in its slot before start(); if it were stored later, run() could fail
	 * to find itself and exit at once.
	 */
	private static void startWorker(int slot) {
		Thread thread;
		(thread = new Thread(instance)).setPriority(Thread.MIN_PRIORITY);
		synchronized (threads) {
			threads[slot] = thread;
		}

		thread.start();
	}

	/**
	 * The arguments are ignored; the method only clears timerValue and always returns 0.
	 */
	static int resetTimer(long first, long second, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		timerValue = 0L;
		return 0;
	}

	/**
	 * first and second are cut to 16 bits, but third and fourth are ORed in unmasked, so they must
	 * be in 0..65535 or they overwrite higher fields. For example, (1,-1,2,3) packs to
	 * 0x0001FFFF00020003.
	 */
	static final long packRect(int first, int second, int third, int fourth) {
		return (long) (first & 0xffff) << 48 | (long) (second & 0xffff) << 32 | (long) third << 16 | fourth;
	}

	/**
	 * Sign-extends the top 16 bits, so a field packed as -1 comes back as -1.
	 */
	static final int rectX(long packed) {
		return (short) (int) (packed >> 48);
	}

	static final int rectY(long packed) {
		return (short) (int) (packed >> 32);
	}

	/**
	 * Masks to 16 bits, giving an unsigned result from 0 to 65535.
	 */
	static final int rectWidth(long packed) {
		return (int) (packed >> 16) & 0xffff;
	}

	static final int unpackFourth(long packed) {
		return (int) packed & 0xffff;
	}

	/**
	 * Must be called before drawing; finishPaint clears graphics again afterwards.
	 */
	private static void bindGraphics(Painter painter) {
		AppTHQDash.graphics = painter;
		painter.resetState();
		painter.setClip(0, 0, Screen.width, Screen.height);
	}

	/**
	 * While testStartTime is set and no more than 2500 ms have passed since it, draws a white
	 * screen with the test text and requests another frame. After that it clears testStartTime.
	 */
	private static void finishFrame() {
		if (testStartTime > 0) {
			if (testStartTime >= clock.getElapsed() - 2500) {
				int font = getMarginWidth(true);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Screen.width, Screen.height);
				graphics.drawText(font, new StringBuffer().append("TST ").append(archiveData != null).toString(), Screen.width / 2, Screen.height / 2, 17);
				needsRedraw = true;
			} else {
				testStartTime = 0;
			}
		}
		graphics = null;
	}

	/**
	 * Runs one slice of the incremental loader for the given resource mask.
	 * Returns true once everything is loaded and the progress bar has finished.
	 */
	private static boolean loadStep(byte[] mask, int[] ids, boolean reload) {
		// Phase 0 starts a new load; progressTotal 1 is a placeholder until phases 1 and 2 count
		// the real work.
		if (loadPhase == 0) {
			beginLoading(1000);
			progressTotal = 1;
			loadedCount = 0;
			loadPhase = 1;
		}
		// While the wait started by beginLoading is active and under 1000 ms old, the call does
		// nothing.
		if (isWaiting() && timeSinceStart() < 1000) {
			return false;
		}
		// Cleanup left by the previous completed load runs at the start of the next load.
		if (needsCleanup) {
			cleanupLoad();
			needsCleanup = false;
		}
		requestedMask = mask;
		// orMaskWith changes mask in place, so requestedMask and combined are the same array, both
		// with key 2's bits added.
		byte[] combined = orMaskWith(mask, 2);
		boolean done;
		if (!isWaiting()) {
			long now = Stopwatch.now();
			if (loadPhase == 1) {
				loadStartTime = now;
				loadBundle(combined);
				// Counts how many of the 9 resource keys in group 9 overlap the requested mask;
				// these are the units handled by loadPass.
				for (int idx = 0; idx < 9; idx++) {
					switch (idx) {
						case 6:
							if (pendingReset) {
								pendingReset = false;
							}
							break;
						default:
							break;
					}
					if (andMaskWith(readPackedValue(9, idx, 0), requestedMask)) {
						pendingCount++;
					}
				}
				// When nothing is pending, both the preload and postload passes are marked done
				// and skipped.
				preloadDone = postloadDone = pendingCount == 0;
				if (!postloadDone) {
					progressTotal = pendingCount;
				}
				loadPhase = 2;
				done = false;
			} else if (loadPhase == 2) {
				contentKey = combined;
				if (ids != null) {
					if (requiredIds == null || requiredIds.length != ids.length) {
						requiredIds = new int[ids.length];
					}
					System.arraycopy(ids, 0, requiredIds, 0, ids.length);
				} else {
					requiredIds = null;
				}
				// With no pass work, the phase-1 placeholder total is dropped so only images,
				// sounds and data are counted.
				if (postloadDone) {
					progressTotal = 0;
				}
				// mark the images used by every actor that is needed
				buffer = new byte[imageCount];
				int missing = 0;
				// An actor slot out of 50 counts as needed if its key overlaps currentMask or its
				// index appears in requiredIds; hidden actors are never needed.
				for (int idx = 0; idx < 50; idx++) {
					Sprite actor;
					if (!(actor = widgets[idx]).isHidden()) {
						boolean needed;
						if (!andMaskWith(readPackedValue(6, idx, 0), contentKey)) {
							needed = false;
							if (requiredIds != null) {
								for (int k = requiredIds.length - 1; k >= 0; k--) {
									if (requiredIds[k] == idx) {
										needed = true;
										break;
									}
								}
							}
						} else {
							needed = true;
						}
						if (needed) {
							StreamEntry[] parts = actor.parts;
							int length = parts.length;
							for (int k = 0; k < length; k++) {
								int imageIndex = parts[k].source.image.index;
								buffer[imageIndex] = 1;
							}
						}
					}
				}
				// drop images no longer needed, count the ones still to load
				for (int idx = 0; idx < imageCount; idx++) {
					if (images[idx] != null) {
						if (buffer[idx] != 1) {
							buffer[idx] = 2;
							images[idx] = null;
							continue;
						}
					} else if (buffer[idx] == 1) {
						missing++;
						continue;
					}
					buffer[idx] = 0;
				}
				chunkIndex = 0;
				// Sized by imageCount but indexed by paletteId, so every paletteId of a needed
				// image must be below imageCount.
				byte[] palettes = new byte[imageCount];
				for (int idx = 0; idx < imageCount; idx++) {
					if (buffer[idx] == 1) {
						palettes[imageInfos[idx].y] = 1;
					}
				}
				chunkOffset = -1;
				loadPalettes(palettes);
				imagesLoaded = missing == 0;
				int soundCount = 0;
				// Each of the 46 sound ids without a sample loses its cached object and is stopped
				// on any of the 2 channels playing it.
				for (int idx = 0; idx < 46; idx++) {
					boolean used;
					if (used = hasSample(idx)) {
						soundCount++;
					}
					if (!used) {
						cache[idx] = null;
						for (int ch = 0; ch < 2; ch++) {
							if (layers2[ch] != null && layers2[ch].getGrid() != null && layers2[ch].getGrid().columns == idx) {
								layers2[ch].stop();
								layers2[ch].clip = null;
							}
						}
					}
				}
				flagS = soundCount == 0;
				int dataCount;
				allStringsLoaded = (dataCount = countLoadedStrings()) == 0;
				// Example: with 3 missing images, 2 sounds, 0 data and no pass work, the total is
				// 5. A total of 0 becomes 100 so the time-driven fill in the last phase still has
				// a target.
				if ((progressTotal += missing + soundCount + dataCount) == 0) {
					progressTotal = 100;
				}
				loadPhase = 3;
				done = false;
			} else if (!allStringsLoaded || !imagesLoaded || !flagS || !postloadDone) {
				int timeSlice = tickPeriod;
				boolean more;
				do {
					if (!preloadDone) {
						preloadDone = advanceLoading(true);
						if (pendingCount == 0) {
							postloadDone = true;
						}
						more = true;
					} else if (!imagesLoaded) {
						boolean finished;
						chunks: {
							// Chunks with no wanted image are handled with the skip flag. The
							// first wanted chunk starts being read, and chunkIndex then points
							// past it, so later parts are read at chunkIndex-1.
							if (chunkOffset == -1) {
								while (chunkIndex < chunkCount) {
									int chunk = chunkIndex;
									boolean wanted = false;
									for (int k = 0; k < imageCount; k++) {
										if (imageInfos[k].x == chunk && buffer[k] == 1) {
											wanted = true;
											break;
										}
									}
									if (wanted) {
										loadImageChunk(chunkIndex, false);
										chunkOffset = loadChunkPart(chunkIndex, 0);
										chunkIndex++;
										finished = false;
										break chunks;
									}
									loadImageChunk(chunkIndex, true);
									chunkIndex++;
								}
								finished = true;
							} else {
								chunkOffset = loadChunkPart(chunkIndex - 1, chunkOffset);
								finished = false;
							}
						}
						boolean allDone;
						if (finished) {
							releaseResources();
							allDone = true;
						} else {
							allDone = false;
						}
						imagesLoaded = allDone;
						more = true;
					} else if (!flagS) {
						// The audio stream opens on first use; chunkIndex is reused here because
						// image loading has already finished.
						if (audioStream == null) {
							audioStream = new DataInputStream(getResourceStream("/audio"));
							stringStreamPos = 0;
							chunkIndex = 0;
						}
						flagS = advanceSampleLoad();
						more = true;
					} else if (!allStringsLoaded) {
						openReaderIfNeeded();
						allStringsLoaded = loadNextString();
						more = true;
					} else if (!postloadDone) {
						postloadDone = advanceLoading(false);
						more = true;
					} else {
						more = false;
					}
				} while (more && Stopwatch.now() - now < timeSlice);
				done = false;
			} else if (loadedCount < progressTotal) {
				// After all loading, each call adds the elapsed ms since loadStartTime divided by
				// 10. For example, 300 ms adds 30 per call, so the bar speeds up over time.
				loadedCount = (int) (loadedCount + (now - loadStartTime) / 10L);
				done = false;
			} else if (now - loadStartTime >= 1000L) {
				done = true;
			} else {
				done = false;
			}
		} else {
			done = false;
		}
		// Going back to phase 0 lets the next call start a new load, with cleanup deferred to that
		// call.
		if (done) {
			loadPhase = 0;
			needsCleanup = true;
			pendingAction = 71;
			AppTHQDash.flagP = false;
			return true;
		}
		return false;
	}

	private static boolean isLoading() {
		if (loadPhase != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the count from a single read call, which may be less than the file length, or 0 if
	 * an exception occurs.
	 */
	private static int readFile(String path) {
		int length = 0;
		try {
			DataInputStream stream;
			length = (stream = new DataInputStream(getResourceStream(path))).read(recordBuffer);
			stream.close();
		} catch (Exception e) {
		}
		return length;
	}

	// Read a single record from a multi-record data table file
	private static int readRecordEntry(String path, int index, boolean flag) {
		int length = 0;
		try {
			DataInputStream stream;
			int size;
			length = size = (stream = new DataInputStream(getResourceStream(path))).readUnsignedShort();
			int current = 0;
			while (size > 0) {
				if (current == index) {
					stream.readFully(recordBuffer, 0, size);
					break;
				}
				stream.skipBytes(size);
				length = size = stream.readUnsignedShort();
				current++;
			}
			stream.close();
			return length;
		} catch (Exception e) {
		}
		return length;
	}

	/**
	 * Reads exactly length bytes into the start of bytes; readFully throws if the stream ends
	 * early.
	 */
	private static int readFullyInto(DataInputStream stream, byte[] bytes, int offset, int length) throws IOException {
		stream.readFully(bytes, 0, length);
		return length;
	}

	/**
	 * Returns true as soon as one of the 4 key bytes shares a bit with masks; the AND result is
	 * written back into the array from readKeyBytes.
	 */
	private static boolean andMaskWith(int index, byte[] masks) {
		if (masks == null) {
			return false;
		}
		byte[] bSource = readKeyBytes(index);
		for (int i = 0; i < 4; i++) {
			if ((bSource[i] &= masks[i]) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ORs the 4 key bytes into the caller's array and returns that same array rather than a new
	 * one.
	 */
	private static byte[] orMaskWith(byte[] maskArray2, int bitmap_index_from_binaryData) {
		byte[] bSource = readKeyBytes(bitmap_index_from_binaryData);

		for (int i = 0; i < 4; i++) {
			maskArray2[i] |= bSource[i];
		}

		return maskArray2;
	}

    /*
     * Runs the MIDlet's staged start-up loading, keypad input latching and inline-coded text layout,
     * all through static state. advanceLoading runs one flagged stage per call: settings, splash
     * image, record tables and the GameEngine. Palettes, outfit tables and image chunks are read from
     * resource streams. recordBuffer is a shared scratch area, so each record or chunk read overwrites
     * the last. Press and release callbacks update key and action bitsets under lock, give soft keys
     * to slots first, and collect digit cheat codes between * and #. The drawText helpers share
     * activeFont, charMode and cameraY with drawCharAt, which handles font-switch, sprite and tab
     * codes.
     */

    /**
     * Runs at most one loading stage per call, starting at stage lifeCount and skipping stages
     * whose andMaskWith check fails. In reverse mode only stage 3 is handled and other passing
     * stages are passed over. Returns true when loading is finished, so callers keep calling until
     * then. Example: lifeCount 0, stage 0 passes, forward: saveSettings runs, lifeCount becomes 1,
     * bonusCount drops by one, and true is returned only if bonusCount is now 0.
     */
    private static boolean advanceLoading(boolean reverse) {
        boolean handled;
        boolean done;

        // lifeCount is written before each attempt, so if no stage passes it is left at 8.
        for (int stage = lifeCount; stage < 9; stage++) {
            lifeCount = stage;

            // A stage is attempted only when this check passes; otherwise the loop moves to the
            // next stage.
            if (andMaskWith(readPackedValue(9, stage, 0), requestedMask)) {
                handled = false;

                // Reverse passes handle only stage 3; any other passing stage leaves handled
                // false, and the loop keeps searching.
                if (reverse) {
                    switch (stage) {
                        case 3:
                            {
                                AppTHQDash app = instance;
                                reloadStrings(selectedLanguage);
                                handled = true;
                                break;
                            }
                    }
                } else {
                    switch (stage) {
                        case 0:
                            saveSettings("gd");
                            handled = true;
                            break;
                        case 1:
                            loadSettings("gd");
                            handled = true;
                            break;
                        case 2:
                            resetSession();
                            saveSettings("gd");
                            handled = true;
                            break;
                        case 4:
                            if (!skipRequested) {
                                splashImage = Painter.loadImage("/splash-thq.png");
                            }
                            handled = true;
                            break;
                        case 5:
                            if (!bossDefeated) {
                                loadMoreGames();
                            }
                            handled = true;
                            break;
                        case 6:
                            pendingReset = true;
                            handled = true;
                            break;
                        case 7:
                            if (!bossDefeated) {
                                initDemoMode();
                            }
                            handled = true;
                            break;
                        case 8:
                            {
                                AppTHQDash app = instance;
                                // Each record from 0 to 7 holds a 4-byte count followed by that
                                // many values, read from recordBuffer after readRecordEntry fills
                                // it.
                                readRecordEntry("ArrayContentGenerator", 0, false);
                                int offset1 = 0;
                                int count1 = readInt(recordBuffer, offset1);
                                offset1 += 4;
                                Grid.slotData = new int[count1];
                                for (int index1 = 0; index1 < count1; index1++) {
                                    Grid.slotData[index1] = readInt(recordBuffer, offset1);
                                    offset1 += 4;
                                }
                                readRecordEntry("ArrayContentGenerator", 1, false);
                                int offset2 = 0;
                                int count2 = readInt(recordBuffer, offset2);
                                offset2 += 4;
                                Grid.pairTable = new int[count2];
                                for (int index2 = 0; index2 < count2; index2++) {
                                    Grid.pairTable[index2] = readInt(recordBuffer, offset2);
                                    offset2 += 4;
                                }
                                // Records 2 to 6 fill the five rows of Grid.neighbors in order.
                                Grid.neighbors = new int[5][];
                                readRecordEntry("ArrayContentGenerator", 2, false);
                                int offset3 = 0;
                                int count3 = readInt(recordBuffer, offset3);
                                offset3 += 4;
                                Grid.neighbors[0] = new int[count3];
                                for (int index3 = 0; index3 < count3; index3++) {
                                    Grid.neighbors[0][index3] = readInt(recordBuffer, offset3);
                                    offset3 += 4;
                                }
                                readRecordEntry("ArrayContentGenerator", 3, false);
                                int offset4 = 0;
                                int count4 = readInt(recordBuffer, offset4);
                                offset4 += 4;
                                Grid.neighbors[1] = new int[count4];
                                for (int index4 = 0; index4 < count4; index4++) {
                                    Grid.neighbors[1][index4] = readInt(recordBuffer, offset4);
                                    offset4 += 4;
                                }
                                readRecordEntry("ArrayContentGenerator", 4, false);
                                int offset5 = 0;
                                int count5 = readInt(recordBuffer, offset5);
                                offset5 += 4;
                                Grid.neighbors[2] = new int[count5];
                                for (int index5 = 0; index5 < count5; index5++) {
                                    Grid.neighbors[2][index5] = readInt(recordBuffer, offset5);
                                    offset5 += 4;
                                }
                                readRecordEntry("ArrayContentGenerator", 5, false);
                                int offset6 = 0;
                                int count6 = readInt(recordBuffer, offset6);
                                offset6 += 4;
                                Grid.neighbors[3] = new int[count6];
                                for (int index6 = 0; index6 < count6; index6++) {
                                    Grid.neighbors[3][index6] = readInt(recordBuffer, offset6);
                                    offset6 += 4;
                                }
                                readRecordEntry("ArrayContentGenerator", 6, false);
                                int offset7 = 0;
                                int count7 = readInt(recordBuffer, offset7);
                                offset7 += 4;
                                Grid.neighbors[4] = new int[count7];
                                for (int index7 = 0; index7 < count7; index7++) {
                                    Grid.neighbors[4][index7] = readInt(recordBuffer, offset7);
                                    offset7 += 4;
                                }
                                readRecordEntry("ArrayContentGenerator", 7, false);
                                int offset8 = 0;
                                int count8 = readInt(recordBuffer, offset8);
                                offset8 += 4;
                                // The last record holds 8-byte values instead of 4-byte ones, so
                                // the offset steps by 8.
                                Grid.timings = new long[count8];
                                for (int index8 = 0; index8 < count8; index8++) {
                                    byte[] bytes; int pos;
                                    pos = offset8;
                                    bytes = recordBuffer;
                                    // Big-endian assembly: the top byte needs no mask because its
                                    // sign-extended bits are shifted out, e.g. bytes 00 00 00 00
                                    // 00 00 01 02 give 258.
                                    Grid.timings[index8] = (((long) bytes[pos] << 56) |
                                                       ((long) (bytes[pos + 1] & 0xff) << 48) |
                                                       ((long) (bytes[pos + 2] & 0xff) << 40) |
                                                       ((long) (bytes[pos + 3] & 0xff) << 32) |
                                                       ((long) (bytes[pos + 4] & 0xff) << 24) |
                                                       ((long) (bytes[pos + 5] & 0xff) << 16) |
                                                       ((long) (bytes[pos + 6] & 0xff) << 8)  |
                                                       ((long) (bytes[pos + 7] & 0xff)));
                                    offset8 += 8;
                                }
                                // The engine is built only after all Grid tables exist; resetPress
                                // follows so no earlier input carries into the new engine.
                                engine = new GameEngine();
                                resetPress();
                                handled = true;
                                break;
                            }
                    }
                }
                // A handled stage ends the scan at once, so each call runs at most one stage.
                done = handled;
                if (done) {
                    loadedCount++;
                    lifeCount++;
                    pendingCount--;
                    break;
                }
            }
        }

        // Parsed as (reverse && lifeCount == 8) || bonusCount == 0, so a forward pass ends only
        // when bonusCount reaches 0.
        done = reverse && lifeCount == 8 || pendingCount == 0;

        if (done) {
            // Resetting the cursor lets the next pass start again from stage 0.
            lifeCount = 0;
        }

        return done;
    }

    /**
     * Looks the resource up through the MIDlet's class, so names starting with / are taken from
     * the root of the application jar.
     */
    private static InputStream getResourceStream(String name) {
        return instance.getClass().getResourceAsStream(name);
    }

    /**
     * Loads the palettes flagged with 1 in data from /palettes.
     */
    private static final void loadPalettes(byte[] data) {
        int i;
        short entries;
        DataInputStream stream;

        try {
            stream = new DataInputStream(getResourceStream("/palettes"));

            /* Skip 3-byte header */
            stream.skipBytes(3);

            /* Read number of palette slots */
            entries = stream.readShort();

            // Slot count comes from the file, so data must have at least this many entries; a
            // shorter array throws out of the loop, the outer catch swallows it, and later slots
            // stay null.
            layers = new IntTable[entries];

            for (i = 0; i < entries; i++) {
                if (data[i] == 1) {
                    layers[i] = IntTable.read(stream);
                } else {
                    try {
                        // A skipped slot is a 2-byte entry count, one more byte, then 4 bytes per
                        // entry; e.g. a count of 3 skips 1 + 12 = 13 bytes.
                        int count = stream.readUnsignedShort() << 2;

                        stream.skipBytes(1 + count);
                    }
                    catch (Exception e) {
                    }
                }
            }

            // Any read error above skips the close and leaves layers partly filled, with no error
            // reported to the caller.
            stream.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Decodes the next image of the given group whose layer is flagged, starting at from.
     *
     * @param group
     * @param from start pos
     * @return index to continue from, or -1 when done
     */
    private static final int loadChunkPart(int group, int from) {
        // Scans from from for the next entry in group that is flagged in buffer, decodes it from
        // recordBuffer and returns where the next call should resume. The chunk for that entry
        // must already be in recordBuffer. Example: actorCount 10, match at 4 returns 5; a match
        // at 9, or no match, returns -1.
        for (int i = from; i < imageCount; i++) {
            GlyphInfo glyph = imageInfos[i];

            if (glyph.x == group && buffer[i] == 1) {
                // The descriptor's fields feed the decoder directly: y selects the palette in
                // layers, while srcWidth and srcHeight are both required to be non-zero.
                int outLayer = glyph.y;
                int w = glyph.offsetX;
                int h = glyph.srcWidth;
                int transform = glyph.srcHeight;
                int r = glyph.offsetY;

                // An entry with a zero h or transform is counted but has no image, so images[i]
                // stays null.
                if (h != 0 && transform != 0) {
                    images[i] = Painter.createPaletteImage(recordBuffer, h, transform, layers[outLayer], r, w);
                }

                loadedCount++;

                // Returning -1 for the last index saves the caller one more empty scan.
                if (i == imageCount - 1) {
                    return -1;
                }

                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Reads the next length-prefixed chunk from /images into recordBuffer at offset 0, or skips it
     * when skip is true. Chunks can be taken only in file order; the chunk argument is not used to
     * seek.
     */
    private static final void loadImageChunk(int chunk, boolean skip) {
        int length;

        try {
            // Opened lazily on first use; the 5-byte header is skipped only then, so later calls
            // continue from the stream's current position.
            if (audioStream == null) {
                audioStream = new DataInputStream(getResourceStream("/images"));

                /* Skip 5-byte header */
                audioStream.skipBytes(5);
            }

            // Skipping still reads the 4-byte length so the stream stays aligned to the next
            // chunk.
            if (skip) {
                length = audioStream.readInt();
                audioStream.skipBytes(length);
                return;
            }

            length = audioStream.readInt();

            // A zero-length chunk leaves recordBuffer as it was; any read error is swallowed and
            // the stream stays at wherever reading stopped.
            if (length != 0) {
                readFullyInto(audioStream, recordBuffer, 0, length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the outfit tables from /outfits: images, glyphs, frames and sprites.
     */
    private static void loadOutfits() {
        DataInputStream stream;

        try {
            stream = new DataInputStream(getResourceStream("/outfits"));

            /* Skip 3-byte header */
            stream.skipBytes(3);

            // Read order is fixed: descriptors, then frames that are built from the descriptors,
            // then sprites built from the frames, then a final short for assetCount.
            imageCount = stream.readShort();

            images = new Image[imageCount];
            imageInfos = new GlyphInfo[imageCount];

            for (int i = 0; i < imageCount; i++) {
                imageInfos[i] = GlyphInfo.read(i, stream);
            }

            short count = stream.readShort();

            effects = new SpriteFrame[count];

            for (int i = 0; i < count; i++) {
                effects[i] = SpriteFrame.read(stream, imageInfos);
            }

            count = stream.readShort();

            widgets = new Sprite[count];

            for (int i = 0; i < count; i++) {
                widgets[i] = Sprite.read(stream, effects);
            }

            chunkCount = stream.readShort();

            stream.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * No range check: index must be below the sprite count read by loadOutfits.
     */
    static final Sprite getOutfitSet(int index) {
        return widgets[index];
    }

    /**
     * loadOutfitImage reads layers and buffer, so it must not run again until both are assigned.
     * Closing the image stream means the next loadImageChunk reopens /images from its first chunk.
     */
    private static final void releaseResources() {
        layers = null;
        buffer = null;

        if (audioStream != null) {
            try {
                audioStream.close();
            }
            catch (Exception e) {
            }

            audioStream = null;
        }
    }

    /**
     * Clears all action bits.
     */
    static final void clearActionBits() {
        // Only the current bits are cleared; actionSeen and actionReleased keep their values.
        actionBits = 0L;
    }

    /**
     * Clear the current key input bits.
     */
    static final void clearKeyBits() {
        // Clears all 64 bytes, every key from -255 to 255, but keyData and changeMask are left as
        // they are.
        int i = 64;
        while (--i >= 0) {
            keyBits[i] = 0;
        }
    }

    /**
     * Returns pathX, the time of the last press, negated only when key equals that value and
     * either a release is newer than it or fewer than 800 clock units have passed since it.
     */
    static final int checkRepeat(int key, int delay) {
        int now = clock.getElapsed();
        int x = pathX;
        int y = pathY;

        if (key == x) {
            if (x < y || now - x < 800) {
                return -x;
            }
            return x;
        }

        return x;
    }

    /**
     * Example: key 53 tests byte 6, bit 5; key -21 tests byte 61, bit 3. Out-of-range codes are
     * never reported as held.
     */
    private static boolean isKeyHeld(int key) {
        if (key < -255 || key > 255) {
            return false;
        }

        return (keyBits[(key & 0x1ff) >> 3] & 1 << (key & 0x7)) != 0;
    }

    private static boolean isActionPressed(int action) {
        // Tests only actionBits, so an action stays pressed after release while its press is
        // latched.
        return (actionBits & 1L << action) > 0L;
    }

    private static void clearActionBit(int action) {
        actionBits &= ~(1L << action);
    }

    private static void clearKeyBit(int key) {
        if (key >= -255 && key <= 255) {
            keyBits[(key & 0x1ff) >> 3] &= ~(1 << (key & 0x7));
        }
    }

    /**
     * Handles one key press in order: update the key bitset, let pause handling or soft-key slots
     * take the key, latch the game action, track cheat digits, then dispatch the action to the
     * handlers. Each step that consumes the key returns early and skips every later step.
     */
    static final void onKeyPressed(int key) {
        boolean slotConsumed;
        int action;
        int keyEvent;

        /* Shared by both the low-level keypad latch and the high-level
           action latch, so keep this whole method serialized. */
        synchronized (lock) {
            // Code 0 is ignored entirely, so no time, bit or action is recorded for it.
            if (key == 0) {
                return;
            }

            // Timestamp is taken before any filtering, so even consumed keys update the last-press
            // time.
            pathX = clock.getElapsed();

            /* Keys -255 to 255 use a direct bitset for polling code. */
            if (key >= -255 && key <= 255) {
                int byteIndex;
                int bitIndex;
                byteIndex = (key & 0x1ff) >> 3;
                bitIndex = key & 0x7;

                // A new press clears any pending release in changeMask, so a quick
                // press-release-press reads as a press that is still held.
                keyData[byteIndex] |= (1 << bitIndex);
                keyBits[byteIndex] |= (1 << bitIndex);
                changeMask[byteIndex] &= ~(1 << bitIndex);
            }

            /* While paused the key is consumed; otherwise the soft keys
               may be taken by a slot first. */
            keyEvent = key;
            // While paused every key stops here; -21 also calls startTimer(false) first.
            if (isPaused()) {
                if (keyEvent == -21) {
                    startTimer(false);
                }

                slotConsumed = true;
            } else if (keyEvent == -21) {
                slotConsumed = tryUseSlot(0);
                if (!slotConsumed) {
                    slotConsumed = tryUseSlot(4);
                }
            } else if (keyEvent == -22) {
                slotConsumed = tryUseSlot(1);
                if (!slotConsumed) {
                    slotConsumed = tryUseSlot(2);
                }
            } else if (keyEvent == 0) {
                slotConsumed = tryUseSlot(2);
            } else {
                slotConsumed = false;
            }

            if (slotConsumed) {
                return;
            }

            // Canvas.FIRE (8) from getGameAction is dropped, so action 8 comes only from keys
            // matching keyMaskFor(1, key).
            action = mapKeyToAction(key);

            if (action == 8) {
                action = 0;
            }

            if (keyMaskFor(1, key) != 0) {
                action = 8;
            }

            // Action 0 means no action and is never latched.
            if (action != 0) {
                actionSeen |= 1L << action;
                actionBits |= 1L << action;
                actionReleased &= ~(1L << action);
            }

            /* Debug cheats are entered as keypad digits between * and #. */
            keyEvent = key;
            // 42, 35 and 48 to 57 are the MIDP key codes for *, # and the digits 0 to 9.
            if (key == 42) {
                System.err.println("start");
                cheatCode = 0;
            } else if (keyEvent == 35) {
                // An empty code (0) is ignored, but # still resets the code to -1 below.
                if (cheatCode != 0) {
                    int code;
                    code = cheatCode;
                    // Matches in this switch apply only with cheatsEnabled, and any match sets
                    // ctrlHeld.
                    if (cheatsEnabled) {
                        boolean matched = true;
                        switch (code) {
                        case 26163:
                            engine.broadcastValue(-1);
                            break;
                        case 26164:
                            engine.broadcastValue(5);
                            break;
                        case 26182:
                            engine.broadcastValue(1);
                            break;
                        case 13954:
                            cheatIndex = 1;
                            break;
                        case 13955:
                            cheatIndex = 5;
                            break;
                        case 13956:
                            cheatIndex = 2;
                            break;
                        case 13958:
                            cheatIndex = 3;
                            break;
                        case 13953:
                            cheatIndex = 0;
                            break;
                        case 13952:
                            cheatIndex = 4;
                            break;
                        case 13923:
                            int score;
                            score = GameEngine.getScore();
                            int limit = GameEngine.getSetting(3);
                            if (score < limit) {
                                engine.addScore(limit - score + 1000000);
                            }
                            engine.endGame();
                            break;
                        case 13411:
                            break;
                        case 26214:
                            break;
                        case 31095:
                            if (engine != null) {
                                engine.forceInputFull();
                            }
                            break;
                        case 17539:
                            dragStart = 1023;
                            dragY = 1023;
                            break;
                        case 18568:
                            cheatActive = true;
                            break;
                        default:
                            matched = false;
                        }
                        ctrlHeld |= matched;
                    }
                    // These codes are checked whether or not cheatsEnabled is set.
                    if (cheatCode == 2168) {
                        if (archiveData == null) {
                            archiveData = new byte[2048];
                        } else {
                            archiveData = null;
                        }
                        testStartTime = clock.getElapsed();
                        needsRedraw = true;
                    } else if (cheatCode == 1927 && languageCode != null) {
                        buildCheckReport();
                    } else if (cheatCode == 872) {
                        // Cycles focusIndex through fonts 1 to 5, then to -1, which clears the
                        // screen; the next 872 starts at 0. If fonts[focusIndex] is not loaded,
                        // the index from getMarginWidth(true) is passed instead.
                        focusIndex += 1;
                        cursorPos = 0;
                        if (focusIndex >= 6) {
                            focusIndex = -1;
                            activeScreen = null;
                            needsRedraw = true;
                        } else {
                            activeScreen = new TextLayout(Layout.width, Layout.height, fonts[focusIndex].isLoaded() ? focusIndex : getMarginWidth(true), fonts[focusIndex].describe());
                        }
                    } else if (cheatCode == 13954) {
                        cursorPos += 1;
                    } else if (cheatCode == 13960) {
                        cursorPos -= 1;
                    }
                }

                // Digits typed after this keep the code negative, e.g. -1 then 1 gives -15, so no
                // case can match until * resets it to 0.
                cheatCode = -1;
            } else if (keyEvent >= 48 && keyEvent <= 57) {
                // Each digit takes one nibble: *, 1, 2 gives 0x12 = 18. Only the last 8 digits fit
                // in the int.
                cheatCode = (cheatCode <<= 4) | keyEvent - 48;
            }

            // A pending action takes priority and consumes the key before any game action is
            // offered.
            if (runPendingAction()) {
                return;
            }

            /* Offer the action to the handlers in turn; 76 is the fallback. */
            if (action != 0) {
                // The fire action first goes to tryAction(4); other actions go to processAction
                // with the action negated, and 76 is offered only when nothing accepted it.
                keyEvent = action;
                if ((action == 8 && tryAction(4))
                        || (keyEvent == 0 && tryAction(3))
                        || processAction(-keyEvent)) {
                    return;
                }
            }

            processAction(76);
            return;
        }
    }

    /**
     * Records the release time and, for key and action bits latched by a press, marks the release
     * instead of clearing the bit, so a tap shorter than one poll is still seen.
     */
    static final void onKeyReleased(int key) {
        int action;
        int obfuscated;

        synchronized (lock) {
            if (key == 0) {
                return;
            }

            // Set even for keys that have no action, so getKeyRepeatTime can compare release and
            // press times.
            pathY = clock.getElapsed();

            /* A key seen as pressed is only marked released; otherwise its
               bit is cleared. */
            if (key >= -255 && key <= 255) {
                int byteIndex;
                int bitIndex;
                byteIndex = (key & 0x1ff) >> 3;
                bitIndex = key & 0x7;

                // The keyData bit is set by any earlier press of this key, so after one press
                // releases are always latched through changeMask and never clear keyBits here.
                obfuscated = keyData[byteIndex] & (1 << bitIndex);
                if (obfuscated != 0) {
                    changeMask[byteIndex] |= 1 << bitIndex;
                } else {
                    keyBits[byteIndex] &= ~(1 << bitIndex);
                }
            }

            // The same mapping as onKeyPressed, so a release clears or latches exactly the bit its
            // press set; soft keys map to 0 and never touch action bits.
            action = mapKeyToAction(key);

            if (action == 8) {
                action = 0;
            }

            if (keyMaskFor(1, key) != 0) {
                action = 8;
            }

            if (action != 0) {
                /* Same for actions: a seen press is only marked released. */
                if ((actionSeen & (1L << action)) != 0L) {
                    actionReleased |= 1L << action;
                } else {
                    actionBits &= ~(1L << action);
                }
            }

            return;
        }
    }

    /**
     * Soft keys -21 and -22 give 0, so they never become actions. Code 0 gives 8, which callers
     * turn back into 0.
     */
    private static int mapKeyToAction(int key) {
        if (key == 0) {
            return 8;
        }

        if (key == -21) {
            return 0;
        }

        if (key == -22) {
            return 0;
        }

        try {
            // getGameAction throws IllegalArgumentException for a key code that is not valid,
            // which is caught here and reported as no action.
            return ((Canvas) gameCanvas).getGameAction(key);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Lays out the whole string with no prefix skip and a width measured on demand; a null text
     * gives 0.
     */
    static final int drawText(Painter painter, int x, String text, int cursorX, int top, int flags) {
        if (text == null) {
            return 0;
        }
        return drawTextRange(painter, x, -1, -1, text, 0, -1, text.length(), cursorX, top, flags, -1, false);
    }

    /**
     * Passes end -1, so no leading characters are skipped before layout.
     */
    static final int drawTextLayout(Painter painter, int x, int cameraY, int y, String text, int start, int count, int cursorX, int top, int flags, int width) {
        return drawTextRange(painter, x, cameraY, y, text, start, -1, count, cursorX, top, flags, width, false);
    }

    /**
     * Same as drawTextLayout with a caller-given end for the skipped prefix, and passes true as
     * the final flag.
     */
    static final int drawTextLayoutWidth(Painter painter, int x, int cameraY, int y, String text, int start, int end, int count, int cursorX, int top, int flags, int width) {
        return drawTextRange(painter, x, cameraY, y, text, start, end, count, cursorX, top, flags, width, true);
    }

    /**
     * Sets the font state, skips the characters before end if cameraY is given, applies horizontal
     * and vertical alignment from flags, then passes the adjusted range and position to
     * layoutText. The final draw flag is passed to layoutText both inverted and as given.
     */
    private static int drawTextRange(Painter painter, int x, int cameraY, int y, String text, int start, int end, int count, int cursorX, int top, int flags, int width, boolean draw) {
        /* With a non-negative cameraY, the characters up to end are only
           advanced over, not drawn. */
        if (cameraY >= 0) {
            if (isHidden(cameraY)) {
                AppTHQDash.cameraY = cameraY;
            } else {
                AppTHQDash.cameraY = -1;
            }

            char ch;
            // Each character consumed reduces count, including characters that are not glyphs.
            // Example: start 0, end 3, count 10 leaves start 3 and count 7, with cursorX moved
            // past the glyphs among the first three.
            for (; start < end; count--) {
                ch = text.charAt(start++);

                if (TextLayout.isGlyph(ch)) {
                    // Arguments line up as x = cursorX, y = top, fontIndex = x and cameraY = y,
                    // with drawing off.
                    cursorX += drawCharAt(painter, cursorX, top, ch, x, y, false);
                }
            }
        } else {
            AppTHQDash.cameraY = -1;
        }

        // Nothing is left once the skipped prefix used up count, so nothing is laid out.
        if (count == 0) {
            return 0;
        }

        // end becomes the last index, inclusive: start 3 with count 7 gives end 9.
        end = start + count - 1;

        // Right alignment (8) wins over centre alignment (1) when both are set. A caller-given
        // width of 0 or more avoids measuring again.
        if ((flags & 8) > 0) {
            /* Right aligned: measure the remaining range only when the
               caller did not already provide width. */
            if (width < 0) {
                width = measureRange(x, cameraY, y, text, start, count);
            }
            cursorX -= width;
        } else if ((flags & 1) > 0) {
            /* Center aligned uses the same optional measured width. */
            if (width < 0) {
                width = measureRange(x, cameraY, y, text, start, count);
            }
            // Shifting floors half the width: 101 moves the start left by 50.
            cursorX -= width >> 1;
        }

        // 50 covers bits 2, 16 and 32; 16 wins over 32, which wins over 2.
        if ((flags & 50) != 0) {
            /* Vertical alignment uses the largest ascent and descent of
               the fonts used in the line. */
            int maxAscent;
            int maxDescent;
            int tmp;
            char ch;
            boolean recalc;
            int font;
            FontBase fb;
            int baseTop;

            baseTop = top;
            tmp = flags & 50;
            int endIdx = end;
            int startIdx = start;
            String str = text;
            // Starts from font x and updates only at font-switch codes, where the font index comes
            // from getCode(ch - 0xF200).
            font = x;
            recalc = true;
            maxAscent = 0;
            maxDescent = 0;

            for (int j = startIdx; j <= endIdx; j++) {
                ch = str.charAt(j);
                if (TextLayout.isFontSwitch(ch)) {
                    font = getCode(ch - '\uf200');
                    recalc = true;
                }
                if (recalc) {
                    recalc = false;
                    fb = fonts[font];
                    // maxDescent is taken against the running maxAscent, not the current font's
                    // own ascent. Example: one font with ascent plus baseline 10 and height 14
                    // gives 10 and 4.
                    maxAscent = max(maxAscent, fb.getAscent() + fb.getBaseline());
                    maxDescent = max(maxDescent, fb.getHeight() - maxAscent);
                }
            }
            // With the 10 and 4 above: 16 adds 10, 32 subtracts 4, and 2 adds (14 >> 1) - 4 = 3.
            top = baseTop + ((tmp & 16) != 0 ? maxAscent : (tmp & 32) != 0 ? -maxDescent : (tmp & 2) != 0 ? ((maxAscent + maxDescent) >> 1) - maxDescent : 0);
        }

        // The method returns whatever layoutText returns for the range start to end.
        return layoutText(!draw, draw, text, start, end, cursorX, top, painter, x, cameraY, y, true, 0);
    }

    /**
     * Handles the control codes inside text and returns how far x advances: font switches and
     * 0xF000 change activeFont and return 0, sprite codes return the sprite width, and tab 0xF001
     * returns the distance to the next tab stop. Ordinary characters return 0 here.
     */
    private static int drawCharAt(Painter painter, int x, int y, char c, int fontIndex, int cameraY, boolean draw) {
        if (TextLayout.isFontSwitch(c)) {
            int code;
            int index;

            // The offset from 0xF200 is the font code; getCode turns it into an index into fonts,
            // and charMode is set to 1.
            code = c - '\uf200';
            index = getCode(code);
            AppTHQDash.activeFont = fonts[index];
            AppTHQDash.charMode = 1;

            if (isHidden(code)) {
                AppTHQDash.cameraY = code;
            } else {
                AppTHQDash.cameraY = -1;
            }
        } else if (c == '\uf000') {
            // 0xF000 restores the base font: the one named by the cameraY code when that is 0 or
            // more, otherwise fontIndex.
            int index = cameraY >= 0 ? getCode(cameraY) : fontIndex;

            AppTHQDash.activeFont = fonts[index];
            AppTHQDash.charMode = 1;

            if (cameraY >= 0) {
                if (isHidden(cameraY)) {
                    AppTHQDash.cameraY = cameraY;
                } else {
                    AppTHQDash.cameraY = -1;
                }
            }
        } else if (TextLayout.isSpriteCode(c)) {
            /* Sprite codes draw sprite (c - 0xE000) in place and advance
               by its width. */
            int i;

            i = c - '\ue000';
            if (draw) {
                painter.drawFrameAt(i, x, y);
            }
            // Advances by the sprite's width even when nothing is drawn, so measuring and drawing
            // give the same positions.
            return widgets[i].width;
        } else if (c == '\uf001') {
            /* Tab code 0xF001: advance to the next multiple of the tab
               width for cameraY. */
            int d = getDuration(cameraY);

            int aligned;
            // Example: tab width 20 at x 35 gives (35/20 + 1) * 20 = 40, so it advances 5; at x 40
            // it advances a full 20. getDuration must not return 0, or the division throws
            // ArithmeticException.
            return (aligned = (x / d + 1) * d) - x;
        }

        // Any other character adds no width here.
        return 0;
    }

    /*
     * Holds the static state of a MIDlet and the routines that turn packed resource data into text on
     * screen. Data bundles are copied from the "/db" and "/dbgame" resources into byte chunks, and
     * readPackedValue decodes their columns. A four-byte content key, tested through andMaskWith,
     * chooses which chunks and which of the 150 localized strings are kept. Strings come from a
     * per-language resource: openStringTable records where each one starts, then loadNextString fills
     * labelTable with one missing string per call. layoutText walks a string through the shared codec
     * cursor to draw or measure it, and checkFit and buildCheckReport use that measuring to list
     * strings that overflow their boxes.
     */

    /**
     * Returns the width in pixels of the whole string in font n, measured with a null painter. An
     * empty string returns 0 without laying anything out.
     */
    private static int measureWidth(int n, String s)
    {
        int wiggleInt = 0;
        int wiggleInt2 = s.length();
        if (wiggleInt2 == 0)
        {
            return wiggleInt;
        }
        // The result is how far the draw calls move codec.xPos from 0, so the font's drawChar must
        // advance the cursor even when no painter is given.
        return layoutText(false, false, s, 0, (0 + wiggleInt2) - 1, 0, 0, null, n, -1, -1, false, 0);
    }

    /**
     * Measures i2 characters starting at i, using wiggleInt as the font index and passing the
     * other two values on to layoutText; a count of zero returns 0.
     */
    private static int measureRange(int wiggleInt, int wiggleInt2, int wiggleInt3, String s, int i, int i2)
    {
        if (i2 == 0)
        {
            return 0;
        }
        return layoutText(false, false, s, i, (i + i2) - 1, 0, 0, null, wiggleInt, wiggleInt2, wiggleInt3, false, 0);
    }

    private static int getFontHeight(int i)
    {
        return fonts[i].getHeight();
    }

    static FontBase getFont(int i)
    {
        return fonts[i];
    }

    /**
     * Returns 6 when flag is set, otherwise 7.
     */
    private static int getMarginWidth(boolean flag)
    {
        return 6 + (flag ? 0 : 1);
    }

    /**
     * The -1 marker stops the flag2 branch of layoutText from drawing ordinary characters until
     * lineMarker changes.
     */
    static final void resetLayout()
    {
        glyphCounter = 0;
        cameraY = -1;
    }

    /**
     * Draws one character and reports whether layout may continue. Control characters other than
     * the soft hyphen go through drawCharAt, whose return value advances xPos and also becomes
     * markIndex. With stopAtControl set, these return false, so layoutText stops there. A soft
     * hyphen that is not last draws nothing and also obeys stopAtControl.
     */
    static final boolean drawChar(Painter painter, char c, TextCursor cursor, boolean flag, FontBase font, int i, boolean isLast, boolean stopAtControl, int wiggleInt)
    {
        if (TextLayout.isControl(c))
        {
            if (c == '\uF007')
            {
                // soft hyphen: drawn only at the end of a line
                if (isLast)
                {
                    font.drawChar(painter, '-', cursor, flag, true);
                    return true;
                }
            } else
            {
                // The last argument is true only when flag is set and wiggleInt is 0.
                int k = drawCharAt(painter, cursor.xPos, cursor.y, c, font.getId(), i, flag && wiggleInt == 0);
                cursor.xPos += k;
                cursor.markIndex = cursor.xPos;
            }
            if (stopAtControl)
            {
                return false;
            }
        } else
        {
            font.drawChar(painter, c, cursor, flag, true);
        }
        return true;
    }

    /**
     * Lays out characters i through j inclusive with fonts[wiggleInt], starting the shared codec
     * at x k and y l. flag2 selects the inline drawing branch; otherwise drawChar does the work.
     * The result is the width covered, codec.xPos minus k. If a character stops layout, 0 is
     * returned and breakIndex keeps that index. Example: i=0, j=4, k=10, each character advancing
     * 6: xPos ends at 40, so 30 is returned and, with flag3 false, breakIndex is 5.
     */
    private static final int layoutText(boolean flag, boolean flag2, String s, int i, int j, int k, int l, Painter painter, int wiggleInt, int wiggleInt2, int wiggleInt3, boolean flag3, int wiggleInt4)
    {
        if (flag3)
        {
            breakIndex = -1;
        }
        // The reset has to come first because charIndex, xPos and y carry over from the last call
        // on the shared codec.
        codec.reset(i, k, l);
        activeFont = fonts[wiggleInt];
        charMode = 1;
        for (; codec.charIndex <= j; codec.charIndex++)
        {
            if (flag3 && charMode > 1 && breakIndex < codec.charIndex)
            {
                FontBase savedFont = activeFont;
                int savedIndex = codec.charIndex;
                int savedMark = codec.markIndex;
                int savedX = codec.xPos;
                int savedY = codec.y;
                int savedMarker = cameraY;

                activeFont = savedFont;
                charMode = 1;
                codec.charIndex = savedIndex;
                codec.markIndex = savedMark;
                codec.xPos = savedX;
                codec.y = savedY;
                cameraY = savedMarker;
            }
            char c = s.charAt(codec.charIndex);
            boolean flag5;
            if (flag2)
            {
                TextCursor cursor = codec;
                FontBase font = activeFont;
                boolean isLast = codec.charIndex == j;
                // Control characters end the loop only when flag is set and flag3 is not.
                boolean stopAtControl = !flag3 && flag;
                font.getBaseline();
                glyphCounter += 30;
                if (TextLayout.isControl(c))
                {
                    if (isLast && c == '\uF007' && cameraY != -1)
                    {
                        activeFont.getBaseline();
                        font.drawChar(painter, '-', cursor, false, true);
                        flag5 = true;
                    } else
                    {
                        int advance = drawCharAt(painter, cursor.xPos, cursor.y, c, font.getId(), wiggleInt3, flag && wiggleInt4 == 0);
                        cursor.xPos += advance;
                        cursor.markIndex = cursor.xPos;
                        flag5 = !stopAtControl;
                    }
                } else
                {
                    if (cameraY != -1)
                    {
                        font.drawChar(painter, c, cursor, false, true);
                    }
                    flag5 = true;
                }
            } else
            {
                // draws char
                flag5 = drawChar(painter, c, codec, flag, activeFont, wiggleInt3, codec.charIndex == j, !flag3 && flag, wiggleInt4);
            }
            // A false result ends the pass early, so the caller gets 0 rather than a partial
            // width.
            if (!flag5)
            {
                breakIndex = codec.charIndex;

                return 0;
            }
        }

        // With flag3 the break index is cleared; otherwise it marks one past j.
        if (flag3)
        {
            breakIndex = -1;
        } else
        {
            breakIndex = codec.charIndex;
        }
        return codec.xPos - k;
    }

    /**
     * Reads the unsigned byte 0 of style i, so values run from 0 to 255; checkFit uses it to index
     * fonts.
     */
    static final int getCode(int i)
    {
        return textStyles[i << 3] & 0xff;
    }

    static final int getX(int i)
    {
        return textStyles[(i << 3) + 1] & 0xff;
    }

    static final int getY(int i)
    {
        return textStyles[(i << 3) + 2] & 0xff;
    }

    static final int getWidth2(int i)
    {
        return textStyles[(i << 3) + 3] & 0xff;
    }

    static final int getHeight2(int i)
    {
        return textStyles[(i << 3) + 4] & 0xff;
    }

    static final int getColumn(int i)
    {
        return textStyles[(i << 3) + 5] & 0xff;
    }

    static final int getRow(int i)
    {
        return textStyles[(i << 3) + 6] & 0xff;
    }

    /**
     * A negative style returns 12 instead of reading the table.
     */
    static final int getDuration(int i)
    {
        if (i < 0)
        {
            return 12;
        }
        else
        {
            return textStyles[(i << 3) + 7] & 0xff;
        }
    }

    static final boolean isSolid(int i)
    {
        if ((styleFlags[i] & 1) != 0)
        {
            return true;
        }
        return false;
    }

    static final boolean isFlagged(int i)
    {
        if ((styleFlags[i] & 2) != 0)
        {
            return true;
        }
        return false;
    }

    private static boolean isHidden(int i)
    {
        if ((styleFlags[i] & 4) != 0)
        {
            return true;
        }
        return false;

    }

    /**
     * Writes into style 15, bytes 120 to 127. The font index goes in byte 0 and value in byte 1,
     * which getX reads. Four times the font's space width goes in byte 7, which getDuration reads.
     * A space 5 pixels wide stores 20; widths of 64 or more wrap when cast to a byte.
     */
    static final void setCursorSize(int fontIndex, int value)
    {
        textStyles[120] = (byte)fontIndex;
        textStyles[121] = (byte)value;
        textStyles[127] = (byte)(fonts[fontIndex].charWidth(' ') << 2);
    }

    /**
     * Switches to language i and rebuilds the string state. The choice is saved under "la", the
     * offset table is read again and all 150 labels are dropped. allStringsLoaded becomes true
     * only when no strings of the current content remain to be read. Every existing screen is then
     * reset.
     */
    private static void reloadStrings(int i)
    {
        setLanguage(i, false);
        saveSettings("la");
        openStringTable();
        for (int k = 0; k < 150; k++)
            labelTable[k] = null;

        System.gc();

        int countLoadedStrings2 = countLoadedStrings();
        allStringsLoaded = countLoadedStrings2 == 0;
        for (int i1 = 0; i1 < screens2.length; i1++)
            if (screens2[i1] != null)
                screens2[i1].reset();

    }

    /**
     * Picks one comma-separated field from level name typeSelector, using the position of
     * languageCode in "en,fr,it,de,es"; with no language set, the first field is used. For "fr"
     * the field at index 1 is returned.
     */
    private String getLocalizedString(int typeSelector)
    {
        String s = uiStrings[typeSelector];
        int i;
        if (languageCode == null)
        {
            i = 0;
        } else
        {
            i = indexOfLocale("en,fr,it,de,es", languageCode);
        }
        return splitField(s, i, ',');
    }

    /**
     * Returns the index of the field of s that equals s1, or -1 if none does; for "en,fr,it,de,es"
     * and "de" the result is 3.
     */
    private static int indexOfLocale(String s, String s1)
    {
        int i = countCommas(s);
        for (int j = 0; j < i; j++)
        {
            if (splitField(s, j, ',').equals(s1))
            {
                return j;
            }
        }

        return -1;
    }

    /**
     * Adds one per comma plus one for the final -1 from indexOf, so it returns the number of
     * fields: "en,fr,it,de,es" gives 5. A comma at position 0 is not counted.
     */
    private static int countCommas(String s)
    {
        int i = 0;
        int j = -1;
        do
        {
            if ((j = s.indexOf(",", j + 1)) != 0)
            {
                i++;
            }
        } while (j != -1);
        return i;
    }

    /**
     * The new index comes from clamp with bounds 0 and languageCount; languageCode changes only
     * when flag forces it or the index differs from the current one.
     */
    private static final void setLanguage(int i, boolean flag)
    {
        int j = clamp(i, 0, languageCount);
        if (flag || j != languageIndex)
        {
            languageIndex = j;
            languageCode = splitField(languageList, languageIndex, ',');
            return;
        } else
        {
            return;
        }
    }

    static final String getString(int i)
    {
        if (i < 0)
        {
            return null;
        } else
        {
            return labelTable[i];
        }
    }

    /**
     * Selectors from 60 upward name level entries, so 60 gives level 0; lower ones look up a
     * string id in field 1 of chunk 1.
     */
    private static String getText(int typeSelector)
    {
        if (typeSelector >= 60)
        {
            return instance.getLocalizedString(typeSelector - 60);
        } else
        {
            return getString(readPackedValue(1, typeSelector, 1));
        }
    }

    /**
     * The header is three bytes and then an entry count, so the first entry starts at byte 5. Each
     * entry is an id, a length and that many bytes; stringOffsets[id] gets the position of the
     * length field. Example: the first length sits at 7, and a 10-byte body puts the next id at 19
     * and its length at 21. Any exception leaves the table partly filled.
     */
    private static void openStringTable()
    {
        try
        {
            DataInputStream dis;
            (dis = new DataInputStream(getResourceStream(languageCode))).readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int i1 = dis.readUnsignedShort();
            int i = 5;
            for (int j = 0; j < i1; j++)
            {
                int k;
                stringOffsets[k = dis.readUnsignedShort()] = (i += 2);
                int l = dis.readUnsignedShort();
                dis.skipBytes(l);
                i += l + 2;
            }

            dis.close();
            return;
        }
        catch (Exception exception) { return; }
    }

    // clears strings not in the current content and counts the ones still to load
    private static int countLoadedStrings()
    {
        // A string counts as pending only when its mask in chunk 5 passes the content key, its
        // slot is empty and the resource holds it.
        int i = 0;
        for (int k = 0; k < 150; k++)
        {
            if (andMaskWith(readPackedValue(5, k, 0), contentKey))
            {
                if (labelTable[k] == null)
                {
                    if (stringOffsets[k] != 0)
                    {
                        i++;
                    }
                }
            } else
            {
                labelTable[k] = null;
            }
        }

        return i;
    }

    /**
     * Opens the language resource once and moves the scan to the first wanted string; later calls
     * do nothing until loadNextString closes and clears the stream.
     */
    private static void openReaderIfNeeded()
    {
        if (audioStream == null)
        {
            audioStream = new DataInputStream(getResourceStream(languageCode));
            stringStreamPos = 0;
            chunkIndex = -1;
            advanceScan();
        }
    }

    /**
     * Reads at most one missing string per call, skipping forward from stringStreamPos to that
     * string's length field; strings already present are passed over by their length. Returns true
     * once the scan reaches 150, after closing and clearing the stream. Because skipBytes only
     * moves forward, offsets have to be visited in increasing order.
     */
    private static boolean loadNextString()
    {
        for (boolean flag = false; chunkIndex < 150 && flag == false;)
            try
            {
                audioStream.skipBytes(stringOffsets[chunkIndex] - stringStreamPos);
                int k = audioStream.readUnsignedShort();
                if (labelTable[chunkIndex] == null)
                {
                    // The bytes counted by the length field are read with readUTF.
                    labelTable[chunkIndex] = audioStream.readUTF();
                    loadedCount++;
                    flag = true;
                } else
                {
                    audioStream.skipBytes(k);
                }
                // Position just past this entry: its 2-byte length field plus the k bytes after
                // it.
                stringStreamPos = (stringOffsets[chunkIndex] + 2) + k;
                advanceScan();
            }
            // A read error or the end of the resource ends the scan, and the stream is closed below.
            catch (Exception exception) { chunkIndex = 150; }

        if (chunkIndex == 150)
        {
            try
            {
                audioStream.close();
            }
            catch (Exception _ex) { }
            audioStream = null;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Works as a toggle: if a report exists, it is cleared and dirty is set. Otherwise the content
     * key is swapped for key 1 and the strings it selects are all loaded at once. The "/$check"
     * resource is then walked, and the original key and strings are restored before the report is
     * published.
     */
    static final void buildCheckReport()
    {
        if (message != null)
        {
            message = null;
            needsRedraw = true;
            return;
        }
        savedContentKey = contentKey;
        contentKey = readKeyBytes(1); // get a key for $check
        countLoadedStrings();
        openReaderIfNeeded();
        while (!loadNextString())
            ;
        StringBuffer stringbuffer = new StringBuffer();
        StringBuffer stringbuffer1 = new StringBuffer();
        try
        {
            DataInputStream dis = new DataInputStream(getResourceStream("/$check"));
            // Each record is a string id, with -1 ending the list, then a count of entries. Each
            // entry is a mode byte (nonzero for multi-line, 2 for mixed fonts), a box id and a
            // font index; failures are recorded as entry index and checkFit code.
            for (short short1 = dis.readShort(); short1 != -1; short1 = dis.readShort())
            {
                byte byte0 = dis.readByte();
                stringbuffer1.setLength(0);
                for (int i = 0; i < byte0; i++)
                {
                    byte byte1 = dis.readByte();
                    int k = dis.readUnsignedByte();
                    byte byte2 = dis.readByte();
                    String s = getString(short1);
                    int i1;
                    if (s != null && (i1 = checkFit(s, byte2, k, byte1 != 0, byte1 == 2)) != 0)
                    {
                        if (stringbuffer1.length() != 0)
                        {
                            stringbuffer1.append(",");
                        }
                        stringbuffer1.append(i);
                        stringbuffer1.append(":");
                        stringbuffer1.append(i1);
                    }
                }

                if (stringbuffer1.length() != 0)
                {
                    if (stringbuffer.length() != 0)
                    {
                        stringbuffer.append("; ");
                    }
                    stringbuffer.append(short1);
                    stringbuffer.append("=");
                    stringbuffer.append((Object) stringbuffer1);
                }
            }

            dis.close();
            System.gc();
            try
            {
                Thread.sleep(50L);
            }
            catch (Exception _ex) { }
        }
        catch (Exception _ex) { }
        // Restoring the key and recounting drops strings that only key 1 selected, and the reload
        // fills the current ones again.
        contentKey = savedContentKey;
        countLoadedStrings();
        openReaderIfNeeded();
        while (!loadNextString())
            ;
        message = stringbuffer.toString();
    }

    /**
     * Moves to the next index whose mask in chunk 5 passes the content key and whose string exists
     * in the resource; stops at 150.
     */
    private static void advanceScan()
    {
        for (chunkIndex++; chunkIndex < 150; chunkIndex++)
            if (andMaskWith(readPackedValue(5, chunkIndex, 0), contentKey) && stringOffsets[chunkIndex] != 0) break;
    }

    // 0: fits, 1: a line breaks inside a word, 2: too wide, 3: too tall
    private static final int checkFit(String s, int fontIndex, int boxId, boolean multiLine, boolean mixedFonts)
    {
        // box size: width in the upper 16 bits, height in the lower 16 bits
        long sizeAndFlags;
        // Box ids not listed give -1, which decodes to a width and height of 65535.
        switch (boxId)
        {
            case 23: sizeAndFlags = Constants.TEXT_BOX_23; break;
            case 25: sizeAndFlags = Constants.TEXT_BOX_25; break;
            case 28: sizeAndFlags = Constants.TEXT_BOX_28; break;
            case 75: sizeAndFlags = Constants.TEXT_BOX_75; break;
            case 85: sizeAndFlags = Constants.TEXT_BOX_85; break;
            case 99: sizeAndFlags = Constants.TEXT_BOX_99; break;
            case 101: sizeAndFlags = Constants.TEXT_BOX_101; break;
            case 102: sizeAndFlags = Constants.TEXT_BOX_102; break;
            case 103: sizeAndFlags = Constants.TEXT_BOX_103; break;
            case 110: sizeAndFlags = Constants.TEXT_BOX_110; break;
            case 112: sizeAndFlags = Constants.TEXT_BOX_112; break;
            case 115: sizeAndFlags = Constants.TEXT_BOX_115; break;
            case 132: sizeAndFlags = Constants.TEXT_BOX_132; break;
            case 133: sizeAndFlags = Constants.TEXT_BOX_133; break;
            default: sizeAndFlags = -1L; break;
        }

        long sizeAndFlags2 = sizeAndFlags;
        int boxHeight = (int)sizeAndFlags & 0xFFFF;
        int boxWidth = (int)(sizeAndFlags2 >> 16) & 0xFFFF;

        // Multi-line text is laid out with TextLayout. With one font, the measured height is
        // compared with the box. With mixed fonts, each line's bottom is found from its y, its
        // font's baseline and its font's height, and the distance from the previous bottom is
        // compared with the box.
        if (multiLine)
        {
            TextLayout lao;
            if (!mixedFonts)
            {
                int layoutHeight;
                if (fontIndex != -1)
                {
                    layoutHeight = TextLayout.measureHeight(boxWidth, boxHeight, fontIndex, s);
                } else
                {
                    layoutHeight = TextLayout.measureHeight(boxWidth, boxHeight, s);
                }
                if (layoutHeight > boxHeight)
                {
                    return 3;
                }
                lao = TextLayout.lastLayout();
            } else
            {
                lao = new TextLayout(boxWidth, boxHeight, s);

                int lineCount = lao.getLineCount();
                int prevEnd = 0;
                for (int line = 0; line < lineCount; line++)
                {
                    int lineY = lao.getLineY(line);
                    int lineCode = lao.getLineStyle(line);
                    int variant = getCode(lineCode);

                    FontBase font = fonts[variant];

                    // For example, a line at y 20 in a font with baseline 8 and height 10 ends at
                    // 22.
                    int end = lineY - font.getBaseline() + font.getHeight();
                    int gap = end - prevEnd;

                    // A box height of zero skips this test.
                    if (gap > boxHeight && boxHeight > 0)
                    {
                        return 3;
                    }
                    prevEnd = end;
                }
            }

            int allVar1 = lao.getLineCount();

            // Every line but the last must end with a space, a hyphen or one of the listed break
            // characters; otherwise the text broke inside a word and 1 is returned.
            for (int line = 0; line < allVar1; line++)
            {
                int lineStart = lao.getLineStart(line);
                int len = lao.getLineLength(line, lineStart);
                char charAt = lao.getText().charAt((lineStart + len) - 1);

                if (charAt != ' ' && charAt != '-' && charAt != '\uF006' && charAt != '\uF007' && charAt != '\uF008' && charAt != '\uf004' && charAt != '\uf002' && line < allVar1 - 1)
                {
                    return 1;
                }
            }

            return 0;
        }

        // Single-line text is tested on width first, then on font height.
        if (measureWidth(fontIndex, s) > boxWidth)
        {
            return 2;
        }

        if (getFontHeight(fontIndex) > boxHeight)
        {
            return 3;
        }

        return 0;
    }

    // replaces escapes of the form <s1>XXXX (hex digits) with their characters
    private static String replaceUnicode(String s, String s1)
    {
        // Each escape is taken as six characters, a two-character marker and four hex digits, so
        // s1 must be two characters long. With the marker "%x", "a%x0041b" gives "aAb". A string
        // without the marker is copied unchanged, and null gives an empty string.
        StringBuffer stringbuffer = new StringBuffer();
        if (s != null)
        {
            int j = s.indexOf(s1);
            int k = -2;
            int i = s.length();
            for (; j < i && j >= 0; j = s.indexOf(s1, j + 1))
            {
                // When the escape is at index 0 there is no text before it to copy.
                if (j > 0)
                {
                    stringbuffer.append(s.substring(k >= 0 ? k + 6 : 0, j));
                }
                stringbuffer.append(String.valueOf((char)Short.parseShort(s.substring(j + 2, j + 6).trim(), 16)));
                k = j;
            }

            if (k >= 0)
            {
                stringbuffer.append(s.substring(k + 6));
            } else if (k == -2)
            {
                stringbuffer.append(s);
            }
        }
        return stringbuffer.toString();
    }

    /**
     * Reads entry index of field fieldIndex in chunk chunkId as a big-endian number fieldWidth
     * bytes wide; only the first byte keeps its sign, so the bytes 0xFF 0x10 give -240. Example:
     * widths {1, 2}, 10 records, field 1 and index 3 start at 10 + 6 = 16.
     */
    static final int readPackedValue(int chunkId, int index, int fieldIndex)
    {
        int i = 0;
        byte[] chunkData = chunks[chunkId];
        int recordCount = recordCounts[chunkId] & 0xffff;
        byte fieldWidth = fieldWidths[chunkId][fieldIndex];
        int recordOffset = sumOffsets(chunkId, recordCount, fieldIndex) + index * fieldWidth;
        for (int i1 = 0; i1 < fieldWidth; i1++)
        {
            i <<= 8;
            int j1 = chunkData[recordOffset + i1];
            if (i1 > 0)
            {
                j1 &= 0xff;
            }
            i |= j1;
        }

        return i;
    }

    /**
     * Copies four-byte key idx from field 0 of chunk 8, where it starts at the column base plus 4
     * times idx.
     */
    private static byte[] readKeyBytes(int idx)
    {
        byte[] data = chunks[8];
        int recordCount = recordCounts[8] & 0xffff;
        int baseOffset = sumOffsets(8, recordCount, 0);
        int offset = baseOffset + (idx << 2);
        byte[] tempbuffer = new byte[4];

        for (int index = 0; index < 4; index++)
        {
            tempbuffer[index] = data[offset + index];
        }

        return tempbuffer;
    }

    /**
     * With no key, chunks 0 to bundleCountA-1 are filled from "/db"; with a key, chunks from
     * bundleCountA on are filled from "/dbgame". The resource holds a 4-byte header and then
     * records, each a 2-byte length and that many bytes. Chunks already loaded are kept, chunks
     * whose mask fails are dropped, and the resource is read only when some chunk needs loading.
     */
    private static void loadBundle(byte[] keyData)
    {
        int i = 0;
        String localization;

        int j;
        if (keyData == null)
        {
            j = firstSectionCount;
            localization = "/db";
        } else
        {
            j = secondSectionCount;
            i = firstSectionCount;
            localization = "/dbgame";
        }
        boolean flag = false;
        int recordOffset = 4;
        for (int k = 0; k < j; k++)
        {
            boolean flag3 = chunkFlags[i + k] == 0 || andMaskWith(chunkFlags[i + k], keyData);
            if (chunks[i + k] != null || !flag3)
            {
                if (!flag3)
                {
                    chunks[i + k] = null;
                }
            } else
            {
                if (!flag)
                {
                    readFile(localization);
                    flag = true;
                    // On the first load, this skips the k records before the current one; from
                    // then on, recordOffset moves one record per pass.
                    for (int l = 0; l < k; l++)
                    {
                        recordOffset += readUnsignedShort2(recordBuffer, recordOffset) + 2;
                    }

                }
                int chunkSize = readUnsignedShort2(recordBuffer, recordOffset);
                byte[] chunkData = new byte[chunkSize];
                System.arraycopy(recordBuffer, recordOffset + 2, chunkData, 0, chunkSize);
                chunks[i + k] = chunkData;
            }
            // Before the first load, recordOffset is not advanced, since the bytes have not been
            // read yet.
            if (flag)
            {
                recordOffset += readUnsignedShort2(recordBuffer, recordOffset) + 2;
            }
        }

    }

    /**
     * Returns the bytes taken by the first fieldCount columns of a chunk, each column holding
     * recordCount values of its field width.
     */
    private static final int sumOffsets(int chunkId, int recordCount, int fieldCount)
    {
        int i = 0;
        for (int count1 = 0; count1 < fieldCount; count1++)
        {
            i += recordCount * fieldWidths[chunkId][count1];
        }

        return i;
    }

    static final boolean readBoolean(byte[] data, int recordOffset)
    {
        if (data[recordOffset] != 0)
        {
            return true;
        }
        return false;
    }

    static final byte readByte(byte[] data, int recordOffset)
    {
        return data[recordOffset];
    }

    /**
     * Big-endian 16-bit read; the char cast drops the sign bits of the first byte.
     */
    private static char readChar(byte[] data, int recordOffset)
    {
        char result = (char)(data[recordOffset] << 8);
        result = (char)(result | (char)(data[recordOffset + 1] & 0xff));
        return result;
    }

    private static int readInt(byte[] data, int recordOffset)
    {
        int result = data[recordOffset] << 24;
        result |= (data[recordOffset + 1] & 0xff) << 16;
        result |= (data[recordOffset + 2] & 0xff) << 8;
        result |= data[recordOffset + 3] & 0xff;
        return result;
    }

    /**
     * Same layout as readChar but signed, so the bytes 0x80 0x00 give -32768.
     */
    static final short readShort2(byte[] data, int recordOffset)
    {
        short result = (short)(data[recordOffset] << 8);
        result = (short)(result | (short)(data[recordOffset + 1] & 0xff));
        return result;
    }

    static final int readUnsignedByte2(byte[] data, int recordOffset)
    {
        return data[recordOffset] & 0xff;
    }

    /**
     * Unsigned big-endian 16-bit read, 0 to 65535; loadBundle uses it for record lengths.
     */
    private static int readUnsignedShort2(byte[] data, int recordOffset)
    {
        int result = (data[recordOffset] & 0xff) << 8;
        result |= data[recordOffset + 1] & 0xff;
        return result;
    }

    /**
     * The writers store values big-endian and return the offset just past what they wrote, so
     * calls can be chained.
     */
    private static int writeBoolean(byte[] data, int recordOffset, boolean value)
    {
        data[recordOffset++] = (byte)(value ? 1 : 0);
        return recordOffset;
    }

    private static int writeChar(byte[] data, int recordOffset, char value)
    {
        data[recordOffset++] = (byte)(value >> 8);
        data[recordOffset++] = (byte)value;
        return recordOffset;
    }

    private static int writeInt(byte[] data, int recordOffset, int value)
    {
        data[recordOffset++] = (byte)(value >> 24);
        data[recordOffset++] = (byte)(value >> 16);
        data[recordOffset++] = (byte)(value >> 8);
        data[recordOffset++] = (byte)value;
        return recordOffset;
    }

    /*
     * Runs a MIDlet's per-frame housekeeping: it persists small settings records, maps held keys and
     * key codes onto seventeen logical actions, and drains a queue of packed commands that bind tile
     * grids to two playback channels. flushCommands is the frame step: under lock it resolves, applies
     * and compacts the command queue and clears per-frame edge flags, then it runs screen-driven
     * commands, polls the active screen and drops input bits released during the frame. queueAt,
     * sendAll and sendEnd only enqueue through pushSlot, so their effect arrives at the next
     * flushCommands call. loadSettings and saveSettings share recordBuffer and must agree on its byte
     * layout.
     */

    /**
     * Restores the settings stored under "dash" plus key. A missing store, an empty store or any
     * exception hands the key to instance.handleCommand, so every failure ends in the same
     * fallback. Only record 1 is read; keys other than "la" and "gd" read the record but change
     * nothing.
     */
    private static void loadSettings(String key)
    {
        String storeName = (new StringBuffer()).append("dash").append(key).toString();
        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, false)) == null)
            {
                instance.handleCommand(key);
                return;
            }
            if (store.getNumRecords() == 0)
            {
                instance.handleCommand(key);
                return;
            }
            store.getRecord(1, recordBuffer, 0);
            int off = 0;
            if (key.equals("la"))
            {
                off = 0;
                // The language index is a single signed byte, so stored values above 127 come back
                // negative.
                languageIndex = recordBuffer[off++];
            }
            else
            if (key.equals("gd"))
            {
                off = 0;
                // The gd layout is: byte 0 ctrlHeld, byte 1 sound switch, byte 2 sound flag,
                // byte 3 flagH, bytes 4-7 offsetX, 8-11 frameCounter3, byte 12 flagI, 13-16 dragY,
                // then the table from byte 17.
                ctrlHeld = readBoolean(recordBuffer, off++);
                // byte 1 holds actorFlags[1], the sound switch
                setSoundFlag(readBoolean(recordBuffer, off++), 1);
                byte soundFlag = recordBuffer[off++];
                // A stored zero is raised to 1 whenever isAnySoundFlagSet reports true, so a saved
                // sound flag of 0 cannot switch sound off in that case; any other stored value is
                // kept.
                if (isAnySoundFlagSet() && soundFlag == 0)
                {
                    soundFlag = 1;
                }
                // Going through setSlot rather than assigning buttonHeld[1] raises buttonEdge[1]
                // when the value differs, so the change reaches the next frame.
                setSlot(soundFlag);
                helpShown = readBoolean(recordBuffer, off++);
                // Each readInt is followed by a 4-byte advance, so the offsets must match what
                // writeInt produced in saveSettings.
                offsetX = readInt(recordBuffer, off);
                off += 4;
                frameCounter3 = readInt(recordBuffer, off);
                off += 4;
                helpPending = readBoolean(recordBuffer, off++);
                dragY = readInt(recordBuffer, off);
                off += 4;
                // The table is decoded from byte 17 to the end of whatever the record holds; its
                // length is decodeTable's concern.
                readScores(recordBuffer, off);
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            instance.handleCommand(key);
        }
    }

    /**
     * Serialises the settings for key into recordBuffer and writes them as record 1 of store
     * "dash" plus key, creating the store if needed. Every exception is swallowed, so a failed
     * save leaves the earlier record untouched and reports nothing. An unrecognised key leaves off
     * at 0 and writes an empty record.
     */
    private static void saveSettings(String key)
    {
        String storeName = (new StringBuffer()).append("dash").append(key).toString();
        try
        {
            int off = 0;
            if (key.equals("la"))
            {
                off = 0;
                recordBuffer[off++] = (byte) languageIndex;
            }
            else
            if (key.equals("gd"))
            {
                off = 0;
                off = writeBoolean(recordBuffer, off, ctrlHeld);
                // Byte 1 is the sound switch, actorFlags[1].
                off = writeBoolean(recordBuffer, off, actorFlags[1]);
                // buttonHeld[1] is narrowed to a byte; values outside -128..127 wrap before
                // storage.
                byte soundFlag = (byte) buttonHeld[1];
                recordBuffer[off++] = (byte) soundFlag;
                off = writeBoolean(recordBuffer, off, helpShown);
                off = writeInt(recordBuffer, off, offsetX);
                off = writeInt(recordBuffer, off, frameCounter3);
                off = writeBoolean(recordBuffer, off, helpPending);
                off = writeInt(recordBuffer, off, dragY);
                // encodeTable returns the offset after its data, which becomes the record length;
                // with the fixed fields taking 17 bytes, the record is 17 bytes plus the table.
                off = writeScores(recordBuffer, off);
                // Cleared only after the gd fields are in the buffer, before the store is actually
                // written.
                stateRequested = false;
            }
            int len = off;
            RecordStore store;
            // An empty store gets record 1 added; otherwise record 1 is overwritten, so each store
            // keeps a single record.
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0)
            {
                store.addRecord(recordBuffer, 0, len);
            }
            else
            {
                store.setRecord(1, recordBuffer, 0, len);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) { }
    }

    /**
     * Tells whether logical action 0..16 is held. Actions 0-4 accept either an action bit or a key
     * bit under the same code; actions 5-14 test the key codes of characters '0' to '9', 15 tests
     * '*' and 16 tests '#'. Any other number returns false.
     */
    private static boolean isActionHeld(int action)
    {
        switch (action)
        {
            case 0: // '\0'
                return isActionPressed(1) || isKeyHeld(1);

            case 1: // '\001'
                return isActionPressed(6) || isKeyHeld(6);

            case 2: // '\002'
                return isActionPressed(2) || isKeyHeld(2);

            case 3: // '\003'
                return isActionPressed(5) || isKeyHeld(5);

            case 4: // '\004'
                return isActionPressed(8) || isKeyHeld(8);

            case 5: // '\005'
                return isKeyHeld(48);

            case 6: // '\006'
                return isKeyHeld(49);

            case 7: // '\007'
                return isKeyHeld(50);

            case 8: // '\b'
                return isKeyHeld(51);

            case 9: // '\t'
                return isKeyHeld(52);

            case 10: // '\n'
                return isKeyHeld(53);

            case 11: // '\013'
                return isKeyHeld(54);

            case 12: // '\f'
                return isKeyHeld(55);

            case 13: // '\r'
                return isKeyHeld(56);

            case 14: // '\016'
                return isKeyHeld(57);

            case 15: // '\017'
                return isKeyHeld(42);

            case 16: // '\020'
                return isKeyHeld(35);
        }
        return false;
    }

    /**
     * Same action table as isActionHeld, tested against a single key code instead of held state.
     * For actions 0-4 the code matches either directly or after mapKeyToAction, so code 8 or any
     * key that maps to 8 counts as action 4. Example: action 10 matches only code 53, the
     * character '5'.
     */
    private static boolean isActionMatch(int i, int i1)
    {
        switch (i)
        {
            case 0: // '\0'
                return 1 == mapKeyToAction(i1) || 1 == i1;

            case 1: // '\001'
                return 6 == mapKeyToAction(i1) || 6 == i1;

            case 2: // '\002'
                return 2 == mapKeyToAction(i1) || 2 == i1;

            case 3: // '\003'
                return 5 == mapKeyToAction(i1) || 5 == i1;

            case 4: // '\004'
                return 8 == mapKeyToAction(i1) || 8 == i1;

            case 5: // '\005'
                return 48 == i1;

            case 6: // '\006'
                return 49 == i1;

            case 7: // '\007'
                return 50 == i1;

            case 8: // '\b'
                return 51 == i1;

            case 9: // '\t'
                return 52 == i1;

            case 10: // '\n'
                return 53 == i1;

            case 11: // '\013'
                return 54 == i1;

            case 12: // '\f'
                return 55 == i1;

            case 13: // '\r'
                return 56 == i1;

            case 14: // '\016'
                return 57 == i1;

            case 15: // '\017'
                return 42 == i1;

            case 16: // '\020'
                return 35 == i1;
        }
        return false;
    }

    /**
     * Clears the held bits that isActionHeld reads for the action, so it stops reporting as held
     * until set again. It always returns false; unknown actions clear nothing.
     */
    private static boolean pressAction(int action)
    {
        switch (action)
        {
            case 0: // '\0'
                clearActionBit(1);
                clearKeyBit(1);
                break;

            case 1: // '\001'
                clearActionBit(6);
                clearKeyBit(6);
                break;

            case 2: // '\002'
                clearActionBit(2);
                clearKeyBit(2);
                break;

            case 3: // '\003'
                clearActionBit(5);
                clearKeyBit(5);
                break;

            case 4: // '\004'
                clearActionBit(8);
                clearKeyBit(8);
                break;

            case 5: // '\005'
                clearKeyBit(48);
                break;

            case 6: // '\006'
                clearKeyBit(49);
                break;

            case 7: // '\007'
                clearKeyBit(50);
                break;

            case 8: // '\b'
                clearKeyBit(51);
                break;

            case 9: // '\t'
                clearKeyBit(52);
                break;

            case 10: // '\n'
                clearKeyBit(53);
                break;

            case 11: // '\013'
                clearKeyBit(54);
                break;

            case 12: // '\f'
                clearKeyBit(55);
                break;

            case 13: // '\r'
                clearKeyBit(56);
                break;

            case 14: // '\016'
                clearKeyBit(57);
                break;

            case 15: // '\017'
                clearKeyBit(42);
                break;

            case 16: // '\020'
                clearKeyBit(35);
                break;
        }
        return false;
    }

    /**
     * Packs the held state of an action group into bits. Groups 0 and 2 build the same mask: bit 1
     * for action 0 or key '2', bit 2 for action 3 or key '6', bit 4 for action 1 or key '8', bit 8
     * for action 2 or key '4'. Groups 1 and 3 give bit 1 for action 4 or key '5'. Example: action
     * 0 with key '6' held in group 0 gives 1|2 = 3. Other groups give 0.
     */
    static int buildKeyMask(int i)
    {
        switch (i)
        {
            case 0: // '\0'
                return (isActionHeld(0) ? 1 : 0) | (isActionHeld(7) ? 1 : 0) | (isActionHeld(1) ? 4 : 0) | (isActionHeld(13) ? 4 : 0) | (isActionHeld(2) ? 8 : 0) | (isActionHeld(9) ? 8 : 0) | (isActionHeld(3) ? 2 : 0) | (isActionHeld(11) ? 2 : 0);

            case 1: // '\001'
                return (isActionHeld(4) ? 1 : 0) | (isActionHeld(10) ? 1 : 0);

            case 2: // '\002'
                return (isActionHeld(2) ? 8 : 0) | (isActionHeld(9) ? 8 : 0) | (isActionHeld(0) ? 1 : 0) | (isActionHeld(7) ? 1 : 0) | (isActionHeld(3) ? 2 : 0) | (isActionHeld(11) ? 2 : 0) | (isActionHeld(1) ? 4 : 0) | (isActionHeld(13) ? 4 : 0);

            case 3: // '\003'
                return (isActionHeld(4) ? 1 : 0) | (isActionHeld(10) ? 1 : 0);
        }
        return 0;
    }

    // Only the fire actions are checked; the first argument is not used.
    private static int keyMaskFor(int i, int key)
    {
        return (isActionMatch(4, key) ? 1 : 0) | (isActionMatch(10, key) ? 1 : 0);
    }

    /**
     * Clears exactly the actions that buildKeyMask reads for the same group, so after a call the
     * group's mask is 0 until keys are pressed again.
     */
    static void releaseKeys(int i)
    {
        switch (i)
        {
            case 0: // '\0'
                pressAction(0);
                pressAction(7);
                pressAction(1);
                pressAction(13);
                pressAction(2);
                pressAction(9);
                pressAction(3);
                pressAction(11);
                return;

            case 1: // '\001'
                pressAction(4);
                pressAction(10);
                return;

            case 2: // '\002'
                pressAction(2);
                pressAction(9);
                pressAction(0);
                pressAction(7);
                pressAction(3);
                pressAction(11);
                pressAction(1);
                pressAction(13);
                return;

            case 3: // '\003'
                pressAction(4);
                pressAction(10);
                break;
        }
    }

    /**
     * Performs one frame: queue work and channel polling under lock, then screen commands, screen
     * input and clearing of per-frame input state.
     */
    private static void flushCommands()
    {
        synchronized (lock)
        {
            // Counted on every call, whether or not the queue holds anything.
            frameSkip++;
            if (queueSize != 0)
            {
                // a queued command holds its type in bits 28-31, its grid in bits 22-27,
                // a value in bits 15-21 and a payload in bits 0-14
                for (int i = queueSize - 1; i >= 0; i--)
                {
                    // The grid field 63 is read as -1 for the clearSlots calls in this pass, so
                    // sendAll and sendEnd, which pass 63, address every grid here.
                    int i4;
                    if ((i4 = (charOffsets[i] & 0xfc00000) >> 22) == 63)
                    {
                        i4 = -1;
                    }
                    // The shift is arithmetic, so types 8 to 15 come out negative and fall to
                    // default, as does any type not listed.
                    switch ((charOffsets[i] & 0xf0000000) >> 28)
                    {
                        default:
                            break;

                        case 2: // '\002'
                            clearSlots(i, 2, i4);
                            break;

                        case 5: // '\005'
                            clearSlots(i, 2, -1);
                            clearSlots(i, 5, i4);
                            break;

                        case 7: // '\007'
                            clearSlots(i, -1, -1);
                            break;
                    }
                }

                int count = queueSize;
                for (int j1 = 0; j1 < count; j1++)
                {
                    switch ((charOffsets[j1] & 0xf0000000) >> 28)
                    {
                        case 2: // '\002'
                        {
                            int u = charOffsets[j1];
                            int j = (u & 0xfc00000) >> 22;
                            int l = (u & 0x3f8000) >> 15;
                            int j2 = u & 0x7fff;
                            int i5;
                            // The slot is the type minus one, so a type-2 command works on slot 1
                            // of buttonHeld, actorFlags and slotGrids.
                            int l2 = (i5 = (u & 0xf0000000) >> 28) - 1;
                            boolean flag;
handled:
                            {
                                if (cells[j] == null)
                                {
                                    flag = true;
                                    break handled;
                                }
search:
                                {
                                    if (i5 != 1)
                                    {
                                        // A grid not bound to slot 1 or 2 is moved to the new
                                        // value on the first channel whose isReady(true) holds and
                                        // whose grid has that column number, and is then recorded
                                        // as slot 1's grid; without such a channel the command
                                        // falls through to the placement logic below.
                                        if (j != slotGrids[1] && j != slotGrids[2])
                                        {
                                            for (int k = 0; k < 2; k++)
                                            {
                                                if (layers2[k] != null && layers2[k].isReady(true) && layers2[k].getGrid().columns == j)
                                                {
                                                    findChannel(j).moveTo(l);
                                                    slotGrids[l2] = j;
                                                    flag = true;
                                                    break handled;
                                                }
                                            }
                                            break search;
                                        }
                                        // A grid already bound to slot 1 or 2 is only moved while
                                        // buttonReleased is false; if findChannel finds no channel
                                        // for it, or buttonReleased is true, the command stays
                                        // queued.
                                        if (!suspended)
                                        {
                                            SoundChannel channel;
                                            if ((channel = findChannel(j)) != null)
                                            {
                                                channel.moveTo(l);
                                                flag = true;
                                                break handled;
                                            }
                                            flag = false;
                                            break handled;
                                        }
                                        flag = false;
                                        break handled;
                                    }
                                    if (suspended)
                                    {
                                        flag = true;
                                        break handled;
                                    }
                                }
                                // Placement needs buttonReleased false, actorFlags set for the
                                // slot and a nonzero buttonHeld value; otherwise the else branch
                                // below decides.
                                if (!suspended && (actorFlags[l2] && buttonHeld[l2] != 0))
                                {
                                    // If the slot's bound channel has progressed past the new
                                    // grid's tileHeight, the command is finished without placing
                                    // anything.
                                    if (l2 != 0 && slotGrids[l2] != -1 && findChannel(slotGrids[l2]).getProgress() > cells[j].tileHeight)
                                    {
                                        flag = true;
                                    }
                                    else
                                    {
                                        SoundChannel channel1 = null;
                                        for (int k = 0; k < 2; k++)
                                        {
                                            SoundChannel channel2;
                                            // A channel for which isReady(true) is false and which
                                            // already holds this grid decides the result through
                                            // canPlace alone; such channels holding other grids
                                            // are remembered, the last one seen winning.
                                            if ((channel2 = layers2[k]) != null && !channel2.isReady(true))
                                            {
                                                if (channel2.getGrid() == cells[j])
                                                {
                                                    if (channel2.canPlace(j2, l))
                                                    {
                                                        if (l2 != 0)
                                                        {
                                                            slotGrids[l2] = j;
                                                        }
                                                        flag = true;
                                                        break handled;
                                                    }
                                                    flag = false;
                                                    break handled;
                                                }
                                                channel1 = channel2;
                                            }
                                        }
                                        if (channel1 == null)
                                        {
                                            // take over the ready channel with the lowest progress that may be replaced
                                            int j3 = j;
                                            TileGrid tilegrid = cells[j3];
                                            int k2 = tilegrid.tileHeight;
                                            int l3 = tilegrid.tileWidth;
                                            int k4 = -1;
                                            int j5 = 0x7fffffff;
                                            for (int k5 = 0; k5 < 2; k5++)
                                            {
                                                if (layers2[k5] != null && layers2[k5].isReady(true))
                                                {
                                                    int l5 = layers2[k5].getProgress();
                                                    int width = layers2[k5].getGrid().tileWidth;
                                                    // A candidate with tileWidth 0 wins ties with the
                                                    // best so far and may equal tileHeight; if the new
                                                    // grid's tileWidth is 0 both comparisons are strict;
                                                    // otherwise progress may equal tileHeight but must
                                                    // beat the best strictly. A candidate on the same
                                                    // column number is allowed only if its grid has
                                                    // flipY. Example: progress 3 and 5, tileHeight 4,
                                                    // both widths nonzero: channel with 3 is chosen.
                                                    if ((width == 0 && l5 <= k2 && l5 <= j5 || width != 0 && l3 == 0 && l5 < k2 && l5 < j5 || width != 0 && l3 != 0 && l5 <= k2 && l5 < j5) && (layers2[k5].getGrid().columns != j3 || layers2[k5].getGrid().flipY))
                                                    {
                                                        k4 = k5;
                                                        j5 = l5;
                                                    }
                                                }
                                            }

                                            if (k4 != -1)
                                            {
                                                boolean flipX = layers2[k4].getGrid().flipX;
                                                int j6 = layers2[k4].getGrid().columns;
                                                int l4 = layers2[k4].getGrid().tileWidth;
                                                int k6 = layers2[k4].getPosition();
                                                // Stops whatever is on the channel being taken over,
                                                // using a packed type of the old grid's tileWidth
                                                // plus 4 on the old column number.
                                                stopChannelsForSlot(packSlot(l4 + 4, j6, 0, 0));
                                                // A flipX grid replaced by one of a different
                                                // tileWidth is pushed back at its current frame as
                                                // type tileWidth plus 1, unless the queue already
                                                // holds a type-7 command or one for that grid with
                                                // type tileWidth plus 4 or plus 1.
                                                if (flipX && l4 != l3)
                                                {
                                                    boolean requeue = true;
                                                    for (int i6 = 0; i6 < queueSize; i6++)
                                                    {
                                                        int l6 = (charOffsets[i6] & 0xf0000000) >> 28;
                                                        int i7 = (charOffsets[i6] & 0xfc00000) >> 22;
                                                        if (l6 == 7 || l6 == l4 + 4 && (i7 == 63 || i7 == j6) || l6 == l4 + 1 && i7 == j6)
                                                        {
                                                            requeue = false;
                                                            break;
                                                        }
                                                    }

                                                    if (requeue)
                                                    {
                                                        pushSlot(l4 + 1, j6, k6, 0);
                                                    }
                                                }
                                                channel1 = layers2[k4];
                                            }
                                        }
                                        if (channel1 != null)
                                        {
                                            // The chosen channel is given the new grid before
                                            // canPlace is asked, so the grid stays attached even
                                            // when placement fails and the command waits.
                                            channel1.attach(cells[j]);
                                            if (channel1.canPlace(j2, l))
                                            {
                                                if (l2 != 0)
                                                {
                                                    slotGrids[l2] = j;
                                                }
                                                flag = true;
                                            }
                                            else
                                            {
                                                flag = false;
                                            }
                                        }
                                        else
                                        {
                                            flag = false;
                                        }
                                    }
                                }
                                else
                                {
                                    // When the slot is disabled or buttonReleased is set, the
                                    // command is dropped at once unless its grid has flipX, in
                                    // which case it waits in the queue.
                                    flag = !cells[j].flipX;
                                }
                            }
                            if (flag)
                            {
                                charOffsets[j1] = 0;
                            }
                            break;
                        }

                        case 5: // '\005'
                            // The whole packed entry goes to stopChannelsForSlot, so its grid and
                            // payload reach it unchanged.
                            stopChannelsForSlot(charOffsets[j1]);
                            charOffsets[j1] = 0;
                            break;

                        case 7: // '\007'
                            stopAllChannels();
                            charOffsets[j1] = 0;
                            break;

                        default:
                            break;
                    }
                }

                // Compacts the queue in place, keeping order and recounting queueSize. Example:
                // entries A, 0, B become A, B with queueSize 2; j1 is stepped back after each
                // shift so the entry moved into the gap is checked too.
                int i = queueSize;
                queueSize = 0;
                for (int j1 = 0; j1 < i; j1++)
                {
                    if (charOffsets[j1] == 0)
                    {
                        for (int i1 = j1 + 1; i1 < i; i1++)
                        {
                            charOffsets[i1 - 1] = charOffsets[i1];
                        }

                        charOffsets[i - 1] = 0;
                        i--;
                        j1--;
                    }
                    else
                    {
                        queueSize++;
                    }
                }

            }
            // Each channel's isReady(true) is called once per frame with its result discarded,
            // including when the queue was empty.
            for (int i = 0; i < 2; i++)
            {
                SoundChannel channel3;
                if ((channel3 = layers2[i]) != null)
                {
                    channel3.isReady(true);
                }
            }

            // Clears every slot's change flag, so a change made by setSlot is seen during one
            // frame only.
            for (int i = 0; i < 3; i++)
            {
                buttonEdge[i] = false;
            }

        }
        clock.update();
        // Action 75 is processed on every frame while actionCooldown is at least countdown;
        // nothing here changes either value.
        if (frameTime >= sceneDeadline)
        {
            processAction(75);
        }
        int k1;
        // The screen's first packed value holds a per-frame command in its low byte and a one-time
        // command in its top byte; the unsigned shift keeps that top byte in 0..255.
        k1 = readPackedValue(0, screenId, 0);
        runCommand(k1 & 0xff);
        if (frameCounter >= 1)
        {
            if (!exitCommandRun)
            {
                exitCommandRun = true;
                runCommand(k1 >>> 24);
            }
            if (!screenFlag)
            {
                screenFlag = true;
                int l;
                // A second-byte value of 255 means no worker is started; the flagB guard is set
                // first either way, so the check happens only once.
                if ((l = readPackedValue(0, screenId, 1) >> 8 & 0xff) != 255)
                {
                    startWorker(l);
                }
            }
        }
        int l1;
        // Only a low byte of 3 in the screen's third packed value starts loading, with the key
        // bytes chosen by its second byte.
        if (((l1 = readPackedValue(0, screenId, 2)) & 0xff) == 3)
        {
            byte abyte0[] = readKeyBytes(l1 >> 8 & 0xff);
            switch (screenId)
            {
                default:
                    break;

                // Screen 46 always adds mask 26, and screen 45 adds mask 10 only until
                // bossDefeated is set.
                case 46: // '.'
                    abyte0 = orMaskWith(abyte0, 26);
                    break;

                case 45: // '-'
                    if (!bossDefeated)
                    {
                        abyte0 = orMaskWith(abyte0, 10);
                    }
                    break;
            }
            int ai[] = null;
            // A garbage collection is requested only when updateLoading returns true and the bytes
            // also pass andMaskWith with mask 5.
            if (loadStep(abyte0, ai, false) && andMaskWith(5, abyte0))
            {
                System.gc();
            }
        }
        if (currentScreen != null)
        {
            // The first screen acts before input is polled, while the second polls first and
            // scrolls afterwards, so each sees input from a different point in the frame.
            currentScreen.handleAction();
            pollInput();
        }
        if (currentScreen2 != null)
        {
            pollInput();
            currentScreen2.autoScrollStep();
        }
        actionBits &= ~actionReleased;
        actionReleased = 0L;
        actionSeen = 0L;
        // Walks all 64 key entries from 63 down to 0, removing bits flagged in changeMask and
        // zeroing the per-frame key data.
        for (int j2 = 64; --j2 >= 0;)
        {
            keyBits[j2] &= ~changeMask[j2];
            changeMask[j2] = 0;
            keyData[j2] = 0;
        }
    }

    /**
     * Only grids that exist and have tileWidth 1 are queued, as a type-2 command with value 100
     * and payload k; any other grid index queues nothing.
     */
    private static void playCategoryAudio(int i, int j, int k)
    {
        if (cells[i] != null && cells[i].tileWidth == 1)
        {
            pushSlot(2, i, 100, k);
        }
    }

    /**
     * Queues sound `sound` once on the channel queue, as a type-2 command like playCategoryAudio,
     * but for a sound of any type (ScrollText's page turn plays sound 0); nothing when that sound
     * is not loaded.
     */
    static void playEffect(int sound) {
        if (cells[sound] != null) {
            pushSlot(2, sound, 100, 0);
        }
    }

    private static void sendAll(int i)
    {
        // Queues a type-5 command for grid 63, which the first queue pass treats as every grid.
        pushSlot(5, 63, 0, i);
    }

    private static void sendEnd()
    {
        // Queues a type-7 command, which flushCommands handles by stopping every channel.
        pushSlot(7, 63, 0, 0);
    }

    /**
     * Writes slot 1 and raises its edge flag only on a real change; repeating the current value
     * leaves buttonEdge[1] alone. The argument is not range-checked.
     */
    private static void setSlot(int i)
    {
        if (buttonHeld[1] != i)
        {
            buttonHeld[1] = i;
            buttonEdge[1] = true;
        }
    }

    /*
     * Manages a sound sample table read from the "/audio" resource and two playback channels. It also
     * keeps a fixed-size queue of packed 32-bit command records and routes drawing, touch and
     * audio-state calls to helpers chosen by the current screenId. loadSampleTable parses the entry
     * headers once; advanceSampleLoad is then called repeatedly to pull one entry's bytes per call
     * from audioStream into cache, sharing one buffer between entries that point at the same source.
     * triggerChannel and stopChannelsForSlot talk through records built by packSlot, with colorTable2
     * remembering the sound id last recorded for each cue. Text screens and item lists are looked up
     * through readPackedValue and filled by updateLabelText and buildMenuItems.
     */

    static final boolean isSoundOn() {
        return actorFlags[1];
    }

    /**
     * Only the list screens registered in initLookupTables get drawn, with style 2 for 2, 5, 28
     * and 32, style 0 for 9 and 59, and style 1 for 22, which matches the LIST, OPTIONS and CHOICE
     * theme groups used there; every other screen draws nothing.
     */
    public final void dispatchEvent(Painter painter, int x, int y, int width, Object label, boolean centered) {
        switch (screenId) {
            case 2:
                drawItem(painter, 2, x, y, width, (String) label, centered);
                return;
            case 5:
                drawItem(painter, 2, x, y, width, (String) label, centered);
                return;
            case 9:
                drawItem(painter, 0, x, y, width, (String) label, centered);
                return;
            case 22:
                drawItem(painter, 1, x, y, width, (String) label, centered);
                return;
            case 28:
                drawItem(painter, 2, x, y, width, (String) label, centered);
                return;
            case 32:
                drawItem(painter, 2, x, y, width, (String) label, centered);
                return;
            case 59:
                drawItem(painter, 0, x, y, width, (String) label, centered);
                return;
            default:
                return;
        }
    }

    private static final void setSoundFlag(boolean value, int reserved) {
        // Acts only on a real change, so repeated calls with the same value do not restart or halt
        // channels again.
        if (value != actorFlags[1]) {
            actorFlags[1] = value;
            // Turning sound on resumes only channels whose current sound has type 1, and records
            // that in buttonEdge[1]; turning it off halts those same channels and clears the flag.
            if (value) {
                for (int x = 0; x < 2; x++) {
                    if (layers2[x] != null && layers2[x].getGrid() != null && (layers2[x].getGrid()).tileWidth == 1) {
                        layers2[x].resume();
                        buttonEdge[1] = true;
                    }
                }
                return;
            }
            for (int x = 0; x < 2; x++) {
                if (layers2[x] != null && layers2[x].getGrid() != null && (layers2[x].getGrid()).tileWidth == 1) {
                    layers2[x].setPaused(true);
                    buttonEdge[1] = false;
                }
            }
        }
    }

    static void initLookupTables() {
        // Text styles 0 to 6 are set up here, then each list screen id gets the theme that
        // dispatchEvent later selects for it by the same id.
        setupTextView(0, Theme.TEXT_PRIMARY, Theme.TEXT_SECONDARY, Theme.TEXT_TERTIARY, 13);
        setupTextView(1, Theme.TITLE_PRIMARY, Theme.TEXT_SECONDARY, Theme.TITLE_TERTIARY, 13);
        setupTextView(2, Theme.INFO_PRIMARY, Theme.INFO_SECONDARY, Theme.INFO_TERTIARY, 13);
        setupTextView(3, Theme.DIALOG_PRIMARY, Theme.DIALOG_SECONDARY, Theme.DIALOG_TERTIARY, 13);
        setupTextView(4, Theme.TEXT_PRIMARY, Theme.TEXT_SECONDARY, Theme.TEXT_TERTIARY, 13);
        setupTextView(5, Theme.DIALOG_PRIMARY, Theme.DIALOG_SECONDARY, Theme.DIALOG_TERTIARY, 13);
        setupTextView(6, Theme.NOTICE_PRIMARY, Theme.TEXT_SECONDARY, Theme.TEXT_TERTIARY, 13);
        setupListView(2, Theme.LIST_PRIMARY, Theme.LIST_SECONDARY, Theme.LIST_TERTIARY);
        setupListView(5, Theme.LIST_PRIMARY, Theme.LIST_SECONDARY, Theme.LIST_TERTIARY);
        setupListView(9, Theme.OPTIONS_PRIMARY, Theme.OPTIONS_SECONDARY, Theme.OPTIONS_TERTIARY);
        setupListView(22, Theme.CHOICE_PRIMARY, Theme.CHOICE_SECONDARY, Theme.CHOICE_TERTIARY);
        setupListView(28, Theme.LIST_PRIMARY, Theme.LIST_SECONDARY, Theme.LIST_TERTIARY);
        setupListView(32, Theme.LIST_PRIMARY, Theme.LIST_SECONDARY, Theme.LIST_TERTIARY);
        setupListView(59, Theme.OPTIONS_PRIMARY, Theme.OPTIONS_SECONDARY, Theme.OPTIONS_TERTIARY);
    }

    private static final void clearSlots(int count, int type, int index) {
        // Scans only the first count entries; -1 for type or index acts as a wildcard, so
        // clearSlots(queueSize, -1, -1) zeroes every queued record.
        for (int x = 0; x < count; x++) {
            if (type == -1 || ((charOffsets[x] & 0xf0000000) >> 28) == type) {
                if (index == -1 || ((charOffsets[x] & 0xfc00000) >> 22) == index) {
                    charOffsets[x] = 0;
                }
            }
        }
    }

    // Packs type (bits 28-31), value (bits 22-27), index (bits 15-21) and flag (low bits) into one int.
    private static final int packSlot(int type, int value, int index, int flag) {
        // Nothing is masked, so each argument must fit its field (type 4 bits, value 6, index 7)
        // or it spills into the next one; for example packSlot(5, 63, 0, 0) = 0x50000000 |
        // 0x0FC00000 = 0x5FC00000.
        return (type << 28) | (value << 22) | (index << 15) | flag;
    }

    private static final void pushSlot(int type, int value, int index, int flag) {
        int v = packSlot(type, value, index, flag);
        // When the 16 slots are full the new record is dropped silently; the caller gets no
        // signal.
        if (queueSize < QUEUE_CAP) {
            charOffsets[queueSize++] = v;
        }
    }

    private static final void stopAllChannels() {
        for (int x = 0; x < 2; x++) {
            if (layers2[x] != null && layers2[x].isReady(true)) {
                layers2[x].stop();
            }
        }
        // Only cue 1's record is cleared here, even though every playing channel is stopped.
        slotGrids[1] = -1;
    }

    private static final void stopChannelsForSlot(int slot) {
        // Reverses packSlot: value bits give the sound id and the type field minus 4 gives the
        // sound type; e.g. 0x5FC00000 decodes to id 63 and type 1.
        int index = (slot & 0xfc00000) >> 22;
        int type = ((slot & 0xf0000000) >> 28) - 4;
        for (int x = 0; x < 2; x++) {
            if (layers2[x] != null && layers2[x].isReady(true)) {
                if ((layers2[x].getGrid()).tileWidth == type) {
                    // Id 63 matches any sound of the decoded type, so a record from triggerChannel
                    // stops every playing sound of that type.
                    if (index == 63 || (layers2[x].getGrid()).columns == index) {
                        layers2[x].stop();
                    }
                }
            }
        }
        // Type 0 has no cue entry to reset, so colorTable2 is touched only for other types.
        if (type != 0) {
            slotGrids[type] = -1;
        }
    }

    private static void loadSampleTable() {
        // Runs once; audioLoaded is set even after a failure, so a bad resource is never parsed
        // again and the remaining cells stay null.
        if (!audioLoaded) {
            try {
                InputStream s = getResourceStream("/audio");
                DataInputStream d = new DataInputStream(s);
                // Three header bytes are skipped and the entry count follows, which is why the
                // byte counter starts at 4.
                d.skipBytes(3);
                int count = d.readUnsignedByte();
                int usedBytes = 4;
                for (int x = 0; x < count; x++) {
                    // Each entry starts with a one-byte presence flag; a present entry then has
                    // six one-byte fields, so pos points at its length word. For example the first
                    // entry goes 4 → 5 → 11, and with 100 data bytes the next entry starts at 11 +
                    // 4 + 100 = 115.
                    usedBytes++;
                    if (d.readBoolean()) {
                        boolean d2 = d.readBoolean();
                        int d3 = d.readUnsignedByte();
                        int d4 = d.readUnsignedByte();
                        int d5 = d.readUnsignedByte();
                        boolean d6 = d.readBoolean();
                        byte d7 = d.readByte();
                        usedBytes += 6;
                        // An entry with a source of -1 carries its own data; otherwise it shares another entry's data.
                        int slot = (d7 == -1) ? x : d7;
                        int pos = usedBytes;
                        if (slot != x) {
                            // A shared entry reuses its source's offset, so the source must be an
                            // earlier entry that has already been parsed into cells.
                            pos = (cells[slot]).offset;
                        }
                        cells[x] = new TileGrid(x, d3, d4, d5, d2, d6, slot, pos);
                        // Only entries that own their data have a length word and payload in the
                        // stream; shared entries add nothing after their header.
                        if (d7 == -1) {
                            int dataSize = d.readInt();
                            d.skipBytes(dataSize);
                            usedBytes += dataSize + 4;
                        }
                    }
                }
                d.close();
                for (int x = 0; x < 2; x++) {
                    layers2[x] = new SoundChannel();
                }
            } catch (Exception e) { }
            audioLoaded = true;
        }
    }

    private static boolean hasSample(int slot) {
        // An entry counts as present only if its header was parsed and its packed value passes
        // andMaskWith against activeKey.
        if (!(cells[slot] == null) && andMaskWith(readPackedValue(7, slot, 0), contentKey)) {
            return true;
        }
        return false;
    }

    private static final byte[] readSampleData(TileGrid sound) {
        try {
            // audioStream only moves forward, so samples must be requested in rising offset order,
            // which advanceSampleLoad keeps by walking ids upward. Example: offset 11 with a
            // 100-byte payload leaves streamPos at 115.
            audioStream.skipBytes(sound.offset - stringStreamPos);
            int l1 = audioStream.readInt();
            byte[] buffer = new byte[l1];
            readFullyInto(audioStream, buffer, 0, l1);
            stringStreamPos = sound.offset + 4 + l1;
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    private static final boolean matchesSlot(int slot, int index) {
        // True for a later entry that still needs bytes and names the given entry as its data
        // source.
        if (cache[index] == null && !(cells[index] == null)
                && (cells[index]).padX == slot) {
            return true;
        }
        return false;
    }

    // Loads one sample entry per call; returns true once all 46 entries have been processed.
    private static boolean advanceSampleLoad() {
        // Each call handles exactly one cursor value, so loading can be spread over many frames;
        // calls after completion only take the final branch and return true again.
        if (chunkIndex < 46) {
            boolean hasData = hasSample(chunkIndex);
            boolean needLoad = ((cache[chunkIndex] == null) && hasData);
            boolean aliasCopy = false;
            int old = chunkIndex;
            // Looks ahead for any uncached later entry that shares this entry's data, so the bytes
            // can be handed out now, while the stream is positioned at them.
            for (int x = old + 1; x < 46; x++) {
                if (matchesSlot(old, x)) {
                    aliasCopy = true;
                    break;
                }
            }
            if (needLoad || aliasCopy) {
                Object data = null;
                // Bytes are read even for an entry that fails hasSample when a later entry needs
                // them; an already cached array is reused instead of reading again.
                if (needLoad || (aliasCopy && (cache[chunkIndex] == null))) {
                    data = readSampleData(cells[chunkIndex]);
                } else {
                    data = cache[chunkIndex];
                }
                if (needLoad) {
                    cache[chunkIndex] = data;
                }
                if (aliasCopy) {
                    // Every uncached alias gets the same array reference, so aliases are never
                    // read from the stream themselves, whose position has already passed their
                    // shared offset.
                    for (int x = chunkIndex + 1; x < 46; x++) {
                        if (matchesSlot(chunkIndex, x)) {
                            cache[x] = data;
                        }
                    }
                }
            }
            // loadedCount counts entries that pass hasSample, whether or not their bytes were read
            // on this call.
            if (hasData) {
                loadedCount++;
            }
            chunkIndex++;
        }
        if (chunkIndex == 46) {
            // The stream is closed and cleared once all 46 entries are done; any close error is
            // ignored.
            if (audioStream != null) {
                try {
                    audioStream.close();
                } catch (Exception e) { }
                audioStream = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first channel that is currently playing the sound with this id, or null if no
     * channel is.
     */
    private static final SoundChannel findChannel(int group) {
        for (int x = 0; x < 2; x++) {
            SoundChannel channel = layers2[x];
            if (!(channel == null)) {
                if (!(channel.getGrid() == null)) {
                    if ((channel.getGrid()).columns == group && channel.isReady(true)) {
                        return channel;
                    }
                }
            }
        }
        return null;
    }

    static final void triggerChannel(int cue) {
        // Only cues 1 and 2 are handled; any other cue, an empty cue record, a missing sample or a
        // sound not playing right now all return without queuing anything.
        if (cue != 1 && cue != 2) {
            return;
        }
        int index = slotGrids[cue];
        if (index == -1) {
            return;
        }
        TileGrid sound = cells[index];
        if (sound == null) {
            return;
        }
        SoundChannel channel = findChannel(index);
        if (channel == null) {
            return;
        }
        int x = channel.getPosition();
        // Queues a stop record of type cue + 4 with wildcard id 63, which stopChannelsForSlot
        // decodes back to sound type cue. For cue 2 that is packSlot(6, 63, 0, 0) = 0x6FC00000.
        pushSlot(cue + 4, 63, 0, 0);
        if (sound.flipX) {
            // For a looping sound, a second record of type cue + 1 keeps the sound id and the play
            // position, which lands in the 7-bit index field.
            pushSlot(cue + 1, index, x, 0);
        }
    }

    private static boolean isAnyChannelActive() {
        // True if at least one of the two channels exists and is playing.
        for (int x = 0; x < 2; x++) {
            if (!(layers2[x] == null) && layers2[x].isReady(true)) {
                return true;
            }
        }
        return false;
    }

    public final int dispatchEventValue(int x, int y, int width, Object label, boolean centered) {
        // Uses the same screen-to-style mapping as dispatchEvent; the label is first fitted to
        // width by formatLabel, and onScreenTouchDown's result is returned, with 0 for screens
        // that have no list.
        switch (screenId) {
            case 2:
                return onScreenTouchDown(2, y, formatLabel(width, (String) label, centered), centered);
            case 5:
                return onScreenTouchDown(2, y, formatLabel(width, (String) label, centered), centered);
            case 9:
                return onScreenTouchDown(0, y, formatLabel(width, (String) label, centered), centered);
            case 22:
                return onScreenTouchDown(1, y, formatLabel(width, (String) label, centered), centered);
            case 28:
                return onScreenTouchDown(2, y, formatLabel(width, (String) label, centered), centered);
            case 32:
                return onScreenTouchDown(2, y, formatLabel(width, (String) label, centered), centered);
            case 59:
                return onScreenTouchDown(0, y, formatLabel(width, (String) label, centered), centered);
            default:
                return 0;
        }
    }

    public static void drawDownArrow(Painter painter, boolean value, boolean muted) {
        // Screen 1 draws icon 4 unless muted; screens 24, 29, 34 and 56 go to setAudioOff, 41, 42
        // and 44 to setQuietOff, and the rest of the listed screens to setAudibleOff; unlisted
        // screens do nothing.
        switch (screenId) {
            case 1:
                if (!muted) {
                    applyOption(4, value);
                }
                return;
            case 6:
                setAudibleOff(value, muted);
                return;
            case 7:
                setAudibleOff(value, muted);
                return;
            case 8:
                setAudibleOff(value, muted);
                return;
            case 12:
                setAudibleOff(value, muted);
                return;
            case 14:
                setAudibleOff(value, muted);
                return;
            case 19:
                setAudibleOff(value, muted);
                return;
            case 24:
                setAudioOff(value, muted);
                return;
            case 29:
                setAudioOff(value, muted);
                return;
            case 34:
                setAudioOff(value, muted);
                return;
            case 37:
                setAudibleOff(value, muted);
                return;
            case 38:
                setAudibleOff(value, muted);
                return;
            case 41:
                setQuietOff(value, muted);
                return;
            case 42:
                setQuietOff(value, muted);
                return;
            case 44:
                setQuietOff(value, muted);
                return;
            case 50:
                setAudibleOff(value, muted);
                return;
            case 52:
                setAudibleOff(value, muted);
                return;
            case 54:
                setAudibleOff(value, muted);
                return;
            case 55:
                setAudibleOff(value, muted);
                return;
            case 56:
                setAudioOff(value, muted);
                return;
            case 61:
                setAudibleOff(value, muted);
                return;
            default:
                return;
        }
    }

    public static void drawUpArrow(Painter painter, boolean value, boolean muted) {
        // Same screen groups as setAudioState, but with the clearing helpers: icon 1 for screen 1,
        // setMutedOff, setSilentOff and setPlayingOff.
        switch (screenId) {
            case 1:
                if (!muted) {
                    applyOption(1, value);
                }
                return;
            case 6:
                setPlayingOff(value, muted);
                return;
            case 7:
                setPlayingOff(value, muted);
                return;
            case 8:
                setPlayingOff(value, muted);
                return;
            case 12:
                setPlayingOff(value, muted);
                return;
            case 14:
                setPlayingOff(value, muted);
                return;
            case 19:
                setPlayingOff(value, muted);
                return;
            case 24:
                setMutedOff(value, muted);
                return;
            case 29:
                setMutedOff(value, muted);
                return;
            case 34:
                setMutedOff(value, muted);
                return;
            case 37:
                setPlayingOff(value, muted);
                return;
            case 38:
                setPlayingOff(value, muted);
                return;
            case 41:
                setSilentOff(value, muted);
                return;
            case 42:
                setSilentOff(value, muted);
                return;
            case 44:
                setSilentOff(value, muted);
                return;
            case 50:
                setPlayingOff(value, muted);
                return;
            case 52:
                setPlayingOff(value, muted);
                return;
            case 54:
                setPlayingOff(value, muted);
                return;
            case 55:
                setPlayingOff(value, muted);
                return;
            case 56:
                setMutedOff(value, muted);
                return;
            case 61:
                setPlayingOff(value, muted);
                return;
            default:
                return;
        }
    }

    private static ScrollText createBlankPanel() {
        // Returns a new empty panel on every call; nothing is cached.
        return new ScrollText(0);
    }

    private static boolean isAnySoundFlagSet() {
        if ((actorFlags[1])
                || (actorFlags[2])
                || (actorFlags[0])) {
            return true;
        }
        return false;
    }

    static final ScrollText getCurrentScreen() {
        // The packed screen record keeps the kind in its low byte (1 for a text screen), the index
        // into screens in the next byte, and a string id in the third byte. For example 0x00030201
        // gives screens[2], and updateLabelText uses string 3.
        int c1 = readPackedValue(0, screenId, 2);
        if ((c1 & 0xff) != 1) {
            return null;
        }
        return screens[(c1 >> 8) & 0xff];
    }

    static final void updateLabelText() {
        // Callers must be on a text screen: otherwise getCurrentScreen returns null and setText at
        // the end is called on null.
        ScrollText tv = getCurrentScreen();
        ScrollText currentView = tv;
        currentScreen = tv;
        int sid = (readPackedValue(0, screenId, 2) >> 16) & 0xff;
        String s = null;
        // A nonzero string id in the screen record wins; only a zero id falls through to the
        // per-screen cases below.
        if (sid == 0) {
            switch (screenId) {
                case 1:
                    switch (pageIndex) {
                        case 0:
                            // Direction 0 fills markers 0 and 1 of string 2 with the version and
                            // name properties, or "Not available" when a property is null; other
                            // directions map straight to string direction + 2, so direction 1
                            // shows string 3.
                            beginText(getString(2));
                            String v = getProperty("MIDlet-Version");
                            if (v == null) {
                                v = "Not available";
                            }
                            replaceMarker(textBuffer, 0, v);
                            v = getProperty("MIDlet-Name");
                            if (v == null) {
                                v = "Not available";
                            }
                            replaceMarker(textBuffer, 1, v);
                            s = textBuffer.toString();
                            break;
                        default:
                            s = getString(pageIndex + 2);
                            break;
                    }
                    break;
                case 6:
                    s = backLabel;
                    break;
                case 7:
                    s = (!isReady()) ? appTitle : gameUrl;
                    break;
                case 8:
                    s = gameCredits;
                    break;
                case 12:
                    s = getString(62);
                    break;
                case 14:
                    s = getString(61);
                    break;
                case 19:
                    s = getString(59);
                    break;
                case 24:
                    s = buildRankText(0, engine.getPendingResult());
                    break;
                case 29:
                    // The string depends on gameMode, so mode 1 shows string 75.
                    s = getString(74 + gameMode);
                    break;
                case 34:
                    s = buildRankText(pageIndex, -1);
                    break;
                case 56:
                    // Only the listed bonusScore values have text; any other value leaves s null,
                    // which is then passed to setText.
                    switch (bonusScore) {
                        case 1:
                            s = getString(129);
                            break;
                        case 7:
                            s = getString(-1);
                            break;
                        case 9:
                            s = getString(130);
                            break;
                        case 13:
                            s = getString(132);
                            break;
                        case 15:
                            s = getString(131);
                            break;
                        case 21:
                            s = getString(133);
                            break;
                        case 24:
                            s = getString(135);
                            break;
                        case 25:
                            s = getString(136);
                            break;
                        case 30:
                            s = getString(134);
                            break;
                        case 31:
                            s = getString(137);
                            break;
                        default:
                            s = null;
                            break;
                    }
                    break;
                case 61:
                    s = getString(139);
                    break;
                default:
                    s = null;
                    break;
            }
        } else {
            s = getString(sid);
        }
        currentView.setText(s);
    }

    static final void buildMenuItems() {
        ItemList l1 = screens2[screenId];
        Scrollable currentScreen = l1;
        AppTHQDash.currentScreen2 = l1;
        // Switching screens always resets the selection to the first entry, even when the list
        // contents are kept.
        l1.setSelectedIndex(0);
        switch (screenId) {
            case 22:
                {
                    // The fixed choice lists are filled only while empty, so later visits keep the
                    // same entries (strings 66 and 67 here, 71 to 73 for screen 28).
                    if (currentScreen2.count == 0) {
                        for (int x = 0; x < 2; x++) {
                            currentScreen2.addEntry(x, 0, -128, getString(x + 66));
                        }
                    }
                    break;
                }
            case 28:
                if (currentScreen2.count == 0) {
                    for (int x = 0; x < 3; x++) {
                        currentScreen2.addEntry(x, 0, -128, getString(x + 71));
                    }
                }
                break;
            case 32:
                instance.loadLanguages();
                break;
            case 59:
                instance.loadLanguages();
                break;
            default:
                if ((!(currentScreen2 == null))) {
                    // Mask-driven screens are rebuilt from scratch on every call, and the list
                    // positions are numbered 0, 1, 2 … with no gaps, even when the entry ids skip.
                    currentScreen2.clear();
                    int count = 0;
                    // Each screen has an 8-byte mask; every set bit selects one of 64 menu entries.
                    byte[] parts = g_key_mappings[screenId];
                    for (int block = 0; block < 8; block++) {
                        byte cur = parts[block];
                        // The entry id is block × 8 + bit, so a mask byte 0x05 at block 2 selects
                        // ids 16 and 18.
                        int id = block << 3;
                        for (int bit = 0; bit < 8; bit++) {
                            if ((cur & (1 << bit)) != 0) {
                                int item = readPackedValue(1, id, 0);
                                // Entries whose packed value is below 5 are never shown; a value
                                // of exactly 5 is shown only when checkCondition passes, and
                                // higher values are shown either way, with state item − 5 when the
                                // condition fails.
                                if (item >= 5) {
                                    if (checkCondition(lookupSlotValue(id) & 0xff)) {
                                        currentScreen2.addEntry(count++, 0, id, getText(id));
                                    } else if (item > 5) {
                                        currentScreen2.addEntry(count++, item - 5, id, getText(id));
                                    }
                                }
                            }
                            // The id advances for every bit, set or not, so it stays aligned with
                            // the bit position.
                            id++;
                        }
                    }
                }
                break;
        }
    }

    /*
     * Drives a MIDlet game: it keeps the run/pause state, the per-frame update and paint loop, the
     * splash sequence and the shared screen registries as static state. paintFrame is the centre of
     * the code. It holds the shared lock, runs fixed 67 ms update steps through flushCommands, then
     * draws the view chosen by screenId, then lays the activeScreen and message overlays on top.
     * pauseState and startTimer move gameState between 1 (running) and 2 (paused), and each time they
     * stop or restart the clock, the repeating TickTask and the two layers. pauseApp, pauseGame,
     * requestRedraw and paintFrame all synchronize on the same lock, so state changes never interleave
     * with a paint.
     */

    /**
     * Initialises the screen with the three packed values and a fixed 13, then stores it in slot i
     * so updateScrollText can find it later. The mode argument is not passed on.
     */
    private static void setEffect(ScrollText screen, int i, long first, long second, long third, int mode) {
        screen.initStatus(first, second, third, 13);
        screens[i] = screen;
    }

    /**
     * Re-initialises a registered screen with new values; a slot never registered is null and is
     * skipped.
     */
    private static void setupTextView(int i, long first, long second, long third, int mode) {
        ScrollText screen = screens[i];
        if (screen != null) {
            screen.initStatus(first, second, third, 13);
        }
    }

    /**
     * Restores the list from the three values, sets its topValue to -128 and stores it in slot i.
     * Only registration sets topValue; updateItemList leaves it alone.
     */
    private static void setSprite(ItemList sprite, int i, long first, long second, long third) {
        sprite.restoreState(first, second, third);
        sprite.topValue = -128;
        screens2[i] = sprite;
    }

    /**
     * Restores the state of a registered list; empty slots are skipped, and topValue keeps
     * whatever it already holds.
     */
    private static void setupListView(int i, long first, long second, long third) {
        ItemList sprite = screens2[i];
        if (sprite != null) {
            sprite.restoreState(first, second, third);
        }
    }

    /**
     * Loads the image for splashIndex 0, 1 or 2; any other index leaves splashImage as it was.
     */
    private void loadSplashImage() {
        switch (splashIndex) {
            case 0:
                splashImage = Painter.loadImage("/splash-thq.png");
                break;
            case 1:
                splashImage = Painter.loadImage("/splash-uni.png");
                break;
            case 2:
                splashImage = Painter.loadImage("/splash-game.png");
                break;
            default:
                break;
        }
        // The timer restarts even for an unknown index; the splash case of paintFrame measures
        // each image's 2000 ms from this moment.
        splashStartTime = clock.getElapsed();
    }

    /**
     * Drops the reference to the current splash image for indices 0 to 2, so it can be freed
     * before the next one loads.
     */
    private void unloadSplashImage() {
        switch (splashIndex) {
            case 0:
                splashImage = null;
                return;
            case 1:
                splashImage = null;
                return;
            case 2:
                splashImage = null;
                return;
            default:
                return;
        }
    }

    /**
     * The platform pause callback. It takes the lock so the pause cannot land in the middle of a
     * paint.
     */
    protected void pauseApp() {
        synchronized (lock) {
            pauseState();
        }
    }

    /**
     * Asks the canvas to paint and marks the next painted frame as a full redraw; both happen
     * inside the lock that paintFrame holds.
     */
    static final void onShow() {
        synchronized (lock) {
            gameCanvas.render();
            needsRedraw = true;
        }
    }

    /**
     * Pause entry for game code, with the same locked pauseState path as pauseApp.
     */
    static final void onHide() {
        synchronized (lock) {
            pauseState();
        }
    }

    /**
     * Called once per canvas paint with the target size. While paused it only draws the status
     * panel. Otherwise it advances the game in 67 ms steps, draws the view for screenId, runs any
     * pending action, and finally draws the activeScreen and message overlays over everything.
     */
    static final void paintFrame(Painter g, int width, int height) {
        synchronized (lock) {
            // While paused no update step runs; only the status panel is drawn.
            if (isPaused()) {
                bindGraphics(g);
                drawStatus(g);
                finishFrame();
            } else {
                int l_screenW = width;
                int l_screenH = height;
                Painter l_g = g;
                Painter l_g2 = g;
                int l_height2 = height;
                int l_width2 = width;
                long newTime = Stopwatch.now();
                // On the first timed frame the previous time is set 67 ms back, so the first delta
                // is exactly one step.
                if (lastFrameTime == -1) {
                    lastFrameTime = newTime - 67;
                }
                int delta = (int) (newTime - lastFrameTime);
                lastFrameTime = newTime;
                // A gap longer than 268 ms is treated as a single 67 ms step, so after a long
                // stall the game does not run a burst of catch-up steps. For example, a delta of
                // 500 becomes 67.
                if (delta > 268) {
                    delta = 67;
                }
                if (!isPaused()) {
                    // Fixed 67 ms update steps; catch up on missed steps when enabled
                    if (startupComplete && !isLoading()) {
                        // Worked example: a delta of 150 on an empty accumulator runs two steps
                        // (134 ms) and leaves 16 ms for the next frame. The loop also stops as
                        // soon as loading begins.
                        frameAccumulator += delta;
                        while (frameAccumulator >= 67 && !isLoading()) {
                            flushCommands();
                            updateTicks += 67;
                            frameAccumulator -= 67;
                        }
                    } else {
                        // Exactly one step per frame, and the accumulator is cleared so no backlog
                        // builds up for the time when catch-up is switched on.
                        flushCommands();
                        updateTicks += 67;
                        frameAccumulator = 0;
                    }
                }
                Painter l_g3 = l_g2;
                int l_screenH2 = l_height2;
                // Resets the clip to the whole screen before drawing, since the branches below
                // push and restore their own regions.
                l_g3.setClip(0, 0, l_width2, l_screenH2);
                Painter g2 = l_g3;
                frameTime = clock.getElapsed();
                // Takes the pending redraw request for this frame and clears it, so a request made
                // during this paint marks the next frame instead.
                redrawThisFrame = needsRedraw;
                needsRedraw = false;
                bindGraphics(g2);
                // Every branch draws through the static graphics painter bound just above.
                switch (screenId) {
                    case 1:
                        drawPageIndicator(currentLayout(), getString(103), getString(0 + pageIndex), pageIndex, 2);
                        break;
                    case 2:
                        showHint(currentLayout(), getString(38));
                        break;
                    case 3:
                        redrawIfVisible();
                        break;
                    case 4:
                        redrawIfVisible();
                        break;
                    case 5:
                        showHint(1, getString(95));
                        break;
                    case 6:
                        showToggle(menuSelection, null, false);
                        break;
                    case 7:
                        showDialog(menuSelection, null);
                        break;
                    case 8:
                        showToggle(menuSelection, null, false);
                        break;
                    case 9:
                        showScreen(0, null);
                        drawTabs(0, 0, 0);
                        checkScore(0);
                        if (demoMode) {
                            int labelX = graphics.getWidth() - 2;
                            graphics.drawText(1, getString(58), labelX, 0, 24);
                        }
                        break;
                    case 10:
                        int tabIdx = -1;
                        long fadeMask = 0L;
                        int ti = 0;
                        // Scans the low four bits of fadeMask for the first set bit. With fadeMask
                        // at 0 nothing matches, tabIdx stays -1 and the string index below is 52 -
                        // 1 = 51.
                        while (true) {
                            if (ti >= 4) {
                                break;
                            }
                            boolean bitSet = (fadeMask & 1L << ti) != 0L;
                            if (bitSet) {
                                tabIdx = ti;
                                break;
                            }
                            ti++;
                        }
                        showNotice(1, getString(52 + tabIdx));
                        break;
                    case 11:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 12:
                        showScreen(7, getString(58));
                        showMenuForKey(7, false);
                        checkScore(7);
                        break;
                    case 13:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 14:
                        showScreen(7, getString(58));
                        showMenuForKey(7, false);
                        checkScore(7);
                        break;
                    case 15:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 16:
                        clearSelection(1);
                        break;
                    case 17:
                        overlayActive = true;
                        showBusy(1, null);
                        overlayActive = false;
                        break;
                    case 18:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 19:
                        showScreen(7, getString(58));
                        showMenuForKey(7, false);
                        checkScore(7);
                        break;
                    case 20:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 21:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 22:
                        showScreen(0, getString(37));
                        drawTabs(0, 1, 0);
                        checkScore(0);
                        break;
                    case 23:
                        showBusy(1, null);
                        break;
                    case 24:
                        overlayActive = true;
                        setupScreen(1);
                        drawTitle(getString(78), 1);
                        drawWidget(1, Assets.frameImage);
                        checkScore(1);
                        overlayActive = false;
                        break;
                    case 25:
                        showBusy(1, null);
                        break;
                    case 26:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 27:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 28:
                        showHint(currentLayout(), getString(42));
                        break;
                    case 29:
                        showNotice(currentLayout(), getString(102));
                        break;
                    case 30:
                        showScreen(0, null);
                        break;
                    case 31:
                        showNotice(11, null);
                        break;
                    case 32:
                        showHint(0, getString(44));
                        break;
                    case 33:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 34:
                        showNotice(currentLayout(), getString(78));
                        break;
                    case 35:
                        int entryMode = 1;
                        Painter g3 = graphics;
                        overlayActive = true;
                        if (entryMode == 12) {
                            Painter sparkleGfx = graphics;
                            sparkleGfx.getWidth();
                            sparkleGfx.getHeight();
                            int elapsed = clock.getElapsed();
                            sparkleGfx.fillBackground(5066964);
                            if (elapsed > 0) {
                                int phase = elapsed >> 3;
                                int stage = 14050 + (phase >> 8);
                                sparkleStage = stage;
                                int areaW = sparkleGfx.getWidth();
                                int areaH = sparkleGfx.getHeight();
                                int strength;
                                if ((strength = ((phase & 0xff) << 3) - (nextRandom() >> 3 & 0x3ff)) > 0 && strength <= 1024) {
                                    if (peakStage < stage) {
                                        peakStage = stage;
                                    }
                                    drawSparkle(sparkleGfx, (nextRandom() >> 3) % (areaW - 72) + 36,
                                            (nextRandom() >> 3) % (areaH - 72) + 36, 72, nextRandom() >> 4 & 3, strength);
                                }
                                if (phase > 128) {
                                    phase += 128;
                                    int highStage = 1159772 + (phase >> 8);
                                    sparkleStage = highStage;
                                    int highStrength;
                                    if ((highStrength = ((phase & 0xff) << 3) - (nextRandom() >> 3 & 0x3ff)) > 0
                                            && highStrength <= 1024) {
                                        if (peakStageHigh < highStage) {
                                            peakStageHigh = highStage;
                                        }
                                        drawSparkle(sparkleGfx, (nextRandom() >> 3) % (areaW - 72) + 36,
                                                (nextRandom() >> 3) % ((areaH >> 1) - 72) + 36, 72, nextRandom() >> 4 & 3,
                                                highStrength);
                                    }
                                }
                            }
                        } else {
                            drawBackdrop();
                        }
                        drawTitle(getString(79), entryMode);
                        drawPanel(Assets.frameImage, 0, 0, true);
                        g3.pushRegion(Assets.entryImage, 0, 0);
                        TextLayout.drawWrapped(graphics, 0, 0, Painter.getRegionWidth(), Painter.getRegionHeight(), 4,
                                getString(80), 3);
                        g3.popRegion();
                        g3.pushRegion(Assets.entryGridImage, 0, 0);
                        // Five-letter entry row, the selected cell gets a highlight and up/down markers
                        int regionW = Painter.getRegionWidth();
                        int centerX = regionW >> 1;
                        int centerY = Painter.getRegionHeight() >> 1;
                        int cellH = getFontHeight(1);
                        // Cells are square at most: the width is the smaller of a fifth of the
                        // region and the line height, so five cells always fit across.
                        int cellW = min(regionW / 5, cellH);
                        // Centres the row: half of the five cell widths is taken from the centre.
                        // For example, a region 200 wide with cells 30 wide starts at 100 - 75 =
                        // 25.
                        int x = centerX - cellW * 5 / 2;
                        int y = centerY - cellH / 2;
                        for (int i = 0; i < 5; i++) {
                            // The selected cell gets a filled background, a marker in a
                            // two-cell-high area above it and a second marker in a two-cell-high
                            // area below it.
                            if (i == charIndex) {
                                g3.pushClip(x, y, cellW, cellH, 1);
                                g3.fillBackground(8526345);
                                g3.popRegion();
                                g3.pushClip(x, y - (cellH << 1), cellW, cellH << 1, 1);
                                g3.drawFrameAt(0, cellW >> 1, cellH * 3 >> 1);
                                g3.popRegion();
                                g3.pushClip(x, y + cellH, cellW, cellH << 1, 1);
                                g3.drawFrameAt(1, cellW >> 1, cellH >> 1);
                                g3.popRegion();
                            }
                            textBuffer.setLength(0);
                            // Blank characters show as an underscore, so empty cells stay visible;
                            // each character is drawn upper-cased at the centre of its cell.
                            textBuffer.append(charBuffer[i] == ' ' ? '_' : charBuffer[i]);
                            String ch = textBuffer.toString();
                            g3.drawText(1, ch.toUpperCase(), x + (cellW >> 1), y + (cellH >> 1), 3);
                            x += cellW;
                        }
                        g3.popRegion();
                        checkScore(entryMode);
                        overlayActive = false;
                        break;
                    case 36:
                        drawPageIndicator(currentLayout(), getString(51), getString(-1 + pageIndex), pageIndex, 0);
                        break;
                    case 37:
                        showToggle(0, null, false);
                        break;
                    case 38:
                        showToggle(0, getString(38), false);
                        break;
                    case 39:
                        int spriteId = 3;
                        graphics.fillBackground(4565759);
                        if (!skipRequested) {
                            Painter g4 = graphics;
                            g4.pushRegion(Assets.splashRegion);
                            g4.drawImage(splashImage, Painter.getRegionWidth() >> 1, Painter.getRegionHeight() >> 1, 3);
                            g4.popRegion();
                            Painter titleGfx = graphics;
                            titleGfx.pushRegion(Assets.titleRegion);
                            titleGfx.drawStringAligned(3, getString(113), 17);
                            titleGfx.popRegion();
                            Painter g5 = graphics;
                            String textItem = getString(114);
                            int len = TextLayout.measureHeight(Assets.textBoxWidth, Assets.textBoxHeight, 3, textItem);
                            long proIdx1 = Assets.frameBoxRect;
                            long colIdx1 = Assets.textBoxRect;
                            // Grow both boxes when the text needs more height
                            if (len > Assets.textBoxHeight) {
                                // Both the frame box and the text box grow by the same overflow.
                                // For example, a text needing 55 in a box 40 high adds 15 to each
                                // box.
                                int diff = len - Assets.textBoxHeight;
                                colIdx1 = packRect(Assets.textBoxX, Assets.textBoxY, Assets.textBoxWidth,
                                        Assets.textBoxHeight + diff);
                                proIdx1 = packRect(Assets.frameBoxX, Assets.frameBoxY, Assets.frameBoxWidth,
                                        Assets.frameBoxHeight + diff);
                            }
                            // The text region is pushed inside the frame region, so it takes two
                            // restores to get back to the outer region.
                            g5.pushRegion(proIdx1);
                            g5.pushRegion(colIdx1);
                            g5.drawFormatted(0, 0, Painter.getRegionWidth(), Painter.getRegionHeight(), 3, textItem, 3);
                            g5.popRegion();
                            g5.popRegion();
                        }
                        checkScore(spriteId);
                        break;
                    case 40:
                        clearSelection(1);
                        break;
                    case 41:
                    case 42:
                        showToggle(1, getString(95), true);
                        break;
                    case 43:
                        clearSelection(1);
                        break;
                    case 44:
                        showToggle(1, getString(95), true);
                        break;
                    case 45:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 46:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 47:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 48:
                        drawProgressBar(11, null, null);
                        break;
                    case 49:
                        drawProgressBar(11, null, getString(97));
                        break;
                    case 50:
                        showDialog(11, getString(38));
                        break;
                    case 51:
                        drawProgressBar(11, null, getString(96));
                        break;
                    case 52:
                        showDialog(11, null);
                        break;
                    case 53:
                        drawProgressBar(11, null, getString(98));
                        break;
                    case 54:
                        showDialog(11, getString(100));
                        break;
                    case 55:
                        showToggle(0, null, false);
                        break;
                    case 56:
                        showNotice(1, null);
                        break;
                    case 57:
                        showScreen(0, null);
                        break;
                    case 58:
                        // Loading indicator: three blocks, one drawn full size in turn
                        setupScreen(0);
                        Painter g6 = graphics;
                        int ticks = animationTicks();
                        g6.pushRegion(Assets.loadingRegion);
                        int areaWidth = Painter.getRegionWidth();
                        int areaHeight = Painter.getRegionHeight();
                        int blockSize = areaHeight / 3;
                        int spacing = blockSize / 3;
                        // Three blocks and two gaps span 3*block + 2*spacing; starting half that
                        // width left of centre centres the row.
                        int startX = (areaWidth >> 1) - blockSize * 3 / 2 - spacing;
                        int startY = (areaHeight - blockSize) / 2;
                        g6.setColor(16777215);
                        // A 0..99 phase that rises with the animation ticks. It drops by 33 after
                        // each block, so the block where it lands in 1..33 is drawn full size and
                        // the others are drawn inset by spacing on each side.
                        int seed = (ticks >> 3) % 100;
                        for (int i2 = 0; i2 < 3; i2++) {
                            // Trace: seed 50 gives block 0 inset (50), block 1 full (17) and block
                            // 2 inset (-16). Seeds 1–33 light the first block, 34–66 the second
                            // and 67–99 the third; seed 0 lights none.
                            if (seed > 0 && seed <= 33) {
                                g6.fillRect(startX, startY, blockSize, blockSize);
                            } else {
                                g6.fillRect(startX + spacing, startY + spacing, blockSize - (spacing << 1),
                                        blockSize - (spacing << 1));
                            }
                            startX += blockSize + spacing;
                            seed -= 33;
                        }
                        g6.popRegion();
                        break;
                    case 59:
                        setupScreen(11);
                        drawTabs(10, 0, 0);
                        checkScore(0);
                        break;
                    case 60:
                        showScreen(0, null);
                        break;
                    case 61:
                        getCurrentScreen().setText("");
                        showToggle(0, null, false);
                        Painter g7 = graphics;
                        g7.pushRegion(Assets.helpImage, 0, 0);
                        g7.drawFormatted(0, 0, Painter.getClipWidth(), Painter.getClipHeight(), 4, getString(139), 3);
                        g7.popRegion();
                        break;
                    case 62:
                        showScreen(0, null);
                        break;
                    case 63:
                        showScreen(0, null);
                        break;
                    case 64:
                        boolean introFinished = false;
                        int alpha2 = 4565759;
                        switch (splashIndex) {
                            case 0:
                                // Every splash index uses the same 2000 ms span, counted from
                                // splashStartTime; the call returns true once that span has
                                // passed.
                                introFinished = tickSplash(2000, clock.getElapsed() - splashStartTime, alpha2);
                                break;
                            case 1:
                                introFinished = tickSplash(2000, clock.getElapsed() - splashStartTime, alpha2);
                                break;
                            case 2:
                                introFinished = tickSplash(2000, clock.getElapsed() - splashStartTime, alpha2);
                                break;
                        }
                        if (introFinished) {
                            // Moves to the next splash image: the old one is released first, and
                            // loading the new one resets splashStartTime for its own 2000 ms.
                            if (splashIndex < 2) {
                                instance.unloadSplashImage();
                                splashIndex++;
                                needsRedraw = true;
                                instance.loadSplashImage();
                                break;
                            } else if (!introDone) {
                                introDone = true;
                                updateLevelSlots();
                                needsRedraw = true;
                                break;
                            }
                        }
                        break;
                    case 65:
                        showScreen(0, null);
                        break;
                }
                // Closes the frame drawn by the switch before the pending action runs, so that
                // action works on a finished frame.
                finishFrame();
                redrawThisFrame = false;
                frameCounter++;
                // A pending action runs after drawing, once per painted frame, and may pause the
                // game.
                runPendingAction();
                // If the action just paused the game, the status panel is drawn over this frame at
                // once instead of waiting for the next paint.
                if (isPaused()) {
                    bindGraphics(g2);
                    drawStatus(g2);
                    finishFrame();
                }
            }
            int l_screenH3 = height;
            int l_screenW2 = width;
            Painter l_g4 = g;
            // The activeScreen overlay is painted in both the paused and the running case, over a
            // solid fill of the whole screen.
            if (activeScreen != null) {
                l_g4.setColor(6710886);
                l_g4.fillRect(0, 0, l_screenW2, l_screenH3);
                // Scrolls the overlay up by half a row height for each step of cursorPos.
                activeScreen.paint(l_g4, 0, -cursorPos * Screen.rowHeight / 2);
            }
            int l_screenH4 = height;
            int l_screenW3 = width;
            Painter l_g5 = g;
            // A null message means no message overlay; the method ends here.
            if (message == null) {
                return;
            }
            if (message.length() > 0) {
                Painter prevGfx = graphics;
                // The drawing helpers read the static graphics painter, so it is pointed at this
                // frame's painter for the message and put back afterwards.
                graphics = l_g5;
                l_g5.pushRegion(Assets.messageRegion);
                l_g5.fillBackground(16711680);
                int mainW = getMarginWidth(true);
                TextLayout.drawWrapped(l_g5, 0, 0, Painter.getRegionWidth(), Painter.getRegionHeight(), mainW, message, 20);
                l_g5.popRegion();
                graphics = prevGfx;
            } else {
                // An empty, non-null message draws only a filled top half of the screen and no
                // text.
                l_g5.setColor(65280);
                l_g5.fillRect(0, 0, l_screenW3, l_screenH4 >> 1);
            }
        }
    }

    /**
     * Draws the paused panel: the localized string 3 centred in the status region, then the pair
     * drawn with string 0. The static painter is swapped in for the call and restored at the end.
     */
    private static final void drawStatus(Painter g) {
        Painter prevGfx = graphics;
        graphics = g;
        AppTHQDash dash = instance;
        setupScreen(0);
        Painter gfx1 = graphics;
        gfx1.pushRegion(Assets.statusRegion);
        gfx1.fillBackground(3170918);
        int alpha1 = getMarginWidth(false);
        Sprite sprite;
        // With catch-up on and widgets slot 8 present and active, a fixed margin of 5 replaces the
        // computed margin width.
        if (startupComplete && (sprite = widgets[8]) != null && sprite.isActive()) {
            alpha1 = 5;
        }
        gfx1.drawStringAligned(alpha1, dash.getLocalizedString(3), 3);
        gfx1.popRegion();
        drawTextPair(10, dash.getLocalizedString(0), null, true);
        graphics = prevGfx;
    }

    /**
     * gameState 2 is the paused state set by pauseState; startTimer moves it back to 1.
     */
    private static boolean isPaused() {
        return gameState == 2;
    }

    /**
     * Resumes only from the paused state; in any other state it just clears the input bits. A true
     * force skips the render request, but needsRedraw is still set for the next paint.
     */
    private static void startTimer(boolean force) {
        // Clears action and key bits, so input held across the pause is not acted on after
        // resuming.
        actionBits = 0L;
        clearKeyBits();
        if (gameState == 2) {
            gameState = 1;
            clock.resume();
            instance.timerTask = new UpdateTask();
            TimerHolder service = instance.timerService;
            UpdateTask task = instance.timerTask;
            long delay = tickPeriod;
            long period = tickPeriod;
            // A new TickTask is made on each resume, because pauseState cancels the old one and
            // drops it; delay and period both equal tickPeriod.
            service.timer.schedule(task, delay, period);
            suspended = false;
            // Resumes the two layer slots; empty slots are skipped.
            for (int i = 0; i < 2; i++) {
                if (layers2[i] != null) {
                    layers2[i].resume();
                }
            }
            needsRedraw = true;
            if (!force) {
                gameCanvas.render();
            }
        }
    }

    /**
     * Stops the game if it is running: it clears input, pauses the layers and the clock, cancels
     * the tick task and asks for a repaint that draws the paused panel. Callers hold the lock.
     */
    private static void pauseState() {
        // Once the app is destroyed, pausing does nothing.
        if (destroyed) {
            return;
        }
        // Only a running game moves to paused, so pausing twice does not repeat the clock and
        // timer calls.
        if (gameState == 1) {
            gameState = 2;
            actionBits = 0L;
            clearKeyBits();
            suspended = true;
            for (int i = 0; i < 2; i++) {
                if (layers2[i] != null) {
                    layers2[i].setPaused(true);
                }
            }
            needsRedraw = true;
            // Pausing the clock keeps paused time out of clock.getElapsed, which the splash timing
            // and frameTime depend on.
            clock.pause();
            // Cancelling and clearing the task means no tick runs while paused, and startTimer
            // always schedules a fresh task.
            if (instance.timerTask != null) {
                instance.timerTask.cancel();
                instance.timerTask = null;
            }
            gameCanvas.render();
        }
    }

    /*
     * Runs the MIDlet lifecycle and a set of static helpers that the rest of the game shares.
     * startApp, guarded by gameState and the lock object, does one-time setup: it builds localized UI
     * strings and fonts, parses the styles and dbmeta resources out of recordBuffer into lookup
     * arrays, presets rows of g_key_mappings, then shows gameCanvas and starts the timer. destroyApp
     * takes the same lock, stops timing, and tears down only once startupComplete is set. While
     * currentMode is 1, advanceState moves bonusScore through a fixed step table, and stateFlags and
     * isTimedState read that step. The deadline field silences the flags while help text is pending.
     */

    /**
     * All work runs under lock. The clock and timer task are always stopped, even when teardown is
     * skipped. Nulling timerTask keeps a second call from cancelling it twice.
     */
    public void destroyApp(boolean unconditional) {
        synchronized (lock) {
            clock.pause();
            if (timerTask != null) { timerTask.cancel(); timerTask = null; }
            if (!startupComplete) {
                return;
            }
            closeGame();
            releaseResources();
            destroyed = true;
            // A non-null statusText is handed to platformRequest as the last teardown step, and
            // any exception it throws is swallowed so destruction still completes.
            if (statusText != null) {
                try {
                    ((MIDlet) instance).platformRequest(statusText);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void startApp() {
        synchronized (lock) {
            // Only the first call initializes; gameState changes immediately, so a re-entrant or
            // resumed startApp falls through without rebuilding anything.
            if (gameState == 0) {
                gameState = 2;
                instance = this;
                display  = Display.getDisplay(this);
                gameCanvas = new GameScreen();
                // Each entry holds five comma-separated translations of one label, in the same
                // language order across all six entries.
                uiStrings[0] = "Continue,Continuer,Continua,Weiter,Contin\u00faa";
                uiStrings[1] = "Select,Choisir,Seleziona,W\u00e4hlen,Selec.";
                uiStrings[2] = "Exit,Quitter,Esci,Beenden,Salir";
                uiStrings[3] = "Game suspended,Jeu interrompu,Gioco sospeso,Spiel unterbrochen,Partida suspendida";
                uiStrings[4] = "Loading,Chargement,Caricamento,Laden,Cargando";
                uiStrings[5] = "The game is not playable in this mode. Please rotate your display.,Le jeu ne fonctionne pas dans ce mode. Basculer l\'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota lo schermo per continuare.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.";
                Font sysFont = Font.getFont(0, 0, 0);
                fonts[6] = SystemFont.create(6, sysFont, 0);
                fonts[7] = SystemFont.create(6, sysFont, 16777215);
                readFile("styles");
                // Entry count at byte 3, then 8 data bytes and one flag byte per entry
                int q = 3;
                int n3 = recordBuffer[q++] & 0xFF;
                // Arrays are sized one entry larger than the count, leaving a zeroed spare slot at
                // the end. With a count of 2, styleData gets 24 bytes and styleFlags 3, entries
                // come from bytes 4 to 11 plus flag 12 and bytes 13 to 20 plus flag 21, and q ends
                // at 22.
                textStyles = new byte[(n3 + 1) << 3];
                styleFlags = new byte[n3 + 1];
                for (int k = 0; k < n3; k++) {
                    System.arraycopy(recordBuffer, q, textStyles, k << 3, 8);
                    q += 8;
                    styleFlags[k] = recordBuffer[q++];
                }
                timerService = new TimerHolder();
                readFile("/dbmeta");
                q = 3;
                // Both section counts are unsigned bytes read from offsets 3 and 4, so each is 0
                // to 255, and the per-section records begin at offset 5.
                firstSectionCount = recordBuffer[q++] & 0xFF;
                secondSectionCount = recordBuffer[q++] & 0xFF;
                int totalData = firstSectionCount + secondSectionCount;
                // Each section: [len][bytes...][16-bit info]
                fieldWidths = new byte[totalData][];
                recordCounts  = new short[totalData];
                for (int k = 0; k < totalData; k++) {
                    // Length is one unsigned byte, so a section holds at most 255 bytes; a zero
                    // length yields an empty array and the two info bytes follow immediately.
                    int secLen = recordBuffer[q++] & 0xFF;
                    byte[] sec = new byte[secLen];
                    for (int b = 0; b < secLen; b++) {
                        sec[b] = recordBuffer[q++];
                    }
                    fieldWidths[k] = sec;
                    {
                        // Info is big-endian: the bytes 0x01 then 0x2C combine to 0x012C, or 300.
                        // Values with the high bit set become negative in the short array.
                        short hi = (short) ((recordBuffer[q++] & 0xFF) << 8);
                        recordCounts[k] = (short) (hi | (recordBuffer[q++] & 0xFF));
                    }
                }
                // One flag byte per section
                chunkFlags = new byte[totalData];
                // These per-section flag bytes follow the last section record directly, in the
                // same order, so q must already point just past the final info word.
                for (int k = 0; k < totalData; k++) {
                    chunkFlags[k] = recordBuffer[q++];
                }
                // Allocated with one null slot per section; nothing in startApp fills it before
                // applyFlagFile and resetCategoryAudio run.
                chunks = new byte[totalData][];
                loadBundle(null);
                loadSampleTable();
                // Preset entries of the table
                byte[] dx;
                (dx = g_key_mappings[1])[0] = (byte) 128;
                (dx = g_key_mappings[2])[0] = (byte) 160;
                // Each bare dx[...] write targets the row most recently bound to dx, here row 2,
                // so the order of these statements decides which row gets each value. Rows never
                // bound here keep their existing contents.
                dx[2] = 2;
                dx[3] = (byte) 128;
                dx[5] = 96;
                (dx = g_key_mappings[5])[0] = 32;
                dx[2] = 3;
                dx[3] = (byte) 192;
                dx[5] = (byte) 136;
                dx[6] = 1;
                (dx = g_key_mappings[6])[0] = 12;
                (dx = g_key_mappings[7])[0] = 1;
                (dx = g_key_mappings[8])[0] = 12;
                (dx = g_key_mappings[9])[0] = 32;
                dx[1] = 2;
                dx[4] = 124;
                dx[5] = 26;
                (dx = g_key_mappings[10])[5] = 16;
                (dx = g_key_mappings[12])[1] = 2;
                dx[2] = 8;
                (dx = g_key_mappings[14])[1] = (byte) 128;
                dx[2] = 16;
                (dx = g_key_mappings[16])[0] = 1;
                dx[1] = 64;
                dx[3] = 2;
                (dx = g_key_mappings[17])[1] = (byte) 128;
                (dx = g_key_mappings[19])[1] = (byte) 128;
                dx[2] = 8;
                (dx = g_key_mappings[22])[0] = (byte) 160;
                (dx = g_key_mappings[24])[1] = (byte) 128;
                dx[3] = 1;
                (dx = g_key_mappings[25])[2] = 32;
                (dx = g_key_mappings[28])[0] = (byte) 128;
                dx[2] = 4;
                (dx = g_key_mappings[29])[0] = (byte) 128;
                (dx = g_key_mappings[31])[0] = 1;
                (dx = g_key_mappings[32])[0] = (byte) 160;
                (dx = g_key_mappings[34])[0] = (byte) 128;
                (dx = g_key_mappings[35])[0] = 1;
                dx[1] = 16;
                dx[3] = 8;
                (dx = g_key_mappings[36])[0] = 1;
                (dx = g_key_mappings[37])[0] = 12;
                (dx = g_key_mappings[38])[0] = 12;
                (dx = g_key_mappings[41])[0] = 12;
                (dx = g_key_mappings[42])[0] = 12;
                (dx = g_key_mappings[44])[0] = 12;
                (dx = g_key_mappings[50])[0] = 1;
                (dx = g_key_mappings[52])[0] = 1;
                (dx = g_key_mappings[54])[0] = 1;
                (dx = g_key_mappings[55])[0] = 12;
                (dx = g_key_mappings[56])[0] = 1;
                (dx = g_key_mappings[59])[7] = 96;
                (dx = g_key_mappings[61])[6] = 48;
                (dx = g_key_mappings[64])[7] = 2;
                // Scene setup and the cell table are prepared before the canvas is made current
                // and the timer starts, so the first timed update sees initialized state.
                setScene(57, false);
                initCellTable();
                display.setCurrent(gameCanvas);
                startTimer(true);
            }
        }
    }

    private static void computeLayout() {
        // Compute centering offsets relative to the 448×548 design resolution
        audioReady = Screen.width < 448;
        active = Screen.height < 548;
        dragging = audioReady || active;
        // Subtraction binds tighter than the shift, so this is (448 - width) >> 1. With a width of
        // 240 it gives 104, leftB gives 120 and rightB 328. A screen wider than 448 gives a
        // negative offset through the arithmetic shift.
        leftOffset   = 448 - Screen.width >> 1;
        topOffset    = 548  - Screen.height  >> 1;
        boundMinX   = Screen.width >> 1;
        boundMaxX  = 448 - (Screen.width >> 1);
        boundMinY    = Screen.height >> 1;
        boundMaxY = 548  - (Screen.height >> 1);
        // Re-layout the active screen if it is already initialised
        ScrollText activeScreen = getCurrentScreen();
        if (activeScreen != null) updateLabelText();
        startHintSlide(hintPhase);
    }

    /**
     * A null value just leaves the shared buffer empty, so callers can append to it either way.
     */
    private static StringBuffer beginText(String value) {
        textBuffer.setLength(0);
        if (value != null) {
            textBuffer.append(value);
        }
        return textBuffer;
    }

    static final StringBuffer intText(int value) {
        textBuffer.setLength(0);
        textBuffer.append(value);
        return textBuffer;
    }

    /**
     * Converts value to its decimal string and hands it to replaceMarker at position appendAt. The
     * same buffer is returned so calls can be chained.
     */
    private static StringBuffer appendInt(StringBuffer out, int appendAt, int value) {
        replaceMarker(out, appendAt, Integer.toString(value));
        return out;
    }

    private static void playLevelMusic() {
        playCategoryAudio(0, 100, 1000);
    }

    /**
     * Chooses audio category 2 in mode 1 and category 1 in any other mode; both use the same 100
     * and 1000 arguments.
     */
    private static void playModeMusic() {
        if (isMode(1)) {
            playCategoryAudio(2, 100, 1000);
        } else {
            playCategoryAudio(1, 100, 1000);
        }
    }

    /**
     * sendAll(0) is issued before category 4 audio is played.
     */
    public static final void playMenuMusic() {
        sendAll(0);
        playCategoryAudio(4, 100, 100);
    }

    private static void initDemoMode() {
        // A failed properties load records error 69 and leaves demoMode at its previous value.
        if (!loadProperties("/demo-mode.txt")) {
            pendingAction = 69;
            return;
        }
        // The comparison is exact and case-sensitive, and calling equals on the constant means a
        // missing property gives false, not an exception.
        demoMode = "TRUE".equals(getProperty("DemoModeEnabled"));
        if (demoMode) {
            String folder = AppTHQDash.languageCode;
            // Keys are built as "MenuItem-" or "Url-" followed by languageCode; because
            // StringBuffer.append turns a null String into "null", a null languageCode yields the key
            // "MenuItem-null".
            beginText("MenuItem-").append(folder);
            // The key must be read out of the shared textBuffer before the next beginText call
            // clears it.
            caption = getProperty(AppTHQDash.textBuffer.toString());
            beginText("Url-").append(folder);
            menuTitle = getProperty(AppTHQDash.textBuffer.toString());
        }
    }

    public static final boolean isDemoMode() {
        return demoMode;
    }

    /**
     * Clears hold and control state before resetting press and input; resetInput also clears
     * holdActive, and autoAdvance is turned on last.
     */
    private static void resetSession() {
        AppTHQDash.ctrlHeld = false;
        AppTHQDash.helpShown = false;
        resetPress();
        resetInput();
        AppTHQDash.autoAdvance = true;
    }

    private static void toggleSound() {
        stateRequested = true;
        // Slot 1 is set only when its counter is still zero, so toggling repeatedly does not
        // reset it.
        if (buttonHeld[1] == 0) {
            setSlot(1);
        }
        // setSoundFlag for flag 1 receives the negation of isAnySoundFlagSet.
        boolean z = !isAnySoundFlagSet();
        setSoundFlag(z, 1);
    }

    private static void resetState() {
        currentMode = 1;
        cueTick = -1;
        // Level 0 is started before stats are reset. Restoring deadline to Integer.MAX_VALUE
        // re-enables stateFlags, and clearing helpText keeps showHelpText from displaying a stale
        // hint.
        engine.startLevel(0);
        clearScreenObjects();
        AppTHQDash.bonusScore = 0;
        AppTHQDash.hintEndTick = Integer.MAX_VALUE;
        AppTHQDash.pendingHint = null;
        AppTHQDash.helpText = null;
    }

    /**
     * The deadline is always currentTick + 30, whatever delay is passed.
     */
    private static void scheduleTimeout(int delay) {
        AppTHQDash.cueTick = AppTHQDash.currentTick + 30;
    }

    /**
     * Ignored unless currentMode is 1. Each event advances bonusScore only from specific steps, so
     * out-of-order events do nothing; event 0 always resets to 0 and event 12 always jumps to 18.
     * For example, step 3 plus event 5 gives 45 and schedules a timeout, then event 16 gives 4 and
     * highlights the board's current node.
     */
    static final void playSound(int event) {
        if (!isMode(1)) {
            return;
        }
        switch (event) {
            case 0:
                AppTHQDash.bonusScore = 0;
                break;
            case 1:
                if (AppTHQDash.bonusScore == 0) {
                    AppTHQDash.bonusScore = 1;
                    break;
                }
                break;
            case 2:
                if (AppTHQDash.bonusScore == 2) {
                    AppTHQDash.bonusScore = 3;
                    break;
                }
                break;
            case 3:
                if (AppTHQDash.bonusScore == 4) {
                    AppTHQDash.bonusScore = 5;
                } else if (AppTHQDash.bonusScore == 10) {
                    AppTHQDash.bonusScore = 11;
                } else if (AppTHQDash.bonusScore == 23) {
                    AppTHQDash.bonusScore = 40;
                }
                break;
            case 4:
                if (AppTHQDash.bonusScore == 6) {
                    AppTHQDash.bonusScore = 59;
                } else if (AppTHQDash.bonusScore == 18) {
                    AppTHQDash.bonusScore = 19;
                } else if (AppTHQDash.bonusScore == 41) {
                    AppTHQDash.bonusScore = 42;
                } else if (AppTHQDash.bonusScore == 22) {
                    AppTHQDash.bonusScore = 23;
                } else if (AppTHQDash.bonusScore == 53) {
                    AppTHQDash.bonusScore = 24;
                }
                break;
            case 5:
                if (AppTHQDash.bonusScore == 3) {
                    AppTHQDash.bonusScore = 45;
                    scheduleTimeout(30);
                    break;
                }
                break;
            case 6:
                if (AppTHQDash.bonusScore == 40) {
                    AppTHQDash.bonusScore = 41;
                } else if (AppTHQDash.bonusScore == 5) {
                    AppTHQDash.bonusScore = 6;
                }
                break;
            case 8:
                if (AppTHQDash.bonusScore == 59) {
                    AppTHQDash.bonusScore = 8;
                } else if (AppTHQDash.bonusScore == 8) {
                    AppTHQDash.bonusScore = 9;
                } else if (AppTHQDash.bonusScore == 42) {
                    AppTHQDash.bonusScore = 43;
                } else if (AppTHQDash.bonusScore == 43) {
                    AppTHQDash.bonusScore = 28;
                    SceneState ref = AppTHQDash.engine.getUnit(1);
                    panCameraTo(AppTHQDash.engine.getMenu().entrySlot(ref), 170);
                } else if (AppTHQDash.bonusScore == 54) {
                    AppTHQDash.bonusScore = 25;
                } else if (AppTHQDash.bonusScore == 55) {
                    AppTHQDash.bonusScore = 56;
                    AppTHQDash.engine.forceInputFull();
                }
                break;
            case 9:
                if (AppTHQDash.bonusScore == 11) {
                    AppTHQDash.bonusScore = 12;
                } else if (AppTHQDash.bonusScore == 12) {
                    AppTHQDash.bonusScore = 13;
                } else if (AppTHQDash.bonusScore == 57) {
                    AppTHQDash.bonusScore = 58;
                } else if (AppTHQDash.bonusScore == 58) {
                    AppTHQDash.bonusScore = 31;
                }
                break;
            case 10:
                if (AppTHQDash.bonusScore == 14) {
                    AppTHQDash.bonusScore = 15;
                }
                break;
            case 11:
                if (AppTHQDash.bonusScore == 16) {
                    AppTHQDash.bonusScore = 17;
                }
                break;
            case 12:
                AppTHQDash.bonusScore = 18;
                break;
            case 13:
                if (AppTHQDash.bonusScore == 20) {
                    AppTHQDash.bonusScore = 21;
                    // A fresh two-slot GameUnit is bound to unit 1, both slots and the unit are
                    // forced to state 2, and the unit's slotIndex is copied back into unit 1.
                    GameEngine engine = AppTHQDash.engine;
                    AppTHQDash.inputState = new GameUnit(0, 2);
                    engine.recordHit();
                    SceneState ref = engine.getUnit(1);
                    AppTHQDash.inputState.bindTarget(ref);
                    AppTHQDash.inputState.getSlot(0).state = 2;
                    AppTHQDash.inputState.getSlot(1).state = 2;
                    AppTHQDash.inputState.forceState(2);
                    ref.setIndex(AppTHQDash.inputState.serial);
                }
                break;
            case 14:
                if (AppTHQDash.bonusScore == 51) {
                    AppTHQDash.bonusScore = 52;
                } else if (AppTHQDash.bonusScore == 52) {
                    AppTHQDash.engine.getHud().init();
                    AppTHQDash.bonusScore = 53;
                } else if (AppTHQDash.bonusScore == 56) {
                    AppTHQDash.bonusScore = 57;
                }
                break;
            case 15:
                if (AppTHQDash.bonusScore == 19) {
                    AppTHQDash.bonusScore = 20;
                } else if (AppTHQDash.bonusScore == 50) {
                    AppTHQDash.bonusScore = 51;
                }
                break;
            case 16:
                if (AppTHQDash.bonusScore == 29) {
                    ActionHandler board = AppTHQDash.engine.getBoard();
                    panCameraTo(board.currentNode, 170);
                    AppTHQDash.bonusScore = 30;
                } else if (AppTHQDash.bonusScore == 45) {
                    AppTHQDash.bonusScore = 4;
                    ActionHandler board = AppTHQDash.engine.getBoard();
                    panCameraTo(board.currentNode, 170);
                }
                break;
            case 17:
                if (AppTHQDash.bonusScore == 28) {
                    AppTHQDash.bonusScore = 29;
                    scheduleTimeout(30);
                }
                break;
            case 18:
                if (AppTHQDash.bonusScore == 56) {
                    AppTHQDash.bonusScore = 57;
                }
                break;
        }
        // This check runs after every accepted event, even one that left bonusScore unchanged, so
        // a repeated event on a timed step pushes the deadline out again.
        if (isTimedState()) {
            showHelpText();
            AppTHQDash.hintEndTick = AppTHQDash.currentTick + 9;
        }
    }

    private static boolean isTimedState() {
        // Values of 32 or more are rejected before testBit because Java masks shift distances to
        // five bits, and 1 << 32 would test bit 0 instead.
        if (!(AppTHQDash.bonusScore >= 32 || !testBit(-1021271422, AppTHQDash.bonusScore))) {
            return true;
        }
        return false;
    }

    static final boolean isEndingState() {
        if (!(AppTHQDash.bonusScore == 51 || AppTHQDash.bonusScore == 52)) {
            return false;
        }
        return true;
    }

    static final boolean hasFlag(int mask) {
        // The step 54, 57 and 58 value of 15 matches any mask that shares a bit with it, and every
        // result is 0 while a deadline is pending.
        if ((mask & stateFlags()) > 0) {
            return true;
        }
        return false;
    }

    private static int stateFlags() {
        if (AppTHQDash.hintEndTick != Integer.MAX_VALUE) {
            return 0;
        }
        switch (AppTHQDash.bonusScore) {
            case 2:
                return 2;
            case 4:
                return 4;
            case 5:
                return 8;
            case 6:
            case 8:
            case 18:
            case 41:
            case 42:
            case 43:
            case 55:
            case 59:
                return 1;
            case 10:
                return 4;
            case 11:
            case 12:
            case 16:
            case 17:
            case 19:
            case 20:
            case 50:
            case 51:
            case 52:
                return 8;
            case 22:
            case 40:
            case 53:
                return 2;
            case 23:
                return 4;
            case 54:
            case 57:
            case 58:
                return 15;
            case 56:
                return 0;
            default:
                return 0;
        }
    }

    private static final void showHelpText() {
        if (helpText != null) {
            showHint(helpText, 2, 0);
        }
    }

    static final int randomPercent() {
        return randomInt(100);
    }

    /**
     * bitPos is used modulo 32 by the shift, so callers must keep it within 0 to 31 for a
     * meaningful answer.
     */
    private static boolean testBit(int bitmask, int bitPos) {
        if ((bitmask & 1 << bitPos) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns value when it is positive and 0 for zero or negative input, since -value >> 31 is
     * all ones only when -value is negative. Integer.MIN_VALUE negates to itself and comes back
     * unchanged.
     */
    static final int clampNonNegative(int value) {
        return value & (-value >> 31);
    }

    /**
     * The difference is scaled by scale/256 and then bounded with min or max against -1 or 1, so a
     * nonzero difference never collapses to zero. With a=10, b=4 and scale=64, 384 >> 8 gives 1;
     * with a=4 and b=10, -384 >> 8 rounds down to -2.
     */
    private static int compareScaled(int a, int b, int scale) {
        if (a != b) {
            int diff = a - b;
            if (diff < 0) {
                return min((diff * scale) >> 8, -1);
            }
            return max((diff * scale) >> 8, 1);
        }
        return 0;
    }

    /**
     * Shifts entries 1 to count-1 down by one and returns the old head; the last used slot keeps
     * its previous value, so it ends up duplicated. With count 0 or 1 nothing moves, but queue[0]
     * is still read.
     */
    static final int dequeue(int[] queue, int count) {
        int first = queue[0];
        for (int i = 1; i < count; i++) {
            queue[i - 1] = queue[i];
        }
        return first;
    }

    /**
     * The angle is taken modulo 512 and split into eight 64-wide sectors centered on multiples of
     * 64, with the sector around 0 wrapping from 480. For example, -20 masks to 492 and gives 2,
     * and 100 falls below 160 and gives 1.
     */
    private static int angleToSector(int angle) {
        int norm = angle & 511;
        if (norm < 0) {
            norm += 512;
        }
        if (norm >= 480 || norm < 32) {
            return 2;
        }
        if (norm < 96) {
            return 3;
        } else if (norm < 160) {
            return 1;
        } else if (norm < 224) {
            return 9;
        } else if (norm < 288) {
            return 8;
        } else if (norm < 352) {
            return 12;
        } else if (norm < 416) {
            return 4;
        } else {
            return 6;
        }
    }

    /**
     * Only codes 3, 6, 9 and 12 map to 0 to 3. Of angleToSector's results, 1, 2, 4 and 8 all fall
     * to -1.
     */
    private static int mapStateCode(int stateCode) {
        switch (stateCode) {
            case 3:
                return 0;
            case 6:
                return 1;
            case 9:
                return 3;
            case 12:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Marks input as cleared and drops the drag offset and the hold, without touching ctrlHeld or
     * autoAdvance.
     */
    private static void resetInput() {
        AppTHQDash.helpPending = true;
        AppTHQDash.dragY = 0;
        AppTHQDash.helpShown = false;
    }

    static final int getCurrentMode() {
        return AppTHQDash.currentMode;
    }

    static final boolean isModeZero() {
        return isMode(0);
    }

    static final boolean isTutorial() {
        return isMode(1);
    }

    private static boolean isMode(int mode) {
        if (mode == AppTHQDash.currentMode) {
            return true;
        }
        return false;
    }

    /**
     * Accepts every index; itemIndex is not examined.
     */
    static final boolean canAccept(int itemIndex) {
        return true;
    }

    /*
     * Game MIDlet whose static fields hold all play state, shared by the drawing, camera, message and
     * score code below. Each frame, setTargetPosition or applyDrag sets a camera target, stepPosition
     * eases posX/posY toward it, and drawScene turns that into a camera clamped to a 448x548 world
     * before drawing the board, HUD, lives, alert, floating messages and the sliding hint. addMessage
     * queues messages and showHint starts hints; drawScene ages the messages and updateHint moves the
     * hint. The score table is stored as shifted values plus five-character names, so writeScores,
     * readScores, initTable and insertRank must keep one format.
     */

    /**
     * Writes each entry as an int plus exactly five chars, truncating longer names and padding
     * shorter ones with spaces, then the five initials and the flag. It returns the offset just
     * past the data. readScores steps 4 bytes per int, 2 per char and 1 per boolean, so with ten
     * entries the block is 10*(4+10)+10+1 = 151 bytes.
     */
    private static int writeScores(byte[] data, int offset) {
        for (int i = 0; i < selectedColumn.length; i++) {
            offset = writeInt(data, offset, selectedColumn[i]);
            for (int j = 0; j < 5; j++) {
                if (j < titleFont[i].length()) {
                    offset = writeChar(data, offset, titleFont[i].charAt(j));
                } else {
                    offset = writeChar(data, offset, ' ');
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            offset = writeChar(data, offset, charBuffer[i]);
        }
        return writeBoolean(data, offset, autoAdvance);
    }

    /**
     * Reads back the layout from writeScores, moving the offset by hand (4 per int, 2 per char, 1
     * for the flag). The two methods must change together or every later field shifts.
     */
    private static int readScores(byte[] data, int offset) {
        autoAdvance = false;
        for (int i = 0; i < selectedColumn.length; i++) {
            selectedColumn[i] = readInt(data, offset);
            offset += 4;
            textBuffer.setLength(0);
            for (int j = 0; j < 5; j++) {
                textBuffer.append(readChar(data, offset));
                offset += 2;
            }
            titleFont[i] = textBuffer.toString();
        }
        for (int i = 0; i < 5; i++) {
            charBuffer[i] = readChar(data, offset);
            offset += 2;
        }
        autoAdvance = readBoolean(data, offset);
        offset++;
        return offset;
    }

    /**
     * Keeps selectionIndex on one of the five initials positions, 0 to 4.
     */
    private static void clampCharIndex() {
        if (charIndex >= 5) {
            charIndex = 4;
        } else if (charIndex < 0) {
            charIndex = 0;
        }
    }

    /**
     * Inserts value into the descending table and returns its rank, or -1 if it does not place or
     * score is 1. Stored values are value<<1. Walking up from slot 9, each smaller entry is moved
     * down one slot with its name, so the last entry drops off. Example: stored 200,160,120 and
     * value 70 (v=140): slot 2's 120 moves down, then slot 1's 160 is not smaller, so slot 2 gets
     * 140 and 2 is returned. The name at that slot is still the moved one.
     */
    static final int insertRank(int score, int value) {
        if (score == 1) {
            return -1;
        }
        boolean bl = false;
        int v = value << 1;
        for (int i = 9; i >= 0; i--) {
            // At the top slot, v+1 stands in as a larger entry above, so the walk stops at slot 0.
            // Ties never displace an entry because both tests are strict.
            int above = i == 0 ? v + 1 : selectedColumn[i - 1];
            if (above < v) {
                selectedColumn[i] = above;
                titleFont[i] = titleFont[i - 1];
                bl = true;
            } else if (bl || selectedColumn[i] < v) {
                selectedColumn[i] = v;
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the default table: values from readPackedValue shifted left one bit to match the
     * stored format, names cycling through strings 82 to 91, initials from string 93 masked to one
     * byte and padded with spaces.
     */
    private static void initTable() {
        for (int i = 0; i < selectedColumn.length; i++) {
            selectedColumn[i] = readPackedValue(10, i, 0) << 1;
            titleFont[i] = getString(82 + i % 10);
        }
        String string = getString(93);
        for (int i = 0; i < 5; i++) {
            charBuffer[i] = i < string.length() ? (char) (0xff & string.charAt(i)) : ' ';
        }
        autoAdvance = false;
    }

    /**
     * Builds all ten rows from template string 81, whose markers 0, 1 and 2 become rank (1-based),
     * name and the score with its shift removed. The row whose index equals value gets a leading
     * 0xF101 character, and each row ends with 0xF004. SB is cleared per row because appendInt and
     * replaceMarker work on it.
     */
    private static String buildRankText(int score, int value) {
        String string = "";
        textBuffer.setLength(0);
        for (int i = 0; i < 10; ++i) {
            int points = selectedColumn[i] >> 1;
            textBuffer.setLength(0);
            if (i == value) {
                textBuffer.append((char) 0xF101);
            }
            textBuffer.append(getString(81));
            appendInt(textBuffer, 0, i + 1);
            replaceMarker(textBuffer, 1, titleFont[i]);
            appendInt(textBuffer, 2, points);
            textBuffer.append((char) 0xF004);
            string = string + textBuffer.toString();
        }
        return string;
    }

    public static final boolean isGameOver() {
        return ctrlHeld;
    }

    private static void resetPress() {
        offsetX = 0;
        frameCounter3 = 0;
    }

    static final int getElapsedTime() {
        return stopwatch.getElapsed();
    }

    static final int now() {
        return currentTick;
    }

    static final int elapsed(int i1) {
        return currentTick - i1;
    }

    /**
     * True once at least i1 ticks have passed since tick i; with i=100 and i1=56 it turns true at
     * tick 156.
     */
    static final boolean hasElapsed(int i, int i1) {
        if (currentTick - i >= i1) {
            return true;
        }
        return false;
    }

    /**
     * Stops the audio stopwatch, returns inputMode to 0, empties the nine hitBoxY entries and
     * resets the board.
     */
    private static void stopAll() {
        stopwatch.pause();
        inputMode = 0;
        clearSlots();
        engine.getBoard().init();
    }

    private static void clearScreenObjects() {
        clearSlots();
        lineY = 0;
        helpText = null;
        scrollOffset = 0;
        fontSize = -1;
    }

    private static void clearSlots() {
        for (int i1 = 0; i1 < 9; i1++) {
            hitBoxY[i1] = -1;
        }
    }

    /**
     * Silently drops the message when four are already queued. x is the world x centre, i1 the
     * world y (stored as i1<<12), and it expires 32 ticks after now. The local lineY shadows the
     * count field, which is bumped last.
     */
    static final void addMessage(int x, int i1, String string) {
        if (AppTHQDash.lineY >= 4) {
            return;
        }
        int lineY = AppTHQDash.lineY;
        labelsText[lineY] = string;
        lineWidths[lineY] = x;
        labelY[lineY] = i1 << 12;
        AppTHQDash.lineX[lineY] = currentTick + 32;
        AppTHQDash.lineY++;
    }

    /**
     * Phase 0 or 1 slides in from the left to centre, phase 2 slides out to the right, and phase 3
     * shows at centre at once. i2 is how many ticks a phase-0 hint rests before sliding out.
     */
    static final void showHint(String string, int i1, int i2) {
        AppTHQDash.hintPhase = i1;
        AppTHQDash.helpText = string;
        AppTHQDash.hintDelay = i2;
        startHintSlide(i1);
    }

    /**
     * Sets the slide endpoints in pixels and converts both to 20.12. With width 240, phase 0 goes
     * from -120 to 120, stored as -491520 to 491520. Any other phase returns early and leaves both
     * endpoints as they were.
     */
    private static final void startHintSlide(int i1) {
        if (helpText == null) {
            return;
        }
        int i = Screen.width >> 1;
        switch (i1) {
            case 0:
            case 1:
                AppTHQDash.hintFromX = -i;
                AppTHQDash.hintToX = Screen.width >> 1;
                break;
            case 2:
                AppTHQDash.hintFromX = Screen.width >> 1;
                AppTHQDash.hintToX = Screen.width + i;
                break;
            case 3:
                AppTHQDash.hintToX = AppTHQDash.hintFromX = Screen.width >> 1;
                break;
            default:
                return;
        }
        int hintFromX = AppTHQDash.hintFromX;
        AppTHQDash.hintFromX = hintFromX << 12;
        int hintToX = AppTHQDash.hintToX;
        AppTHQDash.hintToX = hintToX << 12;
    }

    /**
     * Called per frame. It moves the hint right by a quarter of the remaining distance, never less
     * than 1024 (a quarter pixel), and snaps on overshoot while recording the arrival tick. From
     * -491520 to 491520 the first step is 245760, or 60 px. All slides go left to right, so only
     * forward movement is handled.
     */
    private static void updateHint() {
        if (helpText == null) {
            return;
        }
        if (hintFromX != hintToX) {
            if ((hintFromX += max(hintToX - hintFromX >> 2, 1024)) > hintToX) {
                hintFromX = hintToX;
                hintStart = AppTHQDash.currentTick;
            }
        } else if (hintPhase == 0) {
            if (hasElapsed(hintStart, hintDelay)) {
                hintPhase = 2;
                startHintSlide(2);
            }
        } else if (hintPhase == 2) {
            helpText = null;
            if (isMode(0) && AppTHQDash.fontReady) {
                AppTHQDash.fontReady = false;
                showHint(getString(111), 0, 56);
            }
        }
    }

    /**
     * Idle means no hint, or one resting in phase 1 or 3; a moving hint or a phase-0 hint still
     * counting down is busy.
     */
    static final boolean isHintIdle() {
        if (helpText != null && (hintFromX != hintToX || hintPhase == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Snaps the camera follow position straight to the actor's clamped position on each followed
     * axis, then makes that the target with easing 256, so stepPosition has nothing left to move.
     */
    static final void snapCameraTo(Slot actor) {
        if (dragging) {
            long l = getPackedPosition(actor);
            int n = (int) (l >> 32);
            int n2 = (int) l;
            if (dragging) {
                if (audioReady) {
                    posX = clamp(n, boundMinX, boundMaxX);
                }
                if (active) {
                    posY = clamp(n2, boundMinY, boundMaxY);
                }
                setTargetPosition(posX, posY, 256);
            }
        }
    }

    /**
     * Only sets the target, so the camera eases toward the actor over following stepPosition calls
     * at rate n.
     */
    static final void panCameraTo(Slot actor, int n) {
        if (dragging) {
            long l = getPackedPosition(actor);
            int n2 = (int) (l >> 32);
            int n3 = (int) l;
            setTargetPosition(n2, n3, n);
        }
    }

    /**
     * Returns x in the high 32 bits and y in the low 32, adding the menu's offset for the actor
     * when it is nonzero. Follow off or a null actor gives 0, the same as position (0,0).
     */
    private static long getPackedPosition(Slot actor) {
        if (dragging) {
            if (actor == null) {
                return 0L;
            }
            int slotX = actor.x;
            int slotY = actor.y;
            long attachPoint = engine.getMenu().slotValue(actor);
            if (attachPoint != 0L) {
                slotX += (int) (attachPoint >> 32);
                slotY += (int) attachPoint;
            }
            return packLong(slotX, slotY);
        }
        return 0L;
    }

    /**
     * Clamps the target to the bounds only on axes whose follow flag is set; a disabled axis keeps
     * its old target.
     */
    private static void setTargetPosition(int x, int y, int easing) {
        if (dragging) {
            if (audioReady) {
                accel = clamp(x, boundMinX, boundMaxX);
            }
            if (active) {
                friction = clamp(y, boundMinY, boundMaxY);
            }
            AppTHQDash.easing = easing;
        }
    }

    static final void stepPosition() {
        if (dragging) {
            // Nothing to do when every followed axis already sits on its target.
            boolean bl = (!dragging || (accel == posX || !audioReady) && (friction == posY || !active));
            if (bl) {
                return;
            }
            if (audioReady) {
                posX += compareScaled(accel, posX, easing);
            }
            if (active) {
                posY += compareScaled(friction, posY, easing);
            }
        }
    }

    /**
     * Camera top-left is the follow point minus half the screen, clamped to 0..448-width (and
     * 0..548-height). With width 240, posX 100 gives 0 and posX 400 gives 208. An axis not
     * followed uses lastX/lastY. The world layers are drawn before the HUD, lives, alert, messages
     * and hint, so those stay on top.
     */
    private static void drawScene() {
        missCount = 0;
        hitCount = 0;
        int n;
        if (audioReady) {
            n = clamp(posX - (Screen.width >> 1), 0, 448 - Screen.width);
        } else {
            n = leftOffset;
        }
        int n2;
        if (active) {
            n2 = clamp(posY - (Screen.height >> 1), 0, 548 - Screen.height);
        } else {
            n2 = topOffset;
        }
        long l = packLong(n, n2);
        int n3 = (int) (l >> 32);
        int n4 = (int) l;
        Painter g = graphics;
        g.fillBackground(3347983);
        GameEngine.setSlotPair(n3, n4);
        engine.drawBackground();
        engine.drawObjects();
        engine.drawOverlay();
        // HUD is hidden on screen 10, and while inputMode is 2 except on screen 43.
        if (screenId != 10 && (inputMode != 2 || screenId == 43)) {
            Painter g2 = graphics;
            if (!overlayActive) {
                int n6 = 0;
                if (screenId == 43) {
                    int remainingTime = -(sceneDeadline == Integer.MAX_VALUE
                            ? sceneDeadline
                            : max(sceneDeadline - clock.getElapsed(), 0));
                    n6 = 0 / sceneTimeLimit();
                } else if (screenId == 40) {
                    int remainingTime = -sceneElapsed();
                    n6 = 0 / sceneTimeLimit();
                } else if (autoFire) {
                    int remainingTime = -min(sceneElapsed(), 150);
                    n6 = 0 / 150;
                }
                g2.drawBar(0, n6, 127, 48);
                int n7 = -(Painter.getClipWidth() * 5 >> 5);
                int n8 = GameEngine.getScore();
                g2.drawFrameScaled(24, n7, 0, 0);
                g2.pushClip();
                g2.popClip();
                // Score text is placed at 23/32 of the clip width, and scrollOffset rolls toward
                // the real score by a compareScaled step each frame.
                int n9 = Painter.getClipWidth() * 23 >> 5;
                intText(scrollOffset += compareScaled(n8, scrollOffset, 16));
                g2.drawText(0, textBuffer.toString(), n9, 0 - fonts[0].getHeight(), 24);
                g2.flush();
            }
        }

        // Draws lives+1 icons 17 px apart at y 23. With lives 2, icons at x 0 and 17 use frame 0,
        // and the one at 34 uses frame lifeState+1 only while lifeState is below 1; otherwise it
        // is skipped.
        if (screenId != 10 && (inputMode != 2 || screenId == 43) && isMode(0) && !engine.hasOption(0)) {
            Painter g2 = graphics;
            int lives = engine.getLives();
            int lifeState = engine.getLifeState();
            int lifeX = 0;
            for (int i = 0; i <= lives; ++i) {
                int frame = 0;
                if (i == lives) {
                    if (lifeState < 1) {
                        frame = lifeState + 1;
                    } else {
                        frame = -1;
                    }
                }
                if (frame >= 0) {
                    g2.drawFrameScaled(30, lifeX, 23, frame);
                }
                lifeX += 17;
            }
        }

        Painter g3 = graphics;
        // Alert sprite sits 45 px from the right edge. t reaches 100 after 14 ticks, and before
        // that the sprite shows only on ticks where bit 3 of t>>1 is clear: after 3 ticks t=21 and
        // 10&8=8 hides it.
        int alertX = g3.getWidth() - 45;
        int alertY = 0;
        if (engine.isInputFull()) {
            Sprite gateSprite = widgets[28];
            if (gateSprite.isActive()) {
                if (AppTHQDash.fontSize == -1) {
                    AppTHQDash.fontSize = AppTHQDash.currentTick;
                }
                int t = (AppTHQDash.currentTick - AppTHQDash.fontSize) * 100 / 14;
                // blink until the alert has been shown long enough
                if (t >= 100 || (t >> 1 & 8) <= 4) {
                    g3.drawFrameScaled(28, alertX, alertY, clamp(0 + fixedSin(AppTHQDash.currentTick << 3, 0), 0, 0));
                }
            }
        } else {
            AppTHQDash.fontSize = -1;
        }

        int camY = n4;
        int camX = n3;
        int tick = AppTHQDash.currentTick;
        // An expired message is removed by moving later entries down one place. A live one rises
        // 6000 (about 1.46 px) per frame in 20.12.
        for (int n12 = 0; n12 < lineY; n12++) {
            if (tick >= AppTHQDash.lineX[n12]) {
                for (int i = n12 + 1; i < lineY; ++i) {
                    labelsText[i - 1] = labelsText[i];
                    lineWidths[i - 1] = lineWidths[i];
                    labelY[i - 1] = labelY[i];
                    AppTHQDash.lineX[i - 1] = AppTHQDash.lineX[i];
                }
                --lineY;
            } else {
                labelY[n12] -= 6000;
            }
        }

        Painter g4 = graphics;
        int clipWidth = Painter.getClipWidth();
        int clipHeight = Painter.getClipHeight();
        // Centres each message on its world x minus the camera, keeping at least 12 px from both
        // sides, with y taken from the fixed-point value.
        for (int i = 0; i < lineY; ++i) {
            String string = labelsText[i];
            int width = measureWidth(1, string);
            int n17 = lineWidths[i] - camX - (width >> 1);
            int n16 = (labelY[i] >> 12) - camY;
            g4.drawFormatted(clamp(n17, 12, clipWidth - 12), n16, clipWidth - 24, clipHeight, 1, string, 20);
        }

        if (helpText != null) {
            Painter g5 = graphics;
            int n14 = Painter.getClipWidth() - 48;
            int n15 = Painter.getClipHeight() - 48;
            // Box top is a quarter of the clip height less 48, and the box is centred on the
            // hint's current pixel x.
            int boxY = n15 << 1 >> 3;
            g5.drawFormatted((hintFromX >> 12) - (n14 >> 1), boxY, n14, n15, 0, helpText, 17);
        }
        g.flush();
    }

    /*
     * Holds the game's shared static state as a MIDlet and draws map content through the shared
     * Painter in graphics. Cells get base frames and formation markers, squads get badges that sit on
     * screen, at an edge arrow or at a spawn point, and actors get body frames plus a stacked column
     * of marker glyphs. Screen panels, framed boxes, gradient bars, soft keys and icons are drawn the
     * same way. Placement reads four-int records from indexTable, keeps a per-cell off-screen tick in
     * queueB, and takes spawn points from spawnOffsets through two counters. Blinking and waves use
     * the global tick.
     */

    /**
     * Draws base frame 14 at the slot, then one marker per active member at that member's
     * Formation offset, or cursors when the squad moves; a cell with a marker but no squad gets
     * marker.mark cursors.
     */
    static void drawTable(SceneState scene, Slot slot) {
        Painter painter = graphics;
        int x = slot.screenX();
        int y = slot.screenY();
        painter.drawFrameScaled(14, x, y, 0);
        if (scene.hasIndex()) {
            GameUnit unit = scene.getCurrentItem();
            for (int mask = 0; mask < unit.getSlotCount(); mask++) {
                Unit slot2 = unit.getSlot(mask);
                if (!slot2.isDisabled()) {
                    Marker target = slot2.current;
                    if (target != null) {
                        // The offset packs x in the high 32 bits and y in the low 32, so an entry
                        // (3 << 32) | 5 shifts the drawing by +3, +5.
                        long draw = Formation.offsets[mask];
                        if (unit.isActive()) {
                            drawCursor(x + (int) (draw >> 32), y + (int) draw, 0);
                        } else {
                            drawSprite(target, x + (int) (draw >> 32), y + (int) draw, 0);
                        }
                    }
                }
            }
        } else if (scene.hasTarget()) {
            int count = scene.target.mark;
            for (int mask2 = 0; mask2 < count; mask2++) {
                long draw = Formation.offsets[mask2];
                drawCursor(x + (int) (draw >> 32), y + (int) draw, 0);
            }
        }
    }

    /**
     * Draws a squad badge for the cell and returns true only when the spawn path ran; it returns
     * false at once when there is no squad, option 1 is off, the squad is hidden, or it is
     * recovering with recoveryTime of at least 14.
     */
    static final boolean drawTableBadge(SceneState scene, Slot slot, boolean force) {
        if (!scene.hasIndex() || !engine.hasOption(1)) return false;

        boolean drewAny = false;
        GameUnit unit;
        if ((unit = scene.getCurrentItem()).isStunned()) return false;

        if (unit.isResolving() && unit.recoveryTime() >= 14) return false;

        boolean immobile = unit.getType() == 6;
        int anchorX = slot.screenX();
        int anchorY = slot.screenY();

        int screenW = Screen.width;
        int screenH = Screen.height;
        // Half of any width beyond 448: width 640 gives margin 96 and narrow false, width 480
        // gives 16 and narrow true, and widths up to 448 give 0.
        int margin = 448 < screenW ? (screenW - 448) / 2 : 0;
        boolean narrow = 90 > margin;
        // On narrow screens the bar height is taken off the usable height, except on map type 4.
        if (narrow) screenH -= Screen.barHeight;

        // Splits the 448-wide layout in half to pick the left or right spawn sequence.
        boolean leftSide = slot.x < 224;
        boolean standalone = unit.getHealth() <= 1;
        int actionCount = unit.getSlotCount();
        boolean visible = true;
        int cellIndex = scene.posX;
        int frameBase = 0;
        int typeOffset = findTableIndex(slot.id);
        int targetX = indexTable[typeOffset + 1] - Slot.originX;
        int targetY = indexTable[typeOffset + 2] - Slot.originY;
        int leftCombo = indexTable[typeOffset + 3];
        int subFrame;
        int drawY;

        // Checked against screenH after the bar reduction, so a unit behind the bar counts as off
        // screen.
        boolean outOfBounds = anchorX < 0 || anchorX > screenW || anchorY < 0 || anchorY > screenH;

        if (outOfBounds) {
            // An off-screen unit is only shown once it has stayed off-screen for a while
            int retryIndex = labelWidth[cellIndex];
            // The first off-screen frame stores the tick and hides the badge; it stays hidden
            // until hasElapsed(retryIndex, 2) holds.
            if (retryIndex == -1) {
                labelWidth[cellIndex] = currentTick;
                visible = false;
            } else if (!hasElapsed(retryIndex, 2)) {
                visible = false;
            }

            // Edge arrows start at frame 24, plus 4 for a standalone squad; a standalone unit off
            // the left edge ends at 24 + 4 + 3 = 31.
            subFrame = 24;
            if (standalone) subFrame += 4;

            if (anchorY < 0) {
                targetX = clamp(targetX, 0, screenW);
                drawY = 0;
            } else if (anchorY <= screenH && !force) {
                if (anchorX < 0) {
                    subFrame += 3;
                    targetX = 50;
                    drawY = anchorY;
                } else {
                    drawY = anchorY;
                    targetX = Screen.width - 50;
                    subFrame++;
                }
            } else {
                // Reached below the screen or when force is set; this is the only path that sets
                // the return value.
                drewAny = true;
                int attackIndex;
                if (leftSide) {
                    attackIndex = missCount++;
                } else {
                    attackIndex = hitCount++;
                }
                // Pairs are read as (x, y): index 2 reads entries 4 and 5; y is measured from the
                // bottom edge and x is mirrored for the right side.
                int startX = spawnOffsets[attackIndex << 1];
                int startY = Screen.height + spawnOffsets[(attackIndex << 1) + 1];
                if (!leftSide) startX = Screen.width - startX;

                long bombStart = packLong(startX, startY);
                int row = 0;
                if (standalone) row = 12;
                // Frame is row + code * 3 + (members - 1) unless the kind is 6; a standalone squad
                // with code 2 and 3 members gives 12 + 6 + 2 = 20.
                subFrame = row + mapStateCode(leftSide ? 12 : 6) * 3;
                if (!immobile) subFrame += actionCount - 1;

                int bombX = (int) (bombStart >> 32);
                if (leftSide) {
                    targetX = bombX + margin;
                } else {
                    targetX = bombX - margin;
                }
                drawY = (int) bombStart;
                // Narrow screens lift the badge by two thirds of the bar, e.g. 20 px for a 30 px
                // bar.
                if (narrow) drawY -= (Screen.barHeight << 1) / 3;
            }
        } else {
            // On screen, y is clamped to at least 55 left of x 127, otherwise to at least 19, and
            // at most twice the screen height.
            if (targetX < 127) {
                drawY = clamp(targetY, 55, Screen.height << 1);
            } else {
                drawY = clamp(targetY, 19, Screen.height << 1);
            }
            // Clearing the entry means the next trip off screen starts a fresh delay.
            labelWidth[cellIndex] = -1;
            if (standalone) frameBase = 12;
            subFrame = frameBase + mapStateCode(leftCombo) * 3;
            if (!immobile) subFrame += actionCount - 1;
        }

        // Can still return true when the spawn path ran during the delay; the spawn counter has
        // already advanced in that case.
        if (!visible) return drewAny;

        Painter painter = graphics;
        painter.drawFrameScaled(27, targetX, drawY, subFrame);
        // A healthy squad gets overlay 0 when attacking or defending, 1 when only moving, and none
        // otherwise.
        if (!unit.isFinished() && !unit.isResolving()) {
            int maskUp = -1;
            if (!unit.isAttacking() && !unit.isDefending()) {
                if (unit.isActive()) maskUp = 1;
            } else {
                maskUp = 0;
            }

            if (maskUp >= 0) {
                painter.drawFrameScaled(26, targetX, drawY, maskUp);
            }
            return drewAny;
        }

        // Bit i is set for a member that is disabled or wounded with recovery below 14.
        int visibleMask = 0;
        for (int i = 0; i < actionCount; i++) {
            Unit slotEntry = unit.getSlot(i);
            if (slotEntry.isDisabled() || (slotEntry.wounded && slotEntry.getRecovery() < 14)) visibleMask |= 1 << i;
        }

        if (visibleMask != 0) {
            // Count the set bits by clearing the lowest one each pass
            int bits = visibleMask;
            int visibleCount = 0;
            while (bits != 0) {
                bits &= bits - 1;
                visibleCount++;
            }

            // Icons sit 13 px apart and the start moves 6 px left per extra icon, so three icons
            // at targetX 100 land at 88, 101 and 114.
            int drawX = targetX - ((visibleCount > 1) ? ((visibleCount - 1) * 6) : 0);

            for (int slot2 = 0; slot2 < actionCount; slot2++) {
                if (!testBit(visibleMask, slot2)) continue;

                boolean show = true;
                Unit slotEntry2 = unit.getSlot(slot2);
                boolean blinking = !slotEntry2.isDisabled() && slotEntry2.wounded && slotEntry2.getRecovery() < 14;
                // A wounded member blinks, shown for 4 ticks out of every 8.
                if (blinking) show = (currentTick & 7) < 4;

                if (show) {
                    painter.drawFrameScaled(25, drawX, drawY, spriteFrame(slotEntry2.current, 0));
                }

                drawX += 13;
            }
        }

        return drewAny;
    }

    /**
     * Uses the record of the first slot's type to draw the selected squad's badge base and overlay
     * frame 3, skipped while the engine is busy.
     */
    static final void drawQueueBadge() {
        if (engine.isBusy()) return;
        GameUnit unit = engine.getHud().getFirst();
        if (unit == null || !unit.isSelected()) return;

        Painter painter = graphics;
        Slot highlight = engine.getMenu().type10Slot(0);
        int typeOffset = findTableIndex(highlight.id);
        int drawX = indexTable[typeOffset + 1] - Slot.originX;
        int drawY = indexTable[typeOffset + 2] - Slot.originY;
        int leftCombo = indexTable[typeOffset + 3];

        painter.drawFrameScaled(27, drawX, drawY, mapStateCode(leftCombo) * 3);
        painter.drawFrameScaled(26, drawX, drawY, 3);
    }

    /**
     * Linear scan over every fourth entry; the first matching key wins and -1 means no match.
     */
    private static final int findTableIndex(int value) {
        for (int i = 0; i < indexTable.length; i += 4) {
            if (indexTable[i] == value) return i;
        }
        return -1;
    }

    /**
     * Draws body frame 16 and direction frame 15 at the camera point, an optional state bubble,
     * then the actor's marker queue stacked upward.
     */
    static final void showHandlerAt(ActionHandler actor, int cameraX, int cameraY) {
        Painter painter = graphics;
        int heading = actor.angle;
        int direction = dirBitToIndex(angleToSector(heading));
        int spriteIndex = -1;
        boolean rightFacing = direction < 4;

        if (actor.isActive()) {
            spriteIndex = actor.getElapsed();
            // Only a negative stage changes the direction, since min with 0 drops positive stages.
            direction += min(spriteIndex, 0);
            long offset;
            if (spriteIndex >= 0 && spriteIndex < 2) {
                long velocity = actor.moveDelta;
                int scale = 70 - spriteIndex * 35;
                // Stages 0 and 1 push against the velocity at scale 70 and 35: velocity x 4096 at
                // stage 0 gives -4096 * 70 >> 8 = -1120, then >> 12 = -1.
                long scaled = packLong(-(int) (velocity >> 32) * scale >> 8, -(int) velocity * scale >> 8);
                offset = packLong((int) (scaled >> 32) >> 12, (int) scaled >> 12);
            } else {
                offset = 0L;
            }

            cameraX += (int) (offset >> 32);
            cameraY += (int) offset;
        } else if (actor.nextTick != -1 && AppTHQDash.currentTick >= actor.nextTick) {
            int ticks = AppTHQDash.currentTick - actor.nextTick;
            if (ticks >= 0) {
                actor.scheduleNext();
            } else {
                switch (angleToSector(heading)) {
                    default:
                        direction = ticks;
                        break;
                }
            }
        }

        painter.drawFrameAt(16, cameraX, cameraY);
        painter.drawFrameScaled(15, cameraX, cameraY, direction);

        int alternateY = cameraY;
        int alternateX = cameraX;
        int stateBits;
        // In mode 1, when some but not all four state bits are set, a bubble is drawn 82 px up and
        // 10 px right; its inner frame is hidden when tick & 15 is 0 or 1.
        if (isMode(1) && (stateBits = stateFlags()) != 0 && stateBits != 0x0F) {
            int stateDir = bitToIndex(stateBits);
            alternateY -= 82;
            alternateX += 10;
            painter.drawFrameScaled(27, alternateX, alternateY, 6);
            if ((AppTHQDash.currentTick & 0xf) > 1) {
                painter.drawFrameScaled(31, alternateX, alternateY, stateDir);
            }
        }

        boolean forceAlternate = false;

        // Moves the origin to the top-left of the marker column.
        cameraX -= 41;
        cameraY -= 82;
        ItemStack queue = actor.queue;
        int count = queue.size;
        if (forceAlternate) count = 3 + 2;

        int laserAge = AppTHQDash.currentTick - actor.getArriveTime() - 6;
        // The wave runs only during recoil and from 6 to 20 ticks after the hit tick.
        boolean active = spriteIndex != -1 && laserAge >= 0 && laserAge <= 14;

        for (int slot = 0; slot < count; slot++) {
            Marker glyph = forceAlternate
                    ? placeholderMarker
                    : queue.items[slot];

            int base = rightFacing ? 2 : 0;
            // Right-facing actors read markerOffsets 2 and 3, others 0 and 1; odd slots shift 2 px
            // right and each slot rises 11 px, so slot 3 sits at +2, -33.
            long anchor = packLong(markerOffsets[base] + ((slot & 1) == 0 ? 0 : 2), markerOffsets[base + 1] - slot * 11);
            int dx = (int) (anchor >> 32);
            int dy = (int) anchor;

            if (active) {
                int waveX = slot * 13 / 5;
                // The phase runs from 0 to 256 across the 14-tick window and the amplitude grows
                // with the slot, e.g. 2 * 13 / 5 = 5 for slot 2; y moves by half.
                int waveY = fixedSin((laserAge << 8) / 14, waveX);
                dx += fixedCos(heading, waveY);
                dy -= fixedSin(heading, waveY >> 1);
            }

            boolean statusMissing = glyph.hasType(2);
            if (statusMissing) {
                // Odd slots add one to the frame so neighbouring glyphs animate out of step.
                painter.drawFrameScaled(29, cameraX + dx, cameraY + dy, AppTHQDash.currentTick + 1 * (slot & 1));
            }

            int indicatorKind = 1;
            if (forceAlternate && slot == count - 1) indicatorKind = 2;

            drawSprite(glyph, cameraX + dx, cameraY + dy, indicatorKind);
        }
    }

    static void drawSprite(Marker marker, int x, int y, int kind) {
        Painter painter = graphics;
        painter.drawFrameScaled(kind == 0 ? 22 : 23, x, y, spriteFrame(marker, kind));
    }

    private static void drawCursor(int x, int y, int kind) {
        Painter painter = graphics;
        painter.drawFrameScaled(22, x, y, 5);
    }

    /**
     * Returns -1 for null, otherwise 5; kind 2 cycles frames 6 to 19 from frameSkip / 2 mod 14,
     * and a passable marker always uses its mark.
     */
    private static int spriteFrame(Marker marker, int kind) {
        if (marker == null) return -1;

        int frame = 5;
        if (kind == 2) frame = 6 + (frameSkip >> 1) % 14;

        if (marker.isPassable()) frame = marker.mark;

        return frame;
    }

    static final void updateType8Slot(Slot slot) {
        if (slot.isType(8)) {
            Painter painter = graphics;
            painter.drawFrameScaled(13, slot.screenX(), slot.screenY(), 0);
        }
    }

    /**
     * Grid's draw hook of the three type-11 nodes, the pieces drawn over the map: sprite 12 with
     * the node's index (params[0], 0 to 2) as frame.
     */
    static final void updateType11Slot(Slot slot) {
        Painter painter = graphics;
        painter.drawFrameScaled(12, slot.screenX(), slot.screenY(), slot.params[0]);
    }

    /**
     * IdleHandler's draw hook: the bin node (type 5), sprite 10.
     */
    static final void drawBin(Slot slot) {
        Painter painter = graphics;
        painter.drawFrameScaled(10, slot.screenX(), slot.screenY(), 0);
    }

    /**
     * Unit's draw hook: one guest at its screen position, in sprite 17 plus its group's type. Only
     * guests in the queue or on their way to a table stand on a node (a seated guest leaves it and
     * its table draws the places): a walking guest (state 1) cycles frames 2 to 7, a standing one,
     * or any guest with option 2, shows frame 2.
     */
    static final void drawGuest(Unit unit, int x, int y) {
        Painter painter = graphics;
        int frame = 2;
        if (unit.state == 1 && !engine.hasOption(2)) {
            frame = 2 + (currentTick >> 1) % 6;
        }
        painter.drawFrameScaled(17 + unit.getType().getType(), x, y, frame);
    }

    /**
     * Manager's draw hook: the "next to seat" cursor above each guest of the first waiting group
     * (Manager calls it only while that group is not walking).
     */
    static final void drawSelection(GameUnit group) {
        for (int i = 0; i < group.getSlotCount(); i++) {
            Unit unit = group.getSlot(i);
            drawCursor(unit.getScreenX(), unit.getScreenY() - 40, 0);
        }
    }

    /**
     * Drawing is relative to the slot's screen origin, and the final translate undoes it so later
     * drawing is not offset. Active mode draws only the bottom strips and corner pieces; otherwise
     * the full panel is drawn, ending with four framed boxes painted outer to inner.
     */
    static final void updateEndSlot(Slot slot, boolean active) {
        Painter painter = graphics;
        int anchorX = slot.screenX();
        int anchorY = slot.screenY();

        painter.translate(anchorX, anchorY);
        if (active) {
            painter.setColor(7222559);
            painter.fillRect(0, 270, 191, 30);
            painter.fillRect(284, 270, 164, 30);

            painter.drawFrameScaled(32, 161, 270, 1);
            painter.drawFrameScaled(32, 284, 270, 0);
            painter.drawFrameScaled(32, 161, 299, 13);
            painter.drawFrameScaled(32, 284, 299, 12);

            painter.drawFrameScaled(32, 207, 20, 16);
            painter.drawFrameScaled(32, 248, 20, 17);
        } else {
            painter.setColor(7222559);
            painter.fillRect(58, 0, 31, 270);
            painter.fillRect(118, 0, 15, 206);
            painter.fillRect(364, 0, 33, 206);
            painter.fillRect(418, 0, 30, 264);

            painter.drawFrameScaled(32, 364, 176, 11);

            painter.setColor(11494975);
            painter.fillRect(133, 112, 231, 94);
            painter.fillRect(89, 206, 334, 68);

            painter.setColor(13671262);
            painter.fillRect(142, 252, 223, 22);

            painter.setColor(15454870);
            painter.fillRect(151, 260, 206, 40);

            painter.drawFrameScaled(32, 151, 260, 4);
            painter.drawFrameScaled(32, 327, 260, 5);
            painter.drawFrameScaled(32, 142, 252, 8);
            painter.drawFrameScaled(32, 335, 252, 9);

            painter.setColor(8734759);
            painter.fillRect(191, 300, 94, 8);
            painter.setColor(13671262);
            painter.fillRect(191, 308, 94, 8);
            painter.setColor(6896160);
            painter.fillRect(191, 316, 94, 8);
            painter.setColor(11494975);
            painter.fillRect(191, 324, 94, 8);
            painter.setColor(16643034);
            painter.fillRect(207, 20, 71, 178);
            painter.setColor(15454870);
            painter.fillRect(207, 28, 71, 9);
            painter.fillRect(207, 48, 71, 9);
            painter.fillRect(207, 68, 71, 9);
            painter.fillRect(207, 88, 71, 9);
            painter.fillRect(204, 117, 3, 76);
            painter.fillRect(278, 117, 3, 76);
            painter.setColor(13671262);
            painter.fillRect(201, 121, 3, 72);
            painter.fillRect(281, 121, 3, 72);

            painter.setColor(7222559);
            drawFramedBox(painter, 20, 340, 409, 203, 32, 16, 30);
            painter.setColor(11494975);
            drawFramedBox(painter, 38, 350, 373, 185, 32, 12, 30);
            painter.setColor(13671262);
            drawFramedBox(painter, 62, 365, 338, 155, 32, 8, 30);
            painter.setColor(15454870);
            drawFramedBox(painter, 91, 380, 279, 124, 32, 4, 30);
        }

        painter.translate(-anchorX, -anchorY);
    }

    /**
     * Fills the box, then draws corner frames frame to frame + 3 clockwise from top-left, placed
     * as if each corner is 30 px square.
     */
    private static void drawFramedBox(Painter painter, int x, int y, int width, int height, int corner, int frame, int cornerSize) {
        painter.fillRect(x, y, width, height);
        painter.drawFrameScaled(32, x, y, frame);
        painter.drawFrameScaled(32, x + width - 30, y, frame + 1);
        painter.drawFrameScaled(32, x + width - 30, y + height - 30, frame + 2);
        painter.drawFrameScaled(32, x, y + height - 30, frame + 3);
    }

    /**
     * Reads four unsigned 16-bit fields x, y, w, h from high to low, moves x and y, and repacks w
     * and h unchanged.
     */
    static final long offsetPosition(long packed, int dx, int dy) {
        int x = (int) (packed >> 48) & 0xFFFF;
        int y = (int) (packed >> 32) & 0xFFFF;
        int w = (int) (packed >> 16) & 0xFFFF;
        int h = (int) packed & 0xFFFF;

        return packRect(x + dx, y + dy, w, h);
    }

    /**
     * Uses value / 2 bands, clamped to 1..20, plus one, each value / steps + 1 high so they
     * overlap; value 40 gives 21 bands 3 px tall at y = 40 * i / 21. Blend weights go from steps -
     * i and i, shifting from primary to secondary.
     */
    private static void fillGradient(int primary, int secondary, int maxValue, int value) {
        Painter painter = graphics;
        int steps = clamp(value >> 1, 1, 20);
        painter.drawSprite(0, 0, Painter.getRegionWidth(), value);

        int stepHeight = value / steps + 1;
        for (int i = 0; i <= steps; i++) {
            int y = value * i / (steps + 1);
            int color = Painter.blendColor(primary, steps - i, secondary, i);
            painter.setColor(color);
            painter.fillRect(0, y, Painter.getRegionWidth(), stepHeight);
            // Separator lines appear only when bands are taller than 4 px.
            if (i > 0 && stepHeight > 4) {
                painter.drawHLine(0, y - 2, Painter.getRegionWidth() - 1);
            }
        }

        painter.popRegion();
    }

    /**
     * Maps key bits 1, 2, 4 and 8 to frames 0, 3, 1 and 2 at the region centre; any other key
     * draws nothing.
     */
    private static void drawArrowIcon(int key, boolean active) {
        Painter painter = graphics;
        int cx = Painter.getRegionWidth() >> 1;
        int cy = Painter.getRegionHeight() >> 1;

        int frame;
        switch (key) {
            case 1:
                frame = 0;
                break;
            case 2:
                frame = 3;
                break;
            case 4:
                frame = 1;
                break;
            case 8:
                frame = 2;
                break;
            default:
                return;
        }
        painter.drawFrameScaled(frame, cx, cy, active ? 1 : 0);
    }

    /**
     * Centres the icon in the clip and, when active, nudges it by dirX and dirY for that index.
     */
    private static void applyOption(int index, boolean active) {
        Painter painter = graphics;
        int baseX = Painter.getClipWidth() >> 1;
        int baseY = Painter.getClipHeight() >> 1;

        int offsetX = baseX + (active ? dirX(index) : 0);
        int offsetY = baseY + (active ? dirY(index) : 0);

        painter.drawFrameScaled(4, offsetX, offsetY, bitToIndex(index));
    }

    public static void updateLayout() {
        computeLayout();
        initCellTable();
        // Set after the cell table is rebuilt and before updateLevelSlots runs.
        lastKey = Integer.MIN_VALUE;
        updateLevelSlots();
    }

    /**
     * GameScreen.sizeChanged, while a menu list is shown: registers the text views and lists with
     * their rectangles again, which also restores their view heights.
     */
    static void layoutMenu() {
        initLookupTables();
    }

    /**
     * GameScreen.sizeChanged, while a text panel is shown: sets the panel's text again so it wraps
     * at the new width.
     */
    static void layoutDialog() {
        updateLabelText();
    }

    /**
     * GameScreen.sizeChanged: computeLayout has set the camera bounds for the new size, so the
     * follow point and its target are pulled inside them before the next drawScene.
     */
    static void layoutHud() {
        posX = clamp(posX, boundMinX, boundMaxX);
        posY = clamp(posY, boundMinY, boundMaxY);
        accel = clamp(accel, boundMinX, boundMaxX);
        friction = clamp(friction, boundMinY, boundMaxY);
    }

    /**
     * GameScreen.sizeChanged, when a background was cached: nothing in this version draws from a
     * cached background, so none is built again and cachedBackground stays null.
     */
    static void rebuildBackground() {
    }

    /**
     * GameScreen.sizeChanged, last: the soft-key slots follow the new layout and the next frame is
     * drawn in full.
     */
    static void refreshLayout() {
        updateLevelSlots();
        markDirty();
    }

    private static boolean checkScore(int x) {
        return drawTextPair(x, getSlotText(true), getSlotText(false), false);
    }

    /**
     * Returns false when both texts are null, skips the right item when its cell value is 62, and
     * otherwise is true if either item drew.
     */
    private static boolean drawTextPair(int x, String left, String right, boolean active) {
        int cellLeft = selectValue(true);
        int cellRight = selectValue(false);
        if (left == null && right == null) return false;

        boolean any = false;
        any |= drawLabelItem(x, cellLeft, left, true, active);
        if (cellRight == 62) return any;
        any |= drawLabelItem(x, cellRight, right, false, active);
        return any;
    }

    /**
     * -128 marks an empty entry: the left value falls back from entry 0 to 4, the right from 1 to
     * 2.
     */
    private static int selectValue(boolean left) {
        int value;
        if (left) {
            value = actionSlots[0];
            if (value == -128) value = actionSlots[4];
        } else {
            value = actionSlots[1];
            if (value == -128) value = actionSlots[2];
        }
        return value;
    }

    /*
     * Holds the MIDlet's shared static UI state and draws its menu screens: soft-key labels, popup
     * panels with scroll bars, list menus with arrow indicators, title bars and backgrounds.
     * Rectangles are packed into longs and unpacked with shifts: x from bits 48-63, y from bits 32-47,
     * height from the low 16 bits, and width through rectWidth. initCellTable fills rowData with one
     * such table per layout, which drawList, getCellRect and getCellBounds read. All drawing goes
     * through the shared Painter, whose pushRegion/pushClip calls must each be closed by a popRegion.
     * updateStateChanged samples the list selection into lastKey and pauseRequested, and refreshMenu
     * reads that flag.
     */

    
    /**
     * Each side tries its first slot and falls back to a second; null comes back only when both
     * are -128.
     */
    private static String getSlotText(final boolean left) {
        String a = null;
        if (left) {
            int tap;
            if ((tap = AppTHQDash.actionSlots[0]) == -128) {
                tap = AppTHQDash.actionSlots[4];
            }
            if (tap != -128) {
                a = getText(tap);
            }
        }
        else {
            int hold;
            if ((hold = AppTHQDash.actionSlots[1]) == -128) {
                hold = AppTHQDash.actionSlots[2];
            }
            if (hold != -128) {
                a = getText(hold);
            }
        }
        return a;
    }

    
    /**
     * Always returns false. The font is the title font only for n == 10, and only when
     * startupComplete is false or widget 6 is missing or inactive; otherwise it is font 0.
     */
    private static boolean drawLabelItem(final int n, final int n2, String s, final boolean b, final boolean b2) {
        if (s != null) {
            s = s.toUpperCase();
        }
        Sprite sprite;
        final int a = n == 10 && (!AppTHQDash.startupComplete || (sprite = AppTHQDash.widgets[6]) == null || !sprite.isActive()) ? getMarginWidth(true) : 0;
        long n5;
        if (s == null) {
            n5 = 0L;
        }
        else {
            final int n3 = -1;
            int a3;
            int n6;
            if (n3 != -1) {
                a3 = AppTHQDash.widgets[n3].width + 12;
                n6 = AppTHQDash.widgets[n3].height + 12;
            }
            else {
                // The label box is the text width plus 12 pixels of padding and one line tall,
                // sitting on the bottom edge of the screen.
                a3 = measureWidth(a, s) + 12;
                n6 = Config.LINE_HEIGHT;
            }
            final int n7 = Config.SCREEN_HEIGHT - n6;
            // b anchors the box to the left edge, otherwise to the right; e.g. text 40 wide gives
            // width 52 and, on the right, x = SCREEN_WIDTH - 52.
            n5 = b ? packRect(0, n7, a3, n6) : packRect(Config.SCREEN_WIDTH - a3, n7, a3, n6);
        }
        // With no text and n2 == 57, the call is retried with string 24, forced to the left side.
        if (s == null && n2 == 57) {
            return drawLabelItem(n, n2, getString(24), true, b2);
        }
        if (s != null && n5 != 0L) {
            final Painter c;
            (c = AppTHQDash.graphics).pushRegion(n5);
            c.drawStringAligned(a, s.toUpperCase(), 3);
            c.popRegion();
            return false;
        }
        return false;
    }


    /**
     * One sparkle of the fireworks backdrop: a cross centred on x, y, size across at full strength
     * (1024) and shrinking with it, in one of four colours (kind 0 to 3).
     */
    private static void drawSparkle(Painter painter, int x, int y, int size, int kind, int strength) {
        int r = size * strength >> 11;
        painter.setColor(kind == 0 ? 0xFFFFFF : kind == 1 ? 0xFFE060 : kind == 2 ? 0x80C0FF : 0xFF8080);
        painter.fillRect(x - r, y - 1, r << 1, 3);
        painter.fillRect(x - 1, y - r, 3, r << 1);
    }

    public static void drawBlinkRect(final Painter painter, final int n, final int n2, final int n3, final int n4, final int n5) {
        switch (n5) {
            case 1: {
                // Ticks >> 5 & 0x1F is a 32-step phase that advances every 32 ticks; the rectangle
                // shows for phases 0-5 only, e.g. ticks 160 gives phase 5 (drawn) and ticks 192
                // gives phase 6 (hidden).
                if ((AppTHQDash.clock.getElapsed() >> 5 & 0x1F) < 6) {
                    painter.setColor(9687476);
                    painter.fillRect(n, n2, n3, n4);
                    break;
                }
                break;
            }
        }
    }

    
    /**
     * Passes b to option 4 unless b2 is set; the helpers below do the same for option 1 or 4.
     */
    private static void setAudibleOff(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(4, b);
        }
    }


    private static void setPlayingOff(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(1, b);
        }
    }


    private static void setAudioOff(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(4, b);
        }
    }


    private static void setMutedOff(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(1, b);
        }
    }


    private static void setQuietOff(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(4, b);
        }
    }


    private static void setSilentOff(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(1, b);
        }
    }


    private static void refreshMenu() {
        final ScrollText currentScreen = getCurrentScreen();
        // Acts only after a selection change seen by the last update; calling updateStateChanged
        // afterwards clears pauseRequested unless the selection moves again.
        if (currentScreen != null && AppTHQDash.pauseRequested) {
            updateLabelText();
            updateStateChanged();
        }
    }


    private static void drawWidget(final int n, final long n2) {
        // Always draws the active screen, so a popup for another screen must go through
        // drawWidgetAt directly.
        AppTHQDash.drawMode = 0;
        drawWidgetAt(n, getCurrentScreen(), n2, 0, false);
    }


    private static void drawWidgetAt(final int n, final ScrollText screen, final long n2, final int n3, final boolean b) {
        int index;
        // Index is the screen's slot in screens, or -1 when screen is null or not in the table.
        findIndex: {
            if (screen != null) {
                for (int i = 0; i < 7; ++i) {
                    if (AppTHQDash.screens[i] == screen) {
                        index = i;
                        break findIndex;
                    }
                }
            }
            index = -1;
        }
        if (n2 != 0L) {
            // Screens 3, 4 and 5 get a flat background instead of the framed panel.
            if (index == 3 || index == 5 || index == 4) {
                final Painter c;
                (c = AppTHQDash.graphics).pushRegion(n2, 0, 0);
                if (n == 5) {
                    c.setColor(16777215);
                    final int width = Painter.getRegionWidth();
                    final int height = Painter.getRegionHeight();
                    // Two overlapping fills, each one pixel short on one axis, leave the four
                    // corner pixels untouched, and the border lines are inset the same way, giving
                    // a box with clipped corners.
                    c.fillRect(0, 1, width, height - 2);
                    c.fillRect(1, 0, width - 2, height);
                    c.setColor(0);
                    c.drawVLine(0, 1, height - 2);
                    c.drawVLine(width - 1, 1, height - 2);
                    c.drawHLine(1, 0, width - 2);
                    c.drawHLine(1, height - 1, width - 2);
                }
                else {
                    c.fillBackground(3170918);
                }
                c.popRegion();
            }
            else if (n != 12) {
                // Other screens get the framed panel unless n is 12; screen 2 gets the panel
                // without its frame.
                drawPanel(n2, 0, 0, index != 2);
            }
        }
        // A null screen gets only the background, with no content or scroll bar.
        if (screen == null) {
            return;
        }
        screen.paint(AppTHQDash.graphics, 0, 0);
        final long bounds = screen.bounds;
        // the scroll bar sits at the right edge of the panel
        final int x = (short)(int)(n2 >> 48) + rectWidth(n2) - Config.SCROLLBAR_WIDTH - 4;
        drawProgressBar(screen, packRect(x, (short)(int)(bounds >> 32), Config.SCROLLBAR_WIDTH, (int)bounds & 0xFFFF), false, (n == 12) ? 0 : 16777215);
    }


    private static void drawPanel(final long n, final int n2, final int n3, final boolean b) {
        final Painter c;
        (c = AppTHQDash.graphics).pushRegion(n, n2, n3);
        final int clipWidth = Painter.getClipWidth();
        final int clipHeight = Painter.getClipHeight();
        c.fillBackground(9687476);
        // The frame uses 12x11 corner pieces (image 45, rotated by transforms 0-3), edges tiled
        // every 8 pixels with image 47, and sides with image 48; each pushClip is closed before
        // the next opens, and the last popRegion closes the region opened at the top.
        if (b) {
            c.drawFrameScaled(45, 0, 0, 0);
            c.drawFrameScaled(45, clipWidth - 12, 0, 1);
            c.drawFrameScaled(45, clipWidth - 12, clipHeight - 11, 2);
            c.drawFrameScaled(45, 0, clipHeight - 11, 3);
            c.drawFrameScaled(46, 12, 0, 0);
            c.pushClip(42, 0, clipWidth - 24 - 30, 11);
            for (int i = 0, n4 = Painter.getClipWidth(); i < n4; i += 8) {
                c.drawFrameScaled(47, i, 0, 0);
            }
            c.popRegion();
            c.drawFrameScaled(46, clipWidth - 12 - 30, clipHeight - 11, 1);
            c.pushClip(12, clipHeight - 11, clipWidth - 24 - 30, 11);
            for (int j = 0, n5 = Painter.getClipWidth(); j < n5; j += 8) {
                c.drawFrameScaled(47, j, 0, 1);
            }
            c.popRegion();
            c.pushClip(0, 11, clipWidth, clipHeight - 22);
            for (int width = Painter.getClipWidth(), k = 0, n6 = Painter.getClipHeight(); k < n6; k += 8) {
                c.drawFrameScaled(48, 0, k, 0);
                c.drawFrameScaled(48, width - 8, k, 1);
            }
            c.popRegion();
        }
        c.popRegion();
    }


    private void loadLanguages() {
        final ItemList currentScreen2 = AppTHQDash.currentScreen2;
        // Runs only on an empty list, so entries already set are never rebuilt.
        if (currentScreen2.count == 0) {
            final int languageCount = AppTHQDash.languageCount;
            final String[] a = new String[AppTHQDash.languageCount];
            for (int i = 0; i < AppTHQDash.languageCount; ++i) {
                // Each comma-separated code in languageList is located in the code list and its
                // position picks the display name; e.g. the code "fr" is at index 1 and gives
                // "Français".
                a[i] = splitField("English,Fran\u00e7ais,Italiano,Deutsch,Espa\u00f1ol", indexOfLocale("en,fr,it,de,es", splitField(AppTHQDash.languageList, i, ',')), ',');
            }
            final String[] array2 = a;
            for (int j = 0; j < languageCount; ++j) {
                currentScreen2.addEntry(j, 0, -128, array2[j]);
            }
        }
    }


    private static void drawTabs(final int n, final int n2, final int offsetY) {
        AppTHQDash.drawMode = 0;
        final Painter c = AppTHQDash.graphics;
        final ItemList currentScreen2 = AppTHQDash.currentScreen2;
        int n4 = offsetY;
        // Layout 1 centres the items: offset = max(0, list area height - content size) / 2, e.g.
        // (200 - 150) >> 1 = 25; other layouts keep the offsetY passed in.
        if (n2 == 1) {
            // centre the items vertically in the list area
            n4 = max(0, ((int)AppTHQDash.rowData[n2][2] & 0xFFFF) - currentScreen2.getTotalHeight()) >> 1;
        }
        AppTHQDash.scrollOffset2 = n4;
        // Layouts 2 and 3 draw a panel and a scroll bar shifted by the item offset, while layouts
        // 0 and 1 show up and down arrows only when the list can scroll that way.
        if (n2 > 1) {
            drawPanel(AppTHQDash.rowData[n2][1], 0, 0, n != 10);
        }
        if (n2 > 1) {
            final long n11 = AppTHQDash.rowData[n2][17];
            c.pushRegion(n11, 0, n4, 2);
            drawProgressBar(currentScreen2, n11, false, 16777215);
            c.popRegion();
        }
        else {
            if (currentScreen2.isClippedTop()) {
                c.pushRegion(AppTHQDash.rowData[n2][7], 2);
                drawArrowIcon(1, false);
                c.popRegion();
            }
            if (currentScreen2.isClippedBottom()) {
                c.pushRegion(AppTHQDash.rowData[n2][9], 2);
                drawArrowIcon(4, false);
                c.popRegion();
            }
        }
        currentScreen2.paint(c, 0, n4);
        // Records the selection after drawing, so refreshMenu can react to a change on the next
        // call.
        updateStateChanged();
    }


    private static void drawItem(final Painter painter, final int n, final int n2, final int n3, final int n4, final String s, final boolean b) {
        final String formatLabel = formatLabel(n4, s, b);
        final int labelIndex = getLabelIndex(n, b);
        final boolean drawLabelItem = isTextOverflow(n, n3, formatLabel, b);
        // An overflowing label switches to the wide cell and the wide text bounds.
        final long cellRect = getCellRect(n, drawLabelItem);
        final long cellBounds = getCellBounds(n, drawLabelItem, b);
        final int translateY = Painter.getTranslateY();
        // The bounds are moved by the current translate minus the cell's y, so they line up with
        // the origin the caller has already translated.
        final long offsetPosition = offsetPosition(cellBounds, 0, translateY - (short)(int)(cellRect >> 32));
        // A highlighted label gets a strip from the region's left edge to 12 pixels past the end
        // of the text.
        if (b) {
            painter.pushClip(0, 0, (short)(int)(offsetPosition >> 48) + measureWidth(labelIndex, formatLabel) + 12, Painter.getRegionHeight(), 2);
            painter.fillBackground(8526345);
            painter.popRegion();
        }
        painter.pushRegion(offsetPosition, 0, 0, 2);
        int n8 = 0;
        final int n9 = Painter.getRegionHeight();
        switch (n) {
            case 0:
            case 1:
            case 2: {
                // Rows 0-3 centre single-line text vertically at half the region height; other
                // rows draw at the top.
                n8 = n9 >> 1;
                break;
            }
            case 3: {
                n8 = n9 >> 1;
                break;
            }
        }
        // Overflowing text is handed to TextRenderer, which lays it out in the whole region;
        // otherwise it is drawn as one line.
        if (drawLabelItem) {
            TextLayout.drawWrapped(painter, 0, 0, Painter.getRegionWidth(), Painter.getRegionHeight(), labelIndex, formatLabel, 6);
        }
        else {
            painter.drawText(labelIndex, formatLabel, 0, n8, 6);
        }
        painter.popRegion();
    }

    
    /**
     * True for label 31 only.
     */
    private static boolean isCounterLabel(final int n) {
        boolean b = false;
        boolean b2 = false;
        if (n == 31) {
            b2 = true;
        }
        if (b2) {
            b = true;
        }
        return b;
    }


    private static int getLabelIndex(final int n, final boolean b) {
        // Row 3 uses fonts 3 and 5 and every other row uses 0 and 1; b selects the second of each
        // pair.
        final int n2 = (n == 3) ? 1 : 0;
        if (n2 != 0) {
            return b ? 5 : 3;
        }
        return b ? 1 : 0;
    }


    private static String formatLabel(final int n, final String s, final boolean b) {
        String s2 = s;
        // Empty text falls back to defaultText when usesDefaultText(n) holds, to caption for n ==
        // 34, and otherwise to null.
        if (s == null || s.length() == 0) {
            if (usesDefaultText(n)) {
                s2 = AppTHQDash.defaultText;
            }
            else {
                s2 = (n == 34) ? AppTHQDash.caption : null;
            }
        }
        if (isCounterLabel(n)) {
            beginText(s2);
            String suffix = "";
            int count = -1;
            if (n == 31) {
                // The count is 0 whenever actorFlags[1] is false, so marker 0 becomes string 116
                // for a zero count and string 115 for a positive one.
                count = AppTHQDash.actorFlags[1] ? AppTHQDash.buttonHeld[1] : 0;
            }
            if (count == 0) {
                suffix = getString(116);
            }
            else if (count > 0) {
                suffix = getString(115);
            }
            replaceMarker(AppTHQDash.textBuffer, 0, suffix);
            s2 = AppTHQDash.textBuffer.toString();
        }
        if (s2 == null) {
            return null;
        }
        if (b || usesDefaultText(n)) {
            s2 = s2.toUpperCase();
        }
        return s2;
    }


    private static int getCurrentScreenState() {
        ItemList currentScreen2;
        if ((currentScreen2 = AppTHQDash.currentScreen2) == null) {
            // With no list, the selection counts as 0.
            return 0;
        }
        return currentScreen2.getSelectedIndex();
    }


    private static void updateStateChanged() {
        final int currentScreenState = getCurrentScreenState();
        boolean pauseRequested = false;
        // Compares against the previous sample; the first call after a selection change sets the
        // flag and the next unchanged call clears it.
        if (AppTHQDash.lastKey != currentScreenState) {
            pauseRequested = true;
        }
        AppTHQDash.pauseRequested = pauseRequested;
        AppTHQDash.lastKey = currentScreenState;
    }


    private static long getCellRect(final int n, final boolean b) {
        // Slot 4 holds the wide cell used when text overflows, and slot 3 the normal cell.
        return AppTHQDash.rowData[n][b ? 4 : 3];
    }


    private static long getCellBounds(final int n, final boolean b, final boolean b2) {
        long n4 = AppTHQDash.rowData[n][b ? 6 : 5];
        // Highlighted labels in rows 0 and 1 grow 6 pixels to the left.
        if (b2 && n <= 1) {
            // grow by 6 pixels to the left and clamp each part at zero
            int n6 = (short)(int)(n4 >> 48) - 6;
            // v &= -v >> 31 keeps v when positive and gives 0 otherwise, e.g. x 4 becomes -2 and
            // is clamped to 0 while the width still grows by 6.
            n6 &= -n6 >> 31;
            int n7 = (short)(int)(n4 >> 32);
            n7 &= -n7 >> 31;
            int n8 = rectWidth(n4) + 6;
            n8 &= -n8 >> 31;
            int n9 = (int)n4 & 0xFFFF;
            n9 &= -n9 >> 31;
            n4 = packRect(n6, n7, n8, n9);
        }
        return n4;
    }


    private static boolean isTextOverflow(final int n, final int n2, final String s, final boolean b) {
        if (s == null) {
            return false;
        }
        // Compares against the normal (not wide) text bounds, including the widening applied to
        // highlighted labels.
        return measureWidth(getLabelIndex(n, b), s) > rectWidth(getCellBounds(n, false, b));
    }


    private static int onScreenTouchDown(final int n, final int n2, final String s, final boolean b) {
        final boolean textOverflow = isTextOverflow(n, n2, s, b);
        final long cellRect = getCellRect(n, textOverflow);
        // Returns the low 16 bits of the chosen cell, the same field other methods read as height.
        return (int)cellRect & 0xFFFF;
    }

    
    // each row holds the packed rectangles of one menu layout
    private static void initCellTable() {
        // Allocated once, so later calls overwrite the same rows. By use, slot 1 is the panel, 2
        // the list area, 3/4 the cells, 5/6 the text bounds, 7/9 the arrows and 17 the list view.
        if (AppTHQDash.rowData == null) {
            AppTHQDash.rowData = new long[4][18];
        }
        setCellRow(0, Config.LAYOUT0_AREA0, 0L, Config.LAYOUT0_LIST_AREA, Config.LAYOUT0_CELL, Config.LAYOUT0_CELL_WIDE, Config.LAYOUT0_TEXT, Config.LAYOUT0_TEXT_WIDE, Config.LAYOUT0_ARROW_UP, 0L, Config.LAYOUT0_ARROW_DOWN, 0L, 0L, 0L, Config.LAYOUT0_AREA13, Config.LAYOUT0_AREA14, 0L, 0L, Config.LAYOUT0_LIST_VIEW);
        setCellRow(1, Config.LAYOUT1_AREA0, 0L, Config.LAYOUT1_LIST_AREA, Config.LAYOUT1_CELL, Config.LAYOUT1_CELL_WIDE, Config.LAYOUT1_TEXT, Config.LAYOUT1_TEXT_WIDE, Config.LAYOUT1_ARROW_UP, 0L, Config.LAYOUT1_ARROW_DOWN, 0L, Config.LAYOUT1_AREA11, Config.LAYOUT1_AREA12, Config.LAYOUT1_AREA13, Config.LAYOUT1_AREA14, 0L, 0L, Config.LAYOUT1_LIST_VIEW);
        setCellRow(2, Config.LAYOUT2_AREA0, Config.LAYOUT2_PANEL, Config.LAYOUT2_LIST_AREA, Config.LAYOUT2_CELL, Config.LAYOUT2_CELL_WIDE, Config.LAYOUT2_TEXT, Config.LAYOUT2_TEXT_WIDE, Config.LAYOUT2_ARROW_UP, Config.LAYOUT2_AREA8, Config.LAYOUT2_ARROW_DOWN, Config.LAYOUT2_AREA10, Config.LAYOUT2_AREA11, Config.LAYOUT2_AREA12, 0L, 0L, Config.LAYOUT2_AREA15, Config.LAYOUT2_AREA16, Config.LAYOUT2_LIST_VIEW);
        setCellRow(3, Config.LAYOUT3_AREA0, Config.LAYOUT3_PANEL, Config.LAYOUT3_LIST_AREA, Config.LAYOUT3_CELL, Config.LAYOUT3_CELL_WIDE, Config.LAYOUT3_TEXT, Config.LAYOUT3_TEXT_WIDE, Config.LAYOUT3_ARROW_UP, Config.LAYOUT3_AREA8, Config.LAYOUT3_ARROW_DOWN, Config.LAYOUT3_AREA10, Config.LAYOUT3_AREA11, Config.LAYOUT3_AREA12, 0L, 0L, Config.LAYOUT3_AREA15, Config.LAYOUT3_AREA16, Config.LAYOUT3_LIST_VIEW);
    }

    
    /**
     * Stores the 18 rectangles of layout n in slots 0-17, in argument order.
     */
    private static void setCellRow(final int n, final long n2, final long n3, final long n4, final long n5, final long n6, final long n7, final long n8, final long n9, final long n10, final long n11, final long n12, final long n13, final long n14, final long n15, final long n16, final long n17, final long n18, final long n19) {
        AppTHQDash.rowData[n][0] = n2;
        AppTHQDash.rowData[n][1] = n3;
        AppTHQDash.rowData[n][2] = n4;
        AppTHQDash.rowData[n][3] = n5;
        AppTHQDash.rowData[n][4] = n6;
        AppTHQDash.rowData[n][5] = n7;
        AppTHQDash.rowData[n][6] = n8;
        AppTHQDash.rowData[n][7] = n9;
        AppTHQDash.rowData[n][8] = n10;
        AppTHQDash.rowData[n][9] = n11;
        AppTHQDash.rowData[n][10] = n12;
        AppTHQDash.rowData[n][11] = n13;
        AppTHQDash.rowData[n][12] = n14;
        AppTHQDash.rowData[n][13] = n15;
        AppTHQDash.rowData[n][14] = n16;
        AppTHQDash.rowData[n][15] = n17;
        AppTHQDash.rowData[n][16] = n18;
        AppTHQDash.rowData[n][17] = n19;
    }


    private static void drawProgressBar(final Scrollable scrollable, final long n, final boolean b, final int n2) {
        final Painter c = AppTHQDash.graphics;
        final int i = scrollable.getTotalHeight();
        final int h = scrollable.getVisibleHeight();
        final int j_3 = scrollable.getScrollOffset();
        // No bar is drawn when the whole content fits in the view.
        if (h >= i) {
            return;
        }
        final int f = rectWidth(n);
        final int n3 = (int)n & 0xFFFF;
        final short n4 = (short)(int)(n >> 48);
        final short n5 = (short)(int)(n >> 32);
        int n6;
        // b selects a horizontal bar whose thumb moves along the width; otherwise the thumb moves
        // down the height and spans the full width.
        if (b) {
            n6 = n3;
        }
        else {
            n6 = h * n3 / i;
        }
        int n7;
        if (b) {
            n7 = n5;
        }
        else {
            // Example: content 300, view 100, position 150 and bar height 90 give a thumb 30 tall
            // at y offset 45.
            n7 = n5 + j_3 * n3 / i;
        }
        int n8;
        if (b) {
            n8 = n4 + j_3 * f / i;
        }
        else {
            n8 = n4;
        }
        int n9;
        if (b) {
            n9 = h * f / i;
        }
        else {
            n9 = f;
        }
        // The thumb's height is never below 2 pixels, in both directions.
        c.drawSprite(n8, n7, n9, max(n6, 2));
        c.fillBackground(n2);
        c.popRegion();
    }


    private static int isInputActive() {
        // Returns 1 when inputMode is nonzero and 0 otherwise.
        return (((AppTHQDash.inputMode != 0) ? 1 : 0) != 0) ? 1 : 0;
    }


    private static void showScreen(final int n, final String s) {
        // The background is drawn before the title so the title lands on top.
        setupScreen(n);
        drawTitle(s, n);
    }


    private static void setupScreen(final int n) {
        // Screen kinds not listed here draw no background.
        switch (n) {
            case 0: {
                drawBackground();
                break;
            }
            case 1:
            case 14: {
                drawScene();
                break;
            }
            case 6:
            case 7: {
                drawBackground();
                break;
            }
            case 11: {
                fillGradient(6002062, 7910072, 0, Painter.getClipHeight());
                break;
            }
            case 2:
            case 3:
            case 10: {
                drawSplash();
                break;
            }
            case 17: {
                drawHeader(false);
                break;
            }
            case 15: {
                drawHeader(true);
                break;
            }
            case 16: {
                AppTHQDash.graphics.fillBackground(65280);
                break;
            }
            case 9: {
                drawBackground();
                break;
            }
        }
    }


    private static void drawBackground() {
        final Painter c = AppTHQDash.graphics;
        fillGradient(6002062, 7910072, 0, Painter.getClipHeight());
        if (skipDecoration()) {
            return;
        }
        // Image 49 is placed near the bottom right, above one line of text height, only on screens
        // 9 and 22 and only when skipDecoration is false.
        if (AppTHQDash.screenId == 9 || AppTHQDash.screenId == 22) {
            c.drawFrameAt(49, Painter.getClipWidth() - 102, Painter.getClipHeight() - Config.LINE_HEIGHT - 157);
        }
    }


    private static void drawHeader(final boolean b) {
        final Painter c = AppTHQDash.graphics;
        int n2 = 8963839;
        int n3 = 13887743;
        // b picks the second gradient colour pair; the gradient is limited to the content
        // rectangle.
        if (b) {
            n2 = 3036615;
            n3 = 7097058;
        }
        c.pushRegion(Config.CONTENT_RECT);
        fillGradient(n2, n3, 0, Painter.getClipHeight());
        c.popRegion();
    }


    private static void drawTitle(final String s, final int n) {
        // A null title draws nothing and leaves drawMode unchanged.
        if (s == null) {
            return;
        }
        AppTHQDash.drawMode = 0;
        final Painter c;
        (c = AppTHQDash.graphics).pushRegion(packRect(0, 0, Config.SCREEN_WIDTH, Config.TITLE_HEIGHT), 0, 0);
        int a;
        if (n == 10) {
            a = getMarginWidth(true);
        }
        else {
            a = 1;
            // The backing image is 34 when the title is wider than 178 pixels in font 1 and 33
            // otherwise, centred horizontally 21 pixels above the strip's bottom.
            c.drawFrameAt((measureWidth(1, s) > 178) ? 34 : 33, Painter.getClipWidth() >> 1, Painter.getClipHeight() - 20 - 1);
        }
        final int clipWidth = Painter.getClipWidth();
        final int clipHeight = Painter.getClipHeight();
        TextLayout.drawWrapped(c, 0, 0, clipWidth, clipHeight, a, s.toUpperCase(), 3);
        c.popRegion();
    }


    private static void showMenuForKey(final int n, final boolean b) {
        // Popup 6 always shows screens[5] in the standard rectangle, whatever screen is active.
        if (n == 6) {
            drawWidgetAt(6, AppTHQDash.screens[5], Config.POPUP_RECT, 0, false);
            return;
        }
        // Other popups draw the active screen, in the alternate rectangle when b is set.
        if (b) {
            drawWidget(n, Config.POPUP_RECT_ALT);
            return;
        }
        drawWidget(n, Config.POPUP_RECT);
    }


    private static void drawSplash() {
        // Fills only the content rectangle and leaves the rest of the screen untouched.
        final Painter c;
        (c = AppTHQDash.graphics).pushRegion(Config.CONTENT_RECT);
        c.fillBackground(16777215);
        c.popRegion();
    }

    /*
     * The game flow, the loader's worker steps and the calls from the host.
     */

    /**
     * Starts a new session in the current mode: the tutorial restarts its guided steps, any other
     * mode starts a fresh level; the level's music and per-level state follow through beginLevel.
     */
    private static void startGame() {
        if (isMode(1)) {
            resetState();
        } else {
            engine.startLevel(0);
        }
        beginLevel();
    }

    /**
     * Ends the game in play: the engine shows its end message, saves and ranks the results as the
     * mode asks, and then queues action 71.
     */
    private static void updateGame() {
        engine.endGame();
    }

    /**
     * Clears what the previous level left on screen (messages, hint, score roll) and starts the
     * level's music.
     */
    private static void beginLevel() {
        clearScreenObjects();
        currentTick = 0;
        playLevelMusic();
    }

    private static void changeMode(int mode) {
        currentMode = mode;
    }

    /**
     * The play modes chosen on the mode list (gameMode): 0 timed, 1 survival, 2 practice. The
     * tutorial (mode 1) is none of them.
     */
    static final boolean isTimedMode() {
        return isMode(0) && gameMode == 0;
    }

    static final boolean isSurvivalMode() {
        return isMode(0) && gameMode == 1;
    }

    static final boolean isPracticeMode() {
        return isMode(0) && gameMode == 2;
    }

    /**
     * Saves the settings record, which holds the score table, when a game ends.
     */
    static final void saveResults() {
        saveSettings("gd");
    }

    /**
     * A game can be resumed while the engine holds one that is still running.
     */
    private static boolean canResume() {
        return engine != null && engine.isPhase(1);
    }

    /**
     * True once loadMoreGames has found a link; screen 7 then shows it instead of the dialog text.
     */
    private static boolean isReady() {
        return gameUrl != null;
    }

    /**
     * Loading stage 5: the more-games link of the descriptor. setCurrentTitle hands it to
     * platformRequest on exit.
     */
    private static void loadMoreGames() {
        gameTitle = getProperty("MIDlet-Info-URL");
        gameUrl = gameTitle;
    }

    /**
     * The URL that destroyApp opens; with no link of its own the demo build's Url-<lang> is used.
     */
    private static void setCurrentTitle(String title) {
        statusText = title != null ? title : menuTitle;
    }

    /**
     * Builds the question of dialog screen 6 or 7 from its heading, optional title and body, and
     * the question and answer lines, one per line, and returns the screen as the open dialog. A
     * dialog is confirmed until a cancel command sets its result to -1.
     */
    private static int showMenu(int screen, String title, String body, String heading, String question, String answer) {
        textBuffer.setLength(0);
        String[] lines = {heading, title, body, question, answer};
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                if (textBuffer.length() > 0) {
                    textBuffer.append((char) 0xF004);
                }
                textBuffer.append(lines[i]);
            }
        }
        if (screen == 6) {
            backLabel = textBuffer.toString();
        } else {
            appTitle = textBuffer.toString();
        }
        return screen;
    }

    private static boolean isConfirmed(int choice) {
        return choice != -1;
    }

    /**
     * The language chosen on the language list by command 35.
     */
    private static int getLanguageIndex() {
        return selectedLanguage;
    }

    /**
     * Starts the loader's wait of duration ms.
     */
    private static void beginLoading(int duration) {
        timerValue = Stopwatch.now();
        waitDuration = duration;
    }

    private static int timeSinceStart() {
        return (int) (Stopwatch.now() - timerValue);
    }

    private static boolean isWaiting() {
        return timeSinceStart() < waitDuration;
    }

    /**
     * The cleanup a finished load leaves for the next one: the shared stream and the palettes go.
     */
    private static void cleanupLoad() {
        releaseResources();
        System.gc();
    }

    /**
     * Worker step 1: the string table of the chosen language and the outfit tables, which the
     * fonts of step 2 and the sprites of the loader need.
     */
    private static void initTables() {
        openStringTable();
        loadOutfits();
    }

    /**
     * Worker step 4: the panels and lists registered in step 3 take their themes.
     */
    private static void initObjects() {
        initLookupTables();
    }

    /**
     * Worker step 5: the sound table and its two channels.
     */
    private static void loadSounds() {
        loadSampleTable();
    }

    /**
     * Per-frame steps of the screens that show the game: the camera eases and the hint slides.
     */
    private static void processFrame() {
        stepPosition();
        updateHint();
    }

    /**
     * Called when the panel took its own action: the soft keys follow the panel's new state.
     */
    private static void refreshScreen() {
        updateLevelSlots();
        needsRedraw = true;
    }

    /**
     * After a soft-key slot used a key, its latched action and held bit are dropped, so the key
     * does not act a second time.
     */
    private static void resetWorkState() {
        clearActionBits();
        clearKeyBits();
    }

    /**
     * Teardown on exit: the sound stops, the settings are saved and the engine is released.
     */
    private static void closeGame() {
        stopAllChannels();
        saveSettings("gd");
        if (engine != null) {
            engine.release();
        }
    }

    /**
     * Reads "Key: Value" lines of a text resource into properties, which getProperty consults
     * before the descriptor. Returns false when the resource is missing.
     */
    private static boolean loadProperties(String path) {
        try {
            InputStream in = getResourceStream(path);
            if (in == null) {
                return false;
            }
            StringBuffer line = new StringBuffer();
            properties = new Hashtable();
            for (int c = in.read(); ; c = in.read()) {
                if (c == -1 || c == '\n') {
                    String text = line.toString();
                    int colon = text.indexOf(':');
                    if (colon > 0) {
                        properties.put(text.substring(0, colon).trim(), text.substring(colon + 1).trim());
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The defaults when the store for key is missing, empty or unreadable: for "gd" a fresh
     * session and the default score table; "la" keeps no language, which the start-up reads as the
     * first one.
     */
    private void handleCommand(String key) {
        if (key.equals("gd")) {
            resetSession();
            initTable();
        }
    }

    static int nextRandom() {
        return Stopwatch.nextRandom();
    }

    /**
     * Called when the hand's queue changes while the nine-serve combo is full: the combo is
     * applied to the markers the hand carries.
     */
    static void refreshQueueDisplay() {
        engine.markAllSecondary();
    }

    /**
     * Guards the cheat that picks the next group's type.
     */
    static boolean hasHint() {
        return cheatsEnabled;
    }

    /*
     * Screen templates that paintFrame calls. Each one is composed from the drawing helpers the
     * way the inlined paintFrame cases are: showScreen draws the background of kind n and the
     * title, a panel or list comes next, and checkScore draws the soft keys last. n is the
     * background kind of setupScreen (0 the menu background, 1 the game scene, 11 a plain
     * gradient), passed on as the popup kind and the soft-key font choice as in cases 12 and 24.
     */

    /**
     * The background kind for the template screens: 1 (the game scene behind) while a game is in
     * progress, otherwise 0 (the menu background).
     */
    private static int currentLayout() {
        return isInputActive();
    }

    /**
     * List screens 2, 5, 28 and 32: background n and title, the current list in the framed panel
     * of layout 2 (the row dispatchEvent draws their items with), then the soft keys.
     */
    private static void showHint(final int n, final String s) {
        showScreen(n, s);
        drawTabs(0, 2, 0);
        checkScore(n);
    }

    /**
     * Text screens: background n and title, the current text view in the popup (the lower
     * alternate popup when b is set, for screens over the game scene), then the soft keys.
     */
    private static void showToggle(final int n, final String s, final boolean b) {
        showScreen(n, s);
        showMenuForKey(n, b);
        checkScore(n);
    }

    /**
     * Message screens 7, 50, 52 and 54, drawn as a text screen in the standard popup.
     */
    private static void showDialog(final int n, final String s) {
        showToggle(n, s, false);
    }

    /**
     * The steps case 24 inlines: background n and title, the current text view in the shorter
     * frame of Assets.frameImage, then the soft keys. A screen without a text view (10, 31) gets
     * no empty frame.
     */
    private static void showNotice(final int n, final String s) {
        showScreen(n, s);
        if (getCurrentScreen() != null) {
            drawWidget(n, Assets.frameImage);
        }
        checkScore(n);
    }

    /**
     * Screens 17, 23 and 25: background n (kind 1 is the game scene, as in case 24) and title,
     * then the soft keys, with no panel.
     */
    private static void showBusy(final int n, final String s) {
        showScreen(n, s);
        checkScore(n);
    }

    /**
     * Play screens 16, 40 and 43: the scene of kind n with its HUD and the soft keys, no title.
     */
    private static void clearSelection(final int n) {
        showBusy(n, null);
    }

    /**
     * Screens 3 and 4 keep the last frame; only a frame that a redraw was requested for repaints
     * the background and soft keys of the current layout.
     */
    private static void redrawIfVisible() {
        if (AppTHQDash.redrawThisFrame) {
            showBusy(currentLayout(), null);
        }
    }

    /**
     * Loading screens: background n and title, then in Assets.loadingRegion the text s2 at the top
     * and a bar filled by loadedCount out of progressTotal at the bottom, then the soft keys.
     */
    private static void drawProgressBar(final int n, final String s, final String s2) {
        showScreen(n, s);
        final Painter c = AppTHQDash.graphics;
        c.pushRegion(Assets.loadingRegion);
        final int width = Painter.getRegionWidth() - 40;
        final int y = Painter.getRegionHeight() - 8;
        if (s2 != null) {
            c.drawStringAligned(getMarginWidth(false), s2, 17);
        }
        // A total of 0 (nothing counted yet) shows an empty bar, as the worker's step count does.
        final int total = AppTHQDash.progressTotal;
        final int filled = (total == 0) ? 0 : min(AppTHQDash.loadedCount, total) * (width - 2) / total;
        c.setColor(3170918);
        c.fillRect(20, y, width, 8);
        c.setColor(16777215);
        c.fillRect(21, y + 1, filled, 6);
        c.popRegion();
        checkScore(n);
    }

    /**
     * Paged text screens 1 and 36: a text screen, with the line between the title and the popup
     * showing s2 and one square per page at its right end, the current page's square full size
     * and the others inset.
     */
    private static void drawPageIndicator(final int n, final String s, final String s2, final int page, final int pages) {
        showToggle(n, s, false);
        final Painter c = AppTHQDash.graphics;
        c.pushRegion(packRect(0, Config.TITLE_HEIGHT, Config.SCREEN_WIDTH, Config.LINE_HEIGHT));
        if (s2 != null) {
            c.drawStringAligned(getMarginWidth(false), s2, 3);
        }
        c.setColor(16777215);
        for (int i = 0, x = Config.SCREEN_WIDTH - 12 * pages; i < pages; ++i, x += 12) {
            final int inset = (i == page) ? 0 : 2;
            c.fillRect(x + inset, 6 + inset, 8 - 2 * inset, 8 - 2 * inset);
        }
        c.popRegion();
    }

    /**
     * One splash of screen 64: splashImage centred on a fill of color (only the fill when the
     * image did not load); true once elapsed reaches duration.
     */
    private static boolean tickSplash(final int duration, final int elapsed, final int color) {
        final Painter c = AppTHQDash.graphics;
        c.fillBackground(color);
        if (AppTHQDash.splashImage != null) {
            c.drawImage(AppTHQDash.splashImage, Painter.getRegionWidth() >> 1, Painter.getRegionHeight() >> 1, 3);
        }
        return elapsed >= duration;
    }

    /**
     * Backdrop of the name-entry screen 35: background kind 1, the game scene.
     */
    private static void drawBackdrop() {
        setupScreen(1);
    }

    /**
     * Milliseconds on the game clock, for animations.
     */
    private static int animationTicks() {
        return currentTime();
    }

    /**
     * No menu entry takes defaultText, which nothing assigns; an empty label stays empty, or
     * takes caption for entry 34.
     */
    private static boolean usesDefaultText(final int n) {
        return false;
    }

    /**
     * Leaves out the decoration image on a screen smaller than the 448x548 design (the
     * small-screen flag computeLayout sets), where it would cover the menu.
     */
    private static boolean skipDecoration() {
        return AppTHQDash.dragging;
    }
}
