/*
 * Checks the score table on a first-run MIDlet started once for the class: the default entries,
 * where insertRank places a score, a write and read through a byte buffer, and a ranked game whose
 * name entry is stored and read back. The tests share the MIDlet's own arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The score table, its name entry and the settings store ("dashgd"), on a first run of the
 * MIDlet (MicroEmulator's record stores start empty).
 */
public class ScoreTest
{
    static int[] firstScores;
    static String[] firstNames;
    static String firstInitials;

    @BeforeClass
    public static void start() throws Exception
    {
        // Enable-Cheats lets the keypad code in the ranked-game test finish the level.
        Phone.start("Multi-Language-Options: en", "Enable-Cheats: TRUE");
        Phone.reach(9);
        // Copies are taken at the main menu, before any test changes the shared arrays; the tests
        // read selectedColumn as the scores and titleFont as the names.
        firstScores = ((int[]) Phone.get("selectedColumn")).clone();
        firstNames = ((String[]) Phone.get("titleFont")).clone();
        firstInitials = new String((char[]) Phone.get("charBuffer"));
    }

    static Object call(String name, Class[] types, Object... args) throws Exception
    {
        Method m = AppTHQDash.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void aFirstRunStartsFromTheDefaultTable() throws Exception
    {
        for (int i = 0; i < 10; i++) {
            // Stored values are doubled: entry 0 is 10000, and entry 9 is (5000 - 4050) * 2 =
            // 1900.
            assertEquals((5000 - 450 * i) << 1, firstScores[i]);
            assertEquals("Name " + (i + 1), firstNames[i]);
        }
        assertEquals("aaa  ", firstInitials);
    }

    @Test
    public void aRankGoesInAtItsPlaceAndPushesTheRestDown() throws Exception
    {
        int[] scores = (int[]) Phone.get("selectedColumn");
        String[] names = (String[]) Phone.get("titleFont");
        int[] before = scores.clone();
        String[] namesBefore = names.clone();
        // With the default table, before[3] is 7300, so the score passed is 3651. That is above
        // entry 3's 3650 and below entry 2's 4100, so it takes index 3 and is stored doubled as
        // 7302.
        int rank = AppTHQDash.insertRank(0, before[3] / 2 + 1);
        assertEquals(3, rank);
        assertEquals(before[3] + 2, scores[3]);
        for (int i = 4; i < 10; i++) {
            assertEquals(before[i - 1], scores[i]);
            assertEquals(namesBefore[i - 1], names[i]);
        }
        assertEquals(-1, AppTHQDash.insertRank(0, 0));
        assertEquals("the tutorial is not ranked", -1, AppTHQDash.insertRank(1, 1000000));
        // The arrays are changed in place, so the copies are written back for the other tests.
        System.arraycopy(before, 0, scores, 0, 10);
        System.arraycopy(namesBefore, 0, names, 0, 10);
    }

    @Test
    public void theTableWrittenAndReadBackIsTheSame() throws Exception
    {
        int[] scores = (int[]) Phone.get("selectedColumn");
        String[] names = (String[]) Phone.get("titleFont");
        byte[] data = new byte[200];
        int end = ((Integer) call("writeScores", new Class[] {byte[].class, int.class}, data, 7)).intValue();
        int[] written = scores.clone();
        String[] writtenNames = names.clone();
        scores[0] = 1;
        names[0] = "x";
        assertEquals(end, ((Integer) call("readScores", new Class[] {byte[].class, int.class}, data, 7)).intValue());
        assertArrayEquals(written, scores);
        assertArrayEquals(writtenNames, names);
    }

    @Test
    public void aRankedGameAsksForANameWhichIsStoredAndKeptAfterARestart() throws Exception
    {
        Phone.play(1);
        // 4990 falls between the first two default entries, which are 5000 and 4550 once halved,
        // so the expected rank is 1.
        AppTHQDash.score = 4990;
        Phone.press("*3663#"); // finishes the level
        Phone.reach(24);
        int rank = AppTHQDash.engine.getPendingResult();
        assertEquals(1, rank);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(35);
        // Initials start as "aaa  ". UP steps a letter forward, RIGHT moves to the next letter,
        // and DOWN from 'a' gives a space, which leaves "bc   ".
        Phone.press(Phone.UP);    // a -> b
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);    // a -> c
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);  // a -> space
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(34);
        String[] names = (String[]) Phone.get("titleFont");
        assertEquals("bc   ", names[rank]);
        // the start of the MIDlet reads the store back
        int[] scores = (int[]) Phone.get("selectedColumn");
        int stored = scores[rank];
        names[rank] = "?";
        scores[rank] = 0;
        // The entry is blanked first, so only loadSettings can bring the stored name and score
        // back.
        call("loadSettings", new Class[] {String.class}, "gd");
        assertEquals("bc   ", names[rank]);
        assertEquals(stored, scores[rank]);
        assertFalse(stored == 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }
}
