/*
 * Holds the MIDlet's shared static UI state and draws its menu screens: soft-key labels, popup
 * panels with scroll bars, list menus with arrow indicators, title bars and backgrounds.
 * Rectangles are packed into longs and unpacked with shifts: x from bits 48-63, y from bits 32-47,
 * height from the low 16 bits, and width through rectWidth. initCellTable fills rowData with one
 * such table per layout, which drawList, getCellRect and getCellBounds read. All drawing goes
 * through the shared Painter, whose pushRegion/pushClip calls must each be closed by a popRegion.
 * updateStateChanged samples the list selection into lastKey and pauseRequested, and refreshMenu
 * reads that flag.
 */
import javax.microedition.midlet.MIDlet;

public class AppTHQDash
    extends MIDlet
    implements Runnable
{
    private static int[] lookupTable = (int[])new int[129];
    private static final Stopwatch clock;
    private static int screenId;
    /**
     * Action codes read by getSlotText, where -128 marks an empty slot; slots 0 and 4 serve the
     * left label and slots 1 and 2 the right.
     */
    private static int[] actionSlots;
    private static boolean needsRedraw;
    private static boolean paused;
    private static ScrollText currentScreen;
    private static ItemList currentScreen2;
    private static int[] itemOrder;
    private static Thread[] threads;
    private static Painter graphics;
    private static byte[] dataBytes;
    private static boolean dirty2;
    private static boolean flagS;
    private static Sprite[] widgets;
    private static byte[] buffer;
    private static byte[] keyData;
    private static int languageCount;
    private static String languageList;
    private static short[] chunkSizes;
    protected static final Object[] cache;
    private static TileGrid[] cells;
    private static Layer[] layers2;
    private static boolean[] actorFlags;
    private static int[] buttonHeld;
    private static boolean[] buttonEdge;
    /**
     * Seven screens, matched by identity in drawWidgetAt; the matched index picks the popup
     * background.
     */
    private static final ScrollText[] screens;
    /**
     * Read by drawLabelItem to decide the label font; volatile so a change from another thread is
     * seen there.
     */
    private static volatile boolean stopRequested;
    /**
     * Scratch buffer that formatLabel fills and edits to build counter labels.
     */
    static StringBuffer textBuffer;
    private static String caption;
    private static boolean cheatsEnabled;
    private static int inputMode;
    /**
     * Four layouts by 18 packed rectangles each; stays null until initCellTable runs, and a zero
     * entry means that layout has no such area.
     */
    private static long[][] rowData;
    /**
     * Vertical offset last used by drawList to place its items.
     */
    private static int scrollOffset2;
    /**
     * Selection seen by the previous updateStateChanged call, compared against the current one.
     */
    private static int lastKey;
    /**
     * True when the selection differed between the last two updateStateChanged calls.
     */
    private static boolean pauseRequested;
    private static int drawMode;
    private static String defaultText;
    
    /**
     * Each side tries its first slot and falls back to a second; null comes back only when both
     * are -128.
     */
    private static String getSlotText(final boolean left) {
        String a = null;
        if (left) {
            int tap;
            if ((tap = AppTHQDash.actionSlots[0]) == -128) {
                tap = AppTHQDash.actionSlots[4];
            }
            if (tap != -128) {
                a = getSoftKeyLabel(tap);
            }
        }
        else {
            int hold;
            if ((hold = AppTHQDash.actionSlots[1]) == -128) {
                hold = AppTHQDash.actionSlots[2];
            }
            if (hold != -128) {
                a = getSoftKeyLabel(hold);
            }
        }
        return a;
    }
    
    /**
     * Always returns false. The font is the title font only for n == 10, and only when
     * stopRequested is false or widget 6 is missing or inactive; otherwise it is font 0.
     */
    private static boolean drawLabelItem(final int n, final int n2, String s, final boolean b, final boolean b2) {
        if (s != null) {
            s = s.toUpperCase();
        }
        Sprite sprite;
        final int a = n == 10 && (!AppTHQDash.stopRequested || (sprite = AppTHQDash.widgets[6]) == null || !sprite.isActive()) ? getTitleFont(true) : 0;
        long n5;
        if (s == null) {
            n5 = 0L;
        }
        else {
            final int n3 = -1;
            int a3;
            int n6;
            if (n3 != -1) {
                a3 = AppTHQDash.widgets[n3].width + 12;
                n6 = AppTHQDash.widgets[n3].height + 12;
            }
            else {
                // The label box is the text width plus 12 pixels of padding and one line tall,
                // sitting on the bottom edge of the screen.
                a3 = measureWidth(a, s) + 12;
                n6 = Config.LINE_HEIGHT;
            }
            final int n7 = Config.SCREEN_HEIGHT - n6;
            // b anchors the box to the left edge, otherwise to the right; e.g. text 40 wide gives
            // width 52 and, on the right, x = SCREEN_WIDTH - 52.
            n5 = b ? packRect(0, n7, a3, n6) : packRect(Config.SCREEN_WIDTH - a3, n7, a3, n6);
        }
        // With no text and n2 == 57, the call is retried with string 24, forced to the left side.
        if (s == null && n2 == 57) {
            return drawLabelItem(n, n2, getString(24), true, b2);
        }
        if (s != null && n5 != 0L) {
            final Painter c;
            (c = AppTHQDash.graphics).pushRegion(n5);
            c.drawString(a, s.toUpperCase(), 3);
            c.popRegion();
            return false;
        }
        return false;
    }
    
    public static void drawBlinkRect(final Painter painter, final int n, final int n2, final int n3, final int n4, final int n5) {
        switch (n5) {
            case 1: {
                // Ticks >> 5 & 0x1F is a 32-step phase that advances every 32 ticks; the rectangle
                // shows for phases 0-5 only, e.g. ticks 160 gives phase 5 (drawn) and ticks 192
                // gives phase 6 (hidden).
                if ((AppTHQDash.clock.getTicks() >> 5 & 0x1F) < 6) {
                    painter.setColor(9687476);
                    painter.fillRect(n, n2, n3, n4);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Passes b to option 4 unless b2 is set; the helpers below do the same for option 1 or 4.
     */
    private static void setMusicOff(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(4, b);
        }
    }
    
    private static void applyOptionOne(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(1, b);
        }
    }
    
    private static void applyOptionFour(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(4, b);
        }
    }
    
    private static void updateOptionOne(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(1, b);
        }
    }
    
    private static void updateOptionFour(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(4, b);
        }
    }
    
    private static void setOptionOne(final boolean b, final boolean b2) {
        if (!b2) {
            applyOption(1, b);
        }
    }
    
    private static void refreshMenu() {
        final ScrollText currentScreen = getActiveScreen();
        // Acts only after a selection change seen by the last update; calling updateStateChanged
        // afterwards clears pauseRequested unless the selection moves again.
        if (currentScreen != null && AppTHQDash.pauseRequested) {
            applyPendingChange();
            updateStateChanged();
        }
    }
    
    private static void drawWidget(final int n, final long n2) {
        // Always draws the active screen, so a popup for another screen must go through
        // drawWidgetAt directly.
        AppTHQDash.drawMode = 0;
        drawWidgetAt(n, getActiveScreen(), n2, 0, false);
    }
    
    private static void drawWidgetAt(final int n, final ScrollText screen, final long n2, final int n3, final boolean b) {
        int index;
        // Index is the screen's slot in screens, or -1 when screen is null or not in the table.
        findIndex: {
            if (screen != null) {
                for (int i = 0; i < 7; ++i) {
                    if (AppTHQDash.screens[i] == screen) {
                        index = i;
                        break findIndex;
                    }
                }
            }
            index = -1;
        }
        if (n2 != 0L) {
            // Screens 3, 4 and 5 get a flat background instead of the framed panel.
            if (index == 3 || index == 5 || index == 4) {
                final Painter c;
                (c = AppTHQDash.graphics).pushRegion(n2, 0, 0);
                if (n == 5) {
                    c.setColor(16777215);
                    final int width = Painter.getRegionWidth();
                    final int height = Painter.getRegionHeight();
                    // Two overlapping fills, each one pixel short on one axis, leave the four
                    // corner pixels untouched, and the border lines are inset the same way, giving
                    // a box with clipped corners.
                    c.fillRect(0, 1, width, height - 2);
                    c.fillRect(1, 0, width - 2, height);
                    c.setColor(0);
                    c.drawVLine(0, 1, height - 2);
                    c.drawVLine(width - 1, 1, height - 2);
                    c.drawHLine(1, 0, width - 2);
                    c.drawHLine(1, height - 1, width - 2);
                }
                else {
                    c.fillRegion(3170918);
                }
                c.popRegion();
            }
            else if (n != 12) {
                // Other screens get the framed panel unless n is 12; screen 2 gets the panel
                // without its frame.
                drawPanel(n2, 0, 0, index != 2);
            }
        }
        // A null screen gets only the background, with no content or scroll bar.
        if (screen == null) {
            return;
        }
        screen.draw(AppTHQDash.graphics, 0, 0);
        final long bounds = screen.bounds;
        // the scroll bar sits at the right edge of the panel
        final int x = (short)(int)(n2 >> 48) + rectWidth(n2) - Config.SCROLLBAR_WIDTH - 4;
        drawProgressBar(screen, packRect(x, (short)(int)(bounds >> 32), Config.SCROLLBAR_WIDTH, (int)bounds & 0xFFFF), false, (n == 12) ? 0 : 16777215);
    }
    
    private static void drawPanel(final long n, final int n2, final int n3, final boolean b) {
        final Painter c;
        (c = AppTHQDash.graphics).pushRegion(n, n2, n3);
        final int clipWidth = Painter.getClipWidth();
        final int clipHeight = Painter.getClipHeight();
        c.fillRegion(9687476);
        // The frame uses 12x11 corner pieces (image 45, rotated by transforms 0-3), edges tiled
        // every 8 pixels with image 47, and sides with image 48; each pushClip is closed before
        // the next opens, and the last popRegion closes the region opened at the top.
        if (b) {
            c.drawTransformed(45, 0, 0, 0);
            c.drawTransformed(45, clipWidth - 12, 0, 1);
            c.drawTransformed(45, clipWidth - 12, clipHeight - 11, 2);
            c.drawTransformed(45, 0, clipHeight - 11, 3);
            c.drawTransformed(46, 12, 0, 0);
            c.pushClip(42, 0, clipWidth - 24 - 30, 11);
            for (int i = 0, n4 = Painter.getClipWidth(); i < n4; i += 8) {
                c.drawTransformed(47, i, 0, 0);
            }
            c.popRegion();
            c.drawTransformed(46, clipWidth - 12 - 30, clipHeight - 11, 1);
            c.pushClip(12, clipHeight - 11, clipWidth - 24 - 30, 11);
            for (int j = 0, n5 = Painter.getClipWidth(); j < n5; j += 8) {
                c.drawTransformed(47, j, 0, 1);
            }
            c.popRegion();
            c.pushClip(0, 11, clipWidth, clipHeight - 22);
            for (int width = Painter.getClipWidth(), k = 0, n6 = Painter.getClipHeight(); k < n6; k += 8) {
                c.drawTransformed(48, 0, k, 0);
                c.drawTransformed(48, width - 8, k, 1);
            }
            c.popRegion();
        }
        c.popRegion();
    }
    
    private void loadOutfits() {
        final ItemList currentScreen2 = AppTHQDash.currentScreen2;
        // Runs only on an empty list, so entries already set are never rebuilt.
        if (currentScreen2.count == 0) {
            final int languageCount = AppTHQDash.languageCount;
            final String[] a = new String[AppTHQDash.languageCount];
            for (int i = 0; i < AppTHQDash.languageCount; ++i) {
                // Each comma-separated code in languageList is located in the code list and its
                // position picks the display name; e.g. the code "fr" is at index 1 and gives
                // "Français".
                a[i] = splitField("English,Fran\u00e7ais,Italiano,Deutsch,Espa\u00f1ol", indexOfField("en,fr,it,de,es", splitField(AppTHQDash.languageList, i, ',')), ',');
            }
            final String[] array2 = a;
            for (int j = 0; j < languageCount; ++j) {
                currentScreen2.setItem(j, 0, -128, array2[j]);
            }
        }
    }
    
    private static void drawList(final int n, final int n2, final int offsetY) {
        AppTHQDash.drawMode = 0;
        final Painter c = AppTHQDash.graphics;
        final ItemList currentScreen2 = AppTHQDash.currentScreen2;
        int n4 = offsetY;
        // Layout 1 centres the items: offset = max(0, list area height - content size) / 2, e.g.
        // (200 - 150) >> 1 = 25; other layouts keep the offsetY passed in.
        if (n2 == 1) {
            // centre the items vertically in the list area
            n4 = max(0, ((int)AppTHQDash.rowData[n2][2] & 0xFFFF) - currentScreen2.getContentSize()) >> 1;
        }
        AppTHQDash.scrollOffset2 = n4;
        // Layouts 2 and 3 draw a panel and a scroll bar shifted by the item offset, while layouts
        // 0 and 1 show up and down arrows only when the list can scroll that way.
        if (n2 > 1) {
            drawPanel(AppTHQDash.rowData[n2][1], 0, 0, n != 10);
        }
        if (n2 > 1) {
            final long n11 = AppTHQDash.rowData[n2][17];
            c.pushRegion(n11, 0, n4, 2);
            drawProgressBar(currentScreen2, n11, false, 16777215);
            c.popRegion();
        }
        else {
            if (currentScreen2.canScrollUp()) {
                c.pushRegion(AppTHQDash.rowData[n2][7], 2);
                drawArrowIcon(1, false);
                c.popRegion();
            }
            if (currentScreen2.canScrollDown()) {
                c.pushRegion(AppTHQDash.rowData[n2][9], 2);
                drawArrowIcon(4, false);
                c.popRegion();
            }
        }
        currentScreen2.draw(c, 0, n4);
        // Records the selection after drawing, so refreshMenu can react to a change on the next
        // call.
        updateStateChanged();
    }
    
    private static void drawLabeledButton(final Painter painter, final int n, final int n2, final int n3, final int n4, final String s, final boolean b) {
        final String formatLabel = formatLabel(n4, s, b);
        final int labelIndex = getLabelIndex(n, b);
        final boolean drawLabelItem = isTextOverflow(n, n3, formatLabel, b);
        // An overflowing label switches to the wide cell and the wide text bounds.
        final long cellRect = getCellRect(n, drawLabelItem);
        final long cellBounds = getCellBounds(n, drawLabelItem, b);
        final int translateY = Painter.getTranslateY();
        // The bounds are moved by the current translate minus the cell's y, so they line up with
        // the origin the caller has already translated.
        final long offsetPosition = offsetRect(cellBounds, 0, translateY - (short)(int)(cellRect >> 32));
        // A highlighted label gets a strip from the region's left edge to 12 pixels past the end
        // of the text.
        if (b) {
            painter.pushRegion(0, 0, (short)(int)(offsetPosition >> 48) + measureWidth(labelIndex, formatLabel) + 12, Painter.getRegionHeight(), 2);
            painter.fillRegion(8526345);
            painter.popRegion();
        }
        painter.pushRegion(offsetPosition, 0, 0, 2);
        int n8 = 0;
        final int n9 = Painter.getRegionHeight();
        switch (n) {
            case 0:
            case 1:
            case 2: {
                // Rows 0-3 centre single-line text vertically at half the region height; other
                // rows draw at the top.
                n8 = n9 >> 1;
                break;
            }
            case 3: {
                n8 = n9 >> 1;
                break;
            }
        }
        // Overflowing text is handed to TextRenderer, which lays it out in the whole region;
        // otherwise it is drawn as one line.
        if (drawLabelItem) {
            TextRenderer.drawChar(painter, 0, 0, Painter.getRegionWidth(), Painter.getRegionHeight(), labelIndex, formatLabel, 6);
        }
        else {
            painter.drawString(labelIndex, formatLabel, 0, n8, 6);
        }
        painter.popRegion();
    }
    
    /**
     * True for label 31 only.
     */
    private static boolean isCounterLabel(final int n) {
        boolean b = false;
        boolean b2 = false;
        if (n == 31) {
            b2 = true;
        }
        if (b2) {
            b = true;
        }
        return b;
    }
    
    private static int getLabelIndex(final int n, final boolean b) {
        // Row 3 uses fonts 3 and 5 and every other row uses 0 and 1; b selects the second of each
        // pair.
        final int n2 = (n == 3) ? 1 : 0;
        if (n2 != 0) {
            return b ? 5 : 3;
        }
        return b ? 1 : 0;
    }
    
    private static String formatLabel(final int n, final String s, final boolean b) {
        String s2 = s;
        // Empty text falls back to defaultText when usesDefaultText(n) holds, to caption for n ==
        // 34, and otherwise to null.
        if (s == null || s.length() == 0) {
            if (usesDefaultText(n)) {
                s2 = AppTHQDash.defaultText;
            }
            else {
                s2 = (n == 34) ? AppTHQDash.caption : null;
            }
        }
        if (isCounterLabel(n)) {
            loadTextBuffer(s2);
            String suffix = "";
            int count = -1;
            if (n == 31) {
                // The count is 0 whenever actorFlags[1] is false, so marker 0 becomes string 116
                // for a zero count and string 115 for a positive one.
                count = AppTHQDash.actorFlags[1] ? AppTHQDash.buttonHeld[1] : 0;
            }
            if (count == 0) {
                suffix = getString(116);
            }
            else if (count > 0) {
                suffix = getString(115);
            }
            replaceMarker(AppTHQDash.textBuffer, 0, suffix);
            s2 = AppTHQDash.textBuffer.toString();
        }
        if (s2 == null) {
            return null;
        }
        if (b || usesDefaultText(n)) {
            s2 = s2.toUpperCase();
        }
        return s2;
    }
    
    private static int getCurrentScreenState() {
        ItemList currentScreen2;
        if ((currentScreen2 = AppTHQDash.currentScreen2) == null) {
            // With no list, the selection counts as 0.
            return 0;
        }
        return currentScreen2.getSelection();
    }
    
    private static void updateStateChanged() {
        final int currentScreenState = getCurrentScreenState();
        boolean pauseRequested = false;
        // Compares against the previous sample; the first call after a selection change sets the
        // flag and the next unchanged call clears it.
        if (AppTHQDash.lastKey != currentScreenState) {
            pauseRequested = true;
        }
        AppTHQDash.pauseRequested = pauseRequested;
        AppTHQDash.lastKey = currentScreenState;
    }
    
    private static long getCellRect(final int n, final boolean b) {
        // Slot 4 holds the wide cell used when text overflows, and slot 3 the normal cell.
        return AppTHQDash.rowData[n][b ? 4 : 3];
    }
    
    private static long getCellBounds(final int n, final boolean b, final boolean b2) {
        long n4 = AppTHQDash.rowData[n][b ? 6 : 5];
        // Highlighted labels in rows 0 and 1 grow 6 pixels to the left.
        if (b2 && n <= 1) {
            // grow by 6 pixels to the left and clamp each part at zero
            int n6 = (short)(int)(n4 >> 48) - 6;
            // v &= -v >> 31 keeps v when positive and gives 0 otherwise, e.g. x 4 becomes -2 and
            // is clamped to 0 while the width still grows by 6.
            n6 &= -n6 >> 31;
            int n7 = (short)(int)(n4 >> 32);
            n7 &= -n7 >> 31;
            int n8 = rectWidth(n4) + 6;
            n8 &= -n8 >> 31;
            int n9 = (int)n4 & 0xFFFF;
            n9 &= -n9 >> 31;
            n4 = packRect(n6, n7, n8, n9);
        }
        return n4;
    }
    
    private static boolean isTextOverflow(final int n, final int n2, final String s, final boolean b) {
        if (s == null) {
            return false;
        }
        // Compares against the normal (not wide) text bounds, including the widening applied to
        // highlighted labels.
        return measureWidth(getLabelIndex(n, b), s) > rectWidth(getCellBounds(n, false, b));
    }
    
    private static int getCellWidth(final int n, final int n2, final String s, final boolean b) {
        final boolean textOverflow = isTextOverflow(n, n2, s, b);
        final long cellRect = getCellRect(n, textOverflow);
        // Returns the low 16 bits of the chosen cell, the same field other methods read as height.
        return (int)cellRect & 0xFFFF;
    }
    
    // each row holds the packed rectangles of one menu layout
    private static void initCellTable() {
        // Allocated once, so later calls overwrite the same rows. By use, slot 1 is the panel, 2
        // the list area, 3/4 the cells, 5/6 the text bounds, 7/9 the arrows and 17 the list view.
        if (AppTHQDash.rowData == null) {
            AppTHQDash.rowData = new long[4][18];
        }
        setCellRow(0, Config.LAYOUT0_AREA0, 0L, Config.LAYOUT0_LIST_AREA, Config.LAYOUT0_CELL, Config.LAYOUT0_CELL_WIDE, Config.LAYOUT0_TEXT, Config.LAYOUT0_TEXT_WIDE, Config.LAYOUT0_ARROW_UP, 0L, Config.LAYOUT0_ARROW_DOWN, 0L, 0L, 0L, Config.LAYOUT0_AREA13, Config.LAYOUT0_AREA14, 0L, 0L, Config.LAYOUT0_LIST_VIEW);
        setCellRow(1, Config.LAYOUT1_AREA0, 0L, Config.LAYOUT1_LIST_AREA, Config.LAYOUT1_CELL, Config.LAYOUT1_CELL_WIDE, Config.LAYOUT1_TEXT, Config.LAYOUT1_TEXT_WIDE, Config.LAYOUT1_ARROW_UP, 0L, Config.LAYOUT1_ARROW_DOWN, 0L, Config.LAYOUT1_AREA11, Config.LAYOUT1_AREA12, Config.LAYOUT1_AREA13, Config.LAYOUT1_AREA14, 0L, 0L, Config.LAYOUT1_LIST_VIEW);
        setCellRow(2, Config.LAYOUT2_AREA0, Config.LAYOUT2_PANEL, Config.LAYOUT2_LIST_AREA, Config.LAYOUT2_CELL, Config.LAYOUT2_CELL_WIDE, Config.LAYOUT2_TEXT, Config.LAYOUT2_TEXT_WIDE, Config.LAYOUT2_ARROW_UP, Config.LAYOUT2_AREA8, Config.LAYOUT2_ARROW_DOWN, Config.LAYOUT2_AREA10, Config.LAYOUT2_AREA11, Config.LAYOUT2_AREA12, 0L, 0L, Config.LAYOUT2_AREA15, Config.LAYOUT2_AREA16, Config.LAYOUT2_LIST_VIEW);
        setCellRow(3, Config.LAYOUT3_AREA0, Config.LAYOUT3_PANEL, Config.LAYOUT3_LIST_AREA, Config.LAYOUT3_CELL, Config.LAYOUT3_CELL_WIDE, Config.LAYOUT3_TEXT, Config.LAYOUT3_TEXT_WIDE, Config.LAYOUT3_ARROW_UP, Config.LAYOUT3_AREA8, Config.LAYOUT3_ARROW_DOWN, Config.LAYOUT3_AREA10, Config.LAYOUT3_AREA11, Config.LAYOUT3_AREA12, 0L, 0L, Config.LAYOUT3_AREA15, Config.LAYOUT3_AREA16, Config.LAYOUT3_LIST_VIEW);
    }
    
    /**
     * Stores the 18 rectangles of layout n in slots 0-17, in argument order.
     */
    private static void setCellRow(final int n, final long n2, final long n3, final long n4, final long n5, final long n6, final long n7, final long n8, final long n9, final long n10, final long n11, final long n12, final long n13, final long n14, final long n15, final long n16, final long n17, final long n18, final long n19) {
        AppTHQDash.rowData[n][0] = n2;
        AppTHQDash.rowData[n][1] = n3;
        AppTHQDash.rowData[n][2] = n4;
        AppTHQDash.rowData[n][3] = n5;
        AppTHQDash.rowData[n][4] = n6;
        AppTHQDash.rowData[n][5] = n7;
        AppTHQDash.rowData[n][6] = n8;
        AppTHQDash.rowData[n][7] = n9;
        AppTHQDash.rowData[n][8] = n10;
        AppTHQDash.rowData[n][9] = n11;
        AppTHQDash.rowData[n][10] = n12;
        AppTHQDash.rowData[n][11] = n13;
        AppTHQDash.rowData[n][12] = n14;
        AppTHQDash.rowData[n][13] = n15;
        AppTHQDash.rowData[n][14] = n16;
        AppTHQDash.rowData[n][15] = n17;
        AppTHQDash.rowData[n][16] = n18;
        AppTHQDash.rowData[n][17] = n19;
    }
    
    private static void drawProgressBar(final Scrollable scrollable, final long n, final boolean b, final int n2) {
        final Painter c = AppTHQDash.graphics;
        final int i = scrollable.getContentSize();
        final int h = scrollable.getViewSize();
        final int j_3 = scrollable.getScrollPos();
        // No bar is drawn when the whole content fits in the view.
        if (h >= i) {
            return;
        }
        final int f = rectWidth(n);
        final int n3 = (int)n & 0xFFFF;
        final short n4 = (short)(int)(n >> 48);
        final short n5 = (short)(int)(n >> 32);
        int n6;
        // b selects a horizontal bar whose thumb moves along the width; otherwise the thumb moves
        // down the height and spans the full width.
        if (b) {
            n6 = n3;
        }
        else {
            n6 = h * n3 / i;
        }
        int n7;
        if (b) {
            n7 = n5;
        }
        else {
            // Example: content 300, view 100, position 150 and bar height 90 give a thumb 30 tall
            // at y offset 45.
            n7 = n5 + j_3 * n3 / i;
        }
        int n8;
        if (b) {
            n8 = n4 + j_3 * f / i;
        }
        else {
            n8 = n4;
        }
        int n9;
        if (b) {
            n9 = h * f / i;
        }
        else {
            n9 = f;
        }
        // The thumb's height is never below 2 pixels, in both directions.
        c.pushBounds(n8, n7, n9, max(n6, 2));
        c.fillRegion(n2);
        c.popRegion();
    }
    
    private static int isInputActive() {
        // Returns 1 when inputMode is nonzero and 0 otherwise.
        return (((AppTHQDash.inputMode != 0) ? 1 : 0) != 0) ? 1 : 0;
    }
    
    private static void drawScreen(final int n, final String s) {
        // The background is drawn before the title so the title lands on top.
        setupScreen(n);
        drawTitle(s, n);
    }
    
    private static void setupScreen(final int n) {
        // Screen kinds not listed here draw no background.
        switch (n) {
            case 0: {
                drawBackground();
                break;
            }
            case 1:
            case 14: {
                drawScene();
                break;
            }
            case 6:
            case 7: {
                drawBackground();
                break;
            }
            case 11: {
                fillGradient(6002062, 7910072, 0, Painter.getClipHeight());
                break;
            }
            case 2:
            case 3:
            case 10: {
                drawSplash();
                break;
            }
            case 17: {
                drawHeader(false);
                break;
            }
            case 15: {
                drawHeader(true);
                break;
            }
            case 16: {
                AppTHQDash.graphics.fillRegion(65280);
                break;
            }
            case 9: {
                drawBackground();
                break;
            }
        }
    }
    
    private static void drawBackground() {
        final Painter c = AppTHQDash.graphics;
        fillGradient(6002062, 7910072, 0, Painter.getClipHeight());
        if (skipDecoration()) {
            return;
        }
        // Image 49 is placed near the bottom right, above one line of text height, only on screens
        // 9 and 22 and only when skipDecoration is false.
        if (AppTHQDash.screenId == 9 || AppTHQDash.screenId == 22) {
            c.drawImage(49, Painter.getClipWidth() - 102, Painter.getClipHeight() - Config.LINE_HEIGHT - 157);
        }
    }
    
    private static void drawHeader(final boolean b) {
        final Painter c = AppTHQDash.graphics;
        int n2 = 8963839;
        int n3 = 13887743;
        // b picks the second gradient colour pair; the gradient is limited to the content
        // rectangle.
        if (b) {
            n2 = 3036615;
            n3 = 7097058;
        }
        c.pushRegion(Config.CONTENT_RECT);
        fillGradient(n2, n3, 0, Painter.getClipHeight());
        c.popRegion();
    }
    
    private static void drawTitle(final String s, final int n) {
        // A null title draws nothing and leaves drawMode unchanged.
        if (s == null) {
            return;
        }
        AppTHQDash.drawMode = 0;
        final Painter c;
        (c = AppTHQDash.graphics).pushRegion(packRect(0, 0, Config.SCREEN_WIDTH, Config.TITLE_HEIGHT), 0, 0);
        int a;
        if (n == 10) {
            a = getTitleFont(true);
        }
        else {
            a = 1;
            // The backing image is 34 when the title is wider than 178 pixels in font 1 and 33
            // otherwise, centred horizontally 21 pixels above the strip's bottom.
            c.drawImage((measureWidth(1, s) > 178) ? 34 : 33, Painter.getClipWidth() >> 1, Painter.getClipHeight() - 20 - 1);
        }
        final int clipWidth = Painter.getClipWidth();
        final int clipHeight = Painter.getClipHeight();
        TextRenderer.drawChar(c, 0, 0, clipWidth, clipHeight, a, s.toUpperCase(), 3);
        c.popRegion();
    }
    
    private static void drawScreenPopup(final int n, final boolean b) {
        // Popup 6 always shows screens[5] in the standard rectangle, whatever screen is active.
        if (n == 6) {
            drawWidgetAt(6, AppTHQDash.screens[5], Config.POPUP_RECT, 0, false);
            return;
        }
        // Other popups draw the active screen, in the alternate rectangle when b is set.
        if (b) {
            drawWidget(n, Config.POPUP_RECT_ALT);
            return;
        }
        drawWidget(n, Config.POPUP_RECT);
    }
    
    private static void drawSplash() {
        // Fills only the content rectangle and leaves the rest of the screen untouched.
        final Painter c;
        (c = AppTHQDash.graphics).pushRegion(Config.CONTENT_RECT);
        c.fillRegion(16777215);
        c.popRegion();
    }
}
