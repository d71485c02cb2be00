import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Plays the game model through GameEngine, set up as AppTHQDash sets it up: the loader fills
 * Grid's static tables and builds the engine (advanceLoading stage 8), command 28 calls
 * startLevel, command 21 setPhase(1), and command 20 runs each 67 ms frame as "currentTick++;
 * stopwatch.update(); engine.updateState()". Here a small map stands in for the loader's, row 0
 * of /db chunk 11 (read by readPackedValue(11, 0, col)) is set by reflection, the mode is
 * survival (currentMode 0, gameMode 1), and the clock moves 1 ms per frame so the Manager's
 * next group (at least 1950 ms on) never comes during a test. Keys go into the keypad latch
 * keyBits that onKeyPressed sets: '2' up, '6' right, '8' down, '4' left.
 */
public class ModelTest {
    // Hand nodes (type 1) on one row; links are {up, right, down, left}.
    static final int HOME = 27, MID = 28, END = 31;
    // Tables come from Grid's four-table layout rows (type 0 in slotData).
    static final int[] TABLES = {29, 30, 36, 37};
    static final int DOOR = 40, DISPENSER = 41, BIN = 42, SPAWN = 47;

    static final int[] MAP = {
        // id, type, x, y, p0..p3
        HOME, 1, 100, 200, 29, MID, DOOR, 36,
        MID, 1, 160, 200, 30, END, 37, HOME,
        END, 1, 220, 200, DISPENSER, -1, BIN, MID,
        29, 0, 100, 140, -1, -1, -1, -1,
        30, 0, 160, 140, -1, -1, -1, -1,
        36, 0, 40, 200, -1, -1, -1, -1,
        37, 0, 160, 260, -1, -1, -1, -1,
        DOOR, 4, 100, 260, -1, -1, -1, -1,
        DISPENSER, 3, 220, 140, -1, -1, -1, -1,
        BIN, 5, 220, 260, -1, -1, -1, -1,
        50, 9, 240, 120, 0, -1, -1, -1,
        51, 9, 250, 120, 1, -1, -1, -1,
        52, 9, 260, 120, 2, -1, -1, -1,
        53, 9, 270, 120, 3, -1, -1, -1,
        // walk nodes of table routes 3 and 2
        22, 6, 60, 140, -1, -1, -1, -1,
        23, 6, 40, 260, -1, -1, -1, -1,
        SPAWN, 6, 20, 420, -1, -1, -1, -1,
        // queue places 0 (front) .. 11 (type 10, p0 = place)
        10, 10, 20, 300, 0, -1, -1, -1, 11, 10, 20, 310, 1, -1, -1, -1,
        12, 10, 20, 320, 2, -1, -1, -1, 13, 10, 20, 330, 3, -1, -1, -1,
        14, 10, 20, 340, 4, -1, -1, -1, 15, 10, 20, 350, 5, -1, -1, -1,
        16, 10, 20, 360, 6, -1, -1, -1, 17, 10, 20, 370, 7, -1, -1, -1,
        18, 10, 20, 380, 8, -1, -1, -1, 19, 10, 20, 390, 9, -1, -1, -1,
        20, 10, 20, 400, 10, -1, -1, -1, 21, 10, 20, 410, 11, -1, -1, -1,
    };

    GameEngine engine;

    @Before
    public void setUpAsAppTHQDashDoes() throws Exception {
        // advanceLoading stage 8: Grid tables, then the engine.
        Grid.slotData = MAP;
        Grid.pairTable = new int[0];
        Grid.neighbors = new int[][] {
            {}, {}, {23}, {22},
            {SPAWN, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10},
        };
        settings(new int[] {0, 1, 0, 0, 100, 0, 0, 100, 0, 0, 0, 0, 0, 100});
        setStatic(AppTHQDash.class, "currentMode", 0);
        setStatic(AppTHQDash.class, "gameMode", 1);
        setStatic(AppTHQDash.class, "currentTick", 0);
        setField(Stopwatch.class, "elapsed", 0, clock());
        AppTHQDash.score = 0;
        AppTHQDash.engine = new GameEngine();
        engine = AppTHQDash.engine;
        // commands 28 and 21
        engine.startLevel(0);
        engine.setPhase(1);
    }

    // ---- the short play ----

