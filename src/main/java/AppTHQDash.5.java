/*
 * Holds the static state of a MIDlet and the routines that turn packed resource data into text on
 * screen. Data bundles are copied from the "/db" and "/dbgame" resources into byte chunks, and
 * readPackedValue decodes their columns. A four-byte content key, tested through andMaskWith,
 * chooses which chunks and which of the 150 localized strings are kept. Strings come from a
 * per-language resource: openStringTable records where each one starts, then loadNextString fills
 * labelTable with one missing string per call. layoutText walks a string through the shared codec
 * cursor to draw or measure it, and checkFit and buildCheckReport use that measuring to list
 * strings that overflow their boxes.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQDash extends MIDlet implements Runnable {

    static AppTHQDash instance;
    private static byte[] rawData;

    private static int [] xBints = new int[129];
    private static final Stopwatch speed;

    private static boolean dirty;
    private static ItemList currentScreen2;
    private static Thread[] threads;

    private static String output;
    private static Painter painter;

    /**
     * Counts the strings read by loadNextString; nothing here resets it.
     */
    private static int loadedStringCount;

    protected static final byte[] recordBuffer;
    private static DataInputStream stringStream;
    /**
     * Four bytes from chunk 8 that select which strings and chunks belong to the current content;
     * buildCheckReport swaps it for a while and restores it from savedContentKey.
     */
    private static byte[] contentKey;
    private static byte[] savedContentKey;
    /**
     * Index of the next string loadNextString will read; 150 means the scan is finished and the
     * stream is closed.
     */
    private static int stringScanIndex;
    /**
     * Byte position reached in stringStream, so that a forward skip to the next string offset can
     * be computed.
     */
    private static int stringStreamPos;
    private static boolean tmp8;
    private static boolean allStringsLoaded;
    private static boolean tmp82;
    private static boolean tmp9;
    private static boolean tmp83;
    private static boolean tempGameRunning;
    private static IntTable[] levelsBE;
    private static Sprite[] anims;
    static Image[] imgs;
    private static SpriteFrame[] images;
    private static GlyphInfo[] glyphInfos;
    private static byte[] miscBytes;
    private static final TextCursor codec;
    private static final FontBase[] fonts;
    private static FontBase activeFont;
    private static int charMode;
    /**
     * Index of the character where layoutText stopped, or -1 when cleared; after a full pass with
     * flag3 false it is one past the last character.
     */
    private static int breakIndex;
    /**
     * Grows by 30 for every character the flag2 branch of layoutText handles; resetLayout sets it
     * back to zero.
     */
    private static int glyphCounter;
    /**
     * Set to -1 by resetLayout; while it is -1 the flag2 branch of layoutText draws no ordinary
     * characters and no end-of-line hyphen.
     */
    private static int lineMarker;

    // 8 bytes per text style; byte 0 is the font index
    private static byte[] textStyles;
    /**
     * One byte of bits per style: bit 1 means solid, bit 2 flagged and bit 4 hidden.
     */
    private static byte[] styleFlags;

    private static int languageCount;

    private static String languageCode;
    /**
     * Position of languageCode within the comma-separated languageList.
     */
    private static int languageIndex;

    private static String languageList;

    /**
     * Localized strings by id, in 150 slots; null means the string is not loaded or is not part of
     * the current content.
     */
    private static String[] labelTable;
    /**
     * For each string id, the byte position of its length field in the language resource; 0 means
     * the id is absent.
     */
    private static final int[] stringOffsets;

    // report of the strings that do not fit their boxes: "id=line:code,line:code; id=..."
    static String message;

    /**
     * Number of chunks in "/db"; the chunks from "/dbgame" are stored after them.
     */
    private static int bundleCountA;
    private static int bundleCountB;

    /**
     * Decoded bundle chunks, each laid out column by column: one column per field, recordCounts
     * rows, and fieldWidths bytes per value.
     */
    private static byte[][] chunks;
    private static byte[][] fieldWidths;
    private static short[] recordCounts;
    /**
     * Per-chunk content mask; zero means the chunk loads under every key.
     */
    private static byte[] chunkFlags;

    private static final int[] charOffsets;

    private static int[] buttonHeld;

    private static int[] colorTable2;

    private static final ItemList[] screens2;

    private static String[] levelNames;

    private static boolean flagF9;

    private static int modeIndex;

    private static boolean flagF10;
    private static boolean flagF11;
    private static boolean flagF12;
    private static boolean flagF13;
    private static boolean flagF14;

    private static int[] columnWidths;
    private static String[] columnNames;

    private static String appTitle;

    private static String gameCredits;


    /**
     * Returns the width in pixels of the whole string in font n, measured with a null painter. An
     * empty string returns 0 without laying anything out.
     */
    private static int measureWidth(int n, String s)
    {
        int wiggleInt = 0;
        int wiggleInt2 = s.length();
        if (wiggleInt2 == 0)
        {
            return wiggleInt;
        }
        // The result is how far the draw calls move codec.xPos from 0, so the font's drawChar must
        // advance the cursor even when no painter is given.
        return layoutText(false, false, s, 0, (0 + wiggleInt2) - 1, 0, 0, null, n, -1, -1, false, 0);
    }

    /**
     * Measures i2 characters starting at i, using wiggleInt as the font index and passing the
     * other two values on to layoutText; a count of zero returns 0.
     */
    private static int measureRange(int wiggleInt, int wiggleInt2, int wiggleInt3, String s, int i, int i2)
    {
        if (i2 == 0)
        {
            return 0;
        }
        return layoutText(false, false, s, i, (i + i2) - 1, 0, 0, null, wiggleInt, wiggleInt2, wiggleInt3, false, 0);
    }

    private static int getFontHeight(int i)
    {
        return fonts[i].getHeight();
    }

    static FontBase getFont(int i)
    {
        return fonts[i];
    }

    /**
     * Returns 6 when flag is set, otherwise 7.
     */
    private static int getMarginWidth(boolean flag)
    {
        return 6 + (flag ? 0 : 1);
    }

    /**
     * The -1 marker stops the flag2 branch of layoutText from drawing ordinary characters until
     * lineMarker changes.
     */
    static final void resetLayout()
    {
        glyphCounter = 0;
        lineMarker = -1;
    }

    /**
     * Draws one character and reports whether layout may continue. Control characters other than
     * the soft hyphen go through drawCharAt, whose return value advances xPos and also becomes
     * markIndex. With stopAtControl set, these return false, so layoutText stops there. A soft
     * hyphen that is not last draws nothing and also obeys stopAtControl.
     */
    static final boolean drawChar(Painter painter, char c, TextCursor cursor, boolean flag, FontBase font, int i, boolean isLast, boolean stopAtControl, int wiggleInt)
    {
        if (TextLayout.isControl(c))
        {
            if (c == '\uF007')
            {
                // soft hyphen: drawn only at the end of a line
                if (isLast)
                {
                    font.drawChar(painter, '-', cursor, flag, true);
                    return true;
                }
            } else
            {
                // The last argument is true only when flag is set and wiggleInt is 0.
                int k = drawCharAt(painter, cursor.xPos, cursor.y, c, font.getId(), i, flag && wiggleInt == 0);
                cursor.xPos += k;
                cursor.markIndex = cursor.xPos;
            }
            if (stopAtControl)
            {
                return false;
            }
        } else
        {
            font.drawChar(painter, c, cursor, flag, true);
        }
        return true;
    }

    /**
     * Lays out characters i through j inclusive with fonts[wiggleInt], starting the shared codec
     * at x k and y l. flag2 selects the inline drawing branch; otherwise drawChar does the work.
     * The result is the width covered, codec.xPos minus k. If a character stops layout, 0 is
     * returned and breakIndex keeps that index. Example: i=0, j=4, k=10, each character advancing
     * 6: xPos ends at 40, so 30 is returned and, with flag3 false, breakIndex is 5.
     */
    private static final int layoutText(boolean flag, boolean flag2, String s, int i, int j, int k, int l, Painter painter, int wiggleInt, int wiggleInt2, int wiggleInt3, boolean flag3, int wiggleInt4)
    {
        if (flag3)
        {
            breakIndex = -1;
        }
        // The reset has to come first because charIndex, xPos and y carry over from the last call
        // on the shared codec.
        codec.reset(i, k, l);
        activeFont = fonts[wiggleInt];
        charMode = 1;
        for (; codec.charIndex <= j; codec.charIndex++)
        {
            if (flag3 && charMode > 1 && breakIndex < codec.charIndex)
            {
                FontBase savedFont = activeFont;
                int savedIndex = codec.charIndex;
                int savedMark = codec.markIndex;
                int savedX = codec.xPos;
                int savedY = codec.y;
                int savedMarker = lineMarker;

                activeFont = savedFont;
                charMode = 1;
                codec.charIndex = savedIndex;
                codec.markIndex = savedMark;
                codec.xPos = savedX;
                codec.y = savedY;
                lineMarker = savedMarker;
            }
            char c = s.charAt(codec.charIndex);
            boolean flag5;
            if (flag2)
            {
                TextCursor cursor = codec;
                FontBase font = activeFont;
                boolean isLast = codec.charIndex == j;
                // Control characters end the loop only when flag is set and flag3 is not.
                boolean stopAtControl = !flag3 && flag;
                font.getBaseline();
                glyphCounter += 30;
                if (TextLayout.isControl(c))
                {
                    if (isLast && c == '\uF007' && lineMarker != -1)
                    {
                        activeFont.getBaseline();
                        font.drawChar(painter, '-', cursor, false, true);
                        flag5 = true;
                    } else
                    {
                        int advance = drawCharAt(painter, cursor.xPos, cursor.y, c, font.getId(), wiggleInt3, flag && wiggleInt4 == 0);
                        cursor.xPos += advance;
                        cursor.markIndex = cursor.xPos;
                        flag5 = !stopAtControl;
                    }
                } else
                {
                    if (lineMarker != -1)
                    {
                        font.drawChar(painter, c, cursor, false, true);
                    }
                    flag5 = true;
                }
            } else
            {
                // draws char
                flag5 = drawChar(painter, c, codec, flag, activeFont, wiggleInt3, codec.charIndex == j, !flag3 && flag, wiggleInt4);
            }
            // A false result ends the pass early, so the caller gets 0 rather than a partial
            // width.
            if (!flag5)
            {
                breakIndex = codec.charIndex;

                return 0;
            }
        }

        // With flag3 the break index is cleared; otherwise it marks one past j.
        if (flag3)
        {
            breakIndex = -1;
        } else
        {
            breakIndex = codec.charIndex;
        }
        return codec.xPos - k;
    }


    /**
     * Reads the unsigned byte 0 of style i, so values run from 0 to 255; checkFit uses it to index
     * fonts.
     */
    static final int getCode(int i)
    {
        return textStyles[i << 3] & 0xff;
    }

    static final int getX(int i)
    {
        return textStyles[(i << 3) + 1] & 0xff;
    }

    static final int getY(int i)
    {
        return textStyles[(i << 3) + 2] & 0xff;
    }

    static final int getWidth2(int i)
    {
        return textStyles[(i << 3) + 3] & 0xff;
    }

    static final int getHeight2(int i)
    {
        return textStyles[(i << 3) + 4] & 0xff;
    }

    static final int getColumn(int i)
    {
        return textStyles[(i << 3) + 5] & 0xff;
    }

    static final int getRow(int i)
    {
        return textStyles[(i << 3) + 6] & 0xff;
    }

    /**
     * A negative style returns 12 instead of reading the table.
     */
    static final int getDuration(int i)
    {
        if (i < 0)
        {
            return 12;
        }
        else
        {
            return textStyles[(i << 3) + 7] & 0xff;
        }
    }

    static final boolean isSolid(int i)
    {
        if ((styleFlags[i] & 1) != 0)
        {
            return true;
        }
        return false;
    }

    static final boolean isFlagged(int i)
    {
        if ((styleFlags[i] & 2) != 0)
        {
            return true;
        }
        return false;
    }

    private static boolean isHidden(int i)
    {
        if ((styleFlags[i] & 4) != 0)
        {
            return true;
        }
        return false;

    }

    /**
     * Writes into style 15, bytes 120 to 127. The font index goes in byte 0 and value in byte 1,
     * which getX reads. Four times the font's space width goes in byte 7, which getDuration reads.
     * A space 5 pixels wide stores 20; widths of 64 or more wrap when cast to a byte.
     */
    static final void setCursorSize(int fontIndex, int value)
    {
        textStyles[120] = (byte)fontIndex;
        textStyles[121] = (byte)value;
        textStyles[127] = (byte)(fonts[fontIndex].charWidth(' ') << 2);
    }

    /**
     * Switches to language i and rebuilds the string state. The choice is saved under "la", the
     * offset table is read again and all 150 labels are dropped. allStringsLoaded becomes true
     * only when no strings of the current content remain to be read. Every existing screen is then
     * reset.
     */
    private static void reloadStrings(int i)
    {
        setLanguage(i, false);
        saveSettings("la");
        openStringTable();
        for (int k = 0; k < 150; k++)
            labelTable[k] = null;

        System.gc();

        int countLoadedStrings2 = countLoadedStrings();
        allStringsLoaded = countLoadedStrings2 == 0;
        for (int i1 = 0; i1 < screens2.length; i1++)
            if (screens2[i1] != null)
                screens2[i1].reset();

    }


    /**
     * Picks one comma-separated field from level name typeSelector, using the position of
     * languageCode in "en,fr,it,de,es"; with no language set, the first field is used. For "fr"
     * the field at index 1 is returned.
     */
    private String getLocalizedString(int typeSelector)
    {
        String s = levelNames[typeSelector];
        int i;
        if (languageCode == null)
        {
            i = 0;
        } else
        {
            i = indexOfLocale("en,fr,it,de,es", languageCode);
        }
        return splitField(s, i, ',');
    }

    /**
     * Returns the index of the field of s that equals s1, or -1 if none does; for "en,fr,it,de,es"
     * and "de" the result is 3.
     */
    private static int indexOfLocale(String s, String s1)
    {
        int i = countCommas(s);
        for (int j = 0; j < i; j++)
        {
            if (splitField(s, j, ',').equals(s1))
            {
                return j;
            }
        }

        return -1;
    }

    /**
     * Adds one per comma plus one for the final -1 from indexOf, so it returns the number of
     * fields: "en,fr,it,de,es" gives 5. A comma at position 0 is not counted.
     */
    private static int countCommas(String s)
    {
        int i = 0;
        int j = -1;
        do
        {
            if ((j = s.indexOf(",", j + 1)) != 0)
            {
                i++;
            }
        } while (j != -1);
        return i;
    }

    /**
     * The new index comes from clamp with bounds 0 and languageCount; languageCode changes only
     * when flag forces it or the index differs from the current one.
     */
    private static final void setLanguage(int i, boolean flag)
    {
        int j = clamp(i, 0, languageCount);
        if (flag || j != languageIndex)
        {
            languageIndex = j;
            languageCode = splitField(languageList, languageIndex, ',');
            return;
        } else
        {
            return;
        }
    }

    static final String getString(int i)
    {
        if (i < 0)
        {
            return null;
        } else
        {
            return labelTable[i];
        }
    }

    /**
     * Selectors from 60 upward name level entries, so 60 gives level 0; lower ones look up a
     * string id in field 1 of chunk 1.
     */
    private static String getText(int typeSelector)
    {
        if (typeSelector >= 60)
        {
            return instance.getLocalizedString(typeSelector - 60);
        } else
        {
            return getString(readPackedValue(1, typeSelector, 1));
        }
    }

    /**
     * The header is three bytes and then an entry count, so the first entry starts at byte 5. Each
     * entry is an id, a length and that many bytes; stringOffsets[id] gets the position of the
     * length field. Example: the first length sits at 7, and a 10-byte body puts the next id at 19
     * and its length at 21. Any exception leaves the table partly filled.
     */
    private static void openStringTable()
    {
        try
        {
            DataInputStream dis;
            (dis = new DataInputStream(getResourceStream(languageCode))).readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int i1 = dis.readUnsignedShort();
            int i = 5;
            for (int j = 0; j < i1; j++)
            {
                int k;
                stringOffsets[k = dis.readUnsignedShort()] = (i += 2);
                int l = dis.readUnsignedShort();
                dis.skipBytes(l);
                i += l + 2;
            }

            dis.close();
            return;
        }
        catch (Exception exception) { return; }
    }

    // clears strings not in the current content and counts the ones still to load
    private static int countLoadedStrings()
    {
        // A string counts as pending only when its mask in chunk 5 passes the content key, its
        // slot is empty and the resource holds it.
        int i = 0;
        for (int k = 0; k < 150; k++)
        {
            if (andMaskWith(readPackedValue(5, k, 0), contentKey))
            {
                if (labelTable[k] == null)
                {
                    if (stringOffsets[k] != 0)
                    {
                        i++;
                    }
                }
            } else
            {
                labelTable[k] = null;
            }
        }

        return i;
    }

    /**
     * Opens the language resource once and moves the scan to the first wanted string; later calls
     * do nothing until loadNextString closes and clears the stream.
     */
    private static void openReaderIfNeeded()
    {
        if (stringStream == null)
        {
            stringStream = new DataInputStream(getResourceStream(languageCode));
            stringStreamPos = 0;
            stringScanIndex = -1;
            advanceScan();
        }
    }

    /**
     * Reads at most one missing string per call, skipping forward from stringStreamPos to that
     * string's length field; strings already present are passed over by their length. Returns true
     * once the scan reaches 150, after closing and clearing the stream. Because skipBytes only
     * moves forward, offsets have to be visited in increasing order.
     */
    private static boolean loadNextString()
    {
        for (boolean flag = false; stringScanIndex < 150 && flag == false;)
            try
            {
                stringStream.skipBytes(stringOffsets[stringScanIndex] - stringStreamPos);
                int k = stringStream.readUnsignedShort();
                if (labelTable[stringScanIndex] == null)
                {
                    // The bytes counted by the length field are read with readUTF.
                    labelTable[stringScanIndex] = stringStream.readUTF();
                    loadedStringCount++;
                    flag = true;
                } else
                {
                    stringStream.skipBytes(k);
                }
                // Position just past this entry: its 2-byte length field plus the k bytes after
                // it.
                stringStreamPos = (stringOffsets[stringScanIndex] + 2) + k;
                advanceScan();
            }
            catch (Exception exception) { }

        if (stringScanIndex == 150)
        {
            try
            {
                stringStream.close();
            }
            catch (Exception _ex) { }
            stringStream = null;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Works as a toggle: if a report exists, it is cleared and dirty is set. Otherwise the content
     * key is swapped for key 1 and the strings it selects are all loaded at once. The "/$check"
     * resource is then walked, and the original key and strings are restored before the report is
     * published.
     */
    static final void buildCheckReport()
    {
        if (message != null)
        {
            message = null;
            dirty = true;
            return;
        }
        savedContentKey = contentKey;
        contentKey = readKeyBytes(1); // get a key for $check
        countLoadedStrings();
        openReaderIfNeeded();
        while (!loadNextString())
            ;
        StringBuffer stringbuffer = new StringBuffer();
        StringBuffer stringbuffer1 = new StringBuffer();
        try
        {
            DataInputStream dis = new DataInputStream(getResourceStream("/$check"));
            // Each record is a string id, with -1 ending the list, then a count of entries. Each
            // entry is a mode byte (nonzero for multi-line, 2 for mixed fonts), a box id and a
            // font index; failures are recorded as entry index and checkFit code.
            for (short short1 = dis.readShort(); short1 != -1; short1 = dis.readShort())
            {
                byte byte0 = dis.readByte();
                for (int i = 0; i < byte0; i++)
                {
                    byte byte1 = dis.readByte();
                    int k = dis.readUnsignedByte();
                    byte byte2 = dis.readByte();
                    String s = getString(short1);
                    stringbuffer1.setLength(0);
                    int i1;
                    if (s != null && (i1 = checkFit(s, byte2, k, byte1 != 0, byte1 == 2)) != 0)
                    {
                        if (stringbuffer1.length() != 0)
                        {
                            stringbuffer1.append(",");
                        }
                        stringbuffer1.append(i);
                        stringbuffer1.append(":");
                        stringbuffer1.append(i1);
                    }
                }

                if (stringbuffer1.length() != 0)
                {
                    if (stringbuffer.length() != 0)
                    {
                        stringbuffer.append("; ");
                    }
                    stringbuffer.append(short1);
                    stringbuffer.append("=");
                    stringbuffer.append((Object) stringbuffer1);
                }
            }

            dis.close();
            System.gc();
            try
            {
                Thread.sleep(50L);
            }
            catch (Exception _ex) { }
        }
        catch (Exception _ex) { }
        // Restoring the key and recounting drops strings that only key 1 selected, and the reload
        // fills the current ones again.
        contentKey = savedContentKey;
        countLoadedStrings();
        openReaderIfNeeded();
        while (!loadNextString())
            ;
        message = stringbuffer.toString();
    }

    /**
     * Moves to the next index whose mask in chunk 5 passes the content key and whose string exists
     * in the resource; stops at 150.
     */
    private static void advanceScan()
    {
        for (stringScanIndex++; stringScanIndex < 150; stringScanIndex++)
            if (andMaskWith(readPackedValue(5, stringScanIndex, 0), contentKey) && stringOffsets[stringScanIndex] != 0) break;
    }

    // 0: fits, 1: a line breaks inside a word, 2: too wide, 3: too tall
    private static final int checkFit(String s, int fontIndex, int boxId, boolean multiLine, boolean mixedFonts)
    {
        // box size: width in the upper 16 bits, height in the lower 16 bits
        long sizeAndFlags;
        // Box ids not listed give -1, which decodes to a width and height of 65535.
        switch (boxId)
        {
            case 23: sizeAndFlags = Constants.TEXT_BOX_23; break;
            case 25: sizeAndFlags = Constants.TEXT_BOX_25; break;
            case 28: sizeAndFlags = Constants.TEXT_BOX_28; break;
            case 75: sizeAndFlags = Constants.TEXT_BOX_75; break;
            case 85: sizeAndFlags = Constants.TEXT_BOX_85; break;
            case 99: sizeAndFlags = Constants.TEXT_BOX_99; break;
            case 101: sizeAndFlags = Constants.TEXT_BOX_101; break;
            case 102: sizeAndFlags = Constants.TEXT_BOX_102; break;
            case 103: sizeAndFlags = Constants.TEXT_BOX_103; break;
            case 110: sizeAndFlags = Constants.TEXT_BOX_110; break;
            case 112: sizeAndFlags = Constants.TEXT_BOX_112; break;
            case 115: sizeAndFlags = Constants.TEXT_BOX_115; break;
            case 132: sizeAndFlags = Constants.TEXT_BOX_132; break;
            case 133: sizeAndFlags = Constants.TEXT_BOX_133; break;
            default: sizeAndFlags = -1L; break;
        }

        long sizeAndFlags2 = sizeAndFlags;
        int boxHeight = (int)sizeAndFlags & 0xFFFF;
        int boxWidth = (int)(sizeAndFlags2 >> 16) & 0xFFFF;

        // Multi-line text is laid out with TextLayout. With one font, the measured height is
        // compared with the box. With mixed fonts, each line's bottom is found from its y, its
        // font's baseline and its font's height, and the distance from the previous bottom is
        // compared with the box.
        if (multiLine)
        {
            TextLayout lao;
            if (!mixedFonts)
            {
                int layoutHeight;
                if (fontIndex != -1)
                {
                    layoutHeight = TextLayout.measureHeight(boxWidth, boxHeight, fontIndex, s);
                } else
                {
                    layoutHeight = TextLayout.measureHeight(boxWidth, boxHeight, s);
                }
                if (layoutHeight > boxHeight)
                {
                    return 3;
                }
                lao = TextLayout.lastLayout();
            } else
            {
                lao = new TextLayout(boxWidth, boxHeight, s);

                int lineCount = lao.lineCount();
                int prevEnd = 0;
                for (int line = 0; line < lineCount; line++)
                {
                    int lineY = lao.lineY(line);
                    int lineCode = lao.lineGlyph(line);
                    int variant = getCode(lineCode);

                    FontBase font = fonts[variant];

                    // For example, a line at y 20 in a font with baseline 8 and height 10 ends at
                    // 22.
                    int end = lineY - font.getBaseline() + font.getHeight();
                    int gap = end - prevEnd;

                    // A box height of zero skips this test.
                    if (gap > boxHeight && boxHeight > 0)
                    {
                        return 3;
                    }
                    prevEnd = end;
                }
            }

            int allVar1 = lao.lineCount();

            // Every line but the last must end with a space, a hyphen or one of the listed break
            // characters; otherwise the text broke inside a word and 1 is returned.
            for (int line = 0; line < allVar1; line++)
            {
                int lineStart = lao.lineStart(line);
                int len = lao.lineLength(line, lineStart);
                char charAt = lao.getText().charAt((lineStart + len) - 1);

                if (charAt != ' ' && charAt != '-' && charAt != '\uF006' && charAt != '\uF007' && charAt != '\uF008' && charAt != '\uf004' && charAt != '\uf002' && line < allVar1 - 1)
                {
                    return 1;
                }
            }

            return 0;
        }

        // Single-line text is tested on width first, then on font height.
        if (measureWidth(fontIndex, s) > boxWidth)
        {
            return 2;
        }

        if (getFontHeight(fontIndex) > boxHeight)
        {
            return 3;
        }

        return 0;
    }

    // replaces escapes of the form <s1>XXXX (hex digits) with their characters
    private static String replaceUnicode(String s, String s1)
    {
        // Each escape is taken as six characters, a two-character marker and four hex digits, so
        // s1 must be two characters long. With the marker "%x", "a%x0041b" gives "aAb". A string
        // without the marker is copied unchanged, and null gives an empty string.
        StringBuffer stringbuffer = new StringBuffer();
        if (s != null)
        {
            int j = s.indexOf(s1);
            int k = -2;
            int i = s.length();
            for (; j < i && j >= 0; j = s.indexOf(s1, j + 1))
            {
                // When the escape is at index 0 there is no text before it to copy.
                if (j > 0)
                {
                    stringbuffer.append(s.substring(k >= 0 ? k + 6 : 0, j));
                }
                stringbuffer.append(String.valueOf((char)Short.parseShort(s.substring(j + 2, j + 6).trim(), 16)));
                k = j;
            }

            if (k >= 0)
            {
                stringbuffer.append(s.substring(k + 6));
            } else if (k == -2)
            {
                stringbuffer.append(s);
            }
        }
        return stringbuffer.toString();
    }

    /**
     * Reads entry index of field fieldIndex in chunk chunkId as a big-endian number fieldWidth
     * bytes wide; only the first byte keeps its sign, so the bytes 0xFF 0x10 give -240. Example:
     * widths {1, 2}, 10 records, field 1 and index 3 start at 10 + 6 = 16.
     */
    static final int readPackedValue(int chunkId, int index, int fieldIndex)
    {
        int i = 0;
        byte[] chunkData = chunks[chunkId];
        int recordCount = recordCounts[chunkId] & 0xffff;
        byte fieldWidth = fieldWidths[chunkId][fieldIndex];
        int recordOffset = sumOffsets(chunkId, recordCount, fieldIndex) + index * fieldWidth;
        for (int i1 = 0; i1 < fieldWidth; i1++)
        {
            i <<= 8;
            int j1 = chunkData[recordOffset + i1];
            if (i1 > 0)
            {
                j1 &= 0xff;
            }
            i |= j1;
        }

        return i;
    }

    /**
     * Copies four-byte key idx from field 0 of chunk 8, where it starts at the column base plus 4
     * times idx.
     */
    private static byte[] readKeyBytes(int idx)
    {
        byte[] data = chunks[8];
        int recordCount = recordCounts[8] & 0xffff;
        int baseOffset = sumOffsets(8, recordCount, 0);
        int offset = baseOffset + (idx << 2);
        byte[] tempbuffer = new byte[4];

        for (int index = 0; index < 4; index++)
        {
            tempbuffer[index] = data[offset + index];
        }

        return tempbuffer;
    }

    /**
     * With no key, chunks 0 to bundleCountA-1 are filled from "/db"; with a key, chunks from
     * bundleCountA on are filled from "/dbgame". The resource holds a 4-byte header and then
     * records, each a 2-byte length and that many bytes. Chunks already loaded are kept, chunks
     * whose mask fails are dropped, and the resource is read only when some chunk needs loading.
     */
    private static void loadBundle(byte[] keyData)
    {
        int i = 0;
        String localization;

        int j;
        if (keyData == null)
        {
            j = bundleCountA;
            localization = "/db";
        } else
        {
            j = bundleCountB;
            i = bundleCountA;
            localization = "/dbgame";
        }
        boolean flag = false;
        int recordOffset = 4;
        for (int k = 0; k < j; k++)
        {
            boolean flag3 = chunkFlags[k] == 0 || andMaskWith(chunkFlags[k], keyData);
            if (chunks[i + k] != null || !flag3)
            {
                if (!flag3)
                {
                    chunks[i + k] = null;
                }
            } else
            {
                if (!flag)
                {
                    readResourceBytes(localization);
                    flag = true;
                    // On the first load, this skips the k records before the current one; from
                    // then on, recordOffset moves one record per pass.
                    for (int l = 0; l < k; l++)
                    {
                        recordOffset += readUnsignedShort2(recordBuffer, recordOffset) + 2;
                    }

                }
                int chunkSize = readUnsignedShort2(recordBuffer, recordOffset);
                byte[] chunkData = new byte[chunkSize];
                System.arraycopy(recordBuffer, recordOffset + 2, chunkData, 0, chunkSize);
                chunks[i + k] = chunkData;
            }
            // Before the first load, recordOffset is not advanced, since the bytes have not been
            // read yet.
            if (flag)
            {
                recordOffset += readUnsignedShort2(recordBuffer, recordOffset) + 2;
            }
        }

    }

    /**
     * Returns the bytes taken by the first fieldCount columns of a chunk, each column holding
     * recordCount values of its field width.
     */
    private static final int sumOffsets(int chunkId, int recordCount, int fieldCount)
    {
        int i = 0;
        for (int count1 = 0; count1 < fieldCount; count1++)
        {
            i += recordCount * fieldWidths[chunkId][count1];
        }

        return i;
    }

    static final boolean readBoolean(byte[] data, int recordOffset)
    {
        if (data[recordOffset] != 0)
        {
            return true;
        }
        return false;
    }

    static final byte readByte(byte[] data, int recordOffset)
    {
        return data[recordOffset];
    }

    /**
     * Big-endian 16-bit read; the char cast drops the sign bits of the first byte.
     */
    private static char readChar(byte[] data, int recordOffset)
    {
        char result = (char)(data[recordOffset] << 8);
        result = (char)(result | (char)(data[recordOffset + 1] & 0xff));
        return result;
    }

    private static int readInt(byte[] data, int recordOffset)
    {
        int result = data[recordOffset] << 24;
        result |= (data[recordOffset + 1] & 0xff) << 16;
        result |= (data[recordOffset + 2] & 0xff) << 8;
        result |= data[recordOffset + 3] & 0xff;
        return result;
    }

    /**
     * Same layout as readChar but signed, so the bytes 0x80 0x00 give -32768.
     */
    static final short readShort2(byte[] data, int recordOffset)
    {
        short result = (short)(data[recordOffset] << 8);
        result = (short)(result | (short)(data[recordOffset + 1] & 0xff));
        return result;
    }

    static final int readUnsignedByte2(byte[] data, int recordOffset)
    {
        return data[recordOffset] & 0xff;
    }

    /**
     * Unsigned big-endian 16-bit read, 0 to 65535; loadBundle uses it for record lengths.
     */
    private static int readUnsignedShort2(byte[] data, int recordOffset)
    {
        int result = (data[recordOffset] & 0xff) << 8;
        result |= data[recordOffset + 1] & 0xff;
        return result;
    }

    /**
     * The writers store values big-endian and return the offset just past what they wrote, so
     * calls can be chained.
     */
    private static int writeBoolean(byte[] data, int recordOffset, boolean value)
    {
        data[recordOffset++] = (byte)(value ? 1 : 0);
        return recordOffset;
    }

    private static int writeChar(byte[] data, int recordOffset, char value)
    {
        data[recordOffset++] = (byte)(value >> 8);
        data[recordOffset++] = (byte)value;
        return recordOffset;
    }

    private static int writeInt(byte[] data, int recordOffset, int value)
    {
        data[recordOffset++] = (byte)(value >> 24);
        data[recordOffset++] = (byte)(value >> 16);
        data[recordOffset++] = (byte)(value >> 8);
        data[recordOffset++] = (byte)value;
        return recordOffset;
    }
}
