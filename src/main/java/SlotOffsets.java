/** Unit offsets (x in the high int, y in the low int) around an open building: rows up, right, down, left; slots 0-1 behind the base, 2 in front. */
final class SlotOffsets {
    static final long[] offsets = {
        AppTHQDash.packLong(-12, -8), AppTHQDash.packLong(12, -8), AppTHQDash.packLong(0, 10),
        AppTHQDash.packLong(8, -8), AppTHQDash.packLong(20, -2), AppTHQDash.packLong(14, 10),
        AppTHQDash.packLong(-14, -6), AppTHQDash.packLong(14, -6), AppTHQDash.packLong(0, 12),
        AppTHQDash.packLong(-8, -8), AppTHQDash.packLong(-20, -2), AppTHQDash.packLong(-14, 10),
    };
}
