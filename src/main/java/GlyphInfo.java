/*
 * Stores where one glyph sits in a source image: read takes x, y, signed byte offsets, width and
 * height from a stream, 10 bytes in order.
 */
import java.io.DataInputStream;

public final class GlyphInfo {

    final int index;
    final int x;
    final int y;
    final int offsetX;
    final int offsetY;
    final int srcWidth;
    final int srcHeight;

    private GlyphInfo(int index, int x, int y, int offsetX, int offsetY, int srcWidth, int srcHeight) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
    }

   
    static GlyphInfo read(int index, DataInputStream dis) {
        try {
            short x = dis.readShort();
            short y = dis.readShort();
            byte offsetX = dis.readByte();
            byte offsetY = dis.readByte();
            short srcWidth = dis.readShort();
            short srcHeight = dis.readShort();

            return new GlyphInfo(index, x, y, offsetX, offsetY, srcWidth, srcHeight);
        } catch (Exception exception) {
            return null;
        }
    }
}
