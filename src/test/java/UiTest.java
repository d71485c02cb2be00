/*
 * Exercises the menu list, the text view and the font layout inside one MIDlet run started once
 * for the class, so each test that leaves the main menu goes back to it. Work that touches a live
 * list or the fonts goes through Phone.onFrameThread, between frames, so it does not interleave
 * with the game's own drawing and layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The list and text widgets as the screens use them, and the fonts' text layout. Every test
 * starts and ends on the main menu.
 */
public class UiTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start("Multi-Language-Options: en");
        Phone.reach(9);
    }

    @Test
    public void aLongListScrollsToItsSelectionAndWrapsAtBothEnds() throws Exception
    {
        Phone.reach(9);
        ItemList list = AppTHQDash.getActiveMenu();
        // The entries go after the menu's own, so Options keeps index 3 for the presses below, and
        // the list grows to 30 entries.
        for (int i = list.count; i < 30; i++) {
            list.addEntry(i, 0, -128, "Entry " + i);
        }
        Phone.frames(2);
        assertEquals(0, list.getScrollOffset());
        Phone.press(Phone.UP); // wraps to the last entry, which scrolls into view
        assertEquals(29, list.getSelectedIndex());
        Phone.waitUntil(() -> list.getScrollOffset() > 0, 5000);
        assertTrue(list.isClippedTop());
        Phone.press(Phone.DOWN); // and back to the first
        assertEquals(0, list.getSelectedIndex());
        Phone.waitUntil(() -> list.getScrollOffset() == 0, 5000);
        // Options and back: the menu is built again from its nodes
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
        // Seven entries again shows that the added entries are gone once the menu is rebuilt.
        assertEquals(7, AppTHQDash.getActiveMenu().count);
    }

    /**
     * The timeout fails the test instead of blocking if a key on a list with nothing selectable
     * never returns.
     */
    @Test(timeout = 60000)
    public void aListSelectsItsFirstSelectableEntryAndAKeyOnOneWithNoneGoesOn() throws Exception
    {
        ItemList fresh = new ItemList();
        fresh.addEntry(1, 3, -128, "Title");
        fresh.addEntry(2, 0, -128, "First");
        fresh.addEntry(3, 0, -128, "Second");
        // 2 is the first argument of "First", the entry after the title that was added with 3,
        // which the list passes over.
        assertEquals(2, fresh.getSelectedIndex());
        // the options list, with no entry that can be selected
        Phone.reach(9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(5);
        ItemList list = AppTHQDash.getActiveMenu();
        // The rebuild runs on the timer's thread, so no frame draws or takes keys on a half-built
        // list; every entry gets 3, like the title above.
        Phone.onFrameThread(() -> {
            int count = list.count;
            list.reset();
            for (int i = 0; i < count; i++) {
                list.addEntry(i, 3, -128, "Entry " + i);
            }
            return true;
        });
        Phone.press(Phone.DOWN);
        // With nothing selectable, DOWN leaves the selection at -1; it is read on the frame thread
        // as well.
        assertTrue(Phone.onFrameThread(() -> list.getSelectedIndex() == -1));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    @Test
    public void aTextViewPagesThroughALongTextAndBack() throws Exception
    {
        Phone.reach(9);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP); // About
        Phone.press(Phone.FIRE);
        Phone.reach(1);
        ScrollText view = AppTHQDash.getCurrentScreen();
        StringBuffer text = new StringBuffer();
        for (int i = 1; i <= 60; i++) {
            text.append("Line ").append(i).append(" of a long text. ");
        }
        view.setText(text.toString());
        assertEquals(0, view.getScrollOffset());
        int last = -1;
        // DOWN is pressed until the offset stops changing, at most 40 times, so last then holds
        // the final offset.
        for (int i = 0; i < 40 && view.getScrollOffset() != last; i++) {
            last = view.getScrollOffset();
            Phone.press(Phone.DOWN);
            Phone.frames(3);
        }
        assertTrue(last > 0);
        assertEquals("the end is reached", view.getTotalHeight(), view.getScrollOffset() + view.getVisibleHeight());
        for (int i = 0; i < 40 && view.getScrollOffset() > 0; i++) {
            Phone.press(Phone.UP);
            Phone.frames(3);
        }
        assertEquals(0, view.getScrollOffset());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(9);
    }

    @Test
    public void theFontsMeasureAStringAndLayItOutInLinesOfTheBox() throws Exception
    {
        // Measuring runs on the frame thread, since the fonts measure through the MIDlet's shared
        // cursor.
        Phone.onFrameThread(() -> measureAndLayOut());
    }

    private static boolean measureAndLayOut() throws Exception
    {
        Method measure = AppTHQDash.class.getDeclaredMethod("measureWidth", int.class, String.class);
        measure.setAccessible(true);
        String text = "The guests wait at the door until the hand seats them at a free table.";
        int font = 6; // the system font
        int width = ((Integer) measure.invoke(null, font, text)).intValue();
        FontBase system = AppTHQDash.getFont(font);
        assertTrue(width > system.charWidth('T') * 10);
        // A box a third of the text's width, with ample height, cannot hold the text in fewer than
        // three lines.
        TextLayout layout = new TextLayout(width / 3, 1000, font, text);
        assertTrue(layout.getLineCount() >= 3);
        StringBuffer again = new StringBuffer();
        for (int line = 0; line < layout.getLineCount(); line++) {
            int start = layout.getLineStart(line);
            // Each line is cut from the text by its start and length, trimmed, checked to fit the
            // box and joined with single spaces. Matching the whole text shows that breaks fall
            // only at spaces and no character is lost.
            String piece = text.substring(start, start + layout.getLineLength(line, start)).trim();
            assertTrue(((Integer) measure.invoke(null, font, piece)).intValue() <= width / 3);
            again.append(piece).append(' ');
        }
        assertEquals(text, again.toString().trim());
        assertTrue(TextLayout.measureHeight(width / 3, 1000, font, text) >= 3 * system.getHeight());
        return true;
    }
}
