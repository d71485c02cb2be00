/** Box of the debug font viewer's TextLayout (width, height): one screen. */
final class Layout {
    static final int width = Config.SCREEN_WIDTH;
    static final int height = Config.SCREEN_HEIGHT;
}
