/**
 * Holds the screen dimensions, 640 by 360 pixels, as shared static values.
 */
final class ScreenSize {

    static int width = 640;
    static int height = 360;
}
