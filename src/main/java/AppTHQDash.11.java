/*
 * Holds the game's shared static state as a MIDlet and draws map content through the shared
 * Painter in graphics. Cells get base frames and formation markers, squads get badges that sit on
 * screen, at an edge arrow or at a spawn point, and actors get body frames plus a stacked column
 * of marker glyphs. Screen panels, framed boxes, gradient bars, soft keys and icons are drawn the
 * same way. Placement reads four-int records from indexTable, keeps a per-cell off-screen tick in
 * queueB, and takes spawn points from spawnOffsets through two counters. Blinking and waves use
 * the global tick.
 */
import javax.microedition.midlet.MIDlet;

public class AppTHQDash extends MIDlet implements Runnable {
    static AppTHQDash instance;
    private static int[] lookupTable = new int[129];
    private static int[] actionSlots;
    private static boolean initialized;
    private static Assets assets;
    private static Settings settings;
    private static boolean running;
    private static Thread[] threads;
    private static Painter graphics;
    private static byte[] dataBytes;
    private static boolean loaded;
    private static boolean shown;
    private static byte[] flags;
    private static byte[] buffer;
    protected static final Object[] cache;
    private static boolean dirty;
    private static int frameSkip;
    private static boolean aborted;
    private static volatile boolean stopRequested;
    private static boolean pauseRequested;
    private static boolean autoFire;
    private static boolean soundOn;
    static int score;
    private static int gameMode;
    static boolean debug;
    private static Level level;
    private static int tick;
    static Engine engine;
    private static int[] markerOffsets;
    private static int[] spawnOffsets;
    /**
     * Records of four ints: key, x, y and a state code passed to mapStateCode; findTableIndex
     * returns the start of a record.
     */
    private static int[] indexTable;
    /**
     * Advanced by one each time a unit on that side takes the spawn path, so units on one side use
     * successive (x, y) pairs of spawnOffsets.
     */
    private static int leftSpawnIndex;
    private static int rightSpawnIndex;
    private static String[] texts;
    private static int[] spriteX;
    /**
     * Indexed by cell index: -1 while that cell's unit is on screen, otherwise the tick at which
     * it was first seen off screen.
     */
    private static int[] queueB;
    private static Marker placeholderMarker;
    private static boolean menuOpen;
    private static int lastFlag;
    private static boolean needsRepaint;
    private static boolean keyLocked;
    static boolean debug2;
    private static boolean highlightOn;
    private static boolean touchEnabled;
    private static boolean waitingInput;

