/**
 * Holds a box's edges, origin, clip size, padding, offset, flags and parent link; translate shifts
 * only the offset, setBounds passes width and height through AppTHQDash.max(0, ...), and toString
 * returns null.
 */
final class DisplayNode {

    int left;
    int top;
    int right;
    int bottom;
    int originX;
    int originY;
    int clipWidth;
    int clipHeight;
    int padLeft;
    int padTop;
    int offsetX;
    int offsetY;
    int flags;
    DisplayNode parent;

  
    final void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    final void setBounds(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        clipWidth = AppTHQDash.max(0, width);
        clipHeight = AppTHQDash.max(0, height);
    }

    final void addFlags(int flagsToAdd) {
        flags |= flagsToAdd;
    }

    final boolean hasFlags() {
        return flags != 0;
    }

    public final String toString() {
        return null;
    }

}
