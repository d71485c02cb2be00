/** Offsets (x in the high int, y in the low int) of the up to three squad members or markers drawn on a map cell. */
final class Formation {
    static final long[] offsets = {
        AppTHQDash.packLong(-8, -4),
        AppTHQDash.packLong(8, -4),
        AppTHQDash.packLong(0, 6),
    };
}
