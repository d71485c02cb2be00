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
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All shown state and helpers are static, and the single MIDlet object in instance serves the
 * calls that need a MIDlet, such as getAppProperty and notifyDestroyed.
 */
public class AppTHQDash extends MIDlet implements Runnable {
    private static int initialCount = 67;
    protected static MainCanvas canvas;
    protected static Display display;
    /**
     * Must be assigned before quit or readAppProperty runs, because both dereference it without a
     * null check.
     */
    static AppTHQDash instance;
    public static final Object lock = new Object();
    private static byte[] dataBuffer;
    private static int dataLength;
    /**
     * Holds 129 entries so that index 128, a quarter turn, exists: entry 0 stays 0 and the
     * initializer fills entries 1 to 128.
     */
    private static int[] lookupTable = new int[129];
    private static byte[][] screenData;
    private static final Clock clock;
    private static int screenId;
    /**
     * A value of -1 means no action is queued, and runPendingAction checks for it.
     */
    private static int pendingAction;
    /**
     * Each entry is an action id passed to processAction, and -128 marks an empty slot.
     */
    private static int[] slots;
    private static int sceneStartTime;
    /**
     * Integer.MAX_VALUE means the scene has no time limit, and sceneTimeLimit returns it unchanged
     * in that case.
     */
    private static int sceneDeadline;
    private static int sceneTimer;
    private static boolean needsRedraw;
    private static boolean paused;
    private static int frameCounter;
    private static Panel currentScreen;
    private static Screen currentScreen2;
    /**
     * Makes the once-per-visit exit command in the top byte run at most once per screen visit, and
     * setScene clears it after switching.
     */
    private static boolean exitCommandRun;
    private static boolean screenFlag;
    /**
     * True only while setScene is between leaving the old screen and finishing entry into the new
     * one.
     */
    private static boolean changingScene;
    private static int heldSlot;
    /**
     * Indexed by screen id, each entry holds the screen that screen was entered from, and 0 means
     * the screen is not in the history.
     */
    private static int[] itemOrder;
    private static Thread[] threads;
    private static long lastTime;
    private static String platformName;
    private static Logo logo;
    private static int screenWidth;
    private static int screenHeight;
    private static int colorDepth;
    protected static final byte[] resourceData;
    private static DataInputStream input;
    private static byte[] readBuffer;
    private static byte[] packData;
    private static byte[] tableData;
    private static int readPosition;
    private static int readLimit;
    private static int[] offsets;
    private static int resourceIndex;
    private static int resourceCount;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicPlaying;
    private static boolean started;
    private static boolean visible;
    private static boolean loaded;
    private static boolean interrupted;
    private static long pauseTime;
    private static int spriteCount;
    private static SpriteData[] sprites;
    private static int layerCount;
    private static LayerData[] layers;
    private static int imageCount;
    static Image[] images;
    private static Animation[] animations;
    private static FontData[] fonts;
    private static byte[] fontData;
    private static int loadedImage;
    private static long frameTime;
    private static long lastFrameTime;
    private static long startTime;
    private static byte[] keyStates;
    private static byte[] keyPressed;
    private static byte[] keyReleased;
    private static int scrollX;
    private static int scrollY;
    private static final SoundPlayer soundPlayer;
    private static final Sound[] sounds;
    private static Sound currentSound;
    private static int volume;
    private static int currentTrack;
    private static int loopCount;
    private static int trackLength;
    private static int nextTrack;
    private static Storage storage;
    private static int saveSlot;
    private static byte[] saveData;
    private static byte[] loadData;
    private static int saveSize;
    private static String storeName;
    private static int languageIndex;
    private static String locale;
    private static boolean textLoaded;
    private static String[] texts;
    private static final int[] textOffsets;
    static String version;
    private static int textCount;
    private static int textStart;
    private static byte[][] scripts;
    private static byte[][] conditions;
    private static short[] scriptOffsets;
    private static byte[] scriptData;
    private static int scriptLength;
    private static int scriptPosition;
    private static long lastEventTime;
    private Renderer renderer;
    private Updater updater;
    private static final int[] registers;
    private static int registerCount;
    protected static final Object[] resources;
    private static ResourceLoader[] resourceLoaders;
    private static Channel[] channels;
    private static boolean[] channelLooping;
    private static boolean audioReady;
    private static boolean audioFailed;
    private static int[] channelModes;
    private static boolean[] channelActive;
    private static int[] channelTracks;
    private static final Panel[] screenCache;
    private static final Screen[] screens;
    private static int menuIndex;
    private static String[] menuItems;
    private static int menuCount;
    private static boolean menuVisible;
    private static int menuX;
    private static int menuY;
    /**
     * Volatile so that a change made on one thread is seen by the others without locking.
     */
    private static volatile int repaintCount;
    private static boolean running;
    private static volatile boolean stopRequested;
    private static boolean inBackground;
    private static boolean resumed;
    private static boolean fullScreen;
    private static int keyCode;
    private static int keyRepeat;
    private static int pointerX;
    private static int pointerY;
    private static int dragX;
    private static int dragY;
    static StringBuffer textBuffer;
    private static boolean textDirty;
    private static String title;
    private static String message;
    private static boolean messageVisible;
    private static int messageTimer;
    private static boolean loading;
    private static int loadProgress;
    static int loadTotal;
    private static String errorText;
    private static int textWidth;
    private static int textHeight;
    private static TextInput textInput;
    private static boolean inputActive;
    private static boolean inputDone;
    private static int cursorX;
    private static int cursorY;
    private static int cursorPosition;
    private static int inputLength;
    private static int[] lineOffsets;
    private static String[] lines;
    private static char[] inputChars;
    private static int inputIndex;
    private static boolean shiftOn;
    private static boolean numericMode;
    private static boolean upperCase;
    static int keyTimeout;
    static boolean keyHeld;
    private static int keyRepeatCount;
    private static Clock gameClock;
    private static int gameSpeed;
    static World world;
    private static int cameraX;
    private static int cameraY;
    static int score;
    private static int[] barLayout;
    private static int[] hudOffsets;
    private static int[] iconLayout;
    private static int[] directionMap;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudFrame;
    private static int[] counters;
    private static int lapCount;
    private static int lapTime;
    private static String[] labels;
    private static int[] labelX;
    private static int[] labelY;
    private static int[] labelColor;
    private static int bestTime;
    private static int bestScore;
    private static String bestName;
    private static int rank;
    private static int position;
    private static int speed;
    private static int distance;
    private static int fuel;
    private static int[] labelWidth;
    private static TextStyle textStyle;
    private static boolean styleChanged;
    private static int ticks;
    private static int tickRate;
    private static int tickLimit;
    private static long[][] highScores;
    private static int highScoreCount;
    private static int highScoreIndex;
    private static boolean newHighScore;
    private static int level;
    private static int levelCount;
    private static int difficulty;
    private static int mode;
    private static boolean unlocked;
    static boolean demoMode;
    private static int trackId;
    private static int carId;
    private static String okLabel;
    private static String backLabel;
    private static String yesLabel;
    private static String noLabel;
    private static String menuLabel;
    private static String pauseLabel;
    private static int softkeyHeight;
    private static boolean leftSoftkey;
    private static boolean rightSoftkey;
    private static String leftLabel;
    private static String rightLabel;
    private static boolean splashShown;
    private static int splashTimer;
    private static Image splashImage;
    private static boolean splashDone;
    private static boolean introDone;
    private static String[][] textTable;
    private static int textTableIndex;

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
        screenData = new byte[66][8];
        clock = new Clock(null);
        screenId = 0;
        pendingAction = -1;
        slots = new int[6];
        sceneDeadline = Integer.MAX_VALUE;
        changingScene = false;
        // -128 is the same empty marker that slots uses.
        heldSlot = -128;
        itemOrder = new int[66];
        threads = new Thread[4];
        resourceData = new byte[31178];
        soundEnabled = true;
        loadedImage = -1;
        keyStates = new byte[64];
        keyPressed = new byte[64];
        keyReleased = new byte[64];
        // Unreferenced tables.
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        soundPlayer = new SoundPlayer();
        sounds = new Sound[8];
        currentTrack = -1;
        nextTrack = -1;
        languageIndex = -1;
        texts = new String[150];
        textOffsets = new int[150];
        scriptPosition = 0;
        lastEventTime = -1L;
        registers = new int[16];
        resources = new Object[46];
        resourceLoaders = new ResourceLoader[46];
        channels = new Channel[2];
        channelLooping = new boolean[]{false, true, false};
        channelModes = new int[]{0, 1, 0};
        channelActive = new boolean[3];
        channelTracks = new int[]{-1, -1, -1};
        screenCache = new Panel[7];
        screens = new Screen[66];
        menuItems = new String[6];
        repaintCount = 0;
        textBuffer = new StringBuffer(1000);
        lineOffsets = new int[10];
        lines = new String[10];
        inputChars = new char[5];
        gameClock = new Clock(clock);
        barLayout = new int[]{15, 60, 63, 60};
        int[] shakeOffsets = {-6, -8, 0, 0, 5, -8, 0, -4};
        hudOffsets = new int[]{70, -25, 27, -45, 70, -60};
        iconLayout = new int[]{25, 273, 152, 6, 29, 147, 317, 6, 30, 302, 317, 12, 32, 87, 362, 12, 33, 363, 362, 6, 34, 157,
                362, 12, 35, 292, 362, 6, 36, 192, 528, 9, 37, 252, 528, 3, 38, 225, 450, 12};
        int[] menuStarts = {1, 3, 6};
        int[] menuEnds = {2, 5, 7};
        int[] frameDurations = {1, 2, 1, 1, 1, 10, 1, 1, 1};
        int[][] animationFrames = {{0, 1, 2}, {1}, {2, 3, 3, 3, 2}, {0, 1, 2, 3}, {0, 3, 2, 1}, {4}, {0, 1, 2, 3, 0},
                {0, 4, 5, 6, 0}, {0, 1, 2, 3, 4, 5}};
        int[] layerFlags = {0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 0};
        int[] spriteLayout = {0, 1, 5, 0, 1, 5, 0, 1, 5, 0, 1, 5, 0, 0, 5, 0, 1, 5, 0, 1, 5, 0, 1, 5, -1, 0, 0, -1, 0, 0, 0, 1,
                5};
        directionMap = new int[]{0, 1, -1, 2};
        int[] unlockFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] unlockLevels = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2};
        counters = new int[9];
        labels = new String[4];
        labelX = new int[4];
        labelY = new int[4];
        labelColor = new int[4];
        labelWidth = new int[4];
        textStyle = TextStyle.get(1);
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

    static final int intToFixed(int value) { return value << 12; }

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

    static int highInt(long packed) { return (int) (packed >> 32); }

    static int lowInt(long packed) { return (int) packed; }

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
    static final int randomInt(int range) { return abs(Clock.nextRandom()) % range; }

    // Replaces every "{n}" with index n in the buffer by the given text.
    private static void replacePlaceholder(StringBuffer buffer, int index, String text) {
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

    private static String readAppProperty(String name) {
        String value;
        if ((value = instance.getAppProperty(name)) != null) {
            value = unescape(value, "\\u");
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

    static final Screen getScreen() { return currentScreen2; }

    private static boolean tryUseSlot(int slot) {
        int action;
        // An empty slot returns false without touching pendingAction or running any command.
        if ((action = slots[slot]) == -128) {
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
        scrollX = 0;
        scrollY = 0;
        screenId = newScreen;
        exitCommandRun = false;
        frameCounter = 0;
        screenFlag = false;
        int screenMode;
        // Field 2's low byte selects the entry mode, and any value other than 1 or 2 enters with
        // neither mode hook.
        if ((screenMode = readPackedValue(0, screenId, 2) & 0xff) == 1) {
            enterModeOne();
        } else if (screenMode == 2) {
            enterModeTwo();
        }
        // This now reads the new screen's field 0, and bits 16 to 23 hold its entry command.
        runCommand(readPackedValue(0, screenId, 0) >> 16 & 0xff);
        assignSlots();
        heldSlot = -128;
        clock.updateElapsed();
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
        if (slots[slot] != -128) {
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
        if (currentScreen != null && currentScreen.getActionId() == action) {
            currentScreen.activate();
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
            return performAction(slotValue >> 16);
        }
        return false;
    }
}
