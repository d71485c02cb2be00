import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs the MIDlet the way a phone runs it: MicroEmulator's headless host starts AppTHQDash on the
 * 240x320 device of src/main/resources/dash, and keys go in through the canvas's key handlers.
 * Each test class runs in a JVM of its own (see pom.xml), since the MIDlet's state is static.
 */
final class Phone
{
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Starts the MIDlet with the descriptor properties given as "Name: value" lines. */
    static void start(String... properties) throws Exception
    {
        File jad = File.createTempFile("dash", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Dash,,AppTHQDash\nMIDlet-Name: Dash\nMIDlet-Vendor: Dash\nMIDlet-Version: 1.0.0\n");
        for (String line : properties) {
            out.write(line + "\n");
        }
        out.close();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {
            "--device", "dash/device.xml", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "AppTHQDash"});
    }

    /** Waits until the MIDlet shows the screen, pressing FIRE now and then to pass the splash. */
    static void reach(int screen) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " instead of " + screen);
            }
            if (screen() == 64) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        frames(3);
    }

    /**
     * From the main menu: Play, the mode at index mode of the mode list (0 timed, 1 survival,
     * 2 practice), its description, and the game until play begins.
     */
    static GameEngine play(int mode) throws Exception
    {
        reach(9);
        press(FIRE);
        reach(28);
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        reach(29);
        press(FIRE);
        reach(16);
        return AppTHQDash.engine;
    }

    static int screen() throws Exception
    {
        return ((Integer) get("screenId")).intValue();
    }

    /** A key pressed and released again, with a few frames for the game to take it. */
    static void press(int key) throws Exception
    {
        AppTHQDash.onKeyPressed(key);
        frames(2);
        AppTHQDash.onKeyReleased(key);
        frames(2);
    }

    /** Keypad keys by their characters: digits, '*' and '#'. */
    static void press(String keys) throws Exception
    {
        for (int i = 0; i < keys.length(); i++) {
            press((int) keys.charAt(i));
        }
    }

    /** Waits for n frames of 67 ms. */
    static void frames(int n) throws Exception
    {
        Thread.sleep(67L * n + 20);
    }

    static Object get(String field) throws Exception
    {
        Field f = AppTHQDash.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String field, Object value) throws Exception
    {
        Field f = AppTHQDash.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * Runs body on the timer's thread between two frames, as the game's own text layout runs
     * (the fonts measure through the MIDlet's shared cursor) and where the game's clock stands
     * still; returns what body returns.
     */
    static boolean onFrameThread(Condition body) throws Exception
    {
        Field f = AppTHQDash.class.getDeclaredField("timerService");
        f.setAccessible(true);
        FutureTask<Boolean> task = new FutureTask<Boolean>(body::holds);
        ((TimerHolder) f.get(AppTHQDash.instance)).timer.schedule(new TimerTask() {
            public void run()
            {
                task.run();
            }
        }, 0);
        try {
            return task.get(10, TimeUnit.SECONDS).booleanValue();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    static void waitUntil(Condition condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + ms + " ms, on screen " + screen());
            }
            Thread.sleep(30);
        }
    }

    /** The direction keys in the order of a map node's links: up, right, down, left. */
    static final int[] DIRECTIONS = {UP, RIGHT, DOWN, LEFT};

    /**
     * Walks the hand over the map's walkable nodes to one linked to the station, then presses
     * toward the station, as a player does.
     */
    static void actOn(int station) throws Exception
    {
        Grid map = AppTHQDash.engine.getMenu();
        ActionHandler hand = AppTHQDash.engine.getBoard();
        java.util.Hashtable from = new java.util.Hashtable();
        java.util.Vector queue = new java.util.Vector();
        queue.addElement(hand.currentNode);
        from.put(hand.currentNode, hand.currentNode);
        for (int i = 0; i < queue.size(); i++) {
            Slot node = (Slot) queue.elementAt(i);
            for (int d = 0; d < 4; d++) {
                int link = node.params[d];
                if (link == station) {
                    java.util.Vector path = new java.util.Vector();
                    for (Slot s = node; s != hand.currentNode; s = (Slot) from.get(s)) {
                        path.insertElementAt(s, 0);
                    }
                    for (int k = 0; k < path.size(); k++) {
                        Slot next = (Slot) path.elementAt(k);
                        Slot at = hand.currentNode;
                        for (int e = 0; e < 4; e++) {
                            if (at.params[e] == next.id) {
                                press(DIRECTIONS[e]);
                            }
                        }
                        waitUntil(() -> hand.currentNode == next && !hand.isActive(), 5000);
                    }
                    press(DIRECTIONS[d]);
                    return;
                }
                Slot to = link < 0 ? null : map.slotAt(link);
                if (to != null && to.type == 1 && !from.containsKey(to)) {
                    from.put(to, node);
                    queue.addElement(to);
                }
            }
        }
        throw new AssertionError("no way to station " + station);
    }
}
