/** Box of the debug font viewer's TextLayout (width, height): one screen. */
final class Layout {
    static final int originX = Config.SCREEN_WIDTH;
    static final int originY = Config.SCREEN_HEIGHT;
}
