/*
 * Immutable record of one placed sprite frame read from a data stream: a frame index resolved
 * against the given array, an x and y position, a frame number and a visibility flag.
 */
import java.io.DataInputStream;

public final class StreamEntry {
    final SpriteFrame source;
    final int posX;
    final int posY;
    final int frame;
    final boolean visible;

    private StreamEntry(SpriteFrame source, int posX, int posY, int frame, boolean visible) {
        this.source = source;
        this.posX = posX;
        this.posY = posY;
        this.frame = frame;
        this.visible = visible;
    }

    /**
     * Reads eight bytes; a short stream or an index outside frames makes it return null.
     */
    static StreamEntry read(DataInputStream stream, SpriteFrame[] frames) {
        try {
            short frameIndex = stream.readShort();
            short x = stream.readShort();
            short y = stream.readShort();
            byte frame = stream.readByte();
            boolean visible = stream.readBoolean();
            return new StreamEntry(frames[frameIndex], x, y, frame, visible);
        }
        catch(Exception exception) {
            return null;
        }
    }
}
