/*
 * Manages a sound sample table read from the "/audio" resource and two playback channels. It also
 * keeps a fixed-size queue of packed 32-bit command records and routes drawing, touch and
 * audio-state calls to helpers chosen by the current screenId. loadSampleTable parses the entry
 * headers once; advanceSampleLoad is then called repeatedly to pull one entry's bytes per call
 * from audioStream into cache, sharing one buffer between entries that point at the same source.
 * triggerChannel and stopChannelsForSlot talk through records built by packSlot, with colorTable2
 * remembering the sound id last recorded for each cue. Text screens and item lists are looked up
 * through readPackedValue and filled by updateLabelText and buildMenuItems.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.midlet.MIDlet;

/**
 * All working state is static, so every method reads and writes the same fields no matter which
 * instance calls it; instance is the handle used for the instance method loadLanguages.
 */
public class AppTHQDash extends MIDlet implements Runnable {
    static AppTHQDash instance;

    private static byte[] archiveData;
    /**
     * One 8-byte mask per screen id; buildMenuItems treats the 64 bits as a selection of menu
     * entry ids 0 to 63.
     */
    private static byte[][] keyboardMasks;
    private static final Stopwatch clock;
    private static int screenId;
    private static boolean paused;
    private static ScrollText currentScreen;
    private static ItemList currentScreen2;
    private static int loadedCount;
    private static DataInputStream audioStream;
    /**
     * Key passed to andMaskWith in hasSample to decide whether a sample entry counts as present.
     */
    private static byte[] activeKey;
    private static byte[] dataBytes;
    /**
     * Next sample entry advanceSampleLoad will process, from 0 up to 46; once it reaches 46 it
     * stays there.
     */
    private static int loadCursor;
    /**
     * Byte offset audioStream has already been read up to, so readSampleData can skip forward by
     * the difference.
     */
    private static int streamPos;
    private static boolean pendingFlag;
    private static boolean dirty2;
    private static byte[] buffer;
    private static FontBase activeFont;
    private static ScreenView activeScreen;
    private static String baseUrl;
    private static byte[][] animData;
    private static short[] chunkSizes;
    private UpdateTask timerTask;
    private static final int QUEUE_CAP = 16;
    /**
     * Command queue of packed records; only the first queueSize slots are filled, and clearSlots
     * zeroes matching entries in place without shrinking the count.
     */
    private static final int[] charOffsets;
    private static int queueSize;
    /**
     * Loaded sample bytes indexed by sample id; entries that share a source hold the same array
     * reference.
     */
    protected static final Object[] cache;
    /**
     * Sample headers indexed by id, null where the resource marks the entry absent or parsing
     * stopped early.
     */
    private static Sound[] cells;
    /**
     * The two playback channels; they stay null if loadSampleTable failed before creating them,
     * hence the null checks in every loop over them.
     */
    private static SoundChannel[] layers2;
    /**
     * Index 1 is the sound-on flag read by isSoundOn and set by setSoundFlag; isAnySoundFlagSet
     * tests indexes 0 to 2.
     */
    private static boolean[] actorFlags;
    private static boolean audioLoaded;
    private static boolean[] buttonEdge;
    /**
     * Per cue, the sound id last recorded for it, or -1 for none; triggerChannel reads it and the
     * stop routines reset it to -1.
     */
    private static int[] colorTable2;
    private static final ScrollText[] screens;
    private static final ItemList[] screens2;
    private static int boundMaxY;
    static StringBuffer textBuffer;
    private static boolean layoutFlag;
    static int bonusScore;
    private static boolean ctrlHeld;
    static boolean debugMode;
    static GameEngine engine;
    private static int[] hitBoxes;
    private static int[] channelIds;
    private static boolean fontReady;
    private static int fontStyle;
    private static int direction;
    private static boolean refreshFlag;
    private static boolean resetFlag;
    private static String gameUrl;
    private static String backLabel;
    private static String appTitle;
    private static String gameCredits;
    private static String labelText;

    static final boolean isSoundOn() {
        return actorFlags[1];
    }

