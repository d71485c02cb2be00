/**
 * Builds a board from the flat static cellData table, making one Actor per 8-int record and
 * keeping it both in record order and by its tag. Unit, timer, score and rule entities from the
 * shared AppTHQDash.game are attached to the slots as children. The constructor stores the game
 * and allocates the slots, build fills them in, and release tears them down. The lookup methods,
 * applyAll and processPending read the arrays that build fills, so they must run after build and
 * before release. collectBetween and pathBetween turn rows of the static neighbors table into
 * SlotLists.
 */
final class Board {

    /**
     * Records of 8 ints per cell: tag, kind (0 means take it from the unit-count spec), world x,
     * world y, then four link parameters; its length divided by 8 sets the slot count at
     * construction.
     */
    static int cellData[];

    /**
     * Records of 3 ints: tag, then the two values lookupValue packs for that tag.
     */
    static int valueMap[];

    /**
     * Records of 3 ints (from tag, to tag, neighbors row); being empty, pathBetween finds no match
     * in it.
     */
    private static int pairTable[] = new int[0];

    /**
     * Records of 4 ints (tag, kind, symbolX, det) used by build when a cell's kind is 0; build
     * picks one table of this family by unit count, 2 through 6.
     */
    private static int groupTwoSpec[] = {
            34, 2, 8, 2,
            35, 2, 2, 2
    };

    private static int groupThreeSpec[] = {
            34, 2, 8, 2,
            35, 2, 2, 2,
            38, 2, 4, 2
    };

    private static int groupFourSpec[] = {
            29, 2, 9, 3,
            30, 2, 3, 3,
            34, 1, 0, -1,
            35, 1, 0, -1,
            36, 2, 12, 2,
            37, 2, 6, 2
    };

    private static int groupFiveSpec[] = {
            29, 2, 9, 3,
            30, 2, 3, 3,
            33, 2, 2, 1,
            34, 1, 0, -1,
            35, 1, 0, -1,
            36, 2, 12, 2,
            37, 2, 6, 2
    };

    private static int groupSixSpec[] = {
            29, 2, 9, 3,
            30, 2, 3, 3,
            32, 2, 8, 0,
            33, 2, 2, 1,
            34, 1, 0, -1,
            35, 1, 0, -1,
            36, 2, 12, 2,
            37, 2, 6, 2
    };

    static long longTable[];

    static final long longConstants[] = {
            AppTHQDash.packPair(-5, -14),
            AppTHQDash.packPair(5, -14),
            AppTHQDash.packPair(0, -12)
    };

    /**
     * Rows of slot tags indexed by board index, walked in order by collectBetween.
     */
    static int neighbors[][];

    static final byte stepTable[] = {
            -1, -1, -1,
            1, 0, 2, 1,
            0, 2, 1, 0,
            2, 0, 1, 3,
            0, 1, 3, 0,
            1, 3, 0, 1, 3
    };

    static final byte sortOrder[] = {3, 0, 1, 2};

    // indexMap[key] = slot index
    private static int indexMap[] = {
            34, 28, 28, 31, 32, 59, 27, 27, 27, 27, 59
    };

    private Actor slots[];
    private Actor slotsByIndex[];
    /**
     * Scratch copy of the current cell's four link parameters, overwritten for each cell in build.
     */
    private int slotParams[] = new int[4];

    /**
     * These group arrays are indexed by the cell's first link parameter; unlike groupSlotsSix,
     * build does not clear them, so entries from an earlier build remain unless overwritten.
     */
    private Actor groupSlotsThree[] = new Actor[3];
    private Actor groupSlotsFour[] = new Actor[4];
    /**
     * Unit slots by unit index, filled in cell order by kind-2 cells and read by processPending
     * and slotForEntry.
     */
    private Actor groupSlotsSix[] = new Actor[6];

    private Actor groupSlotsTwelve[] = new Actor[12];

