/** Box sizes (width << 16 | height) that checkFit tests the strings of the /$check report against, by box id. */
final class Constants {
    static final long TEXT_BOX_23 = (long) Config.SCREEN_WIDTH << 16 | Config.TITLE_HEIGHT; // title strip
    static final long TEXT_BOX_25 = 114L << 16 | 20;   // soft-key label, half the width
    static final long TEXT_BOX_28 = 180L << 16 | 28;   // menu item (layout 0)
    static final long TEXT_BOX_75 = 188L << 16 | 26;   // list item (layout 2)
    static final long TEXT_BOX_85 = 188L << 16 | 40;   // two-line list item (layout 2)
    static final long TEXT_BOX_99 = 196L << 16 | 216;  // popup text (view A)
    static final long TEXT_BOX_101 = 196L << 16 | 192; // text of view B
    static final long TEXT_BOX_102 = 196L << 16 | 88;  // lower popup text (view C)
    static final long TEXT_BOX_103 = 204L << 16 | 224; // dialog text (view D)
    static final long TEXT_BOX_110 = 180L << 16 | 200; // notice text (view E)
    static final long TEXT_BOX_112 = 200L << 16 | 88;  // name-entry prompt
    static final long TEXT_BOX_115 = (long) Assets.textBoxWidth << 16 | Assets.textBoxHeight; // screen 39 text box
    static final long TEXT_BOX_132 = (long) Config.SCREEN_WIDTH << 16 | 24; // screen 39 heading
    static final long TEXT_BOX_133 = (long) Config.SCREEN_WIDTH << 16 | 48; // paused panel
}
