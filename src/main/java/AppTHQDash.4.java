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
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All fields and methods are static; instance is read only to reach resources through its class,
 * so it must be set before any loader runs.
 */
public class AppTHQDash extends MIDlet implements Runnable {
    protected static GameScreen gameCanvas;

    static AppTHQDash instance;
    /**
     * Key press and release handlers hold this monitor for their whole body, so the bitsets and
     * latches are never half updated.
     */
    public static final Object lock = new Object();

    private static byte[] archiveData;
    private static int frameCounter2;
    private static final Stopwatch clock;
    private static boolean needsRedraw;
    private static ScrollText currentScreen;
    private static boolean dirty;
    private static Thread[] threads;
    private static long startTime;
    /**
     * Counts finished work: one per handled loading stage and one per outfit entry processed by
     * loadOutfitImage, whether or not an image was decoded.
     */
    private static int loadedCount;
    /**
     * Scratch buffer shared by record reads, image chunks and image decoding; contents are valid
     * only until the next read into it.
     */
    protected static final byte[] recordBuffer;
    /**
     * Stream over /images kept open between loadImageChunk calls so chunks are read in sequence;
     * releaseResources closes it.
     */
    private static DataInputStream audioStream;
    private static byte[] currentMask;
    private static byte[] dataBytes;
    private static int[] excludedIds;
    /**
     * Number of loading stages still to run; advanceLoading decrements it per handled stage and
     * reports completion when it reaches 0.
     */
    private static int bonusCount;
    /**
     * Used by advanceLoading as the next stage to try (0 to 8), so loading resumes where the
     * previous call stopped.
     */
    private static int lifeCount;
    private static boolean flagP;
    private static boolean spawnPending;
    private static boolean bgmEnabled;
    private static int assetCount;
    /**
     * Palettes by slot from /palettes; slots not flagged for loading stay null.
     */
    private static IntTable[] layers;
    private static Sprite[] widgets;
    private static int actorCount;
    /**
     * Parallel to enemies: images[i] is decoded from the descriptor enemies[i].
     */
    static Image[] images;
    private static SpriteFrame[] effects;
    private static GlyphInfo[] enemies;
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
    private static long actionSeen;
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
    private static byte[] changeMask;

    /**
     * Clock time of the last key press; pathY holds that of the last release.
     */
    private static int pathX;
    private static int pathY;
    private static final TextCursor codec;
    private static final FontBase[] fonts;

    /* Text drawing state. activeFont follows inline font-switch codes. */
    private static FontBase activeFont;
    private static int charMode;

    /**
     * Font code kept while the current font code passes isHidden, otherwise -1; set by
     * drawTextRange and drawCharAt.
     */
    private static int cameraY;

    /**
     * Which of fonts 0 to 5 is shown by the 872 code; -1 means none and activeScreen is null.
     */
    private static int focusIndex;
    private static TextLayout activeScreen;
    private static int cursorPos;

    private static byte[] glyphData;
    private static String baseUrl;

    private static String languageList;
    private static String[] labelTable;
    private static final int[] charOffsets;
    private static volatile boolean stopRequested;

    private static boolean audioReady;
    private static boolean active;
    private static boolean dragging;

    private static int boundMinX;
    private static int boundMaxX;

    private static boolean flagG;

    private static int bonusTimer;

    private static boolean flagH;
    private static int dragStart;
    private static int dragEnd;
    private static int[] columnWidths;
    private static boolean cheatsEnabled;
    private static boolean ctrlHeld;

    static int bestScore;
    static boolean debugMode;

    static GameEngine engine;

    private static boolean fontReady;
    private static String gameTitle;
    private static boolean introReady;
    private static Image splashImage;
    private static boolean bossActive;
    private static boolean bossDefeated;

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
            if (andMaskWith(combineIndex(9, stage, 0), dataBytes)) {
                handled = false;

                // Reverse passes handle only stage 3; any other passing stage leaves handled
                // false, and the loop keeps searching.
                if (reverse) {
                    switch (stage) {
                        case 3:
                            {
                                AppTHQDash app = instance;
                                reloadStrings(bonusTimer);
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
                            if (!bossActive) {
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
                            introReady = true;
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
                    bonusCount--;
                    break;
                }
            }
        }

        // Parsed as (reverse && lifeCount == 8) || bonusCount == 0, so a forward pass ends only
        // when bonusCount reaches 0.
        done = reverse && lifeCount == 8 || bonusCount == 0;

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
    private static final int loadOutfitImage(int group, int from) {
        // Scans from from for the next entry in group that is flagged in buffer, decodes it from
        // recordBuffer and returns where the next call should resume. The chunk for that entry
        // must already be in recordBuffer. Example: actorCount 10, match at 4 returns 5; a match
        // at 9, or no match, returns -1.
        for (int i = from; i < actorCount; i++) {
            GlyphInfo glyph = enemies[i];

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
                    images[i] = Painter.decodeIndexedImage(recordBuffer, h, transform, layers[outLayer], r, w);
                }

                loadedCount++;

                // Returning -1 for the last index saves the caller one more empty scan.
                if (i == actorCount - 1) {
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
            actorCount = stream.readShort();

            images = new Image[actorCount];
            enemies = new GlyphInfo[actorCount];

            for (int i = 0; i < actorCount; i++) {
                enemies[i] = GlyphInfo.read(i, stream);
            }

            short count = stream.readShort();

            effects = new SpriteFrame[count];

            for (int i = 0; i < count; i++) {
                effects[i] = SpriteFrame.read(stream, enemies);
            }

            count = stream.readShort();

            widgets = new Sprite[count];

            for (int i = 0; i < count; i++) {
                widgets[i] = Sprite.read(stream, effects);
            }

            assetCount = stream.readShort();

            stream.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * No range check: index must be below the sprite count read by loadOutfits.
     */
    static final Sprite getOutfitItem(int index) {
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
    static final void clearActionTimer() {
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
    static final int getKeyRepeatTime(int key, int delay) {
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
                            bestScore = 1;
                            break;
                        case 13955:
                            bestScore = 5;
                            break;
                        case 13956:
                            bestScore = 2;
                            break;
                        case 13958:
                            bestScore = 3;
                            break;
                        case 13953:
                            bestScore = 0;
                            break;
                        case 13952:
                            bestScore = 4;
                            break;
                        case 13923:
                            int score;
                            score = GameEngine.getScore();
                            int limit = GameEngine.randomInRange(3);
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
                            dragEnd = 1023;
                            break;
                        case 18568:
                            debugMode = true;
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
                        frameCounter2 = clock.getElapsed();
                        needsRedraw = true;
                    } else if (cheatCode == 1927 && baseUrl != null) {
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
                            activeScreen = new TextLayout(Layout.originX, Layout.originY, fonts[focusIndex].isLoaded() ? focusIndex : getMarginWidth(true), fonts[focusIndex].describe());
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
}
