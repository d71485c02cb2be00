/**
 * Base for fonts that carry an id and leave metrics and glyph drawing to subclasses; the static
 * block creates one TextCursor when the class loads. loadFonts reads six font entries from the
 * shared record buffer starting at resIndex, fills fontSet with BitmapFont objects, and returns
 * the index just past what it read.
 */
abstract class FontBase {

    static {
        new TextCursor();
    }

    private int id;

    
    protected FontBase(int id) {
        this.id = id;
    }

    final int getId() {
        return id;
    }

    abstract boolean isLoaded();

    abstract int getAscent();

    abstract int getBaseline();

    abstract int getHeight();

    abstract void drawChar(Painter g, char c, TextCursor tc, boolean paint, boolean span);

    abstract int charWidth(char c);

    abstract String describe();

  
    /**
     * Each entry starts with a type byte; only type 0 is followed by a 17-byte record, so it uses
     * 18 bytes. fontSet needs at least six elements, and six type 0 entries advance resIndex by
     * 108.
     */
    static final int loadFonts(FontBase[] fontSet, int id, int resIndex) {
        for (int i = 0; i < 6; ++i) {
            int fontType = AppTHQDash.readUnsignedByte2(AppTHQDash.recordBuffer, resIndex++);

            // Any other type uses just its one byte and leaves fontSet[i] unchanged.
            if (fontType != 0) {
                continue;

            }

            int spacing = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int ascent = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int descent = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int baseline = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int glyphHeight = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int imageId = AppTHQDash.readShort2(AppTHQDash.recordBuffer, resIndex);
            resIndex += 2;
            int shadowImageId = AppTHQDash.readShort2(AppTHQDash.recordBuffer, resIndex);
            resIndex += 2;
            int defaultCharWidth = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int defaultOffset = AppTHQDash.readShort2(AppTHQDash.recordBuffer, resIndex);
            resIndex += 2;
            boolean shadowed = AppTHQDash.readBoolean(AppTHQDash.recordBuffer, resIndex++);
            int glyphIndexPage = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int advanceWidthPage = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int shadowIndexPage = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);
            int shadowOffsetPage = AppTHQDash.readByte(AppTHQDash.recordBuffer, resIndex++);

            fontSet[i] = new BitmapFont(i, spacing, ascent, descent, baseline, glyphHeight,
                    imageId, shadowImageId,
                    defaultCharWidth, defaultOffset, shadowed,
                    glyphIndexPage, advanceWidthPage, shadowIndexPage, shadowOffsetPage);
        }

        return resIndex;
    }
}
