import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Keypad codes typed as *, digits and # during a game, with the Enable-Cheats property set.
 */
public class CheatTest
{
    /** Starts a survival game and waits for its first group. */
    static GameUnit playUntilAGroupComes(String... properties) throws Exception
    {
        Phone.start(properties);
        GameEngine engine = Phone.play(1);
        Phone.waitUntil(() -> engine.getHud().getSquadCount() > 0 && engine.getHud().getFirst().isWaiting(), 15000);
        // the digit 6 is also a direction key: the hand goes where it seats nobody
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        return engine.getHud().getFirst();
    }

    @Test
    public void theCodesActAndAnInterruptedCodeIsDropped() throws Exception
    {
        GameUnit group = playUntilAGroupComes("Multi-Language-Options: en", "Enable-Cheats: TRUE");
        int mood = group.getHealth();
        Phone.press("*6633#");
        assertEquals(mood - 1, group.getHealth());
        Phone.press("*663*3#"); // the second * starts again: code 3 matches nothing
        Phone.press("*66#33#");
        assertEquals(mood - 1, group.getHealth());
        Phone.press("*7977#");
        assertTrue(AppTHQDash.engine.isInputFull());
        Manager queue = AppTHQDash.engine.getHud();
        Phone.press("*3683#"); // the next group is of type 5
        assertTrue(AppTHQDash.cheatIndex == 5
            || ((GameUnit) queue.squads.get(queue.getSquadCount() - 1)).getType() == 5 && AppTHQDash.cheatIndex == -1);
        // the text-fit check lists the long help text, too wide for its one-line box
        Phone.press("*787#");
        assertEquals("139=0:2", Phone.get("message"));
        Phone.press("*787#");
        assertEquals(null, Phone.get("message"));
        // the font preview opens and scrolls
        Phone.press("*368#");
        assertNotNull(Phone.get("activeScreen"));
        Phone.press("*3682#");
        assertEquals(1, ((Integer) Phone.get("cursorPos")).intValue());
    }
}