    @Test
    public void aGroupIsSeatedServedAndPaysAndTheScoreRises() throws Exception {
        GameUnit group = spawnAndQueue();
        press('8'); // the hand at HOME acts on the door: the first group goes to a free table
        assertTrue(group.isActive());
        SceneState table = group.getTarget();
        Slot tableNode = engine.getMenu().entrySlot(table);
        frames(200, () -> !group.isActive());
        assertTrue("seated and waiting to order", group.isIdleNoAttacks());
        assertTrue(table.hasIndex());

        int rounds = 0;
        while (!group.isDead()) {
            assertTrue(++rounds <= 2);
            // take the order (a group that wants more orders again)
            actOn(tableNode.id);
            assertTrue(group.isFinished());
            // the order goes to the supply queue, which puts it on a free counter place
            assertEquals(0, engine.getEffects().reserved);
            assertEquals(1, engine.getEffects().count);
            // fetch the item from the dispenser and bring it
            actOn(DISPENSER);
            assertEquals(0, engine.getEffects().count);
            assertEquals(1, engine.getBoard().queue.size);
            actOn(tableNode.id);
            assertEquals(0, engine.getBoard().queue.size);
            assertTrue("eating", group.isResolving());
            frames(200, () -> !group.isResolving());
        }
        // collect payment
        actOn(tableNode.id);
        assertTrue(AppTHQDash.score > 0);
        assertNull(engine.findHandler(group.serial));
        assertFalse(table.hasIndex());
        assertTrue("dirty dishes left on the table", table.hasTarget());
        // clear the table into the bin
        actOn(tableNode.id);
        actOn(BIN);
        assertFalse(table.isBusy());
    }

    // ---- the rules the play rests on ----

    @Test
    public void theHandWalksAlongTheLinksAndFacesItsWay() throws Exception {
        GameEngine.setSlotPair(10, 20);
        ActionHandler hand = engine.getBoard();
        assertEquals(HOME, hand.currentNode.id);
        assertEquals(100 - 10, hand.getScreenX());
        assertEquals(200 - 20, hand.getScreenY());
        press('6');
        assertEquals(MID, hand.currentNode.id);
        assertEquals(160 - 10, hand.getScreenX());
        frames(2);
        assertEquals(0, hand.angle);
        press('6');
        assertEquals(END, hand.currentNode.id);
        press('6'); // no link
        assertEquals(END, hand.currentNode.id);
        press('4');
        frames(2);
        assertEquals(MID, hand.currentNode.id);
        assertEquals(256, hand.angle);
        press('2'); // a table is acted on, not walked to
        assertEquals(MID, hand.currentNode.id);
        // the hand stands on one node at a time
        assertTrue(engine.getMenu().slotAt(MID).entries.indexOf(hand) >= 0);
        assertEquals(-1, engine.getMenu().slotAt(HOME).entries.indexOf(hand));
    }

    @Test
    public void aGuestWalksRouteFourFromTheSpawnToTheFrontPlace() throws Exception {
        frames(1);
        GameUnit group = engine.getHud().getFirst();
        Unit guest = group.getSlot(0);
        Slot spawn = engine.getMenu().slot47();
        assertSame(spawn, guest.currentNode);
        int y = guest.getScreenY();
        frames(1);
        assertTrue("moves toward the queue", guest.getScreenY() < y);
        frames(100, () -> group.isWaiting());
        Slot front = engine.getMenu().type10Slot(0);
        assertSame(front, guest.currentNode);
        assertTrue(front.entries.indexOf(guest) >= 0);
        assertEquals(-1, spawn.entries.indexOf(guest));
        // sent again to the place it stands on, the guest is there on the next frame
        guest.setNode(front, true);
        group.assignSlots(0, 0);
        frames(1);
        assertNull(guest.getCurrentNode());
    }

    @Test
    public void aWaitingGroupLosesMoodUntilItLeaves() throws Exception {
        GameUnit group = spawnAndQueue();
        Slot front = engine.getMenu().type10Slot(0);
        Unit guest = group.getSlot(0);
        int mood = group.getHealth();
        assertEquals(4, mood);
        int frames = 0;
        while (engine.findHandler(group.serial) != null) {
            frames(1);
            assertTrue(++frames < 1000);
            if (engine.findHandler(group.serial) != null) {
                assertTrue("mood never rises while waiting", group.getHealth() <= mood);
                mood = group.getHealth();
            }
        }
        // 114 frames per mood point at the front of the queue
        assertTrue(frames >= 4 * 114);
        assertEquals(0, engine.getHud().squads.size);
        assertEquals(-1, front.entries.indexOf(guest));
        assertEquals("survival counts the loss", 4, engine.getLives());
    }

