/*
 * Reads an unsigned short count, a boolean that is read and then dropped, and count ints into a
 * table; any read failure returns null instead.
 */
import java.io.DataInputStream;

final class IntTable {
    final int[] values;

    private IntTable(int[] values, boolean ignored) { this.values = values; }

    static IntTable read(DataInputStream in) {
        try {
            int count = in.readUnsignedShort();
            boolean flag = in.readBoolean();
            int[] arr = new int[count];
            for (int i = 0; i < count; i++) arr[i] = in.readInt();
            return new IntTable(arr, flag);
        } catch (Exception e) {
            return null;
        }
    }
}
