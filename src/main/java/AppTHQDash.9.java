/*
 * Runs the MIDlet lifecycle and a set of static helpers that the rest of the game shares.
 * startApp, guarded by gameState and the lock object, does one-time setup: it builds localized UI
 * strings and fonts, parses the styles and dbmeta resources out of recordBuffer into lookup
 * arrays, presets rows of g_key_mappings, then shows gameCanvas and starts the timer. destroyApp
 * takes the same lock, stops timing, and tears down only once stopRequested is set. While
 * currentMode is 1, advanceState moves bonusScore through a fixed step table, and stateFlags and
 * isTimedState read that step. The deadline field silences the flags while help text is pending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class AppTHQDash extends MIDlet implements Runnable {

    protected static GameScreen gameCanvas;
    protected static Display display;
    static AppTHQDash instance;
    /**
     * Monitor held by both startApp and destroyApp, so setup and teardown never interleave.
     */
    public static final Object lock = new Object();
    private static byte[][] g_key_mappings;
    private static final Stopwatch clock;
    private static int errorCode;
    private static boolean ready;
    private static ScrollText currentScreen;
    private static boolean busy;
    private static Thread[] threads;
    private static long lastTime;
    private static String statusText;
    /**
     * Scratch buffer that the resource parsing in startApp reads from offset 3 after each
     * readResourceBytes call.
     */
    protected static final byte[] recordBuffer;
    private static byte[] dataBytes;
    private static boolean muted;
    private static boolean idle;
    private static final FontBase[] fonts;
    private static byte[] styleData;
    private static byte[] styleFlags;
    private static String baseUrl;
    private static String[] textTable;
    static String message;
    private static int firstSectionCount;
    private static int secondSectionCount;
    private static byte[][] sc_section;
    private static byte[][] g_section1_data;
    private static short[] g_section1_info;
    private static byte[] audioTazAmbiance;
    private TimerHolder loadingScreen;
    private UpdateTask timerTask;
    private static int[] counters;
    private static String[] uiStrings;
    private static boolean waiting;
    /**
     * Zero until startApp runs its one-time setup, which sets it to 2 so that later startApp calls
     * (for example on resume) skip initialization.
     */
    private static volatile int gameState;
    private static boolean destroyed;
    /**
     * destroyApp returns after stopping the clock and timer unless this is true; only then does it
     * close the game and release resources.
     */
    private static volatile boolean stopRequested;
    private static boolean narrowScreen;
    private static boolean shortScreen;
    private static boolean smallScreen;
    private static int leftOffset;
    private static int topOffset;
    private static int leftB;
    private static int rightB;
    private static int topB;
    private static int bottomB;
    /**
     * Shared scratch buffer returned by beginText and intText, so each call clears what an earlier
     * caller built; read or copy the result before the next call.
     */
    static StringBuffer textBuffer;
    private static boolean demoMode;
    private static String caption;
    private static String menuTitle;
    private static boolean pauseEntered;
    /**
     * Current step of the sequence driven by advanceState; resetState sets it to 0, and
     * stateFlags, isTimedState and isEndingState all branch on it.
     */
    static int bonusScore;
    private static String pendingMessage;
    /**
     * Integer.MAX_VALUE means no deadline is pending; advanceState sets currentTick + 9 on timed
     * steps, and while it is set stateFlags returns 0.
     */
    private static int deadline;
    /**
     * Set to -1 by resetState and to currentTick + 30 by scheduleTimeout.
     */
    private static int colOffset;
    private static GameUnit inputState;
    private static boolean holdActive;
    private static boolean inputCleared;
    private static int currentMode;
    private static int dragY;
    private static boolean autoAdvance;
    private static boolean locked;
    private static boolean ctrlHeld;
    private static Stopwatch auxClock;
    private static int currentTick;
    static GameEngine engine;
    private static int[] slotValues;
    private static int[] slotTimers;
    private static int[] rowValues;
    private static int[] colValues;
    private static int hintPhase;
    private static String helpText;
    private static boolean layoutDirty;
    private static boolean visible;

    /**
     * All work runs under lock. The clock and timer task are always stopped, even when teardown is
     * skipped. Nulling timerTask keeps a second call from cancelling it twice.
     */
    public void destroyApp(boolean unconditional) {
        synchronized (lock) {
            clock.stop();
            if (timerTask != null) { timerTask.cancel(); timerTask = null; }
            if (!stopRequested) {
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
                readResourceBytes("styles");
                // Entry count at byte 3, then 8 data bytes and one flag byte per entry
                int q = 3;
                int n3 = recordBuffer[q++] & 0xFF;
                // Arrays are sized one entry larger than the count, leaving a zeroed spare slot at
                // the end. With a count of 2, styleData gets 24 bytes and styleFlags 3, entries
                // come from bytes 4 to 11 plus flag 12 and bytes 13 to 20 plus flag 21, and q ends
                // at 22.
                styleData = new byte[(n3 + 1) << 3];
                styleFlags = new byte[n3 + 1];
                for (int k = 0; k < n3; k++) {
                    System.arraycopy(recordBuffer, q, styleData, k << 3, 8);
                    q += 8;
                    styleFlags[k] = recordBuffer[q++];
                }
                loadingScreen = new TimerHolder();
                readResourceBytes("/dbmeta");
                q = 3;
                // Both section counts are unsigned bytes read from offsets 3 and 4, so each is 0
                // to 255, and the per-section records begin at offset 5.
                firstSectionCount = recordBuffer[q++] & 0xFF;
                secondSectionCount = recordBuffer[q++] & 0xFF;
                int totalData = firstSectionCount + secondSectionCount;
                // Each section: [len][bytes...][16-bit info]
                g_section1_data = new byte[totalData][];
                g_section1_info  = new short[totalData];
                for (int k = 0; k < totalData; k++) {
                    // Length is one unsigned byte, so a section holds at most 255 bytes; a zero
                    // length yields an empty array and the two info bytes follow immediately.
                    int secLen = recordBuffer[q++] & 0xFF;
                    byte[] sec = new byte[secLen];
                    for (int b = 0; b < secLen; b++) {
                        sec[b] = recordBuffer[q++];
                    }
                    g_section1_data[k] = sec;
                    {
                        // Info is big-endian: the bytes 0x01 then 0x2C combine to 0x012C, or 300.
                        // Values with the high bit set become negative in the short array.
                        short hi = (short) ((recordBuffer[q++] & 0xFF) << 8);
                        g_section1_info[k] = (short) (hi | (recordBuffer[q++] & 0xFF));
                    }
                }
                // One flag byte per section
                audioTazAmbiance = new byte[totalData];
                // These per-section flag bytes follow the last section record directly, in the
                // same order, so q must already point just past the final info word.
                for (int k = 0; k < totalData; k++) {
                    audioTazAmbiance[k] = recordBuffer[q++];
                }
                // Allocated with one null slot per section; nothing in startApp fills it before
                // applyFlagFile and resetCategoryAudio run.
                sc_section = new byte[totalData][];
                applyFlagFile((byte[]) null);
                resetCategoryAudio();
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
        narrowScreen = ScreenInfo.width < 448;
        shortScreen = ScreenInfo.height < 548;
        smallScreen = narrowScreen || shortScreen;
        // Subtraction binds tighter than the shift, so this is (448 - width) >> 1. With a width of
        // 240 it gives 104, leftB gives 120 and rightB 328. A screen wider than 448 gives a
        // negative offset through the arithmetic shift.
        leftOffset   = 448 - ScreenInfo.width >> 1;
        topOffset    = 548  - ScreenInfo.height  >> 1;
        leftB   = ScreenInfo.width >> 1;
        rightB  = 448 - (ScreenInfo.width >> 1);
        topB    = ScreenInfo.height >> 1;
        bottomB = 548  - (ScreenInfo.height >> 1);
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

    private static void initTiming() {
        playCategoryAudio(0, 100, 1000);
    }

    /**
     * Chooses audio category 2 in mode 1 and category 1 in any other mode; both use the same 100
     * and 1000 arguments.
     */
    private static void updateTiming() {
        if (isMode(1)) {
            playCategoryAudio(2, 100, 1000);
        } else {
            playCategoryAudio(1, 100, 1000);
        }
    }

    /**
     * sendAll(0) is issued before category 4 audio is played.
     */
    public static final void resetProgress() {
        sendAll(0);
        playCategoryAudio(4, 100, 100);
    }

    private static void initDemoMode() {
        // A failed properties load records error 69 and leaves demoMode at its previous value.
        if (!loadProperties("/demo-mode.txt")) {
            errorCode = 69;
            return;
        }
        // The comparison is exact and case-sensitive, and calling equals on the constant means a
        // missing property gives false, not an exception.
        demoMode = "TRUE".equals(getProperty("DemoModeEnabled"));
        if (demoMode) {
            String folder = AppTHQDash.baseUrl;
            // Keys are built as "MenuItem-" or "Url-" followed by baseUrl; because
            // StringBuffer.append turns a null String into "null", a null baseUrl yields the key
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
        AppTHQDash.holdActive = false;
        resetPress();
        resetInput();
        AppTHQDash.autoAdvance = true;
    }

    private static void enterPause() {
        pauseEntered = true;
        // Slot 1 is set only when its counter is still zero, so entering pause repeatedly does not
        // reset it.
        if (counters[1] == 0) {
            setSlot(1);
        }
        // setSoundFlag for flag 1 receives the negation of isAnySoundFlagSet.
        boolean z = !isAnySoundFlagSet();
        setSoundFlag(z, 1);
    }

    private static void resetState() {
        currentMode = 1;
        colOffset = -1;
        // Level 0 is started before stats are reset. Restoring deadline to Integer.MAX_VALUE
        // re-enables stateFlags, and clearing helpText keeps showHelpText from displaying a stale
        // hint.
        engine.startLevel(0);
        resetStats();
        AppTHQDash.bonusScore = 0;
        AppTHQDash.deadline = Integer.MAX_VALUE;
        AppTHQDash.pendingMessage = null;
        AppTHQDash.helpText = null;
    }

    /**
     * The deadline is always currentTick + 30, whatever delay is passed.
     */
    private static void scheduleTimeout(int delay) {
        AppTHQDash.colOffset = AppTHQDash.currentTick + 30;
    }

    /**
     * Ignored unless currentMode is 1. Each event advances bonusScore only from specific steps, so
     * out-of-order events do nothing; event 0 always resets to 0 and event 12 always jumps to 18.
     * For example, step 3 plus event 5 gives 45 and schedules a timeout, then event 16 gives 4 and
     * highlights the board's current node.
     */
    static final void advanceState(int event) {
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
                    highlightItem(AppTHQDash.engine.getMenu().getEntry(ref), 170);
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
                    ref.setIndex(AppTHQDash.inputState.slotIndex);
                }
                break;
            case 14:
                if (AppTHQDash.bonusScore == 51) {
                    AppTHQDash.bonusScore = 52;
                } else if (AppTHQDash.bonusScore == 52) {
                    AppTHQDash.engine.getHud().reset();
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
                    highlightItem(((BoardHandler) board).currentNode, 170);
                    AppTHQDash.bonusScore = 30;
                } else if (AppTHQDash.bonusScore == 45) {
                    AppTHQDash.bonusScore = 4;
                    ActionHandler board = AppTHQDash.engine.getBoard();
                    highlightItem(((BoardHandler) board).currentNode, 170);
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
            AppTHQDash.deadline = AppTHQDash.currentTick + 9;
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
        if (AppTHQDash.deadline != Integer.MAX_VALUE) {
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

    static final int getFrameDelay() {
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
    static final int lowBitMask(int value) {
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
     * 64, with the sector around 0 wrapping past 480. For example, -20 masks to 492 and gives 2,
     * and 100 falls below 160 and gives 1.
     */
    private static int angleToSector(int angle) {
        int norm = angle & 511;
        if (norm < 0) {
            norm += 512;
        }
        if (norm > 480 || norm < 32) {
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
        AppTHQDash.inputCleared = true;
        AppTHQDash.dragY = 0;
        AppTHQDash.holdActive = false;
    }

    static final int getCurrentMode() {
        return AppTHQDash.currentMode;
    }

    static final boolean isModeZero() {
        return isMode(0);
    }

    static final boolean isModeOne() {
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
}
