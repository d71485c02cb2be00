/*
 * Drives the main menu, its options list, the About and help screens and the reset question by
 * keypad presses on one app started once for the class, so each test must leave the selection and
 * settings as it found them. Private methods and fields are reached by reflection; screen 9 is the
 * main menu and 5 the options list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus, options and text screens from the main menu, with one language. Every test starts
 * and ends on the main menu.
 */
public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start("Multi-Language-Options: en", "MIDlet-Version: 2.5.1");
        Phone.reach(9);
    }

    /**
     * Invokes a private static method of AppTHQDash; the types must match the declared parameter
     * types exactly, since getDeclaredMethod does not widen or unbox.
     */
    static Object call(String name, Class[] types, Object... args) throws Exception
    {
        Method m = AppTHQDash.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static int selected() throws Exception
    {
        return AppTHQDash.getActiveMenu().getSelectedIndex();
    }

    /** Moves the selection of the list on screen to the entry of node. */
    static void select(int node) throws Exception
    {
        ItemList list = AppTHQDash.getActiveMenu();
        // Presses DOWN at most 20 times, relying on the list wrapping; the assertion below fails
        // if no entry carries node.
        for (int i = 0; i < 20 && list.getItemAttribute(list.getSelectedIndex()) != node; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(node, list.getItemAttribute(list.getSelectedIndex()));
    }

    static String softKey(boolean left) throws Exception
    {
        // true asks for the left soft-key label, false for the right one.
        return (String) call("getSlotText", new Class[] {boolean.class}, left);
    }

    @Test
    public void theMainMenuListsItsEntriesWrapsAndLabelsItsSoftKeys() throws Exception
    {
        Phone.reach(9);
        ItemList list = AppTHQDash.getActiveMenu();
        // Continue (no game to resume) and the demo's entry are left out
        assertEquals(7, list.count);
        assertEquals(35, list.getItemAttribute(0));
        assertEquals("Select", softKey(true));
        assertNull(softKey(false));
        assertEquals(0, selected());
        Phone.press(Phone.UP);
        // UP from the first of seven entries wraps to index 6, and DOWN wraps back to 0.
        assertEquals(6, selected());
        Phone.press(Phone.DOWN);
        assertEquals(0, selected());
        // a held key repeats
        AppTHQDash.onKeyPressed(Phone.DOWN);
        Phone.waitUntil(() -> selected() >= 2, 5000);
        AppTHQDash.onKeyReleased(Phone.DOWN);
        // Two frames after the release let the repeat stop, then select(35) puts the selection
        // back on the first entry for the next test.
        Phone.frames(2);
        select(35);
    }

    @Test
    public void aGreyedEntryWhoseConditionFailsDoesNothing() throws Exception
    {
        Phone.reach(9);
        select(38);
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        select(30); // the language list needs more than one language
        Phone.press(Phone.FIRE);
        // Five frames give a screen change time to happen; the screen is still the options list.
        Phone.frames(5);
        assertEquals(5, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    @Test
    public void soundTurnsOffAndOnFromTheOptionsAndIsSaved() throws Exception
    {
        Phone.reach(9);
        select(38);
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        boolean[] sound = (boolean[]) Phone.get("actorFlags");
        // The test keeps the array it read and watches the toggle through it; index 1 is the sound
        // flag.
        assertTrue(sound[1]);
        select(31);
        Phone.press(Phone.FIRE); // toggled, then saved
        Phone.reach(5);
        assertFalse(sound[1]);
        // Setting the flag back to true before loading shows that false is read from the record.
        sound[1] = true;
        call("loadSettings", new Class[] {String.class}, "gd");
        assertFalse("read back from dashgd", sound[1]);
        // Toggled once more, so sound is on again for the later tests.
        select(31);
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        assertTrue(sound[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    @Test
    public void aboutShowsTheVersionAndNameAndPagesWithLeftAndRight() throws Exception
    {
        Phone.reach(9);
        select(43);
        Phone.press(Phone.FIRE);
        Phone.reach(1);
        assertEquals(0, ((Integer) Phone.get("pageIndex")).intValue());
        // The version text comes from the MIDlet-Version property passed at start.
        assertEquals("Version 2.5.1 of Dash.", text());
        Phone.press(Phone.RIGHT);
        Phone.frames(3);
        assertEquals(1, ((Integer) Phone.get("pageIndex")).intValue());
        assertEquals("About, page 2.", text());
        Phone.press(Phone.LEFT);
        Phone.frames(3);
        assertEquals("Version 2.5.1 of Dash.", text());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
        select(41); // help
        Phone.press(Phone.FIRE);
        Phone.reach(61);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    @Test
    public void theResetQuestionGoesBackOnBackAndResetsOnOk() throws Exception
    {
        Phone.reach(9);
        select(38);
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        select(16);
        Phone.press(Phone.FIRE);
        Phone.reach(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(5);
        int[] scores = (int[]) Phone.get("selectedColumn");
        scores[0] = 2;
        Phone.press(Phone.FIRE);
        Phone.reach(6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(5);
        // The 2 written by the test is replaced by the reset on OK with 5000 << 1, that is 10000.
        assertEquals(5000 << 1, scores[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    /** The text the text panels show now. */
    static String text() throws Exception
    {
        // Reads ScrollText's private static textBlock, the TextLayout holding the panels' current
        // text.
        java.lang.reflect.Field f = ScrollText.class.getDeclaredField("textBlock");
        f.setAccessible(true);
        return ((TextLayout) f.get(null)).getText();
    }
}
