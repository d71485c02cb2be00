/*
 * Runs a MIDlet's per-frame housekeeping: it persists small settings records, maps held keys and
 * key codes onto seventeen logical actions, and drains a queue of packed commands that bind tile
 * grids to two playback channels. flushCommands is the frame step: under lock it resolves, applies
 * and compacts the command queue and clears per-frame edge flags, then it runs screen-driven
 * commands, polls the active screen and drops input bits released during the frame. queueAt,
 * sendAll and sendEnd only enqueue through pushSlot, so their effect arrives at the next
 * flushCommands call. loadSettings and saveSettings share recordBuffer and must agree on its byte
 * layout.
 */
import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQDash extends MIDlet implements Runnable
{

    static AppTHQDash instance;
    /**
     * Guards the command queue, the channel array and buttonEdge during flushCommands; other code
     * that touches them is expected to hold the same monitor.
     */
    public static final Object lock = new Object();
    /**
     * Advanced once per flushCommands call through updateElapsed, before the countdown check.
     */
    private static final Stopwatch clock;
    private static int screenId;
    private static int countdown;
    private static int actionCooldown;
    /**
     * Set in flushCommands once frameCounter reaches 1, so the top-byte command of the screen's
     * first packed value runs a single time; nothing shown here resets it.
     */
    private static boolean needsRedraw;
    private static int frameCounter;
    private static ScrollText currentScreen;
    private static ItemList currentScreen2;
    private static boolean dirty;
    /**
     * One-shot guard like dirty, for starting the worker named in the screen's second packed
     * value.
     */
    private static boolean flagB;
    /**
     * Scratch buffer shared by loadSettings and saveSettings; a settings record is read into it
     * and built in it, always as record 1 of its store.
     */
    protected static final byte recordBuffer[];
    private static DataInputStream audioStream;
    private static byte currentMask[];
    private static byte dataBytes[];
    private static int excludedIds[];
    private static boolean flagQ;
    private static boolean flagS;
    private static IntTable layers[];
    private static SpriteFrame effects[];
    private static byte buffer[];
    private static long actionBits;
    /**
     * Like actionReleased, zeroed at the end of every flushCommands call.
     */
    private static long actionSeen;
    /**
     * Bits released during the frame; flushCommands removes them from actionBits only at the end,
     * so a press and release inside one frame is still seen for that frame.
     */
    private static long actionReleased;
    private static byte keyBits[];
    private static byte keyData[];
    /**
     * Per-key mask of bits removed from keyBits at the end of each frame; all 64 entries are
     * cleared with it.
     */
    private static byte changeMask[];
    private static final TextCursor codec;
    private static final FontBase fonts[];
    private static FontBase activeFont;
    private static byte glyphData[];
    private static int languageIndex;
    static String message;
    /**
     * Command queue of packed ints, valid up to queueSize; a zero entry marks a consumed command
     * and is squeezed out during compaction.
     */
    private static final int charOffsets[];
    private static int queueSize;
    private static TileGrid cells[];
    /**
     * The two playback channels scanned by flushCommands; a null entry is skipped everywhere.
     */
    private static Channel layers2[];
    private static boolean actorFlags[];
    private static boolean buttonReleased;
    /**
     * Indexed by slot number; slot 1 is the sound setting that loadSettings and saveSettings store
     * as one byte.
     */
    private static int buttonHeld[];
    /**
     * Set by setSlot when a slot value changes and cleared for slots 0 to 2 inside the lock at
     * every flushCommands call, so each change is visible for exactly one frame.
     */
    private static boolean buttonEdge[];
    /**
     * Grid number last bound to each slot, or -1 for none; compared and updated while type-2
     * commands are resolved.
     */
    private static int slotGrids[];
    private static int frameSkip;
    private static int boundMaxY;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static int dragY;
    private static boolean autoAdvance;
    private static boolean cheatsEnabled;
    private static boolean ctrlHeld;
    private static int offsetX;
    private static int frameCounter3;
    private static int spriteX[];
    private static int queueA[];
    private static int queueB[];
    private static int channelIds[];
    private static boolean autoFire;
    static boolean debugMode2;
    private static String gameTitle;
    private static String defaultText;
    private static boolean bossDefeated;

    /**
     * Restores the settings stored under "dash" plus key. A missing store, an empty store or any
     * exception hands the key to instance.handleCommand, so every failure ends in the same
     * fallback. Only record 1 is read; keys other than "la" and "gd" read the record but change
     * nothing.
     */
    private static void loadSettings(String key)
    {
        String storeName = (new StringBuffer()).append("dash").append(key).toString();
        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, false)) == null)
            {
                instance.handleCommand(key);
                return;
            }
            if (store.getNumRecords() == 0)
            {
                instance.handleCommand(key);
                return;
            }
            store.getRecord(1, recordBuffer, 0);
            int off = 0;
            if (key.equals("la"))
            {
                off = 0;
                // The language index is a single signed byte, so stored values above 127 come back
                // negative.
                languageIndex = recordBuffer[off++];
            }
            else
            if (key.equals("gd"))
            {
                off = 0;
                // The gd layout is: byte 0 ctrlHeld, byte 1 unused on load, byte 2 sound flag,
                // byte 3 flagH, bytes 4-7 offsetX, 8-11 frameCounter3, byte 12 flagI, 13-16 dragY,
                // then the table from byte 17.
                ctrlHeld = readBoolean(recordBuffer, off++);
                // byte 1 holds actorFlags[1]; it is written but not read back
                off++;
                byte soundFlag = recordBuffer[off++];
                // A stored zero is raised to 1 whenever isAnySoundFlagSet reports true, so a saved
                // sound flag of 0 cannot switch sound off in that case; any other stored value is
                // kept.
                if (isAnySoundFlagSet() && soundFlag == 0)
                {
                    soundFlag = 1;
                }
                // Going through setSlot rather than assigning buttonHeld[1] raises buttonEdge[1]
                // when the value differs, so the change reaches the next frame.
                setSlot(soundFlag);
                flagH = readBoolean(recordBuffer, off++);
                // Each readInt is followed by a 4-byte advance, so the offsets must match what
                // writeInt produced in saveSettings.
                offsetX = readInt(recordBuffer, off);
                off += 4;
                frameCounter3 = readInt(recordBuffer, off);
                off += 4;
                flagI = readBoolean(recordBuffer, off++);
                dragY = readInt(recordBuffer, off);
                off += 4;
                // The table is decoded from byte 17 to the end of whatever the record holds; its
                // length is decodeTable's concern.
                decodeTable(recordBuffer, off);
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            instance.handleCommand(key);
        }
    }

    /**
     * Serialises the settings for key into recordBuffer and writes them as record 1 of store
     * "dash" plus key, creating the store if needed. Every exception is swallowed, so a failed
     * save leaves the earlier record untouched and reports nothing. An unrecognised key leaves off
     * at 0 and writes an empty record.
     */
    private static void saveSettings(String key)
    {
        String storeName = (new StringBuffer()).append("dash").append(key).toString();
        try
        {
            int off = 0;
            if (key.equals("la"))
            {
                off = 0;
                recordBuffer[off++] = (byte) languageIndex;
            }
            else
            if (key.equals("gd"))
            {
                off = 0;
                off = writeBoolean(recordBuffer, off, ctrlHeld);
                // Byte 1 is written here but skipped by loadSettings, so actorFlags[1] is saved
                // without being restored.
                off = writeBoolean(recordBuffer, off, actorFlags[1]);
                // buttonHeld[1] is narrowed to a byte; values outside -128..127 wrap before
                // storage.
                byte soundFlag = (byte) buttonHeld[1];
                recordBuffer[off++] = (byte) soundFlag;
                off = writeBoolean(recordBuffer, off, flagH);
                off = writeInt(recordBuffer, off, offsetX);
                off = writeInt(recordBuffer, off, frameCounter3);
                off = writeBoolean(recordBuffer, off, flagI);
                off = writeInt(recordBuffer, off, dragY);
                // encodeTable returns the offset after its data, which becomes the record length;
                // with the fixed fields taking 17 bytes, the record is 17 bytes plus the table.
                off = encodeTable(recordBuffer, off);
                // Cleared only after the gd fields are in the buffer, before the store is actually
                // written.
                flagG = false;
            }
            int len = off;
            RecordStore store;
            // An empty store gets record 1 added; otherwise record 1 is overwritten, so each store
            // keeps a single record.
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0)
            {
                store.addRecord(recordBuffer, 0, len);
            }
            else
            {
                store.setRecord(1, recordBuffer, 0, len);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) { }
    }

    /**
     * Tells whether logical action 0..16 is held. Actions 0-4 accept either an action bit or a key
     * bit under the same code; actions 5-14 test the key codes of characters '0' to '9', 15 tests
     * '*' and 16 tests '#'. Any other number returns false.
     */
    private static boolean isActionHeld(int action)
    {
        switch (action)
        {
            case 0: // '\0'
                return isActionPressed(1) || isKeyHeld(1);

            case 1: // '\001'
                return isActionPressed(6) || isKeyHeld(6);

            case 2: // '\002'
                return isActionPressed(2) || isKeyHeld(2);

            case 3: // '\003'
                return isActionPressed(5) || isKeyHeld(5);

            case 4: // '\004'
                return isActionPressed(8) || isKeyHeld(8);

            case 5: // '\005'
                return isKeyHeld(48);

            case 6: // '\006'
                return isKeyHeld(49);

            case 7: // '\007'
                return isKeyHeld(50);

            case 8: // '\b'
                return isKeyHeld(51);

            case 9: // '\t'
                return isKeyHeld(52);

            case 10: // '\n'
                return isKeyHeld(53);

            case 11: // '\013'
                return isKeyHeld(54);

            case 12: // '\f'
                return isKeyHeld(55);

            case 13: // '\r'
                return isKeyHeld(56);

            case 14: // '\016'
                return isKeyHeld(57);

            case 15: // '\017'
                return isKeyHeld(42);

            case 16: // '\020'
                return isKeyHeld(35);
        }
        return false;
    }

    /**
     * Same action table as isActionHeld, tested against a single key code instead of held state.
     * For actions 0-4 the code matches either directly or after mapKeyToAction, so code 8 or any
     * key that maps to 8 counts as action 4. Example: action 10 matches only code 53, the
     * character '5'.
     */
    private static boolean isActionMatch(int i, int i1)
    {
        switch (i)
        {
            case 0: // '\0'
                return 1 == mapKeyToAction(i1) || 1 == i1;

            case 1: // '\001'
                return 6 == mapKeyToAction(i1) || 6 == i1;

            case 2: // '\002'
                return 2 == mapKeyToAction(i1) || 2 == i1;

            case 3: // '\003'
                return 5 == mapKeyToAction(i1) || 5 == i1;

            case 4: // '\004'
                return 8 == mapKeyToAction(i1) || 8 == i1;

            case 5: // '\005'
                return 48 == i1;

            case 6: // '\006'
                return 49 == i1;

            case 7: // '\007'
                return 50 == i1;

            case 8: // '\b'
                return 51 == i1;

            case 9: // '\t'
                return 52 == i1;

            case 10: // '\n'
                return 53 == i1;

            case 11: // '\013'
                return 54 == i1;

            case 12: // '\f'
                return 55 == i1;

            case 13: // '\r'
                return 56 == i1;

            case 14: // '\016'
                return 57 == i1;

            case 15: // '\017'
                return 42 == i1;

            case 16: // '\020'
                return 35 == i1;
        }
        return false;
    }

    /**
     * Clears the held bits that isActionHeld reads for the action, so it stops reporting as held
     * until set again. It always returns false; unknown actions clear nothing.
     */
    private static boolean pressAction(int action)
    {
        switch (action)
        {
            case 0: // '\0'
                clearActionBit(1);
                clearKeyBit(1);
                break;

            case 1: // '\001'
                clearActionBit(6);
                clearKeyBit(6);
                break;

            case 2: // '\002'
                clearActionBit(2);
                clearKeyBit(2);
                break;

            case 3: // '\003'
                clearActionBit(5);
                clearKeyBit(5);
                break;

            case 4: // '\004'
                clearActionBit(8);
                clearKeyBit(8);
                break;

            case 5: // '\005'
                clearKeyBit(48);
                break;

            case 6: // '\006'
                clearKeyBit(49);
                break;

            case 7: // '\007'
                clearKeyBit(50);
                break;

            case 8: // '\b'
                clearKeyBit(51);
                break;

            case 9: // '\t'
                clearKeyBit(52);
                break;

            case 10: // '\n'
                clearKeyBit(53);
                break;

            case 11: // '\013'
                clearKeyBit(54);
                break;

            case 12: // '\f'
                clearKeyBit(55);
                break;

            case 13: // '\r'
                clearKeyBit(56);
                break;

            case 14: // '\016'
                clearKeyBit(57);
                break;

            case 15: // '\017'
                clearKeyBit(42);
                break;

            case 16: // '\020'
                clearKeyBit(35);
                break;
        }
        return false;
    }

    /**
     * Packs the held state of an action group into bits. Groups 0 and 2 build the same mask: bit 1
     * for action 0 or key '2', bit 2 for action 3 or key '6', bit 4 for action 1 or key '8', bit 8
     * for action 2 or key '4'. Groups 1 and 3 give bit 1 for action 4 or key '5'. Example: action
     * 0 with key '6' held in group 0 gives 1|2 = 3. Other groups give 0.
     */
    static int buildKeyMask(int i)
    {
        switch (i)
        {
            case 0: // '\0'
                return (isActionHeld(0) ? 1 : 0) | (isActionHeld(7) ? 1 : 0) | (isActionHeld(1) ? 4 : 0) | (isActionHeld(13) ? 4 : 0) | (isActionHeld(2) ? 8 : 0) | (isActionHeld(9) ? 8 : 0) | (isActionHeld(3) ? 2 : 0) | (isActionHeld(11) ? 2 : 0);

            case 1: // '\001'
                return (isActionHeld(4) ? 1 : 0) | (isActionHeld(10) ? 1 : 0);

            case 2: // '\002'
                return (isActionHeld(2) ? 8 : 0) | (isActionHeld(9) ? 8 : 0) | (isActionHeld(0) ? 1 : 0) | (isActionHeld(7) ? 1 : 0) | (isActionHeld(3) ? 2 : 0) | (isActionHeld(11) ? 2 : 0) | (isActionHeld(1) ? 4 : 0) | (isActionHeld(13) ? 4 : 0);

            case 3: // '\003'
                return (isActionHeld(4) ? 1 : 0) | (isActionHeld(10) ? 1 : 0);
        }
        return 0;
    }

    // Only the fire actions are checked; the first argument is not used.
    private static int keyMaskFor(int i, int key)
    {
        return (isActionMatch(4, key) ? 1 : 0) | (isActionMatch(10, key) ? 1 : 0);
    }

    /**
     * Clears exactly the actions that buildKeyMask reads for the same group, so after a call the
     * group's mask is 0 until keys are pressed again.
     */
    static void releaseKeys(int i)
    {
        switch (i)
        {
            case 0: // '\0'
                pressAction(0);
                pressAction(7);
                pressAction(1);
                pressAction(13);
                pressAction(2);
                pressAction(9);
                pressAction(3);
                pressAction(11);
                return;

            case 1: // '\001'
                pressAction(4);
                pressAction(10);
                return;

            case 2: // '\002'
                pressAction(2);
                pressAction(9);
                pressAction(0);
                pressAction(7);
                pressAction(3);
                pressAction(11);
                pressAction(1);
                pressAction(13);
                return;

            case 3: // '\003'
                pressAction(4);
                pressAction(10);
                break;
        }
    }

    /**
     * Performs one frame: queue work and channel polling under lock, then screen commands, screen
     * input and clearing of per-frame input state.
     */
    private static void flushCommands()
    {
        synchronized (lock)
        {
            // Counted on every call, whether or not the queue holds anything.
            frameSkip++;
            if (queueSize != 0)
            {
                // a queued command holds its type in bits 28-31, its grid in bits 22-27,
                // a value in bits 15-21 and a payload in bits 0-14
                for (int i = queueSize - 1; i >= 0; i--)
                {
                    // The grid field 63 is read as -1 for the clearSlots calls in this pass, so
                    // sendAll and sendEnd, which pass 63, address every grid here.
                    int i4;
                    if ((i4 = (charOffsets[i] & 0xfc00000) >> 22) == 63)
                    {
                        i4 = -1;
                    }
                    // The shift is arithmetic, so types 8 to 15 come out negative and fall to
                    // default, as does any type not listed.
                    switch ((charOffsets[i] & 0xf0000000) >> 28)
                    {
                        default:
                            break;

                        case 2: // '\002'
                            clearSlots(i, 2, i4);
                            break;

                        case 5: // '\005'
                            clearSlots(i, 2, -1);
                            clearSlots(i, 5, i4);
                            break;

                        case 7: // '\007'
                            clearSlots(i, -1, -1);
                            break;
                    }
                }

                int count = queueSize;
                for (int j1 = 0; j1 < count; j1++)
                {
                    switch ((charOffsets[j1] & 0xf0000000) >> 28)
                    {
                        case 2: // '\002'
                        {
                            int u = charOffsets[j1];
                            int j = (u & 0xfc00000) >> 22;
                            int l = (u & 0x3f8000) >> 15;
                            int j2 = u & 0x7fff;
                            int i5;
                            // The slot is the type minus one, so a type-2 command works on slot 1
                            // of buttonHeld, actorFlags and slotGrids.
                            int l2 = (i5 = (u & 0xf0000000) >> 28) - 1;
                            boolean flag;
handled:
                            {
                                if (cells[j] == null)
                                {
                                    flag = true;
                                    break handled;
                                }
search:
                                {
                                    if (i5 != 1)
                                    {
                                        // A grid not bound to slot 1 or 2 is moved to the new
                                        // value on the first channel whose isReady(true) holds and
                                        // whose grid has that column number, and is then recorded
                                        // as slot 1's grid; without such a channel the command
                                        // falls through to the placement logic below.
                                        if (j != slotGrids[1] && j != slotGrids[2])
                                        {
                                            for (int k = 0; k < 2; k++)
                                            {
                                                if (layers2[k] != null && layers2[k].isReady(true) && layers2[k].getGrid().columns == j)
                                                {
                                                    findChannel(j).moveTo(l);
                                                    slotGrids[l2] = j;
                                                    flag = true;
                                                    break handled;
                                                }
                                            }
                                            break search;
                                        }
                                        // A grid already bound to slot 1 or 2 is only moved while
                                        // buttonReleased is false; if findChannel finds no channel
                                        // for it, or buttonReleased is true, the command stays
                                        // queued.
                                        if (!buttonReleased)
                                        {
                                            Channel channel;
                                            if ((channel = findChannel(j)) != null)
                                            {
                                                channel.moveTo(l);
                                                flag = true;
                                                break handled;
                                            }
                                            flag = false;
                                            break handled;
                                        }
                                        flag = false;
                                        break handled;
                                    }
                                    if (buttonReleased)
                                    {
                                        flag = true;
                                        break handled;
                                    }
                                }
                                // Placement needs buttonReleased false, actorFlags set for the
                                // slot and a nonzero buttonHeld value; otherwise the else branch
                                // below decides.
                                if (!buttonReleased && (actorFlags[l2] && buttonHeld[l2] != 0))
                                {
                                    // If the slot's bound channel has progressed past the new
                                    // grid's tileHeight, the command is finished without placing
                                    // anything.
                                    if (l2 != 0 && slotGrids[l2] != -1 && findChannel(slotGrids[l2]).getProgress() > cells[j].tileHeight)
                                    {
                                        flag = true;
                                    }
                                    else
                                    {
                                        Channel channel1 = null;
                                        for (int k = 0; k < 2; k++)
                                        {
                                            Channel channel2;
                                            // A channel for which isReady(true) is false and which
                                            // already holds this grid decides the result through
                                            // canPlace alone; such channels holding other grids
                                            // are remembered, the last one seen winning.
                                            if ((channel2 = layers2[k]) != null && !channel2.isReady(true))
                                            {
                                                if (channel2.getGrid() == cells[j])
                                                {
                                                    if (channel2.canPlace(j2, l))
                                                    {
                                                        if (l2 != 0)
                                                        {
                                                            slotGrids[l2] = j;
                                                        }
                                                        flag = true;
                                                        break handled;
                                                    }
                                                    flag = false;
                                                    break handled;
                                                }
                                                channel1 = channel2;
                                            }
                                        }
                                        if (channel1 == null)
                                        {
                                            // take over the ready channel with the lowest progress that may be replaced
                                            int j3 = j;
                                            TileGrid tilegrid = cells[j3];
                                            int k2 = tilegrid.tileHeight;
                                            int l3 = tilegrid.tileWidth;
                                            int k4 = -1;
                                            int j5 = 0x7fffffff;
                                            for (int k5 = 0; k5 < 2; k5++)
                                            {
                                                if (layers2[k5] != null && layers2[k5].isReady(true))
                                                {
                                                    int l5 = layers2[k5].getProgress();
                                                    int width = layers2[k5].getGrid().tileWidth;
                                                    // A candidate with tileWidth 0 wins ties with the
                                                    // best so far and may equal tileHeight; if the new
                                                    // grid's tileWidth is 0 both comparisons are strict;
                                                    // otherwise progress may equal tileHeight but must
                                                    // beat the best strictly. A candidate on the same
                                                    // column number is allowed only if its grid has
                                                    // flipY. Example: progress 3 and 5, tileHeight 4,
                                                    // both widths nonzero: channel with 3 is chosen.
                                                    if ((width == 0 && l5 <= k2 && l5 <= j5 || width != 0 && l3 == 0 && l5 < k2 && l5 < j5 || width != 0 && l3 != 0 && l5 <= k2 && l5 < j5) && (layers2[k5].getGrid().columns != j3 || layers2[k5].getGrid().flipY))
                                                    {
                                                        k4 = k5;
                                                        j5 = l5;
                                                    }
                                                }
                                            }

                                            if (k4 != -1)
                                            {
                                                boolean flipX = layers2[k4].getGrid().flipX;
                                                int j6 = layers2[k4].getGrid().columns;
                                                int l4 = layers2[k4].getGrid().tileWidth;
                                                int k6 = layers2[k4].getFrame();
                                                // Stops whatever is on the channel being taken over,
                                                // using a packed type of the old grid's tileWidth
                                                // plus 4 on the old column number.
                                                stopChannelsForSlot(packSlot(l4 + 4, j6, 0, 0));
                                                // A flipX grid replaced by one of a different
                                                // tileWidth is pushed back at its current frame as
                                                // type tileWidth plus 1, unless the queue already
                                                // holds a type-7 command or one for that grid with
                                                // type tileWidth plus 4 or plus 1.
                                                if (flipX && l4 != l3)
                                                {
                                                    boolean requeue = true;
                                                    for (int i6 = 0; i6 < queueSize; i6++)
                                                    {
                                                        int l6 = (charOffsets[i6] & 0xf0000000) >> 28;
                                                        int i7 = (charOffsets[i6] & 0xfc00000) >> 22;
                                                        if (l6 == 7 || l6 == l4 + 4 && (i7 == -1 || i7 == j6) || l6 == l4 + 1 && i7 == j6)
                                                        {
                                                            requeue = false;
                                                            break;
                                                        }
                                                    }

                                                    if (requeue)
                                                    {
                                                        pushSlot(l4 + 1, j6, k6, 0);
                                                    }
                                                }
                                                channel1 = layers2[k4];
                                            }
                                        }
                                        if (channel1 != null)
                                        {
                                            // The chosen channel is given the new grid before
                                            // canPlace is asked, so the grid stays attached even
                                            // when placement fails and the command waits.
                                            channel1.attach(cells[j]);
                                            if (channel1.canPlace(j2, l))
                                            {
                                                if (l2 != 0)
                                                {
                                                    slotGrids[l2] = j;
                                                }
                                                flag = true;
                                            }
                                            else
                                            {
                                                flag = false;
                                            }
                                        }
                                        else
                                        {
                                            flag = false;
                                        }
                                    }
                                }
                                else
                                {
                                    // When the slot is disabled or buttonReleased is set, the
                                    // command is dropped at once unless its grid has flipX, in
                                    // which case it waits in the queue.
                                    flag = !cells[j].flipX;
                                }
                            }
                            if (flag)
                            {
                                charOffsets[j1] = 0;
                            }
                            break;
                        }

                        case 5: // '\005'
                            // The whole packed entry goes to stopChannelsForSlot, so its grid and
                            // payload reach it unchanged.
                            stopChannelsForSlot(charOffsets[j1]);
                            charOffsets[j1] = 0;
                            break;

                        case 7: // '\007'
                            stopAllChannels();
                            charOffsets[j1] = 0;
                            break;

                        default:
                            break;
                    }
                }

                // Compacts the queue in place, keeping order and recounting queueSize. Example:
                // entries A, 0, B become A, B with queueSize 2; j1 is stepped back after each
                // shift so the entry moved into the gap is checked too.
                int i = queueSize;
                queueSize = 0;
                for (int j1 = 0; j1 < i; j1++)
                {
                    if (charOffsets[j1] == 0)
                    {
                        for (int i1 = j1 + 1; i1 < i; i1++)
                        {
                            charOffsets[i1 - 1] = charOffsets[i1];
                        }

                        charOffsets[i - 1] = 0;
                        i--;
                        j1--;
                    }
                    else
                    {
                        queueSize++;
                    }
                }

            }
            // Each channel's isReady(true) is called once per frame with its result discarded,
            // including when the queue was empty.
            for (int i = 0; i < 2; i++)
            {
                Channel channel3;
                if ((channel3 = layers2[i]) != null)
                {
                    channel3.isReady(true);
                }
            }

            // Clears every slot's change flag, so a change made by setSlot is seen during one
            // frame only.
            for (int i = 0; i < 3; i++)
            {
                buttonEdge[i] = false;
            }

        }
        clock.updateElapsed();
        // Action 75 is processed on every frame while actionCooldown is at least countdown;
        // nothing here changes either value.
        if (actionCooldown >= countdown)
        {
            processAction(75);
        }
        int k1;
        // The screen's first packed value holds a per-frame command in its low byte and a one-time
        // command in its top byte; the unsigned shift keeps that top byte in 0..255.
        k1 = readPackedValue(0, screenId, 0);
        runCommand(k1 & 0xff);
        if (frameCounter >= 1)
        {
            if (!dirty)
            {
                dirty = true;
                runCommand(k1 >>> 24);
            }
            if (!flagB)
            {
                flagB = true;
                int l;
                // A second-byte value of 255 means no worker is started; the flagB guard is set
                // first either way, so the check happens only once.
                if ((l = readPackedValue(0, screenId, 1) >> 8 & 0xff) != 255)
                {
                    startWorker(l);
                }
            }
        }
        int l1;
        // Only a low byte of 3 in the screen's third packed value starts loading, with the key
        // bytes chosen by its second byte.
        if (((l1 = readPackedValue(0, screenId, 2)) & 0xff) == 3)
        {
            byte abyte0[] = readKeyBytes(l1 >> 8 & 0xff);
            switch (screenId)
            {
                default:
                    break;

                // Screen 46 always adds mask 26, and screen 45 adds mask 10 only until
                // bossDefeated is set.
                case 46: // '.'
                    abyte0 = orMaskWith(abyte0, 26);
                    break;

                case 45: // '-'
                    if (!bossDefeated)
                    {
                        abyte0 = orMaskWith(abyte0, 10);
                    }
                    break;
            }
            int ai[] = null;
            // A garbage collection is requested only when updateLoading returns true and the bytes
            // also pass andMaskWith with mask 5.
            if (updateLoading(abyte0, ai, false) && andMaskWith(5, abyte0))
            {
                System.gc();
            }
        }
        if (currentScreen != null)
        {
            // The first screen acts before input is polled, while the second polls first and
            // scrolls afterwards, so each sees input from a different point in the frame.
            currentScreen.handleAction();
            pollInput();
        }
        if (currentScreen2 != null)
        {
            pollInput();
            currentScreen2.autoScrollStep();
        }
        actionBits &= ~actionReleased;
        actionReleased = 0L;
        actionSeen = 0L;
        // Walks all 64 key entries from 63 down to 0, removing bits flagged in changeMask and
        // zeroing the per-frame key data.
        for (int j2 = 64; --j2 >= 0;)
        {
            keyBits[j2] &= ~changeMask[j2];
            changeMask[j2] = 0;
            keyData[j2] = 0;
        }
    }

    /**
     * Only grids that exist and have tileWidth 1 are queued, as a type-2 command with value 100
     * and payload k; any other grid index queues nothing.
     */
    private static void queueAt(int i, int j, int k)
    {
        if (cells[i] != null && cells[i].tileWidth == 1)
        {
            pushSlot(2, i, 100, k);
        }
    }

    private static void sendAll(int i)
    {
        // Queues a type-5 command for grid 63, which the first queue pass treats as every grid.
        pushSlot(5, 63, 0, i);
    }

    private static void sendEnd()
    {
        // Queues a type-7 command, which flushCommands handles by stopping every channel.
        pushSlot(7, 63, 0, 0);
    }

    /**
     * Writes slot 1 and raises its edge flag only on a real change; repeating the current value
     * leaves buttonEdge[1] alone. The argument is not range-checked.
     */
    private static void setSlot(int i)
    {
        if (buttonHeld[1] != i)
        {
            buttonHeld[1] = i;
            buttonEdge[1] = true;
        }
    }

}
