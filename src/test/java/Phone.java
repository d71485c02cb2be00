import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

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

    static void press(String keys) throws Exception
    {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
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
}
