/*
 * Starts the build with DemoModeEnabled and an English caption and link, then fires the main
 * menu's first entry and waits for the app to end with that link as its status text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest
{
    @Test
    public void theDemoBuildOffersItsMenuEntryAndOpensItsLinkOnExit() throws Exception
    {
        Phone.start("Multi-Language-Options: en", "DemoModeEnabled: TRUE", "MenuItem-en: Get the full game",
            "Url-en: http://localhost/dash");
        Phone.reach(9);
        assertTrue(AppTHQDash.isDemoMode());
        ItemList list = AppTHQDash.getActiveMenu();
        // One more than the seven of MenuTest's plain build: the demo entry, attribute 34, heads
        // the list.
        assertEquals(8, list.count);
        assertEquals(34, list.getItemAttribute(0));
        assertEquals("Get the full game", Phone.get("caption"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> Boolean.TRUE.equals(Phone.get("destroyed")), 3000);
        assertEquals("http://localhost/dash", Phone.get("statusText"));
    }
}
