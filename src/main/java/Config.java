/** Screen size, bar heights and packed menu rects (AppTHQDash.packRect) for the 240x320 full-screen canvas. */
final class Config {
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;
    // soft-key label height; the labels sit on the bottom edge
    static final int LINE_HEIGHT = 20;
    // title strip at the top
    static final int TITLE_HEIGHT = 32;
    static final int SCROLLBAR_WIDTH = 4;

    // between the title strip and the soft-key row
    static final long CONTENT_RECT = AppTHQDash.packRect(0, TITLE_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT - TITLE_HEIGHT - LINE_HEIGHT);
    // text popup panel; the 20 pixels above it hold the page line of drawPageIndicator
    static final long POPUP_RECT = AppTHQDash.packRect(8, 52, 224, 240);
    // lower popup, leaving the game scene above it visible
    static final long POPUP_RECT_ALT = AppTHQDash.packRect(8, 180, 224, 112);

    // List layouts, one per rowData row (initCellTable). AREAn are slots that no code reads.
    // Layout 0: untitled menu list (screens 9, 59), arrows above and below, no panel.
    static final long LAYOUT0_AREA0 = 0L;
    static final long LAYOUT0_LIST_AREA = AppTHQDash.packRect(0, 40, 240, 240);
    static final long LAYOUT0_CELL = AppTHQDash.packRect(0, 40, 240, 28);
    static final long LAYOUT0_CELL_WIDE = AppTHQDash.packRect(0, 40, 240, 46);
    static final long LAYOUT0_TEXT = AppTHQDash.packRect(30, 40, 180, 28);
    static final long LAYOUT0_TEXT_WIDE = AppTHQDash.packRect(30, 43, 180, 40);
    static final long LAYOUT0_ARROW_UP = AppTHQDash.packRect(108, 26, 24, 12);
    static final long LAYOUT0_ARROW_DOWN = AppTHQDash.packRect(108, 282, 24, 12);
    static final long LAYOUT0_AREA13 = 0L;
    static final long LAYOUT0_AREA14 = 0L;
    static final long LAYOUT0_LIST_VIEW = AppTHQDash.packRect(232, 40, SCROLLBAR_WIDTH, 240);

    // Layout 1: titled choice list (screen 22), centred vertically in the list area.
    static final long LAYOUT1_AREA0 = 0L;
    static final long LAYOUT1_LIST_AREA = AppTHQDash.packRect(0, 52, 240, 228);
    static final long LAYOUT1_CELL = AppTHQDash.packRect(0, 52, 240, 30);
    static final long LAYOUT1_CELL_WIDE = AppTHQDash.packRect(0, 52, 240, 48);
    static final long LAYOUT1_TEXT = AppTHQDash.packRect(40, 52, 160, 30);
    static final long LAYOUT1_TEXT_WIDE = AppTHQDash.packRect(40, 55, 160, 42);
    static final long LAYOUT1_ARROW_UP = AppTHQDash.packRect(108, 38, 24, 12);
    static final long LAYOUT1_ARROW_DOWN = AppTHQDash.packRect(108, 282, 24, 12);
    static final long LAYOUT1_AREA11 = 0L;
    static final long LAYOUT1_AREA12 = 0L;
    static final long LAYOUT1_AREA13 = 0L;
    static final long LAYOUT1_AREA14 = 0L;
    static final long LAYOUT1_LIST_VIEW = AppTHQDash.packRect(232, 52, SCROLLBAR_WIDTH, 228);

    // Layout 2: titled list in the popup panel (screens 2, 5, 28, 32); LIST_VIEW is the scroll-bar track.
    static final long LAYOUT2_AREA0 = 0L;
    static final long LAYOUT2_PANEL = POPUP_RECT;
    static final long LAYOUT2_LIST_AREA = AppTHQDash.packRect(12, 64, 204, 216);
    static final long LAYOUT2_CELL = AppTHQDash.packRect(12, 64, 204, 26);
    static final long LAYOUT2_CELL_WIDE = AppTHQDash.packRect(12, 64, 204, 42);
    static final long LAYOUT2_TEXT = AppTHQDash.packRect(24, 64, 188, 26);
    static final long LAYOUT2_TEXT_WIDE = AppTHQDash.packRect(24, 65, 188, 40);
    static final long LAYOUT2_ARROW_UP = AppTHQDash.packRect(108, 52, 24, 11);
    static final long LAYOUT2_AREA8 = 0L;
    static final long LAYOUT2_ARROW_DOWN = AppTHQDash.packRect(108, 281, 24, 11);
    static final long LAYOUT2_AREA10 = 0L;
    static final long LAYOUT2_AREA11 = 0L;
    static final long LAYOUT2_AREA12 = 0L;
    static final long LAYOUT2_AREA15 = 0L;
    static final long LAYOUT2_AREA16 = 0L;
    static final long LAYOUT2_LIST_VIEW = AppTHQDash.packRect(224, 64, SCROLLBAR_WIDTH, 216);

    // Layout 3: no screen uses it; same geometry as layout 2.
    static final long LAYOUT3_AREA0 = LAYOUT2_AREA0;
    static final long LAYOUT3_PANEL = LAYOUT2_PANEL;
    static final long LAYOUT3_LIST_AREA = LAYOUT2_LIST_AREA;
    static final long LAYOUT3_CELL = LAYOUT2_CELL;
    static final long LAYOUT3_CELL_WIDE = LAYOUT2_CELL_WIDE;
    static final long LAYOUT3_TEXT = LAYOUT2_TEXT;
    static final long LAYOUT3_TEXT_WIDE = LAYOUT2_TEXT_WIDE;
    static final long LAYOUT3_ARROW_UP = LAYOUT2_ARROW_UP;
    static final long LAYOUT3_AREA8 = LAYOUT2_AREA8;
    static final long LAYOUT3_ARROW_DOWN = LAYOUT2_ARROW_DOWN;
    static final long LAYOUT3_AREA10 = LAYOUT2_AREA10;
    static final long LAYOUT3_AREA11 = LAYOUT2_AREA11;
    static final long LAYOUT3_AREA12 = LAYOUT2_AREA12;
    static final long LAYOUT3_AREA15 = LAYOUT2_AREA15;
    static final long LAYOUT3_AREA16 = LAYOUT2_AREA16;
    static final long LAYOUT3_LIST_VIEW = LAYOUT2_LIST_VIEW;
}
