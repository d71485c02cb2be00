import java.io.DataInputStream;

/**
 * A drawable from /outfits: a list of frames, each a run of parts (StreamEntry: a SpriteFrame
 * region placed at an offset with a drawRegion transform). Fonts use one frame per glyph, other
 * sprites one frame per pose or corner piece.
 */
final class Sprite {
    int width;
    int height;
    StreamEntry[] parts;
    private boolean hidden;
    private int[] frameStart;

    /**
     * Record layout, all big-endian: s16 width, s16 height, bool hidden, s16 frame count F, then
     * F times (s16 part count P, P StreamEntry records of s16 frame index, s16 x, s16 y,
     * s8 transform, bool). Any read failure returns null.
     */
    static Sprite read(DataInputStream in, SpriteFrame[] frames) {
        try {
            Sprite sprite = new Sprite();
            sprite.width = in.readShort();
            sprite.height = in.readShort();
            sprite.hidden = in.readBoolean();
            int frameCount = in.readShort();
            sprite.frameStart = new int[frameCount + 1];
            StreamEntry[] parts = new StreamEntry[0];
            for (int f = 0; f < frameCount; f++) {
                int count = in.readShort();
                StreamEntry[] grown = new StreamEntry[parts.length + count];
                System.arraycopy(parts, 0, grown, 0, parts.length);
                for (int k = 0; k < count; k++) {
                    grown[parts.length + k] = StreamEntry.read(in, frames);
                }
                parts = grown;
                sprite.frameStart[f + 1] = parts.length;
            }
            sprite.parts = parts;
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when every image its parts cut from is loaded, so the sprite can be drawn.
     */
    final boolean isActive() {
        for (int k = 0; k < parts.length; k++) {
            if (AppTHQDash.images[parts[k].source.image.index] == null) return false;
        }
        return true;
    }

    /**
     * A hidden sprite is never asked for by the image loader, so its images are not kept for it.
     */
    final boolean isHidden() {
        return hidden;
    }

    /**
     * Draws the parts of one frame with the sprite's origin at x, y. Animation frames count on
     * with the ticks, so the index wraps at the frame count; a negative frame draws nothing.
     */
    final void drawFrame(Painter painter, int x, int y, int frame) {
        int count = frameStart.length - 1;
        if (frame < 0 || count == 0) {
            return;
        }
        frame %= count;
        for (int k = frameStart[frame]; k < frameStart[frame + 1]; k++) {
            painter.drawEntity(parts[k], x, y, height, width, 0);
        }
    }
}
