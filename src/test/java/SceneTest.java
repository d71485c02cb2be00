import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The screen engine the menus run on: setScene's back-link history and processAction's
 * conditions, through the screens of the main menu.
 */
public class SceneTest
{
    static int[] history() throws Exception
    {
        return (int[]) Phone.get("itemOrder");
    }

    static boolean processAction(int action) throws Exception
    {
        Method m = AppTHQDash.class.getDeclaredMethod("processAction", int.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, action)).booleanValue();
    }

    @Test
    public void theHistoryLinksForwardDropsOnBackAndUnwindsOnAReturn() throws Exception
    {
        Phone.start("Multi-Language-Options: en");
        Phone.reach(9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // Options
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        assertEquals(9, history()[5]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // About
        Phone.press(Phone.FIRE);
        Phone.reach(1);
        assertEquals(5, history()[1]);
        Phone.press(Phone.RIGHT_SOFT); // back
        Phone.reach(5);
        assertEquals(0, history()[1]);
        assertEquals(9, history()[5]);
        Phone.press(Phone.RIGHT_SOFT); // Options' Back goes forward to the menu, already in the history
        Phone.reach(9);
        assertEquals(0, history()[5]);
        int menuLink = history()[9];
        assertTrue(menuLink != 0);
        // a command runs only when its condition holds: Continue needs a game in play
        assertFalse(AppTHQDash.engine.isPhase(1));
        assertFalse(processAction(9));
        assertEquals(9, Phone.screen());
        assertEquals(0, ((Integer) Phone.get("inputMode")).intValue());
        AppTHQDash.engine.setPhase(1);
        processAction(9);
        assertEquals(1, ((Integer) Phone.get("inputMode")).intValue());
        assertEquals(16, Phone.screen());
    }
}
