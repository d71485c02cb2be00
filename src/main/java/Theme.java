/** The same text-view and list rects as GameData, under the names initLookupTables re-applies them with. */
final class Theme {
    /**
     * The text-view rects are effect A's start, mid and end values. Each static final copy keeps
     * the value GameData held when Theme was first initialized, so later reassignments of GameData
     * fields do not reach these names.
     */
    static final long TEXT_PRIMARY = GameData.effectStartA;
    static final long TEXT_SECONDARY = GameData.effectMidA;
    static final long TEXT_TERTIARY = GameData.effectEndA;
    /**
     * Title takes only effect B's start and end.
     */
    static final long TITLE_PRIMARY = GameData.effectStartB;
    static final long TITLE_TERTIARY = GameData.effectEndB;
    /**
     * Info and dialog take all three values of effects C and D, and notice takes only effect E's
     * start.
     */
    static final long INFO_PRIMARY = GameData.effectStartC;
    static final long INFO_SECONDARY = GameData.effectMidC;
    static final long INFO_TERTIARY = GameData.effectEndC;
    static final long DIALOG_PRIMARY = GameData.effectStartD;
    static final long DIALOG_SECONDARY = GameData.effectMidD;
    static final long DIALOG_TERTIARY = GameData.effectEndD;
    static final long NOTICE_PRIMARY = GameData.effectStartE;
    /**
     * List rects come from slot group A, options from B and choice from C, each as start, mid and
     * end.
     */
    static final long LIST_PRIMARY = GameData.slotStartA;
    static final long LIST_SECONDARY = GameData.slotMidA;
    static final long LIST_TERTIARY = GameData.slotEndA;
    static final long OPTIONS_PRIMARY = GameData.slotStartB;
    static final long OPTIONS_SECONDARY = GameData.slotMidB;
    static final long OPTIONS_TERTIARY = GameData.slotEndB;
    static final long CHOICE_PRIMARY = GameData.slotStartC;
    static final long CHOICE_SECONDARY = GameData.slotMidC;
    static final long CHOICE_TERTIARY = GameData.slotEndC;
}