    Board(GameLevel game) {
        // Publishes the game in shared static state, which build and the other methods read back
        // through AppTHQDash.game.
        AppTHQDash.game = game;
        slots = new Actor[cellData.length / 8];
        // Tags index this array directly, so every tag in cellData must be below 62.
        slotsByIndex = new Actor[62];

        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Actor();
        }
    }

    /**
     * Leaves slots null, so build, applyAll and slotCount cannot be called on this board
     * afterwards.
     */
    final void release() {
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    Actor slot = slots[i];
                    slot.linkIds = null;
                    slot.childOffsets = null;
                    if (slot.children != null) {
                        EntityList children = slot.children;
                        children.clear();
                        slot.children = null;
                    }
                    slots[i] = null;
                }
            }
            slots = null;
        }
    }

    final void build() {
        int unitCount = AppTHQDash.game.getUnitCount();
        int spec[] = null;

        switch (unitCount) {
            case 2:
                spec = groupTwoSpec;
                break;
            case 3:
                spec = groupThreeSpec;
                break;
            case 4:
                spec = groupFourSpec;
                break;
            case 5:
                spec = groupFiveSpec;
                break;
            case 6:
                spec = groupSixSpec;
                break;
            default:
                break;
        }

        int index;
        int count;
        int symbolX;
        int det;

        // Clears the tag lookup so that tags missing from this build resolve to null rather than
        // to a slot from an earlier build.
        for (index = 0; index < slotsByIndex.length; index++) {
            slotsByIndex[index] = null;
        }

        for (index = 0; index < groupSlotsSix.length; index++) {
            groupSlotsSix[index] = null;
        }

        count = 0;
        symbolX = 0;
        det = 0;

        for (index = 0; index < slots.length; index++) {
            int kind = cellValue(index, 0);
            int flags = cellValue(index, 1);
            int gx = cellValue(index, 2);
            int gy = cellValue(index, 3);

            for (int i = 0; i < 4; i++) {
                slotParams[i] = cellValue(index, 4 + i);
            }

            // For example, with 4 units a cell tagged 29 with kind 0 gets kind 2, symbolX 9 and
            // det 3; a tag missing from the spec gets -1 for each value.
            if (flags == 0) {
                flags = lookupField(kind, spec, 1);
                symbolX = lookupField(kind, spec, 2);
                det = lookupField(kind, spec, 3);
            }

            Actor slot = slots[index];
            slot.tag = kind;
            slot.kind = flags;
            slot.worldX = gx;
            slot.worldY = gy;

            for (int i = 0; i < 4; i++) {
                slot.linkIds[i] = slotParams[i];
            }

            slot.children.clear();
            // A later cell with the same tag replaces an earlier one in this lookup.
            slotsByIndex[kind] = slot;

            Entity child = null;

            switch (flags) {
                case 1:
                    if (kind == 27) {
                        ActionController con = AppTHQDash.game.getBoard();
                        con.attach(slot, true);
                        AppTHQDash.placeActionSlot(slot);
                    }
                    break;
                case 2:
                    // Units are handed out in cell order: the first kind-2 cell gets unit 0, the
                    // next unit 1, and each unit's index matches its slot in groupSlotsSix.
                    Cursor head = AppTHQDash.game.getUnit(count);
                    head.index = count;
                    head.symbolX = symbolX;
                    head.det = det;
                    child = head;
                    groupSlotsSix[count] = slot;
                    count++;
                    break;
                case 3:
                    child = AppTHQDash.game.getTimers();
                    break;
                case 4:
                    child = AppTHQDash.game.getScores();
                    break;
                case 5:
                    child = AppTHQDash.game.getRules();
                    break;
                case 9:
                    child = AppTHQDash.game.getTimers();
                    groupSlotsFour[slotParams[0]] = slot;
                    break;
                case 10:
                    groupSlotsTwelve[slotParams[0]] = slot;
                    break;
                case 11:
                    groupSlotsThree[slotParams[0]] = slot;
                    break;
                default:
                    break;
            }

            if (child != null) {
                // The child is added after the clear above, so a unit becomes child 0 of its slot,
                // which processPending relies on.
                slot.addChild(child);
            }
        }
    }

    private int cellValue(int cell, int field) {
        // Shifting by 3 multiplies by the 8-int record size; cell 2, field 3 reads entry 19.
        return cellData[(cell << 3) + field];
    }

    final long lookupValue(Actor actor) {
        int key = actor.tag;
        int table[] = valueMap;
        for (int i = 0; i < table.length; i += 3) {
            if (table[i] == key) {
                // Returns the first matching record's pair; a tag with no record gives 0.
                return AppTHQDash.packPair(table[i + 1], table[i + 2]);
            }
        }
        return 0;
    }

    /**
     * Scans 4-int records for the first one whose key matches and returns the value at the given
     * offset within it, or -1 when there is no match.
     */
    private static int lookupField(int key, int table[], int offset) {
        int len = table.length;
        for (int i = 0; i < len; i += 4) {
            if (table[i] == key) {
                return table[i + offset];
            }
        }
        return -1;
    }

    final Actor slotAt(int index) {
        return slotsByIndex[index];
    }

    final Actor slotByKey(int index) {
        // Maps a small key to a tag first; key 3 reads tag 31, and keys 1 and 2 both resolve to
        // tag 28.
        return slotsByIndex[indexMap[index]];
    }

    final Actor slotForEntry(Cursor entry) {
        return groupSlotsSix[entry.index];
    }

    final Actor twelveGroupSlot(int index) {
        return groupSlotsTwelve[index];
    }

    final Actor slot47() {
        return slotsByIndex[47];
    }

    final Actor slot27() {
        return slotsByIndex[27];
    }

    final Actor slot31() {
        return slotsByIndex[31];
    }

    final Actor slot28() {
        return slotsByIndex[28];
    }

    final int slotCount() {
        return slots.length;
    }

    final void applyAll() {
        boolean isTitle = AppTHQDash.drawingTitle;
        int total = slots.length;
        for (int n = 0; n < total; n++) {
            Actor slot = slots[n];
            switch (slot.kind) {
                case 0:
                case 3: // timers
                    AppTHQDash.applyBasicSlot(slot);
                    continue;
                case 4: // scores
                    continue;
                case 5: // rules
                    AppTHQDash.applyRulesSlot(slot);
                    continue;
                case 8:
                    AppTHQDash.applySpecialSlot(slot);
                    continue;
                case 11:
                    // Overlay slots are skipped while the title is being drawn.
                    if (!isTitle) {
                        AppTHQDash.applyOverlaySlot(slot);
                    }
                    continue;
                default:
                    break;
            }

            // default: build order by priority of children
            Actor node = slot;
            int childCount;
            EntityList children = node.children;
            if ((childCount = children.size) < 2) {
                // A slot with one child or none needs no sort; with none, the apply loop below
                // does nothing.
                node.childOffsets[0] = 0;
            } else {
                int i;
                for (i = 0; i < childCount; i++) {
                    node.childOffsets[i] = i;
                }
                for (i = 1; i < childCount; i++) {
                    for (int j = 0; j < childCount - i; j++) {
                        if (node.getValue(j) > node.getValue(j + 1)) {
                            int t = node.childOffsets[j];
                            node.childOffsets[j] = node.childOffsets[j + 1];
                            node.childOffsets[j + 1] = t;
                        }
                    }
                }
            }

            Actor n2 = slot;
            int childrenCount;
            EntityList children2 = n2.children;
            childrenCount = children2.size;
            for (int i = 0; i < childrenCount; i++) {
                int idx = n2.childOffsets[i];
                Entity child = n2.children.get(idx);
                child.apply(n2);
            }
        }
    }

    final void processPending() {
        int unitCount = AppTHQDash.game.getUnitCount();

        boolean flag = false;
        // Walks units from last to first; once any checkTarget returns true, the flag stays true
        // for every lower-indexed unit checked after it.
        for (int i = unitCount - 1; i >= 0; i--) {
            Actor slot = groupSlotsSix[i];
            // Assumes build has filled a slot for every unit below unitCount with its unit as
            // child 0.
            Cursor cursor = (Cursor) slot.getChild(0);
            boolean result = AppTHQDash.checkTarget(cursor, slot, flag);
            if (result) {
                flag = true;
            }
        }

        AppTHQDash.drawCursor();
    }

    final SlotList collectSlots(int groupId) {
        // With no bounds, the result is every slot in the row, in row order.
        return collectBetween(groupId, null, null);
    }

    static void refreshDisplay() {
        if (!AppTHQDash.drawingTitle) {
            AppTHQDash.game.getScores().apply(null);
        }
    }

    final SlotList pathBetween(Actor a, Actor b) {
        int v = a.tag;
        int w = b.tag;

        SlotList list = null;
        for (int i = 0; i < pairTable.length; i += 3) {
            if (pairTable[i] == v && pairTable[i + 1] == w) {
                list = collectBetween(pairTable[i + 2], null, null);
                break;
            }
        }

        if (list == null) {
            // When no pair record matches, the path is just the destination slot.
            return new SlotList(b);
        }
        return list;
    }

    final SlotList collectBetween(int boardIndex, Actor from, Actor to) {
        // With no start slot, collection begins at the first entry; otherwise it begins after the
        // start slot, which is left out.
        boolean started = from == null;
        SlotList list = new SlotList();

        int len = neighbors[boardIndex].length;
        for (int i = 0; i < len; i++) {
            int slotIdx = neighbors[boardIndex][i];
            Actor slot = slotsByIndex[slotIdx];

            if (started) {
                list.add(slot);
            } else if (slot == from) {
                started = true;
            }

            // The end slot is included when collection has begun, and the walk stops there. For
            // example, for row {3, 5, 9, 12} with from the slot tagged 5 and to the slot tagged 9,
            // the list holds only the slot tagged 9.
            if (slot == to) {
                break;
            }
        }

        // If nothing was collected, for instance when the start slot was not in the row, the list
        // falls back to the end slot alone.
        if (list.size == 0 && to != null) {
            list.add(to);
        }

        return list;
    }
}
