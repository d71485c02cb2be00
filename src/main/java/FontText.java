/*
 * Typeface that draws single characters with a MIDP system font in one fixed colour, taking line
 * height, baseline and character widths from that Font. paint draws only in choose mode but always
 * moves the pen on by the character width, so text positions stay the same whether or not glyphs
 * are drawn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FontText extends Typeface {
	private Font font;
	private int color;

	private FontText(int id, Font font, int colour) {
		super(id);
		this.color = colour;
		this.font = font;
	}

	final boolean isCheckable() {
		return false;
	}

	final int getTextKind() {
		return 0;
	}

	final int getLineHeight() {
		return font.getHeight();
	}

	final int getBaseline() {
		return font.getBaselinePosition();
	}

	final String describe() {
		StringBuffer desc = new StringBuffer("System Font ");
		desc.append(getId());
		desc.append(": ");
		desc.append("not checkable");
		return desc.toString();
	}

	final int charWidth(char c) {
		return font.charWidth(c);
	}

	final void paint(ScreenRenderer g, char c, TextCursor out, boolean inChooseMode,
					 boolean checked) {
		if (inChooseMode) {
			Graphics graphics = g.getGraphics();
			graphics.setFont(font);
			graphics.setColor(color);
			// Anchor 68 is Graphics.BASELINE | Graphics.LEFT (64 + 4), so the glyph's left
			// baseline point sits at drawX, baseY.
			graphics.drawChar(c, out.drawX, out.baseY, 68);
		}
		out.penX += charWidth(c);
		// The drawing position is brought back to the advanced pen position for the next
		// character.
		out.drawX = out.penX;
	}

	static Typeface create(int id, Font font, int colour) {
		return new FontText(6, font, colour);
	}
}