    @Test
    public void nineServesInARowFillTheComboWhichTurnsTheHandsItemsSpecial() throws Exception {
        Effects supply = engine.getEffects();
        supply.addMark(0);
        supply.addMark(0);
        frames(1);
        assertEquals(2, supply.count);
        walkTo(END);
        actOn(DISPENSER);
        actOn(DISPENSER);
        ItemStack carried = engine.getBoard().queue;
        assertEquals(2, carried.size);

        for (int i = 0; i < 8; i++) {
            engine.setInput(1);
        }
        assertFalse(engine.isInputFull());
        engine.setInput(0); // a failed serve breaks the streak
        for (int i = 0; i < 8; i++) {
            engine.setInput(1);
        }
        assertFalse(engine.isInputFull());
        engine.setInput(1);
        assertTrue(engine.isInputFull());

        engine.markAllSecondary();
        assertTrue(carried.items[0].hasType(2));
        assertTrue(carried.items[1].hasType(2));
        assertFalse("the combo is used up", engine.isInputFull());
    }

    // ---- helpers ----

    /** Runs frames until the Manager's first group stands at the front of the queue. */
    GameUnit spawnAndQueue() throws Exception {
        frames(1);
        GameUnit group = engine.getHud().getFirst();
        assertNotNull(group);
        frames(100, () -> group.isWaiting());
        return group;
    }

    interface Until { boolean done(); }

    void frames(int max, Until until) throws Exception {
        for (int i = 0; i < max; i++) {
            if (until.done()) {
                return;
            }
            frames(1);
        }
        assertTrue("condition not reached in " + max + " frames", until.done());
    }

    /** Command 20: currentTick++, the clock moves on, engine.update(). */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            setStatic(AppTHQDash.class, "currentTick", (Integer) getStatic(AppTHQDash.class, "currentTick") + 1);
            Stopwatch clock = clock();
            setField(Stopwatch.class, "elapsed", clock.getElapsed() + 1, clock);
            engine.updateState();
        }
    }

    /** One keypad press, taken by the hand on the next frame. */
    void press(char key) throws Exception {
        byte[] keyBits = (byte[]) getStatic(AppTHQDash.class, "keyBits");
        keyBits[(key & 0x1ff) >> 3] |= 1 << (key & 7);
        frames(1);
    }

    /** Walks the hand along HOME-MID-END to the given hand node. */
    void walkTo(int node) throws Exception {
        int[] row = {HOME, MID, END};
        int at = indexOf(row, engine.getBoard().currentNode.id);
        int to = indexOf(row, node);
        while (at < to) { press('6'); at++; }
        while (at > to) { press('4'); at--; }
        assertEquals(node, engine.getBoard().currentNode.id);
    }

    /** Walks to the hand node linked to the target node and presses toward it. */
    void actOn(int target) throws Exception {
        int[] keys = {'2', '6', '8', '4'};
        for (int n = 0; n < MAP.length; n += 8) {
            if (MAP[n + 1] != 1) continue;
            for (int d = 0; d < 4; d++) {
                if (MAP[n + 4 + d] == target) {
                    walkTo(MAP[n]);
                    press((char) keys[d]);
                    return;
                }
            }
        }
        throw new AssertionError("no hand node links to " + target);
    }

    static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    /** Settings row 0 of chunk 11, one byte per column, as loadBundle leaves it. */
    static void settings(int[] row0) throws Exception {
        byte[][] chunks = new byte[12][];
        byte[][] widths = new byte[12][];
        short[] rows = new short[12];
        chunks[11] = new byte[row0.length];
        widths[11] = new byte[row0.length];
        for (int c = 0; c < row0.length; c++) {
            chunks[11][c] = (byte) row0[c];
            widths[11][c] = 1;
        }
        rows[11] = 1;
        setStatic(AppTHQDash.class, "chunks", chunks);
        setStatic(AppTHQDash.class, "fieldWidths", widths);
        setStatic(AppTHQDash.class, "recordCounts", rows);
    }

    static Stopwatch clock() throws Exception {
        return (Stopwatch) getStatic(AppTHQDash.class, "clock");
    }

    static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        setField(c, name, value, null);
    }

    static void setField(Class<?> c, String name, Object value, Object on) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(on, value);
    }
}
