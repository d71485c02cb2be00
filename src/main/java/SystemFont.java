/*
 * Wraps a platform Font and a color as a FontBase of type 6, measuring and drawing one character
 * at a time through the painter's Graphics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SystemFont extends FontBase {
    private Font font;
    private int color;

    private SystemFont(int type, Font font, int color) {
        super(type);
        this.color = color;
        this.font = font;
    }

    @Override
    final boolean isLoaded() { return false; }

    @Override
    final int getAscent() { return 0; }

    @Override
    final int getHeight() { return font.getHeight(); }

    @Override
    final int getBaseline() { return font.getBaselinePosition(); }

    @Override
    final String describe() {
        StringBuffer sb = new StringBuffer("System Font ");
        sb.append(getId());
        sb.append(": ");
        sb.append("not checkable");
        return sb.toString();
    }

    @Override
    final int charWidth(char c) { return font.charWidth(c); }

    @Override
    final void drawChar(Painter gc, char c, TextCursor cursor, boolean doDraw, boolean advance) {
        if (doDraw) {
            Graphics g = gc.getGraphics();
            g.setFont(font);
            g.setColor(color);
            // Draws with the baseline at cursor.y, left-aligned at cursor.xPos.
            g.drawChar(c, cursor.xPos, cursor.y, Graphics.BASELINE | Graphics.LEFT);
        }
        // The cursor advances by the character width even when doDraw is false, so a measuring
        // pass moves it the same way as drawing; xPos then follows markIndex.
        cursor.markIndex += charWidth(c);
        cursor.xPos = cursor.markIndex;
    }

    static FontBase create(int unused, Font font, int color) {
        return new SystemFont(6, font, color);
    }
}
