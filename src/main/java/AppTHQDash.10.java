/*
 * Game MIDlet whose static fields hold all play state, shared by the drawing, camera, message and
 * score code below. Each frame, setTargetPosition or applyDrag sets a camera target, stepPosition
 * eases posX/posY toward it, and drawScene turns that into a camera clamped to a 448x548 world
 * before drawing the board, HUD, lives, alert, floating messages and the sliding hint. addMessage
 * queues messages and showHint starts hints; drawScene ages the messages and updateHint moves the
 * hint. The score table is stored as shifted values plus five-character names, so writeScores,
 * readScores, initTable and insertRank must keep one format.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQDash extends MIDlet implements Runnable {
    static AppTHQDash instance;
    private static byte[] resourceData;
    private static int[] keyCodes = new int[129];
    private static final Stopwatch clock;
    private static int screenId;
    private static int countdownTimer;
    private static boolean started;
    private static Thread[] threads;
    private static Renderer graphics;
    private static byte[] settingsData;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static MapLayer[] layers;
    private static Widget[] widgets;
    static Image[] images;
    private static Effect[] effects;
    private static byte[] levelData;
    private static long lastFrameTime;
    private static byte[] textData;
    private static final BitmapFont[] fonts;
    private LoadingScreen loadingScreen;
    private FrameTask timerTask;
    private static int frameDelay;
    private static boolean loaded;
    private static boolean loading;
    private static volatile boolean stopRequested;
    // camera follows horizontally
    private static boolean audioReady;
    // camera follows vertically
    private static boolean active;
    // camera follow enabled
    private static boolean dragging;
    private static int lastX;
    private static int lastY;
    private static int boundMinX;
    private static int boundMaxX;
    private static int boundMinY;
    private static int boundMaxY;
    /**
     * Shared scratch buffer reset by readScores, buildRankText and the score text; finish with its
     * content before calling another helper that clears it.
     */
    static StringBuffer SB;
    private static String statusText;
    static int tickCounter;
    // high score values, stored shifted left by one
    private static int[] selectedColumn;
    // high score names
    private static String[] titleFont;
    private static char[] playerInitials;
    private static int selectionIndex;
    private static boolean availabilityFlag;
    private static boolean demoFinished;
    private static int inputMode;
    private static Stopwatch audioPlayer;
    private static int currentTick;
    static World engine;
    private static int offsetX;
    private static int frameCounter3;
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
    private static int missCount;
    private static int hitCount;
    /**
     * Texts of up to four floating messages; lineY holds how many are in use, and lineWidths holds
     * each one's world x centre.
     */
    private static String[] labelsText;
    private static int[] lineWidths;
    // message y positions in 20.12 fixed point
    private static int[] indexTable;
    // tick at which each message expires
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
    private static int[] lookupValues;
    private static boolean fontReady;
    /**
     * Tick when the alert sprite first appeared, or -1 while no alert is active.
     */
    private static int fontSize;
    private static boolean autoFire;
    static boolean debugMode2;
    private static boolean menuOpen;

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
            offset = writeChar(data, offset, playerInitials[i]);
        }
        return writeBoolean(data, offset, availabilityFlag);
    }

    /**
     * Reads back the layout from writeScores, moving the offset by hand (4 per int, 2 per char, 1
     * for the flag). The two methods must change together or every later field shifts.
     */
    private static int readScores(byte[] data, int offset) {
        availabilityFlag = false;
        for (int i = 0; i < selectedColumn.length; i++) {
            selectedColumn[i] = readInt(data, offset);
            offset += 4;
            SB.setLength(0);
            for (int j = 0; j < 5; j++) {
                SB.append(readChar(data, offset));
                offset += 2;
            }
            titleFont[i] = SB.toString();
        }
        for (int i = 0; i < 5; i++) {
            playerInitials[i] = readChar(data, offset);
            offset += 2;
        }
        availabilityFlag = readBoolean(data, offset);
        offset++;
        return offset;
    }

    /**
     * Keeps selectionIndex on one of the five initials positions, 0 to 4.
     */
    private static void clampMenuIndex() {
        if (selectionIndex >= 5) {
            selectionIndex = 4;
        } else if (selectionIndex < 0) {
            selectionIndex = 0;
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
            playerInitials[i] = i < string.length() ? (char) (0xff & string.charAt(i)) : ' ';
        }
        availabilityFlag = false;
    }

    /**
     * Builds all ten rows from template string 81, whose markers 0, 1 and 2 become rank (1-based),
     * name and the score with its shift removed. The row whose index equals value gets a leading
     * 0xF101 character, and each row ends with 0xF004. SB is cleared per row because appendInt and
     * replaceMarker work on it.
     */
    private static String buildRankText(int score, int value) {
        String string = "";
        SB.setLength(0);
        for (int i = 0; i < 10; ++i) {
            int points = selectedColumn[i] >> 1;
            SB.setLength(0);
            if (i == value) {
                SB.append((char) 0xF101);
            }
            SB.append(getString(81));
            appendInt(SB, 0, i + 1);
            replaceMarker(SB, 1, titleFont[i]);
            appendInt(SB, 2, points);
            SB.append((char) 0xF004);
            string = string + SB.toString();
        }
        return string;
    }

    public static final boolean isGameOver() {
        return demoFinished;
    }

    private static void resetPress() {
        offsetX = 0;
        frameCounter3 = 0;
    }

    static final int getElapsedTime() {
        return audioPlayer.getElapsed();
    }

    static final int getSlotCount() {
        return countSlots(2);
    }

    static final int getFrameCount() {
        return currentTick;
    }

    static final int framesSince(int i1) {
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
        audioPlayer.stop();
        inputMode = 0;
        clearSlots();
        engine.getBoard().reset();
    }

    private static void resetState2() {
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
        indexTable[lineY] = i1 << 12;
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
        int i = ScreenInfo.width >> 1;
        switch (i1) {
            case 0:
            case 1:
                AppTHQDash.hintFromX = -i;
                AppTHQDash.hintToX = ScreenInfo.width >> 1;
                break;
            case 2:
                AppTHQDash.hintFromX = ScreenInfo.width >> 1;
                AppTHQDash.hintToX = ScreenInfo.width + i;
                break;
            case 3:
                AppTHQDash.hintToX = AppTHQDash.hintFromX = ScreenInfo.width >> 1;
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
    static final void applyDrag(Actor actor) {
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
    static final void setTargetFromPoint(Actor actor, int n) {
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
    private static long getPackedPosition(Actor actor) {
        if (dragging) {
            if (actor == null) {
                return 0L;
            }
            int slotX = actor.x;
            int slotY = actor.y;
            long attachPoint = engine.getMenu().getOffset(actor);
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
            n = clamp(posX - (ScreenInfo.width >> 1), 0, 448 - ScreenInfo.width);
        } else {
            n = lastX;
        }
        int n2;
        if (active) {
            n2 = clamp(posY - (ScreenInfo.height >> 1), 0, 548 - ScreenInfo.height);
        } else {
            n2 = lastY;
        }
        long l = packLong(n, n2);
        int n3 = (int) (l >> 32);
        int n4 = (int) l;
        Renderer g = graphics;
        g.setTarget(ScreenInfo.screenGraphics);
        g.clear(3347983);
        World.setCamera(n3, n4);
        engine.drawBackground();
        engine.drawObjects();
        engine.drawOverlay();
        // HUD is hidden on screen 10, and while inputMode is 2 except on screen 43.
        if (screenId != 10 && (inputMode != 2 || screenId == 43)) {
            Renderer g2 = graphics;
            if (!debugMode2) {
                int n6 = 0;
                if (screenId == 43) {
                    int remainingTime = -(countdownTimer == Integer.MAX_VALUE
                            ? countdownTimer
                            : max(countdownTimer - clock.getElapsed(), 0));
                    n6 = 0 / remaining();
                } else if (screenId == 40) {
                    int remainingTime = -remainingClamped();
                    n6 = 0 / remaining();
                } else if (autoFire) {
                    int remainingTime = -min(remainingClamped(), 150);
                    n6 = 0 / 150;
                }
                g2.drawBar(0, n6, 127, 48);
                int n7 = -(Renderer.getClipWidth() * 5 >> 5);
                int n8 = World.getScore();
                g2.drawSprite(24, n7, 0, 0);
                g2.pushClip();
                g2.popClip();
                // Score text is placed at 23/32 of the clip width, and scrollOffset rolls toward
                // the real score by a compareScaled step each frame.
                int n9 = Renderer.getClipWidth() * 23 >> 5;
                intText(scrollOffset += compareScaled(n8, scrollOffset, 16));
                g2.drawText(0, SB.toString(), n9, 0 - fonts[0].getHeight(), 24);
                g2.flush();
            }
        }

        // Draws lives+1 icons 17 px apart at y 23. With lives 2, icons at x 0 and 17 use frame 0,
        // and the one at 34 uses frame lifeState+1 only while lifeState is below 1; otherwise it
        // is skipped.
        if (screenId != 10 && (inputMode != 2 || screenId == 43) && isMode(0) && !engine.hasOption(0)) {
            Renderer g2 = graphics;
            int lives = engine.getLifeCount();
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
                    g2.drawSprite(30, lifeX, 23, frame);
                }
                lifeX += 17;
            }
        }

        Renderer g3 = graphics;
        // Alert sprite sits 45 px from the right edge. t reaches 100 after 14 ticks, and before
        // that the sprite shows only on ticks where bit 3 of t>>1 is clear: after 3 ticks t=21 and
        // 10&8=8 hides it.
        int alertX = g3.getWidth() - 45;
        int alertY = 0;
        if (engine.isAlertActive()) {
            Widget gateSprite = widgets[28];
            if (gateSprite.isActive()) {
                if (AppTHQDash.fontSize == -1) {
                    AppTHQDash.fontSize = AppTHQDash.currentTick;
                }
                int t = (AppTHQDash.currentTick - AppTHQDash.fontSize) * 100 / 14;
                // blink until the alert has been shown long enough
                if (t >= 100 || (t >> 1 & 8) <= 4) {
                    g3.drawSprite(28, alertX, alertY, clamp(0 + scaleFixed(AppTHQDash.currentTick << 3, 0), 0, 0));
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
                    indexTable[i - 1] = indexTable[i];
                    AppTHQDash.lineX[i - 1] = AppTHQDash.lineX[i];
                }
                --lineY;
            } else {
                indexTable[n12] -= 6000;
            }
        }

        Renderer g4 = graphics;
        int clipWidth = Renderer.getClipWidth();
        int clipHeight = Renderer.getClipHeight();
        // Centres each message on its world x minus the camera, keeping at least 12 px from both
        // sides, with y taken from the fixed-point value.
        for (int i = 0; i < lineY; ++i) {
            String string = labelsText[i];
            int width = measureWidth(1, string);
            int n17 = lineWidths[i] - camX - (width >> 1);
            int n16 = (indexTable[i] >> 12) - camY;
            g4.drawTextBox(clamp(n17, 12, clipWidth - 12), n16, clipWidth - 24, clipHeight, 1, string, 20);
        }

        if (helpText != null) {
            Renderer g5 = graphics;
            int n14 = Renderer.getClipWidth() - 48;
            int n15 = Renderer.getClipHeight() - 48;
            // Box top is a quarter of the clip height less 48, and the box is centred on the
            // hint's current pixel x.
            int boxY = n15 << 1 >> 3;
            g5.drawTextBox((hintFromX >> 12) - (n14 >> 1), boxY, n14, n15, 0, helpText, 17);
        }
        g.flush();
    }

    /**
     * data[0] is the sprite id, and a negative one draws nothing. When data[1] is non-negative,
     * drawing goes to attachment 0 of the menu item with that id.
     */
    static final void drawEntity(Actor actor) {
        int n;
        if ((n = actor.data[0]) >= 0) {
            Renderer g = graphics;
            int x = actor.getDrawX();
            int y = actor.getDrawY();
            int linkedId;
            if ((linkedId = actor.data[1]) >= 0) {
                Attachment attachment = engine.getMenu().findById(linkedId).getAttachment(0);
                attachment.draw(actor);
                return;
            }
            if (n >= 0) {
                g.drawSprite(n, x, y, 0);
            }
        }
    }

    /**
     * Flag 9 wins: draws entry data[0] of the set when it is below count. With flag 8, data[2] of
     * 1 or 2 draws sprite data[0] as a base with sprite 11 or 9 on top; any other value draws
     * data[0] alone.
     */
    static final void drawMapObject(SpriteSet set, Actor actor) {
        if (actor.hasFlag(9)) {
            int index = actor.data[0];
            SpriteDef def;
            if ((def = index >= set.count ? null : set.entries[index]) != null) {
                drawSpriteDef(def, actor.getDrawX(), actor.getDrawY(), 0);
            }
            return;
        }
        if (actor.hasFlag(8)) {
            Renderer g = graphics;
            int x = actor.getDrawX();
            int y = actor.getDrawY();
            int spriteId = actor.data[0];
            switch (actor.data[2]) {
                case 1:
                    g.drawSprite(spriteId, x, y, 0);
                    spriteId = 11;
                    break;
                case 2:
                    g.drawSprite(spriteId, x, y, 0);
                    spriteId = 9;
                    break;
                default:
                    break;
            }
            g.drawSprite(spriteId, x, y, 0);
        }
    }

    /**
     * data[0] is the unit id in the active squad; nothing is drawn unless that squad exists and is
     * ready.
     */
    static final void drawSlotItem(Actor actor) {
        int unitId = actor.data[0];
        Squad squad;
        if ((squad = engine.getTeams().getActive()) != null && squad.isReady()) {
            Unit unit;
            if ((unit = squad.getUnit(unitId)) != null) {
                int x = actor.getDrawX();
                int y = actor.getDrawY();
                drawSpriteDef(unit.sprite, x, y, 0);
            }
            return;
        }
    }

    /**
     * Sprite id is the owner's sprite base plus 17. A unit in state 0 or 1 whose ready tick has
     * come uses frame 2 and bobs up while the squad charge is below 5 + 2*(level-1); state 1 also
     * cycles frames 2 to 7 unless option 2 is set. States 2 and 5 use frame 1, and anything else
     * frame 0.
     */
    static final void drawUnit(Unit unit, int x, int y) {
        if (unit == null) {
            return;
        }
        Renderer g = graphics;
        Squad squad = unit.getOwner();
        int spriteId;
        if ((spriteId = (unit.kind != -1 ? unit.getOwner().getSpriteBase() : -1) + 17) == -1) {
            return;
        }
        int frame = 0;
        int state;
        switch (state = unit.state) {
            case 0:
            case 1:
                if (unit.getReadyTick() <= currentTick) {
                    int charge = squad.getCharge();
                    if (charge < 5 + (squad.getLevel() - 1 << 1)) {
                        int excess = charge - (unit.chargeOffset << 1);
                        // (excess & -excess >> 31) is max(excess, 0)
                        y -= scaleFixed(((excess & -excess >> 31) << 8) / 5, 12);
                    }
                    frame = 2;
                    if (state == 1 && !engine.hasOption(2)) {
                        frame = 2 + unit.getAnimFrame() % 6;
                    }
                }
                break;
            case 2:
            case 5:
                frame = 1;
                break;
            default:
                break;
        }
        g.drawSprite(spriteId, x, y, frame);
    }

    /**
     * An open building is drawn in slotOrder order, so units before the -1 entry sit behind the
     * base and later ones in front. Units with status 1 are skipped. Each unit offset comes from
     * row directionRow(direction) of SlotOffsets, three per row, packed x-high/y-low. The meter
     * then goes 36 px right, or left when direction bit 2 is set, and 25 px up.
     */
    static final void drawBuilding(Building building, Actor actor) {
        Renderer g = graphics;
        boolean open = building.isOpen();
        int x = actor.getDrawX();
        int y = actor.getDrawY();
        if (open) {
            int direction = building.direction;
            Squad squad = building.getSquad();
            for (int i = 0; i < 4; i++) {
                int slot;
                if ((slot = slotOrder[i]) == -1) {
                    drawBuildingBase(g, building, actor);
                } else {
                    Unit unit;
                    if ((unit = squad.getUnit(slot)) != null && !unit.hasStatus(1)) {
                        long offset = SlotOffsets.offsets[directionRow(direction) * 3 + slot];
                        drawUnit(unit, x + (int) (offset >> 32), y + (int) offset);
                    }
                }
            }
            if (building.isOpen()) {
                boolean flipped = (building.direction & 2) != 0;
                int meterX = actor.getDrawX();
                int meterY = actor.getDrawY();
                int shiftedX = meterX + (flipped ? -36 : 36);
                meterY -= 25;
                drawMeter(shiftedX, meterY, building.getSquad());
            }
            return;
        }
        drawBuildingBase(g, building, actor);
    }

    /**
     * Places the squad meter 24 px left of menu item 0 and 37 px above it.
     */
    static final void drawPlayerMeter(Squad squad) {
        Actor actor;
        drawMeter((actor = engine.getMenu().getByIndex(0)).getDrawX() - 24, actor.getDrawY() - 40 + 3, squad);
    }

    /**
     * Draws five segments 8 px apart from the top, the top one standing for level 5. Segments
     * below level are full and those above are empty. The segment equal to level is drawn empty,
     * then full clipped to its bottom part: fraction 128 gives cut 5, so the lower 5 of its 10
     * rows fill. Level 0 or less draws nothing.
     */
    private static void drawMeter(int x, int y, Squad squad) {
        int level = squad.getMeterLevel();
        int fraction = squad.getMeterFraction();
        if (level <= 0) {
            return;
        }
        int timer = squad.getMeterTimer();
        int threshold = squad.getMeterThreshold();
        boolean negative = threshold < 0;
        // Within the first (threshold+1)*2 timer ticks and with a non-negative threshold, the
        // current segment is shown fully filled.
        if (timer < (negative ? -threshold * 5 : threshold + 1 << 1) && !negative) {
            fraction = 256;
        }
        Renderer g = graphics;
        for (int i = 5; i > 0; i--) {
            if (level != i) {
                g.drawSprite(21, x, y, level >= i ? 0 : 1);
            } else {
                g.drawSprite(21, x, y, 1);
                // clip the filled sprite to the partial fraction of this segment
                int cut = (256 - fraction) * 10 >> 8;
                g.pushClip();
                g.setClip(x - 6, y + cut, 12, 10 - cut);
                g.drawSprite(21, x, y, 0);
                g.popClip();
            }
            y += 8;
        }
    }
}
