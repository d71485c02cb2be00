/*
 * Describes one frame as a region of a shared image. read takes five signed shorts, an index into
 * the given image array and then x, y, width and height, and returns null if any read or the
 * lookup fails.
 */
import java.io.DataInputStream;

public final class SpriteFrame {
    final int offsetX;
    final int width;
    final GlyphInfo image;
    final int height;
    final int offsetY;

    private SpriteFrame(GlyphInfo info, int offsetX, int offsetY, int width, int height) {
        this.image = info;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }

    static SpriteFrame read(DataInputStream in, GlyphInfo[] imgs) {
        try {
            int idx = in.readShort();
            int x = in.readShort();
            int y = in.readShort();
            int w = in.readShort();
            int h = in.readShort();
            return new SpriteFrame(imgs[idx], x, y, w, h);
        } catch (Exception e) {
            return null;
        }
    }
}
