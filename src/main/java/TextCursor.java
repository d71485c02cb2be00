/**
 * Pen state of one pass over a string. The fonts draw at xPos on the baseline y and advance it;
 * markIndex is the end x the last character reached (xPos may carry extra spacing past it), and
 * charIndex is the index of the character being laid out.
 */
final class TextCursor {
    int xPos;
    int markIndex;
    int y;
    int charIndex;

    final void reset(int charIndex, int x, int y) {
        this.charIndex = charIndex;
        this.xPos = x;
        this.markIndex = x;
        this.y = y;
    }
}
