/** Packed rects (AppTHQDash.packRect) and box sizes of the screens paintFrame draws inline. */
final class Assets {
    // framed panel of screens 24 and 35, shorter than Config.POPUP_RECT (text view 1 fits it)
    static final long frameImage = AppTHQDash.packRect(8, 52, 224, 216);
    // screen 35: prompt text, then the five-letter row with its markers, inside frameImage
    static final long entryImage = AppTHQDash.packRect(20, 64, 200, 88);
    static final long entryGridImage = AppTHQDash.packRect(20, 160, 200, 96);
    // screen 39: splash image centred in splashRegion, the heading below it, then a framed text box
    static final long splashRegion = AppTHQDash.packRect(0, 0, Config.SCREEN_WIDTH, 150);
    static final long titleRegion = AppTHQDash.packRect(0, 152, Config.SCREEN_WIDTH, 24);
    static final int frameBoxX = 8;
    static final int frameBoxY = 180;
    static final int frameBoxWidth = 224;
    static final int frameBoxHeight = 108;
    static final long frameBoxRect = AppTHQDash.packRect(frameBoxX, frameBoxY, frameBoxWidth, frameBoxHeight);
    static final int textBoxX = 16;
    static final int textBoxY = 188;
    static final int textBoxWidth = 208;
    static final int textBoxHeight = 92;
    static final long textBoxRect = AppTHQDash.packRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
    // screen 58 loading blocks, also the text and bar of drawProgressBar
    static final long loadingRegion = AppTHQDash.packRect(0, 140, Config.SCREEN_WIDTH, 40);
    // screen 61: the help text is drawn over the emptied text view, in its text area
    static final long helpImage = GameData.effectStartA;
    // the debug text-fit report, on red over the whole screen
    static final long messageRegion = AppTHQDash.packRect(0, 0, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT);
    // the paused panel: a dark band across the middle of the screen
    static final long statusRegion = AppTHQDash.packRect(0, 136, Config.SCREEN_WIDTH, 48);
}
