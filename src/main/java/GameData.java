/** Packed rects (text area, up-arrow area, down-arrow area) the worker registers the seven text views and the list screens with. */
final class GameData {
    // Text views 0 and 4 (A), 1 (B: shorter, fits Assets.frameImage), 2 (C: in POPUP_RECT_ALT),
    // 3 and 5 (D: flat box in POPUP_RECT), 6 (E: narrower text, A's arrows).
    static final long effectStartA = AppTHQDash.packRect(20, 64, 196, 216);
    static final long effectMidA = AppTHQDash.packRect(108, 52, 24, 11);
    static final long effectEndA = AppTHQDash.packRect(108, 281, 24, 11);
    static final long effectStartB = AppTHQDash.packRect(20, 64, 196, 192);
    static final long effectEndB = AppTHQDash.packRect(108, 257, 24, 11);
    static final long effectStartC = AppTHQDash.packRect(20, 192, 196, 88);
    static final long effectMidC = AppTHQDash.packRect(108, 180, 24, 11);
    static final long effectEndC = AppTHQDash.packRect(108, 281, 24, 11);
    static final long effectStartD = AppTHQDash.packRect(16, 60, 204, 224);
    static final long effectMidD = AppTHQDash.packRect(108, 52, 24, 8);
    static final long effectEndD = AppTHQDash.packRect(108, 284, 24, 8);
    static final long effectStartE = AppTHQDash.packRect(28, 72, 180, 200);

    // List screens 2, 5, 28, 32 (A, layout 2), 9 and 59 (B, layout 0), 22 (C, layout 1).
    static final long slotStartA = Config.LAYOUT2_LIST_AREA;
    static final long slotMidA = Config.LAYOUT2_ARROW_UP;
    static final long slotEndA = Config.LAYOUT2_ARROW_DOWN;
    static final long slotStartB = Config.LAYOUT0_LIST_AREA;
    static final long slotMidB = Config.LAYOUT0_ARROW_UP;
    static final long slotEndB = Config.LAYOUT0_ARROW_DOWN;
    static final long slotStartC = Config.LAYOUT1_LIST_AREA;
    static final long slotMidC = Config.LAYOUT1_ARROW_UP;
    static final long slotEndC = Config.LAYOUT1_ARROW_DOWN;
}
