/**
 * A string word-wrapped into lines at a given width with the game fonts, following the inline
 * codes: U+F200+n switches to the font of style n and U+F000 back to the base font, U+E000+i is
 * sprite i drawn inline, U+F001 a tab, U+F006 a hyphen, U+F007 a soft hyphen, U+F009 a fixed
 * space and '\n' a forced break. A line may break after a space, a hyphen or U+F002, U+F004 or
 * U+F008; the break character stays at the end of the line it closes.
 *
 * Line y values are baselines measured from the top of the text. Each line is as tall as the
 * tallest font on it, a font reaching getAscent() + getBaseline() above its baseline and the rest
 * of getHeight() below. The box height callers pass does not limit the layout: they compare
 * getTextHeight with it themselves.
 */
final class TextLayout {
    /** Style of a text that names no font; ScrollText falls back to the same style. */
    private static final int DEFAULT_STYLE = 7;
    private static final TextCursor cursor = new TextCursor();
    private static TextLayout last;

    private String text;
    private int baseFont;
    private int baseStyle;
    private boolean persistent;
    private int lineCount;
    private int textHeight;
    // One entry per line plus one past the last line, where the next line would start.
    private int[] starts = new int[8];
    private int[] styles = new int[8];
    private int[] fonts = new int[8];
    private int[] ys = new int[8];
    private int[] shifts = new int[8];
    private int[] widths = new int[8];

    /**
     * Lays s out in the default style; its font codes pick the fonts.
     */
    TextLayout(int w, int h, String s) {
        this(w, h, -1, s);
    }

    /**
     * Lays s out starting in font index font, or in the default style when font is -1.
     */
    TextLayout(int w, int h, int font, String s) {
        setBase(font);
        relayout(w, h, s);
    }

    private void setBase(int font) {
        baseStyle = font < 0 ? DEFAULT_STYLE : -1;
        baseFont = font < 0 ? AppTHQDash.getCode(DEFAULT_STYLE) : font;
    }

    /**
     * The static helpers reuse the layout they built last unless its holder marked it persistent.
     */
    final void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    final void relayout(int w, int h, String s) {
        text = s == null ? "" : s;
        lineCount = 0;
        textHeight = 0;
        int font = baseFont;
        int style = baseStyle;
        int n = text.length();
        int i = 0;
        while (i < n) {
            int lineFont = font;
            int lineStyle = style;
            int ascent = above(font);
            int descent = below(font);
            int x = 0;
            int end = n;
            int lineWidth = -1;
            int breakAt = -1, breakFont = 0, breakStyle = 0, breakX = 0, breakAscent = 0, breakDescent = 0;
            for (int k = i; k < n; k++) {
                char c = text.charAt(k);
                if (c == '\n') {
                    end = k + 1;
                    lineWidth = x;
                    break;
                }
                if (isFontSwitch(c)) {
                    style = c - '\uf200';
                    font = AppTHQDash.getCode(style);
                } else if (c == '\uf000') {
                    font = baseFont;
                    style = baseStyle;
                }
                ascent = Math.max(ascent, above(font));
                descent = Math.max(descent, below(font));
                int advance = advance(c, font, x);
                if (x + advance > w && k > i) {
                    if (c == ' ') {
                        // A space that does not fit still closes this line.
                        end = k + 1;
                        lineWidth = x;
                    } else if (breakAt > i) {
                        end = breakAt;
                        font = breakFont;
                        style = breakStyle;
                        lineWidth = breakX;
                        ascent = breakAscent;
                        descent = breakDescent;
                    } else {
                        // A word wider than the line is cut before the character that overflows.
                        end = k;
                        lineWidth = x;
                    }
                    break;
                }
                x += advance;
                if (c == ' ' || c == '-' || c == '\uf002' || c == '\uf004' || c == '\uf006' || c == '\uf007' || c == '\uf008') {
                    breakAt = k + 1;
                    breakFont = font;
                    breakStyle = style;
                    breakX = c == ' ' ? x - advance : x;
                    breakAscent = ascent;
                    breakDescent = descent;
                }
            }
            addLine(i, lineStyle, lineFont, ascent, descent, lineWidth < 0 ? x : lineWidth);
            i = end;
        }
        // The entry past the last line; the counter and the height are put back afterwards.
        addLine(n, style, font, above(font), 0, 0);
        lineCount--;
        textHeight -= above(font);
    }

    private void addLine(int start, int style, int font, int ascent, int descent, int width) {
        if (lineCount == starts.length) {
            starts = grow(starts);
            styles = grow(styles);
            fonts = grow(fonts);
            ys = grow(ys);
            shifts = grow(shifts);
            widths = grow(widths);
        }
        starts[lineCount] = start;
        styles[lineCount] = style;
        fonts[lineCount] = font;
        ys[lineCount] = textHeight + ascent;
        shifts[lineCount] = ascent - above(font);
        widths[lineCount] = width;
        textHeight += ascent + descent;
        lineCount++;
    }