    /**
     * Draws base frame 14 at the slot, then one marker per active member at that member's
     * Formation offset, or cursors when the squad moves; a cell with a marker but no squad gets
     * marker.mark cursors.
     */
    private static void drawEntity(Painter painter, Cell scene, Slot slot) {
        int x = slot.screenX();
        int y = slot.screenY();
        painter.drawFrameScaled(14, x, y, 0);
        if (scene.hasSquad()) {
            Squad unit = scene.getSquad();
            for (int mask = 0; mask < unit.memberCount(); mask++) {
                Member slot2 = unit.getMember(mask);
                if (!slot2.isDisabled()) {
                    Marker target = slot2.carried;
                    if (target != null) {
                        // The offset packs x in the high 32 bits and y in the low 32, so an entry
                        // (3 << 32) | 5 shifts the drawing by +3, +5.
                        long draw = Formation.offsets[mask];
                        if (unit.isMoving()) {
                            drawCursor(x + (int) (draw >> 32), y + (int) draw, 0);
                        } else {
                            drawSprite(target, x + (int) (draw >> 32), y + (int) draw, 0);
                        }
                    }
                }
            }
        } else if (scene.hasMarker()) {
            int count = scene.marker.mark;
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
    static final boolean tryPlaceUnit(Cell scene, Slot slot, boolean force) {
        if (!scene.hasSquad() || !engine.hasOption(1)) return false;

        boolean drewAny = false;
        Squad unit;
        if ((unit = scene.getSquad()).isHidden()) return false;

        if (unit.isRecovering() && unit.recoveryTime() >= 14) return false;

        boolean immobile = unit.getKind() == 6;
        int anchorX = slot.screenX();
        int anchorY = slot.screenY();

        int screenW = Screen.width;
        int screenH = Screen.height;
        // Half of any width beyond 448: width 640 gives margin 96 and narrow false, width 480
        // gives 16 and narrow true, and widths up to 448 give 0.
        int margin = 448 < screenW ? (screenW - 448) / 2 : 0;
        boolean narrow = 90 > margin;
        // On narrow screens the bar height is taken off the usable height, except on map type 4.
        if (scene.mapType != 4 && narrow) screenH -= Screen.barHeight;

        // Splits the 448-wide layout in half to pick the left or right spawn sequence.
        boolean leftSide = slot.x < 224;
        boolean standalone = unit.getRank() <= 1;
        int actionCount = unit.memberCount();
        boolean visible = true;
        int cellIndex = scene.index;
        int frameBase = 0;
        int typeOffset = findTableIndex(slot.typeId);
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
            int retryIndex = queueB[cellIndex];
            // The first off-screen frame stores the tick and hides the badge; it stays hidden
            // until hasElapsed(retryIndex, 2) holds.
            if (retryIndex == -1) {
                queueB[cellIndex] = tick;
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
                    attackIndex = leftSpawnIndex++;
                } else {
                    attackIndex = rightSpawnIndex++;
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
            queueB[cellIndex] = -1;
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
        if (!unit.isInjured() && !unit.isRecovering()) {
            int maskUp = -1;
            if (!unit.isAttacking() && !unit.isDefending()) {
                if (unit.isMoving()) maskUp = 1;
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
            Member slotEntry = unit.getMember(i);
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
                Member slotEntry2 = unit.getMember(slot2);
                boolean blinking = !slotEntry2.isDisabled() && slotEntry2.wounded && slotEntry2.getRecovery() < 14;
                // A wounded member blinks, shown for 4 ticks out of every 8.
                if (blinking) show = (tick & 7) < 4;

                if (show) {
                    painter.drawFrameScaled(25, drawX, drawY, spriteFrame(slotEntry2.icon, 0));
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
    static final void highlightSelected() {
        if (engine.isBusy()) return;
        Squad unit = engine.getPlayer().getSelectedSquad();
        if (unit == null || !unit.isSelected()) return;

        Painter painter = graphics;
        Slot highlight = engine.getSlots().get(0);
        int typeOffset = findTableIndex(highlight.typeId);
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
    static final void renderActor(Actor actor, int cameraX, int cameraY) {
        Painter painter = graphics;
        int heading = actor.heading;
        int direction = dirBitToIndex(angleToSector(heading));
        int spriteIndex = -1;
        boolean rightFacing = direction < 4;

        if (actor.isRecoiling()) {
            spriteIndex = actor.recoilStage();
            // Only a negative stage changes the direction, since min with 0 drops positive stages.
            direction += min(spriteIndex, 0);
            long offset;
            if (spriteIndex >= 0 && spriteIndex < 2) {
                long velocity = actor.velocity;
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
        } else if (actor.nextTick != -1 && AppTHQDash.tick >= actor.nextTick) {
            int ticks = AppTHQDash.tick - actor.nextTick;
            if (ticks >= 0) {
                actor.resetAnimation();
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
            if ((AppTHQDash.tick & 0xf) > 1) {
                painter.drawFrameScaled(31, alternateX, alternateY, stateDir);
            }
        }

        boolean forceAlternate = false;

        // Moves the origin to the top-left of the marker column.
        cameraX -= 41;
        cameraY -= 82;
        MarkerList queue = actor.queue;
        int count = queue.size;
        if (forceAlternate) count = 3 + 2;

        int laserAge = AppTHQDash.tick - actor.getHitTick() - 6;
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

            boolean statusMissing = glyph.hasFlag(2);
            if (statusMissing) {
                // Odd slots add one to the frame so neighbouring glyphs animate out of step.
                painter.drawFrameScaled(29, cameraX + dx, cameraY + dy, AppTHQDash.tick + 1 * (slot & 1));
            }

            int indicatorKind = 1;
            if (forceAlternate && slot == count - 1) indicatorKind = 2;

            drawSprite(glyph, cameraX + dx, cameraY + dy, indicatorKind);
        }
    }

    private static void drawSprite(Marker marker, int x, int y, int kind) {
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

    static final void drawHighlight(Slot slot) {
        if (slot.hasFlag(8)) {
            Painter painter = graphics;
            painter.drawFrameScaled(13, slot.screenX(), slot.screenY(), 0);
        }
    }

    /**
     * Drawing is relative to the slot's screen origin, and the final translate undoes it so later
     * drawing is not offset. Active mode draws only the bottom strips and corner pieces; otherwise
     * the full panel is drawn, ending with four framed boxes painted outer to inner.
     */
    static final void drawScreen(Slot slot, boolean active) {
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

        return packFourShorts(x + dx, y + dy, w, h);
    }

    /**
     * Uses value / 2 bands, clamped to 1..20, plus one, each value / steps + 1 high so they
     * overlap; value 40 gives 21 bands 3 px tall at y = 40 * i / 21. Blend weights go from steps -
     * i and i, shifting from primary to secondary.
     */
    private static void drawGradientBar(int primary, int secondary, int maxValue, int value) {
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

        painter.restoreSprite();
    }

    /**
     * Maps key bits 1, 2, 4 and 8 to frames 0, 3, 1 and 2 at the region centre; any other key
     * draws nothing.
     */
    private static void drawSoftKey(int key, boolean active) {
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
    private static void drawIcon(int index, boolean active) {
        Painter painter = graphics;
        int baseX = Painter.getClipWidth() >> 1;
        int baseY = Painter.getClipHeight() >> 1;

        int offsetX = baseX + (active ? dirX(index) : 0);
        int offsetY = baseY + (active ? dirY(index) : 0);

        painter.drawFrameScaled(4, offsetX, offsetY, bitToIndex(index));
    }

    public static void resetGame() {
        computeLayout();
        initCellTable();
        // Set after the cell table is rebuilt and before updateLevelSlots runs.
        lastFlag = Integer.MIN_VALUE;
        updateLevelSlots();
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
}
