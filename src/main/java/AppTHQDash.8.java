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
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQDash extends MIDlet implements Runnable {
    /**
     * Period in milliseconds of the repeating tick task; it equals the 67 ms update step that
     * paintFrame uses.
     */
    private static int tickPeriod = 67;
    protected static GameCanvas gameCanvas;
    static AppTHQDash instance;
    /**
     * Monitor shared by painting, pausing and redraw requests, so any of them runs only while no
     * other holds the static state.
     */
    public static final Object lock = new Object();
    private static final Stopwatch clock;
    /**
     * Selects which branch of the switch in paintFrame draws the current view.
     */
    private static int screenId;
    private static int frameTime;
    /**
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
    private static boolean dirty;
    private static Thread[] threads;
    private static String statusText;
    /**
     * Painter that the drawing helpers read; paintFrame, drawStatus and the message overlay point
     * it at the current Graphics wrapper before they draw.
     */
    private static Painter graphics;
    private static byte[] dataBytes;
    private static boolean dirty2;
    private static boolean secondaryFlag;
    private static boolean bgmEnabled;
    private static Sprite[] widgets;
    private static byte[] buffer;
    private static long actionBits;
    private static byte[] keyData;
    private static TextLayout activeScreen;
    private static int cursorPos;
    private static String[] labelTable;
    private static final int[] colorTable;
    static String message;
    private static int updateTicks;
    /**
     * Milliseconds of elapsed time not yet used by a 67 ms update step when catch-up is on.
     */
    private static int frameAccumulator;
    /**
     * Time of the previous painted frame; the value -1 means no frame has been timed yet.
     */
    private static long lastFrameTime;
    private TimerService timerService;
    private TickTask timerTask;
    private static Layer[] layers;
    private static boolean suspended;
    private static int[] colorTable2;
    private static final ScrollText[] scrollTexts;
    private static final ItemList[] itemLists;
    private static int splashIndex;
    private static boolean introDone;
    private static int splashStartTime;
    /**
     * 1 means running and 2 means paused; volatile because the timer thread and the UI thread both
     * read it.
     */
    private static volatile int gameState;
    private static boolean destroyed;
    /**
     * When true, paintFrame runs as many 67 ms steps as the elapsed time covers; when false, it
     * runs exactly one step per frame.
     */
    private static volatile boolean catchUpFrames;
    private static boolean dragging;
    static StringBuffer textBuffer;
    private static boolean demoMode;
    private static int deadline;
    /**
     * The five characters of the letter-entry row drawn by screen 35; charIndex marks the selected
     * cell.
     */
    private static char[] charBuffer;
    private static int charIndex;
    private static boolean autoAdvance;
    private static boolean cheatsEnabled;
    private static String helpText;
    private static int pageIndex;
    private static int sparkleStage;
    private static int peakStage;
    private static int peakStageHigh;
    static boolean overlayActive;
    private static int menuSelection;
    private static String appTitle;
    private static boolean toggleFlag;
    private static boolean hasBonus;
    private static boolean invincible;
    private static Image splashImage;
    private static boolean loadingArtHidden;

    /**
     * Initialises the screen with the three packed values and a fixed 13, then stores it in slot i
     * so updateScrollText can find it later. The mode argument is not passed on.
     */
    private static void registerScrollText(ScrollText screen, int i, long first, long second, long third, int mode) {
        screen.initStatus(first, second, third, 13);
        scrollTexts[i] = screen;
    }

    /**
     * Re-initialises a registered screen with new values; a slot never registered is null and is
     * skipped.
     */
    private static void updateScrollText(int i, long first, long second, long third, int mode) {
        ScrollText screen = scrollTexts[i];
        if (screen != null) {
            screen.initStatus(first, second, third, 13);
        }
    }

    /**
     * Restores the list from the three values, sets its topValue to -128 and stores it in slot i.
     * Only registration sets topValue; updateItemList leaves it alone.
     */
    private static void registerItemList(ItemList sprite, int i, long first, long second, long third) {
        sprite.restoreState(first, second, third);
        sprite.topValue = -128;
        itemLists[i] = sprite;
    }

    /**
     * Restores the state of a registered list; empty slots are skipped, and topValue keeps
     * whatever it already holds.
     */
    private static void updateItemList(int i, long first, long second, long third) {
        ItemList sprite = itemLists[i];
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
    static final void requestRedraw() {
        synchronized (lock) {
            gameCanvas.render();
            needsRedraw = true;
        }
    }

    /**
     * Pause entry for game code, with the same locked pauseState path as pauseApp.
     */
    static final void pauseGame() {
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
                    if (catchUpFrames && !isLoading()) {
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
                        drawFrame(1, Assets.frameImage);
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
                        g3.drawImageAt(Assets.entryImage, 0, 0);
                        TextLayout.drawWrapped(graphics, 0, 0, Painter.getRegionWidth(), Painter.getRegionHeight(), 4,
                                getString(80), 3);
                        g3.restoreSprite();
                        g3.drawImageAt(Assets.entryGridImage, 0, 0);
                        // Five-letter entry row, the selected cell gets a highlight and up/down markers
                        int regionW = Painter.getRegionWidth();
                        int centerX = regionW >> 1;
                        int centerY = Painter.getRegionHeight() >> 1;
                        int cellH = lineHeight(1);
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
                                g3.restoreSprite();
                                g3.pushClip(x, y - (cellH << 1), cellW, cellH << 1, 1);
                                g3.drawMarker(0, cellW >> 1, cellH * 3 >> 1);
                                g3.restoreSprite();
                                g3.pushClip(x, y + cellH, cellW, cellH << 1, 1);
                                g3.drawMarker(1, cellW >> 1, cellH >> 1);
                                g3.restoreSprite();
                            }
                            textBuffer.setLength(0);
                            // Blank characters show as an underscore, so empty cells stay visible;
                            // each character is drawn upper-cased at the centre of its cell.
                            textBuffer.append(charBuffer[i] == ' ' ? '_' : charBuffer[i]);
                            String ch = textBuffer.toString();
                            g3.drawText(1, ch.toUpperCase(), x + (cellW >> 1), y + (cellH >> 1), 3);
                            x += cellW;
                        }
                        g3.restoreSprite();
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
                        if (!loadingArtHidden) {
                            Painter g4 = graphics;
                            g4.pushRegion(Assets.splashRegion);
                            g4.drawImage(splashImage, Painter.getRegionWidth() >> 1, Painter.getRegionHeight() >> 1, 3);
                            g4.restoreSprite();
                            Painter titleGfx = graphics;
                            titleGfx.pushRegion(Assets.titleRegion);
                            titleGfx.drawStringAligned(3, getString(113), 17);
                            titleGfx.restoreSprite();
                            Painter g5 = graphics;
                            String textItem = getString(114);
                            int len = TextLayout.measure(Assets.textBoxWidth, Assets.textBoxHeight, 3, textItem);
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
                            g5.restoreSprite();
                            g5.restoreSprite();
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
                        g6.restoreSprite();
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
                        g7.drawImageAt(Assets.helpImage, 0, 0);
                        g7.drawFormatted(0, 0, Painter.getClipWidth(), Painter.getClipHeight(), 4, getString(139), 3);
                        g7.restoreSprite();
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
                l_g5.restoreSprite();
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
        if (catchUpFrames && (sprite = widgets[8]) != null && sprite.isActive()) {
            alpha1 = 5;
        }
        gfx1.drawStringAligned(alpha1, dash.getLocalizedString(3), 3);
        gfx1.restoreSprite();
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
            clock.start();
            instance.timerTask = new TickTask();
            TimerService service = instance.timerService;
            TickTask task = instance.timerTask;
            long delay = tickPeriod;
            long period = tickPeriod;
            // A new TickTask is made on each resume, because pauseState cancels the old one and
            // drops it; delay and period both equal tickPeriod.
            service.timer.schedule(task, delay, period);
            suspended = false;
            // Resumes the two layer slots; empty slots are skipped.
            for (int i = 0; i < 2; i++) {
                if (layers[i] != null) {
                    layers[i].resume();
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
                if (layers[i] != null) {
                    layers[i].setPaused(true);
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
}
