/**
 * Bitmap font drawn from sprite frames.
 *
 * Characters are mapped to glyph frames and advance widths through paged
 * byte arrays of 64 entries per page. An optional second sprite set draws
 * extra glyphs at per-character packed offsets. The spacing added after
 * each character is configurable per font.
 */
final class BitmapFont extends FontBase {
    /** Horizontal spacing added after each character */
    private int advance;

    /** Vertical metrics */
    private int ascent;
    private int descent;
    private int yOffset;
    private int leading;

    /** Main glyph sprite set */
    private Sprite pixelGlyphs;

    /** Shadow glyph sprite set (null if unused) */
    private Sprite shadowGlyphs;

    /** Default fallback advance for unmapped characters */
    private int fallbackAdvance;

    /** Default packed shadow offset */
    private int shadowOffset;

    /** Whether main glyphs are drawn before the shadow glyphs */
    private boolean outlined;

    /** Main glyph index pages: char → sprite frame (or -1) */
    private final byte[][] glyphIndices;

    /** Advance widths: char → advance (or -1 for fallback) */
    private final byte[][] advances;

    /** Shadow glyph index pages */
    private final byte[][] shadowIndices;

    /** Shadow glyph offset pages (packed x/y offsets) */
    private final short[][] shadowOffsets;

    /** Shared byte glyph/advance/shadow-index pages (loaded once) */
    private static byte[][][] glyphIndexPages;
    private static byte[][][] advancePages;
    private static byte[][][] shadowIndexPages;

    /** Shared shadow offset pages */
    private static short[][][] shadowOffsetPages;

    /**
     * Creates a bitmap font from string ID and metrics.
     */
    BitmapFont(int shadowId, int hHandle, int buttonId, int inputId,
        int keyId, int eventId, int leftId, int upId, int bias,
        int delay, boolean inherit,
        int offsetSlot, int offsetOffset,
        int slotX, int slotY) {
        super(shadowId);
        this.advance = hHandle;
        this.ascent = buttonId;
        this.descent = inputId;
        this.yOffset = keyId;
        this.leading = eventId;

        this.pixelGlyphs = AppTHQDash.getOutfitSet(leftId);
        this.shadowGlyphs = (upId >= 0)
            ? AppTHQDash.getOutfitSet(upId)
            : null;

        this.fallbackAdvance = bias;
        this.shadowOffset = delay;
        this.outlined = inherit;

        // Link to shared page arrays
        this.glyphIndices = glyphIndexPages[offsetSlot];
        this.advances = advancePages[offsetOffset];
        this.shadowIndices = (slotX == -1) ? null
                                               : shadowIndexPages[slotX];
        this.shadowOffsets = (slotY == -1) ? null
                                               : shadowOffsetPages[slotY];
    }

    /**
     * Returns {@code true} if pixel glyphs are loaded.
     */
    final boolean isLoaded() {
        return pixelGlyphs.isActive();
    }

    /**
     * Returns the pixel height (ascent) of the font.
     */
    final int getAscent() {
        return ascent;
    }

    /**
     * Returns the Y draw correction (yOffset).
     */
    final int getBaseline() {
        return yOffset;
    }

    /**
     * Returns the total line height: ascent + descent + leading.
     */
    final int getHeight() {
        return ascent + descent + leading;
    }

    /**
     * Draws a single character at the cursor position and advances it.
     */
    final void drawChar(Painter gfx, char ch,
        TextCursor cursor, boolean visible, boolean direct) {
        // Space marker: advance like a space without drawing
        if (ch == '\uf009') {
            ch = ' ';
            cursor.markIndex += charWidth(ch);
            cursor.xPos = cursor.markIndex;

            return;
        }

        // Space: advance without drawing
        if (ch == ' ') {
            cursor.markIndex += charWidth(ch);
            cursor.xPos = cursor.markIndex;

            return;
        }

        // Hyphen marker: drawn as a hyphen
        if (ch == '\uf006') {
            ch = '-';
        }

        int drawX = cursor.xPos;
        int drawY = cursor.y - yOffset;

        if (visible) {
            int mainFrame = lookupByte(glyphIndices, ch);

            // Main glyph before the shadow glyph in outlined mode
            if (outlined) {
                if (mainFrame >= 0) {
                    pixelGlyphs.drawFrame(gfx, drawX, drawY, mainFrame);
                } else {
                    gfx.setColor(
                        Painter.shiftLeft16(
                            192 + (AppTHQDash.currentTime() % 64), 0, 0));
                    gfx.fillRect(drawX, drawY,
                        fallbackAdvance, leading);
                }
            }

            // Shadow glyph at its packed x/y offset
            if (shadowGlyphs != null) {
                int ghostFrame = lookupByte(shadowIndices, ch);

                if (ghostFrame != -1) {
                    int packed = lookupShort(shadowOffsets,
                        shadowOffset, ch);
                    int shiftX = packed >> 8;
                    int shiftY = (packed & 0x80) != 0 ? packed | 0xFFFFFF00
                                                          : packed & 0xFF;
                    shadowGlyphs.drawFrame(gfx,
                        drawX + shiftX, drawY + shiftY, ghostFrame);
                }
            }

            // Main glyph after the shadow glyph otherwise
            if (!outlined) {
                if (mainFrame >= 0) {
                    pixelGlyphs.drawFrame(gfx, drawX, drawY, mainFrame);
                } else {
                    gfx.setColor(
                        Painter.shiftLeft16(
                            192 + (AppTHQDash.currentTime() % 64), 0, 0));
                    gfx.fillRect(drawX, drawY,
                        fallbackAdvance, leading);
                }
            }
        }

        // Advance cursor
        cursor.markIndex = cursor.xPos + charWidth(ch);
        cursor.xPos = cursor.markIndex + advance;
    }