    /**
     * Only the list screens registered in initLookupTables get drawn, with style 2 for 2, 5, 28
     * and 32, style 0 for 9 and 59, and style 1 for 22, which matches the LIST, OPTIONS and CHOICE
     * theme groups used there; every other screen draws nothing.
     */
    public final void dispatchEvent(Painter painter, int x, int y, int width, Object label, boolean centered) {
        switch (screenId) {
            case 2:
                drawItem(painter, 2, x, y, width, (String) label, centered);
                return;
            case 5:
                drawItem(painter, 2, x, y, width, (String) label, centered);
                return;
            case 9:
                drawItem(painter, 0, x, y, width, (String) label, centered);
                return;
            case 22:
                drawItem(painter, 1, x, y, width, (String) label, centered);
                return;
            case 28:
                drawItem(painter, 2, x, y, width, (String) label, centered);
                return;
            case 32:
                drawItem(painter, 2, x, y, width, (String) label, centered);
                return;
            case 59:
                drawItem(painter, 0, x, y, width, (String) label, centered);
                return;
            default:
                return;
        }
    }

    private static final void setSoundFlag(boolean value, int reserved) {
        // Acts only on a real change, so repeated calls with the same value do not restart or halt
        // channels again.
        if (value != actorFlags[1]) {
            actorFlags[1] = value;
            // Turning sound on resumes only channels whose current sound has type 1, and records
            // that in buttonEdge[1]; turning it off halts those same channels and clears the flag.
            if (value) {
                for (int x = 0; x < 2; x++) {
                    if (layers2[x] != null && layers2[x].getSound() != null && (layers2[x].getSound()).type == 1) {
                        layers2[x].start();
                        buttonEdge[1] = true;
                    }
                }
                return;
            }
            for (int x = 0; x < 2; x++) {
                if (layers2[x] != null && layers2[x].getSound() != null && (layers2[x].getSound()).type == 1) {
                    layers2[x].halt(false);
                    buttonEdge[1] = false;
                }
            }
        }
    }

    static void initLookupTables() {
        // Text styles 0 to 6 are set up here, then each list screen id gets the theme that
        // dispatchEvent later selects for it by the same id.
        setupTextView(0, Theme.TEXT_PRIMARY, Theme.TEXT_SECONDARY, Theme.TEXT_TERTIARY, 13);
        setupTextView(1, Theme.TITLE_PRIMARY, Theme.TEXT_SECONDARY, Theme.TITLE_TERTIARY, 13);
        setupTextView(2, Theme.INFO_PRIMARY, Theme.INFO_SECONDARY, Theme.INFO_TERTIARY, 13);
        setupTextView(3, Theme.DIALOG_PRIMARY, Theme.DIALOG_SECONDARY, Theme.DIALOG_TERTIARY, 13);
        setupTextView(4, Theme.TEXT_PRIMARY, Theme.TEXT_SECONDARY, Theme.TEXT_TERTIARY, 13);
        setupTextView(5, Theme.DIALOG_PRIMARY, Theme.DIALOG_SECONDARY, Theme.DIALOG_TERTIARY, 13);
        setupTextView(6, Theme.NOTICE_PRIMARY, Theme.TEXT_SECONDARY, Theme.TEXT_TERTIARY, 13);
        setupListView(2, Theme.LIST_PRIMARY, Theme.LIST_SECONDARY, Theme.LIST_TERTIARY);
        setupListView(5, Theme.LIST_PRIMARY, Theme.LIST_SECONDARY, Theme.LIST_TERTIARY);
        setupListView(9, Theme.OPTIONS_PRIMARY, Theme.OPTIONS_SECONDARY, Theme.OPTIONS_TERTIARY);
        setupListView(22, Theme.CHOICE_PRIMARY, Theme.CHOICE_SECONDARY, Theme.CHOICE_TERTIARY);
        setupListView(28, Theme.LIST_PRIMARY, Theme.LIST_SECONDARY, Theme.LIST_TERTIARY);
        setupListView(32, Theme.LIST_PRIMARY, Theme.LIST_SECONDARY, Theme.LIST_TERTIARY);
        setupListView(59, Theme.OPTIONS_PRIMARY, Theme.OPTIONS_SECONDARY, Theme.OPTIONS_TERTIARY);
    }