    private static int[] grow(int[] a) {
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private static int above(int font) {
        FontBase f = AppTHQDash.getFont(font);
        return f.getAscent() + f.getBaseline();
    }

    private static int below(int font) {
        return AppTHQDash.getFont(font).getHeight() - above(font);
    }

    /**
     * How far c moves the pen at x: the font's own advance for a character it draws, the sprite
     * width for a sprite code, the distance to the next tab stop of the base style for a tab.
     */
    private int advance(char c, int font, int x) {
        if (isSpriteCode(c)) {
            return AppTHQDash.getOutfitSet(c - '\ue000').width;
        }
        if (c == '\uf001') {
            int d = AppTHQDash.getDuration(baseStyle);
            return (x / d + 1) * d - x;
        }
        if (isControl(c)) {
            return 0;
        }
        cursor.reset(0, x, 0);
        AppTHQDash.getFont(font).drawChar(null, c, cursor, false, true);
        return cursor.xPos - x;
    }

    final int getLineCount() {
        return lineCount;
    }

    final int getLineY(int line) {
        return ys[line];
    }

    /**
     * The style in effect where the line starts (-1 for a layout begun in a plain font index).
     */
    final int getLineStyle(int line) {
        return styles[line];
    }

    final int getLineStart(int line) {
        return starts[line];
    }

    final int getLineLength(int line, int start) {
        return starts[line + 1] - start;
    }

    /**
     * How much the line's baseline sits lower than its starting font alone would put it.
     */
    final int getLineShift(int line) {
        return shifts[line];
    }

    final String getText() {
        return text;
    }

    final int getTextHeight() {
        return textHeight;
    }

    /**
     * Paints every line with the top of the text at y.
     */
    final void paint(Painter painter, int x, int y) {
        paintRange(painter, x, y, 0, lineCount, Integer.MAX_VALUE, 0, 0, 0);
    }

    /**
     * Paints count lines from first as if first were the opening line: line first lands where
     * line 0 would, shifted by y.
     */
    final void paintLines(Painter painter, int x, int y, int first, int count) {
        paintRange(painter, x, y, first, count, Integer.MAX_VALUE, 0, 0, 0);
    }

    /**
     * Like paintLines, but stops after the first offset characters of line stopLine.
     */
    final void paintLinesRevealed(Painter painter, int x, int y, int first, int count, int stopLine, int offset) {
        paintRange(painter, x, y, first, count, stopLine, offset, 0, 0);
    }

    private void paintRange(Painter painter, int x, int y, int first, int count, int stopLine, int stopLength, int w, int anchor) {
        int end = Math.min(first + count, lineCount);
        int lineX = x + ((anchor & 1) != 0 ? w >> 1 : (anchor & 8) != 0 ? w : 0);
        for (int i = first; i < end && i <= stopLine; i++) {
            int length = i == stopLine ? stopLength : starts[i + 1] - starts[i];
            AppTHQDash.drawTextLayout(painter, fonts[i], -1, baseStyle, text, starts[i], length, lineX,
                    y + ys[i] - ys[first] + ys[0], anchor & 9, widths[i]);
        }
    }

    private static TextLayout reuse(int w, int h, int font, String s) {
        if (last == null || last.persistent) {
            last = new TextLayout(w, h, font, s);
        } else {
            last.setBase(font);
            last.relayout(w, h, s);
        }
        return last;
    }

    /**
     * Height of s laid out at width w starting in font index font.
     */
    static int measureHeight(int w, int h, int font, String s) {
        return reuse(w, h, font, s).textHeight;
    }

    /**
     * Height of s laid out at width w in the default style.
     */
    static int measureHeight(int w, int h, String s) {
        return reuse(w, h, -1, s).textHeight;
    }

    /**
     * The layout the last measureHeight or drawWrapped built.
     */
    static TextLayout lastLayout() {
        return last;
    }

    /**
     * Wraps s at width w in font index font and paints it in the w by h box at x, y, placed by
     * the Graphics anchor bits: HCENTER or RIGHT align each line, VCENTER or BOTTOM the block.
     */
    static void drawWrapped(Painter painter, int x, int y, int w, int h, int font, String s, int anchor) {
        TextLayout layout = reuse(w, h, font, s);
        int top = y;
        if ((anchor & 2) != 0) {
            top += (h - layout.textHeight) >> 1;
        } else if ((anchor & 32) != 0) {
            top += h - layout.textHeight;
        }
        layout.paintRange(painter, x, top, 0, layout.lineCount, Integer.MAX_VALUE, 0, w, anchor);
    }

    /**
     * An inline code rather than a character the fonts draw: '\n' and the private-use codes other
     * than U+F006 and U+F009, which the fonts draw as a hyphen and a space.
     */
    static boolean isControl(char c) {
        return c == '\n' || c >= '\ue000' && c <= '\uf8ff' && c != '\uf006' && c != '\uf009';
    }

    /**
     * An inline code that takes part in laying out a line: a font switch or reset, a sprite or a
     * tab.
     */
    static boolean isGlyph(char c) {
        return isFontSwitch(c) || c == '\uf000' || isSpriteCode(c) || c == '\uf001';
    }

    static boolean isFontSwitch(char c) {
        return c >= '\uf200' && c <= '\uf2ff';
    }

    static boolean isSpriteCode(char c) {
        return c >= '\ue000' && c < '\uf000';
    }

    /**
     * U+F100+n names style n for the paragraph, as ScrollText reads it for centring.
     */
    static boolean isStyleChar(char c) {
        return c >= '\uf100' && c <= '\uf1ff';
    }
}
