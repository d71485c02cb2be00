/*
 * Runs a first start with two languages: the language question (screen 59) lists both, choosing
 * French reloads the strings and is written to the settings record, and the options' language list
 * opens on that choice and switches back to English.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class LanguageTest
{
    static int language() throws Exception
    {
        return ((Integer) Phone.get("languageIndex")).intValue();
    }

    /**
     * Counts the enabled nodes of the list on screen, walking its linked nodes from head; after a
     * language change the test expects exactly one.
     */
    static int highlighted()
    {
        int n = 0;
        for (Node c = AppTHQDash.getActiveMenu().head; c != null; c = c.next)
            if (c.enabled)
                n++;
        return n;
    }

    @Test
    public void theFirstStartAsksForTheLanguageWhichReloadsTheStringsAndIsSaved() throws Exception
    {
        Phone.start("Multi-Language-Options: en,fr");
        Phone.reach(59);
        assertEquals(2, AppTHQDash.getActiveMenu().count);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Français
        Phone.reach(9);
        assertEquals(1, language());
        assertEquals("Jouer", AppTHQDash.getString(13));
        // dashla holds the choice for the next start
        Phone.set("languageIndex", Integer.valueOf(0));
        Method load = AppTHQDash.class.getDeclaredMethod("loadSettings", String.class);
        load.setAccessible(true);
        load.invoke(null, "la");
        assertEquals(1, language());
        // and the options list offers it again
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP); // Options
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        Phone.press(Phone.DOWN); // Language
        Phone.press(Phone.FIRE);
        Phone.reach(32);
        // The list opens with the current language, French at index 1, selected.
        assertEquals(1, AppTHQDash.getActiveMenu().getSelectedIndex());
        Phone.press(Phone.UP); // English
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        assertEquals(0, language());
        assertEquals("Play", AppTHQDash.getString(13));
        // one entry stays highlighted on the options list and on the main menu
        assertEquals(1, highlighted());
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.reach(9);
        assertEquals(1, highlighted());
    }
}