    private static final void clearSlots(int count, int type, int index) {
        // Scans only the first count entries; -1 for type or index acts as a wildcard, so
        // clearSlots(queueSize, -1, -1) zeroes every queued record.
        for (int x = 0; x < count; x++) {
            if (type == -1 || ((charOffsets[x] & 0xf0000000) >> 28) == type) {
                if (index == -1 || ((charOffsets[x] & 0xfc00000) >> 22) == index) {
                    charOffsets[x] = 0;
                }
            }
        }
    }

    // Packs type (bits 28-31), value (bits 22-27), index (bits 15-21) and flag (low bits) into one int.
    private static final int packSlot(int type, int value, int index, int flag) {
        // Nothing is masked, so each argument must fit its field (type 4 bits, value 6, index 7)
        // or it spills into the next one; for example packSlot(5, 63, 0, 0) = 0x50000000 |
        // 0x0FC00000 = 0x5FC00000.
        return (type << 28) | (value << 22) | (index << 15) | flag;
    }

    private static final void pushSlot(int type, int value, int index, int flag) {
        int v = packSlot(type, value, index, flag);
        // When the 16 slots are full the new record is dropped silently; the caller gets no
        // signal.
        if (queueSize < QUEUE_CAP) {
            charOffsets[queueSize++] = v;
        }
    }

    private static final void stopAllChannels() {
        for (int x = 0; x < 2; x++) {
            if (layers2[x] != null && layers2[x].isPlaying(true)) {
                layers2[x].stop();
            }
        }
        // Only cue 1's record is cleared here, even though every playing channel is stopped.
        colorTable2[1] = -1;
    }

    private static final void stopChannelsForSlot(int slot) {
        // Reverses packSlot: value bits give the sound id and the type field minus 4 gives the
        // sound type; e.g. 0x5FC00000 decodes to id 63 and type 1.
        int index = (slot & 0xfc00000) >> 22;
        int type = ((slot & 0xf0000000) >> 28) - 4;
        for (int x = 0; x < 2; x++) {
            if (layers2[x] != null && layers2[x].isPlaying(true)) {
                if ((layers2[x].getSound()).type == type) {
                    // Id 63 matches any sound of the decoded type, so a record from triggerChannel
                    // stops every playing sound of that type.
                    if (index == 63 || (layers2[x].getSound()).id == index) {
                        layers2[x].stop();
                    }
                }
            }
        }
        // Type 0 has no cue entry to reset, so colorTable2 is touched only for other types.
        if (type != 0) {
            colorTable2[type] = -1;
        }
    }

    private static void loadSampleTable() {
        // Runs once; audioLoaded is set even after a failure, so a bad resource is never parsed
        // again and the remaining cells stay null.
        if (!audioLoaded) {
            try {
                InputStream s = getResourceStream("/audio");
                DataInputStream d = new DataInputStream(s);
                // Three header bytes are skipped and the entry count follows, which is why the
                // byte counter starts at 4.
                d.skipBytes(3);
                int count = d.readUnsignedByte();
                int usedBytes = 4;
                for (int x = 0; x < count; x++) {
                    // Each entry starts with a one-byte presence flag; a present entry then has
                    // six one-byte fields, so pos points at its length word. For example the first
                    // entry goes 4 → 5 → 11, and with 100 data bytes the next entry starts at 11 +
                    // 4 + 100 = 115.
                    usedBytes++;
                    if (d.readBoolean()) {
                        boolean d2 = d.readBoolean();
                        int d3 = d.readUnsignedByte();
                        int d4 = d.readUnsignedByte();
                        int d5 = d.readUnsignedByte();
                        boolean d6 = d.readBoolean();
                        byte d7 = d.readByte();
                        usedBytes += 6;
                        // An entry with a source of -1 carries its own data; otherwise it shares another entry's data.
                        int slot = (d7 == -1) ? x : d7;
                        int pos = usedBytes;
                        if (slot != x) {
                            // A shared entry reuses its source's offset, so the source must be an
                            // earlier entry that has already been parsed into cells.
                            pos = (cells[slot]).offset;
                        }
                        cells[x] = new Sound(x, d3, d4, d5, d2, d6, slot, pos);
                        // Only entries that own their data have a length word and payload in the
                        // stream; shared entries add nothing after their header.
                        if (d7 == -1) {
                            int dataSize = d.readInt();
                            d.skipBytes(dataSize);
                            usedBytes += dataSize + 4;
                        }
                    }
                }
                d.close();
                for (int x = 0; x < 2; x++) {
                    layers2[x] = new SoundChannel();
                }
            } catch (Exception e) { }
            audioLoaded = true;
        }
    }

