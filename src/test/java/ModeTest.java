/*
 * Plays the timed, survival and practice modes, chosen by Phone.play's index 0, 1 and 2, to their
 * ends on one app started with cheats enabled. Private GameEngine ints are set by reflection to
 * put the clock or the loss count just short of a limit, and each test follows the result screens
 * back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each mode started from the main menu's mode list and played to its end, which leads to the
 * results. Every test starts and ends on the main menu.
 */
public class ModeTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start("Multi-Language-Options: en", "Enable-Cheats: TRUE");
        Phone.reach(9);
    }

    @Test
    public void timedHasATableLimitAndEndsWhenTheTimeIsUp() throws Exception
    {
        GameEngine engine = Phone.play(0);
        assertTrue(AppTHQDash.isTimedMode());
        assertEquals(4, engine.getUnitCount());
        // Remaining plus elapsed is the whole limit, 64 * 14 = 896 ticks, read on the frame thread
        // so both values come from the same frame.
        assertTrue(Phone.onFrameThread(() -> engine.getRemainingTime() + elapsed(engine) == 64 * 14));
        // the warnings come at 420 and 140 ticks left, the end at 0
        setInt(engine, "elapsed", 64 * 14 - 425);
        Phone.waitUntil(() -> "Time is running out".equals(Phone.get("helpText")), 3000);
        setInt(engine, "elapsed", 64 * 14 - 145);
        Phone.waitUntil(() -> "Hurry up".equals(Phone.get("helpText")), 3000);
        AppTHQDash.score = 1200;
        setInt(engine, "elapsed", 64 * 14 - 5);
        // the end shows the score before the results
        Phone.waitUntil(() -> String.valueOf(Phone.get("helpText")).endsWith(" 1200"), 3000);
        Phone.reach(34);
        assertTrue(engine.isGameOver());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    @Test
    public void survivalLosesALifeForAnAngryGroupEndsAtTheFifthAndRanksTheScore() throws Exception
    {
        GameEngine engine = Phone.play(1);
        assertTrue(AppTHQDash.isSurvivalMode());
        // In survival remaining plus elapsed is 0, against the 896 of the timed mode.
        assertTrue(Phone.onFrameThread(() -> engine.getRemainingTime() + elapsed(engine) == 0));
        Phone.waitUntil(() -> engine.getHud().getSquadCount() > 0, 15000);
        GameUnit group = engine.getHud().getFirst();
        Phone.waitUntil(() -> group.isWaiting(), 15000);
        // With four losses already counted, the group leaving next is the fifth, which ends the
        // game with no lives left.
        setInt(engine, "lostCount", 4);
        AppTHQDash.score = 3000;
        // The mood change runs on the frame thread so it does not race the game loop's update of
        // the same group.
        Phone.onFrameThread(() -> {
            group.changeHealth(-group.getHealth()); // its mood runs out: the group leaves
            return true;
        });
        Phone.waitUntil(() -> engine.isGameOver(), 3000);
        assertEquals(0, engine.getLives());
        Phone.reach(24);
        assertTrue(engine.getPendingResult() >= 0);
        Phone.press(Phone.LEFT_SOFT);
        // LEFT_SOFT leads from screen 24 through 35 to the results, screen 34.
        Phone.reach(35);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(34);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    @Test
    public void practiceHasTwoTablesAndGroupsOfTwoAndEndsFromThePauseMenu() throws Exception
    {
        GameEngine engine = Phone.play(2);
        assertTrue(AppTHQDash.isPracticeMode());
        assertEquals(2, engine.getUnitCount());
        Phone.waitUntil(() -> engine.getHud().getSquadCount() > 0, 15000);
        assertEquals(2, engine.getHud().getFirst().getSlotCount());
        Phone.press(Phone.RIGHT_SOFT); // pause
        Phone.reach(41);
        Phone.press(Phone.RIGHT_SOFT); // back: leave the game?
        Phone.reach(42);
        Phone.press(Phone.LEFT_SOFT); // yes
        Phone.reach(34);
        assertTrue(engine.isGameOver());
        // Ending from the pause menu leaves no pending result, unlike the survival end.
        assertFalse(engine.hasPendingResult());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    static int elapsed(GameEngine engine) throws Exception
    {
        Field f = GameEngine.class.getDeclaredField("elapsed");
        f.setAccessible(true);
        return f.getInt(engine);
    }

    /**
     * Writes a private int of GameEngine from the test thread, so the tests wait for the effect
     * instead of checking it at once.
     */
    static void setInt(GameEngine engine, String name, int value) throws Exception
    {
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(engine, value);
    }
}