    /**
     * Returns the horizontal advance for the given character.
     */
    final int charWidth(char ch) {
        int width = lookupByte(advances, ch);

        return width != -1 ? width : fallbackAdvance;
    }

    /**
     * Returns the font description used by debug output.
     */
    final String describe() {
        StringBuffer sb;
        (sb = new StringBuffer("Bitmap font ")).append(getId());
        sb.append(": ");

        if (pixelGlyphs.isActive()) {
            // Main glyph page loop
            int pages = glyphIndices.length;

            for (int page = 0; page < pages; page++) {
                if (glyphIndices[page] != null) {
                    for (int i = 0; i < 64; i++) {
                        if (glyphIndices[page][i] != -1) {
                            sb.append((char) ((page << 6) + i));
                        }
                    }
                }
            }

            // Shadow glyph page loop
            if (shadowGlyphs != null) {
                int sPages = shadowIndices.length;

                for (int page = 0; page < sPages; page++) {
                    if (shadowIndices[page] != null) {
                        for (int i = 0; i < 64; i++) {
                            if (shadowIndices[page][i] != -1) {
                                sb.append((char) ((page << 6) + i));
                            }
                        }
                    }
                }
            }
        } else {
            sb.append("not loaded");
        }

        return sb.toString();
    }

    //=========================================================================
    // Paged lookup helpers
    //=========================================================================

    /**
     * Looks up a char in a byte index page array, returning -1 for miss.
     */
    private static int lookupByte(byte[][] pages, int ch) {
        int pi = ch >> 6;

        if (pages == null || pi >= pages.length) {
            return -1;
        }

        return (pages[pi] != null) ? pages[pi][ch & 0x3F]
                                       : -1;
    }

    //=========================================================================
    // Page decoding (populates the shared static arrays)
    //=========================================================================

    /**
     * Loads page-indexed arrays from the resource blob.
     */
    static int load(int off) {
        int wordCount;
        int nPages;

        // Shared glyph index pages
        nPages = AppTHQDash.readUnsignedByte2(
                AppTHQDash.recordBuffer,
                off);
        off++;

        glyphIndexPages = new byte[nPages][][];
        shadowIndexPages = new byte[nPages][][];

        for (int i = 0; i < nPages; i++) {
            off = decodeBytePage(glyphIndexPages, i, off);
            off = decodeBytePage(shadowIndexPages, i, off);
        }

        // Advance pages (separate count — may differ from glyph index pages)
        nPages = AppTHQDash.readByte(
                AppTHQDash.recordBuffer, off);
        off++;

        advancePages = new byte[nPages][][];

        for (int i = 0; i < nPages; i++) {
            off = decodeBytePage(advancePages, i, off);
        }

        // Shadow offset pages (packed offsets stored as shorts)
        nPages = AppTHQDash.readByte(
                AppTHQDash.recordBuffer, off);
        off++;

        shadowOffsetPages = new short[nPages][][];

        for (int i = 0; i < nPages; i++) {
            wordCount = AppTHQDash.readShort2(
                    AppTHQDash.recordBuffer, off);
            off += 2;

            if (wordCount > 0) {
                shadowOffsetPages[i] = new short[wordCount][];

                for (int j = 0; j < wordCount; j++) {
                    int runLen = AppTHQDash.recordBuffer[off++] & 0xFF;

                    if (runLen != 0) {
                        int start = AppTHQDash.recordBuffer[off++] & 0xFF;

                        shadowOffsetPages[i][j] = new short[64];

                        for (int k = 0; k < 64; k++) {
                            shadowOffsetPages[i][j][k] = -1;
                        }

                        for (int k = start, end = (start + runLen) - 1;
                                k <= end; k++) {
                            shadowOffsetPages[i][j][k] = AppTHQDash.readShort2(
                                    AppTHQDash.recordBuffer,
                                    off);
                            off += 2;
                        }
                    }
                }
            }
        }

        return off;
    }

    /**
     * Decodes one byte-sparse page from the resource stream.
     */
    private static final int decodeBytePage(byte[][][] pages,
        int pageIdx, int off) {
        int wordCount = AppTHQDash.readShort2(
                AppTHQDash.recordBuffer, off);
        off += 2;

        if (wordCount <= 0) {
            return off;
        }

        pages[pageIdx] = new byte[wordCount][];

        for (int j = 0; j < wordCount; j++) {
            int runLen = AppTHQDash.recordBuffer[off++] & 0xFF;

            if (runLen != 0) {
                int start = AppTHQDash.recordBuffer[off++] & 0xFF;

                pages[pageIdx][j] = new byte[64];

                for (int k = 0; k < 64; k++) {
                    pages[pageIdx][j][k] = -1;
                }

                System.arraycopy(AppTHQDash.recordBuffer, off,
                                                       pages[pageIdx][j],
                                                       start, runLen);
                off += runLen;
            }
        }

        return off;
    }

    /**
     * Looks up a packed shadow offset from short-based sparse pages.
     */
    private static int lookupShort(short[][] pages, int fallback, int ch) {
        int pageIdx = ch >> 6;

        if (pages == null || pageIdx >= pages.length) {
            return fallback;
        }

        if (pages[pageIdx] == null) {
            return fallback;
        }

        int val = pages[pageIdx][ch & 0x3F];

        if (val == -1) {
            return fallback;
        }

        return val;
    }
}