    private static boolean hasSample(int slot) {
        // An entry counts as present only if its header was parsed and its packed value passes
        // andMaskWith against activeKey.
        if (!(cells[slot] == null) && andMaskWith(readPackedValue(7, slot, 0), activeKey)) {
            return true;
        }
        return false;
    }

    private static final byte[] readSampleData(Sound sound) {
        try {
            // audioStream only moves forward, so samples must be requested in rising offset order,
            // which advanceSampleLoad keeps by walking ids upward. Example: offset 11 with a
            // 100-byte payload leaves streamPos at 115.
            audioStream.skipBytes(sound.offset - streamPos);
            int l1 = audioStream.readInt();
            byte[] buffer = new byte[l1];
            readFullyInto(audioStream, buffer, 0, l1);
            streamPos = sound.offset + 4 + l1;
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    private static final boolean matchesSlot(int slot, int index) {
        // True for a later entry that still needs bytes and names the given entry as its data
        // source.
        if (cache[index] == null && !(cells[index] == null)
                && (cells[index]).source == slot) {
            return true;
        }
        return false;
    }

    // Loads one sample entry per call; returns true once all 46 entries have been processed.
    private static boolean advanceSampleLoad() {
        // Each call handles exactly one cursor value, so loading can be spread over many frames;
        // calls after completion only take the final branch and return true again.
        if (loadCursor < 46) {
            boolean hasData = hasSample(loadCursor);
            boolean needLoad = ((cache[loadCursor] == null) && hasData);
            boolean aliasCopy = false;
            int old = loadCursor;
            // Looks ahead for any uncached later entry that shares this entry's data, so the bytes
            // can be handed out now, while the stream is positioned at them.
            for (int x = old + 1; x < 46; x++) {
                if (matchesSlot(old, x)) {
                    aliasCopy = true;
                    break;
                }
            }
            if (needLoad || aliasCopy) {
                Object data = null;
                // Bytes are read even for an entry that fails hasSample when a later entry needs
                // them; an already cached array is reused instead of reading again.
                if (needLoad || (aliasCopy && (cache[loadCursor] == null))) {
                    data = readSampleData(cells[loadCursor]);
                } else {
                    data = cache[loadCursor];
                }
                if (needLoad) {
                    cache[loadCursor] = data;
                }
                if (aliasCopy) {
                    // Every uncached alias gets the same array reference, so aliases are never
                    // read from the stream themselves, whose position has already passed their
                    // shared offset.
                    for (int x = loadCursor + 1; x < 46; x++) {
                        if (matchesSlot(loadCursor, x)) {
                            cache[x] = data;
                        }
                    }
                }
            }
            // loadedCount counts entries that pass hasSample, whether or not their bytes were read
            // on this call.
            if (hasData) {
                loadedCount++;
            }
            loadCursor++;
        }
        if (loadCursor == 46) {
            // The stream is closed and cleared once all 46 entries are done; any close error is
            // ignored.
            if (audioStream != null) {
                try {
                    audioStream.close();
                } catch (Exception e) { }
                audioStream = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first channel that is currently playing the sound with this id, or null if no
     * channel is.
     */
    private static final SoundChannel findChannel(int group) {
        for (int x = 0; x < 2; x++) {
            SoundChannel channel = layers2[x];
            if (!(channel == null)) {
                if (!(channel.getSound() == null)) {
                    if ((channel.getSound()).id == group && channel.isPlaying(true)) {
                        return channel;
                    }
                }
            }
        }
        return null;
    }

    static final void triggerChannel(int cue) {
        // Only cues 1 and 2 are handled; any other cue, an empty cue record, a missing sample or a
        // sound not playing right now all return without queuing anything.
        if (cue != 1 && cue != 2) {
            return;
        }
        int index = colorTable2[cue];
        if (index == -1) {
            return;
        }
        Sound sound = cells[index];
        if (sound == null) {
            return;
        }
        SoundChannel channel = findChannel(index);
        if (channel == null) {
            return;
        }
        int x = channel.getPosition();
        // Queues a stop record of type cue + 4 with wildcard id 63, which stopChannelsForSlot
        // decodes back to sound type cue. For cue 2 that is packSlot(6, 63, 0, 0) = 0x6FC00000.
        pushSlot(cue + 4, 63, 0, 0);
        if (sound.looping) {
            // For a looping sound, a second record of type cue + 1 keeps the sound id and the play
            // position, which lands in the 7-bit index field.
            pushSlot(cue + 1, index, x, 0);
        }
    }

    private static boolean isAnyChannelActive() {
        // True if at least one of the two channels exists and is playing.
        for (int x = 0; x < 2; x++) {
            if (!(layers2[x] == null) && layers2[x].isPlaying(true)) {
                return true;
            }
        }
        return false;
    }

    public final int dispatchEventValue(int x, int y, int width, Object label, boolean centered) {
        // Uses the same screen-to-style mapping as dispatchEvent; the label is first fitted to
        // width by formatLabel, and onScreenTouchDown's result is returned, with 0 for screens
        // that have no list.
        switch (screenId) {
            case 2:
                return onScreenTouchDown(2, y, formatLabel(width, (String) label, centered), centered);
            case 5:
                return onScreenTouchDown(2, y, formatLabel(width, (String) label, centered), centered);
            case 9:
                return onScreenTouchDown(0, y, formatLabel(width, (String) label, centered), centered);
            case 22:
                return onScreenTouchDown(1, y, formatLabel(width, (String) label, centered), centered);
            case 28:
                return onScreenTouchDown(2, y, formatLabel(width, (String) label, centered), centered);
            case 32:
                return onScreenTouchDown(2, y, formatLabel(width, (String) label, centered), centered);
            case 59:
                return onScreenTouchDown(0, y, formatLabel(width, (String) label, centered), centered);
            default:
                return 0;
        }
    }

    public static void setAudioState(Painter painter, boolean value, boolean muted) {
        // Screen 1 draws icon 4 unless muted; screens 24, 29, 34 and 56 go to setAudioOff, 41, 42
        // and 44 to setQuietOff, and the rest of the listed screens to setAudibleOff; unlisted
        // screens do nothing.
        switch (screenId) {
            case 1:
                if (!muted) {
                    drawIcon(4, value);
                }
                return;
            case 6:
                setAudibleOff(value, muted);
                return;
            case 7:
                setAudibleOff(value, muted);
                return;
            case 8:
                setAudibleOff(value, muted);
                return;
            case 12:
                setAudibleOff(value, muted);
                return;
            case 14:
                setAudibleOff(value, muted);
                return;
            case 19:
                setAudibleOff(value, muted);
                return;
            case 24:
                setAudioOff(value, muted);
                return;
            case 29:
                setAudioOff(value, muted);
                return;
            case 34:
                setAudioOff(value, muted);
                return;
            case 37:
                setAudibleOff(value, muted);
                return;
            case 38:
                setAudibleOff(value, muted);
                return;
            case 41:
                setQuietOff(value, muted);
                return;
            case 42:
                setQuietOff(value, muted);
                return;
            case 44:
                setQuietOff(value, muted);
                return;
            case 50:
                setAudibleOff(value, muted);
                return;
            case 52:
                setAudibleOff(value, muted);
                return;
            case 54:
                setAudibleOff(value, muted);
                return;
            case 55:
                setAudibleOff(value, muted);
                return;
            case 56:
                setAudioOff(value, muted);
                return;
            case 61:
                setAudibleOff(value, muted);
                return;
            default:
                return;
        }
    }

    public static void clearAudioState(Painter painter, boolean value, boolean muted) {
        // Same screen groups as setAudioState, but with the clearing helpers: icon 1 for screen 1,
        // setMutedOff, setSilentOff and setPlayingOff.
        switch (screenId) {
            case 1:
                if (!muted) {
                    drawIcon(1, value);
                }
                return;
            case 6:
                setPlayingOff(value, muted);
                return;
            case 7:
                setPlayingOff(value, muted);
                return;
            case 8:
                setPlayingOff(value, muted);
                return;
            case 12:
                setPlayingOff(value, muted);
                return;
            case 14:
                setPlayingOff(value, muted);
                return;
            case 19:
                setPlayingOff(value, muted);
                return;
            case 24:
                setMutedOff(value, muted);
                return;
            case 29:
                setMutedOff(value, muted);
                return;
            case 34:
                setMutedOff(value, muted);
                return;
            case 37:
                setPlayingOff(value, muted);
                return;
            case 38:
                setPlayingOff(value, muted);
                return;
            case 41:
                setSilentOff(value, muted);
                return;
            case 42:
                setSilentOff(value, muted);
                return;
            case 44:
                setSilentOff(value, muted);
                return;
            case 50:
                setPlayingOff(value, muted);
                return;
            case 52:
                setPlayingOff(value, muted);
                return;
            case 54:
                setPlayingOff(value, muted);
                return;
            case 55:
                setPlayingOff(value, muted);
                return;
            case 56:
                setMutedOff(value, muted);
                return;
            case 61:
                setPlayingOff(value, muted);
                return;
            default:
                return;
        }
    }

    private static ScrollText createBlankPanel() {
        // Returns a new empty panel on every call; nothing is cached.
        return new ScrollText(0);
    }

    private static boolean isAnySoundFlagSet() {
        if ((actorFlags[1])
                || (actorFlags[2])
                || (actorFlags[0])) {
            return true;
        }
        return false;
    }

    static final ScrollText getCurrentScreen() {
        // The packed screen record keeps the kind in its low byte (1 for a text screen), the index
        // into screens in the next byte, and a string id in the third byte. For example 0x00030201
        // gives screens[2], and updateLabelText uses string 3.
        int c1 = readPackedValue(0, screenId, 2);
        if ((c1 & 0xff) != 1) {
            return null;
        }
        return screens[(c1 >> 8) & 0xff];
    }

    static final void updateLabelText() {
        // Callers must be on a text screen: otherwise getCurrentScreen returns null and setText at
        // the end is called on null.
        ScrollText tv = getCurrentScreen();
        ScrollText currentView = tv;
        currentScreen = tv;
        int sid = (readPackedValue(0, screenId, 2) >> 16) & 0xff;
        String s = null;
        // A nonzero string id in the screen record wins; only a zero id falls through to the
        // per-screen cases below.
        if (sid == 0) {
            switch (screenId) {
                case 1:
                    switch (direction) {
                        case 0:
                            // Direction 0 fills markers 0 and 1 of string 2 with the version and
                            // name properties, or "Not available" when a property is null; other
                            // directions map straight to string direction + 2, so direction 1
                            // shows string 3.
                            beginText(getString(2));
                            String v = getProperty("MIDlet-Version");
                            if (v == null) {
                                v = "Not available";
                            }
                            replaceMarker(textBuffer, 0, v);
                            v = getProperty("MIDlet-Name");
                            if (v == null) {
                                v = "Not available";
                            }
                            replaceMarker(textBuffer, 1, v);
                            s = textBuffer.toString();
                            break;
                        default:
                            s = getString(direction + 2);
                            break;
                    }
                    break;
                case 6:
                    s = backLabel;
                    break;
                case 7:
                    s = (!isReady()) ? appTitle : gameUrl;
                    break;
                case 8:
                    s = gameCredits;
                    break;
                case 12:
                    s = getString(62);
                    break;
                case 14:
                    s = getString(61);
                    break;
                case 19:
                    s = getString(59);
                    break;
                case 24:
                    s = buildRankText(0, engine.getPendingResult());
                    break;
                case 29:
                    // The string depends on fontStyle, so style 1 shows string 75.
                    s = getString(74 + fontStyle);
                    break;
                case 34:
                    s = buildRankText(direction, -1);
                    break;
                case 56:
                    // Only the listed bonusScore values have text; any other value leaves s null,
                    // which is then passed to setText.
                    switch (bonusScore) {
                        case 1:
                            s = getString(129);
                            break;
                        case 7:
                            s = getString(-1);
                            break;
                        case 9:
                            s = getString(130);
                            break;
                        case 13:
                            s = getString(132);
                            break;
                        case 15:
                            s = getString(131);
                            break;
                        case 21:
                            s = getString(133);
                            break;
                        case 24:
                            s = getString(135);
                            break;
                        case 25:
                            s = getString(136);
                            break;
                        case 30:
                            s = getString(134);
                            break;
                        case 31:
                            s = getString(137);
                            break;
                        default:
                            s = null;
                            break;
                    }
                    break;
                case 61:
                    s = getString(139);
                    break;
                default:
                    s = null;
                    break;
            }
        } else {
            s = getString(sid);
        }
        currentView.setText(s);
    }

    static final void buildMenuItems() {
        ItemList l1 = screens2[screenId];
        Scrollable currentScreen = l1;
        AppTHQDash.currentScreen2 = l1;
        // Switching screens always resets the selection to the first entry, even when the list
        // contents are kept.
        currentScreen.selectedIndex = 0;
        switch (screenId) {
            case 22:
                {
                    // The fixed choice lists are filled only while empty, so later visits keep the
                    // same entries (strings 66 and 67 here, 71 to 73 for screen 28).
                    if (currentScreen2.count == 0) {
                        for (int x = 0; x < 2; x++) {
                            currentScreen2.addEntry(x, 0, -128, getString(x + 66));
                        }
                    }
                    break;
                }
            case 28:
                if (currentScreen2.count == 0) {
                    for (int x = 0; x < 3; x++) {
                        currentScreen2.addEntry(x, 0, -128, getString(x + 71));
                    }
                }
                break;
            case 32:
                instance.loadLanguages();
                break;
            case 59:
                instance.loadLanguages();
                break;
            default:
                if ((!(currentScreen2 == null))) {
                    // Mask-driven screens are rebuilt from scratch on every call, and the list
                    // positions are numbered 0, 1, 2 … with no gaps, even when the entry ids skip.
                    currentScreen2.clear();
                    int count = 0;
                    // Each screen has an 8-byte mask; every set bit selects one of 64 menu entries.
                    byte[] parts = keyboardMasks[screenId];
                    for (int block = 0; block < 8; block++) {
                        byte cur = parts[block];
                        // The entry id is block × 8 + bit, so a mask byte 0x05 at block 2 selects
                        // ids 16 and 18.
                        int id = block << 3;
                        for (int bit = 0; bit < 8; bit++) {
                            if ((cur & (1 << bit)) != 0) {
                                int item = readPackedValue(1, id, 0);
                                // Entries whose packed value is below 5 are never shown; a value
                                // of exactly 5 is shown only when checkCondition passes, and
                                // higher values are shown either way, with state item − 5 when the
                                // condition fails.
                                if (item >= 5) {
                                    if (checkCondition(lookupSlotValue(id) & 0xff)) {
                                        currentScreen2.addEntry(count++, 0, id, getText(id));
                                    } else if (item > 5) {
                                        currentScreen2.addEntry(count++, item - 5, id, getText(id));
                                    }
                                }
                            }
                            // The id advances for every bit, set or not, so it stays aligned with
                            // the bit position.
                            id++;
                        }
                    }
                }
                break;
        }
    }
}
