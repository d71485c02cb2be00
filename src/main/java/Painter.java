/*
 * Wraps a MIDP Graphics for drawing and keeps nested clip and translation state as a stack of
 * DisplayNode objects headed by ObjectPool.activeHead. Pushes tag the current head with a depth
 * flag and continue on the node from ObjectPool.duplicateHead(); pops recycle nodes until the
 * tagged one is on top, clear its tag and reapply it, so pushes and pops must pair in
 * last-in-first-out order. Every state change ends in applyClip, which copies the head's clip and
 * translation into the Graphics. attach must run before any drawing. Palette image decoding and
 * color blending are also provided.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Painter {
    private Graphics graphics;
    private Image image;
    /**
     * Shared decode target for every createPaletteImage call; an image of more than 21509 pixels
     * overruns it.
     */
    private static final int[] buffer = new int[21509];
    /**
     * Nesting counts for region pushes and pushClip; static, so all Painter instances share them,
     * and resetState zeroes them.
     */
    private static int spriteDepth = 0;
    private static int clipDepth = 0;

    protected Painter() {
    }

    // ── Screen metrics ──

    final int getWidth() {
        // Without a canvas the default screen size is reported, so metrics work before the canvas
        // exists.
        if (AppTHQDash.gameCanvas == null) return Screen.defaultWidth;
        return ((Displayable) AppTHQDash.gameCanvas).getWidth();
    }

    final int getHeight() {
        if (AppTHQDash.gameCanvas == null) return Screen.defaultHeight;
        return ((Displayable) AppTHQDash.gameCanvas).getHeight();
    }

    final Graphics getGraphics() {
        return this.graphics;
    }

    final boolean hasGraphics() {
        return this.graphics != null;
    }

    // ── Arithmetic helpers ──

    static final int shiftLeft16(int shift, int x2, int y) {
        // The result depends on shift alone: 3 gives 3 << 16 = 196608.
        return shift << 16;
    }

    // Mixes color1 towards color2 by weight2 / (weight1 + weight2), per RGB channel
    static final int blendColor(int color1, int weight1, int color2, int weight2) {
        // alpha is weight2's share scaled to 0..256; red and blue are blended together in one
        // masked word and green separately, and the result carries no alpha byte. Weights 1 and 1
        // give alpha 128, so blending 0x000000 towards 0xFFFFFF yields 0x7F7F7F. A weight sum of
        // zero throws ArithmeticException.
        int alpha = (weight2 << 8) / (weight1 + weight2);
        return (((((color2 & 0xFF00FF) - (color1 & 0xFF00FF)) * alpha) >> 8) + (color1 & 0xFF00FF)) & 0xFF00FF
                | (((((color2 & 0xFF00) - (color1 & 0xFF00)) * alpha) >> 8) + (color1 & 0xFF00)) & 0xFF00;
    }

    // ── Static image creation ──

    // Expands palette-indexed pixels; rows of sub-byte depths are padded to whole bytes
    static final Image createPaletteImage(byte[] pixel, int imageWidth, int imageHeight,
            IntTable map, int depth, int orientation) {
        // Decoded pixels go into the shared static buffer, from which the image is built; a depth
        // not handled below leaves whatever the previous call wrote there.
        int[] imageBuffer = buffer;
        IntTable colorMap = map;
        int[] colorTable = map.values;
        int orientationFlags = orientation;
        int bitDepth = depth;
        int[] palette = colorTable;
        int height = imageHeight;
        int width = imageWidth;
        int[] result = imageBuffer;
        byte[] inputData = pixel;
        int totalPixels = width * height;
        int bitPos;
        int lineWidth;
        int bytePos;
        int subBitPos;
        switch (bitDepth) {
            case 1: {
                // Rows are padded to whole bytes of 8 pixels and bits are read most significant
                // first: width 10 gives lineWidth 16, so pixel 12 (row 1, column 2) is bit
                // position 18, in byte 2 at shift 5.
                bitPos = width % 8;
                if (bitPos != 0) {
                    lineWidth = width + (8 - bitPos);
                } else {
                    lineWidth = width;
                }
                int idx = 0;
                for (int i = 0; i < totalPixels; i++) {
                    bytePos = idx / width * lineWidth + (idx % width);
                    subBitPos = 7 - bytePos % 8;
                    idx++;
                    result[i] = palette[(inputData[bytePos / 8] >> subBitPos) & 1];
                }
                break;
            }
            case 2: {
                int remainder = width % 4;
                int lineLen;
                int idx2 = 0;
                if (remainder != 0) {
                    lineLen = width + (4 - remainder);
                } else {
                    lineLen = width;
                }
                for (int i2 = 0; i2 < totalPixels; i2++) {
                    // Four 2-bit pixels per byte, rows padded to a multiple of 4, the first pixel
                    // in the top two bits: position 5 is byte 1 at shift (3 - 1) << 1 = 4.
                    int bs = (idx2 / width * lineLen + (idx2 % width)) % 4;
                    int bi = (idx2 / width * lineLen + (idx2 % width)) / 4;
                    int b = inputData[bi];
                    int s = (3 - bs) << 1;
                    idx2++;
                    int v = (b >> s) & 3;
                    result[i2] = palette[v];
                }
                break;
            }
            case 4: {
                int remainder = width % 2;
                int lineLen;
                if (remainder != 0) {
                    lineLen = width + (2 - remainder);
                } else {
                    lineLen = width;
                }
                for (int i3 = 0; i3 < totalPixels; i3++) {
                    bytePos = i3 / width * lineLen + (i3 % width);
                    int b = inputData[bytePos / 2];
                    // Two pixels per byte with the first in the high nibble: even positions shift
                    // by 4, odd ones by 0.
                    int s = (1 - bytePos % 2) << 2;
                    result[i3] = palette[(b >> s) & 0xF];
                }
                break;
            }
            case 8:
                for (bitPos = 0; bitPos < totalPixels; bitPos++) {
                    // Masking with 0xFF turns the signed byte into an index 0..255.
                    int bb = inputData[bitPos] & 0xFF;
                    result[bitPos] = palette[bb];
                }
                break;
            case 16:
                bitPos = 0;
                while (bitPos < totalPixels) {
                    // Each palette index is two bytes, high byte first.
                    int hi = (inputData[bitPos << 1] & 0xFF) << 8;
                    int lo = inputData[(bitPos << 1) + 1] & 0xFF;
                    result[bitPos] = palette[lo | hi];
                    bitPos++;
                }
                break;
          default:break;
        }
        int swap = 0;
        // Orientation values 1 and 3 in the low two bits swap the width and height given to the
        // image; the pixels themselves are written in source order.
        if ((orientationFlags & 3) == 1 || (orientationFlags & 3) == 3) {
            swap = 1;
        }
        // createRGBImage receives the whole buffer and uses its first width * height entries, with
        // alpha processing on.
        return Image.createRGBImage(buffer, swap != 0 ? imageHeight : imageWidth,
                swap != 0 ? imageWidth : imageHeight, true);
    }

    // ── Clipping state management ──

    private static DisplayNode getCurrentClipState() {
        // A head that carries a push tag is not written in place: the node from duplicateHead() is
        // used instead, so the tagged state is still there for popClip or popRegion to restore.
        DisplayNode head = ObjectPool.activeHead;
        if (head.hasFlags()) head = ObjectPool.duplicateHead();
        return head;
    }

    public final void setClip(int x, int y, int width, int height) {
        DisplayNode node = getCurrentClipState();
        // x and y are in the current drawing coordinates, which applyClip translates by left +
        // offsetX and top + offsetY; adding those here converts them before they reach setBounds.
        node.setBounds(
                x + node.left + node.offsetX,
                y + node.top + node.offsetY,
                width, height);
        applyClip(node);
    }

    public final void translate(int dx, int dy) {
        DisplayNode node = getCurrentClipState();
        node.translate(dx, dy);
        applyClip(node);
    }

    public final void pushClip() {
        // Tags the current head with 1 + depth; later setClip and translate calls leave that
        // tagged node alone, and popClip searches for the same tag.
        applyTopState(1 + clipDepth);
        clipDepth++;
    }

    private static void applyTopState(int flags) {
        DisplayNode head = ObjectPool.activeHead;
        if (head.hasFlags()) head = ObjectPool.duplicateHead();
        head.addFlags(flags);
    }

    public final void popClip() {
        clipDepth--;
        // Must mirror a pushClip: decrementing first recomputes the tag that push set, so the
        // first pushClip tags 1 and its popClip searches for 1.
        popTo(1 + clipDepth);
    }

    private final void popTo(int targetFlags) {
        // Recycles nodes above the one tagged targetFlags, then resets that node's flags to 0 and
        // reapplies it, restoring the clip and translation saved at push time. If no node carries
        // the tag, the whole stack is recycled and nothing is applied.
        int i = 0;
        while (ObjectPool.activeHead != null) {
            DisplayNode node = ObjectPool.activeHead;
            if (node.flags == targetFlags) break;
            ObjectPool.recycleActive();
        }
        DisplayNode top = ObjectPool.activeHead;
        if (top != null) {
            DisplayNode node2 = top;
            top.flags = i;
            applyClip(top);
        }
    }

    // ── Clip accessors ──

    public static int getClipWidth() {return ObjectPool.activeHead.clipWidth;}
    public static int getClipHeight() {return ObjectPool.activeHead.clipHeight;}
    /**
     * right and bottom hold the size passed to the latest region push, or the screen size after
     * resetState.
     */
    public static int getRegionWidth() {return ObjectPool.activeHead.right;}
    public static int getRegionHeight() {return ObjectPool.activeHead.bottom;}

    /**
     * Same vertical translation that applyClip installs on the Graphics.
     */
    public static int getTranslateY() {
        DisplayNode a = ObjectPool.activeHead;
        return a.top + a.offsetY;
    }

    // ── Clip region push ──

    public final void pushRegion(long packed) { pushRegion(packed, 0, 0, 0);}
    public final void pushRegion(long packed, int shift) { pushRegion(packed, 0, 0, shift);}
    public final void pushRegion(long packed, int offsetX, int offsetY) {pushRegion(packed, offsetX, offsetY, 0);}

    // packed holds x, y (signed 16 bit) and width, height (unsigned 16 bit), high to low
    public final void pushRegion(long packed, int offsetX, int offsetY, int shift) {
        // For x = -2, y = 5, width 100 and height 20, packed is 0xFFFE000500640014; the short
        // casts restore -2 and 5 and the masks keep 100 and 20 unsigned.
        pushRect((short) (packed >> 48), (short) (packed >> 32),
                (int) (packed >> 16) & 0xFFFF, (int) packed & 0xFFFF,
                offsetX, offsetY, shift);
    }

    public final void drawSprite(int x, int y, int width, int height) {
        // Coordinates are relative to the head's padding origin, with no extra offset and
        // intersect mode 0.
        pushRect(x, y, width, height, 0, 0, 0);
    }

    public final void pushClip(int x, int y, int width, int height) {
        DisplayNode a = ObjectPool.activeHead;
        // Subtracting padLeft and padTop cancels the padding pushRect adds back, so when the
        // duplicated node keeps these values x and y end up relative to the head's left and top.
        pushRect(x + a.left - a.padLeft, y + a.top - a.padTop, width, height, 0, 0, 0);
    }

    public final void pushClip(int x, int y, int width, int height, int mode) {
        DisplayNode node = ObjectPool.activeHead;
        pushRect(x + node.left - node.padLeft, y + node.top - node.padTop, width, height, 0, 0, mode);
    }

    private final void pushRect(int x, int y, int width, int height, int offsetX, int offsetY, int mode) {
        // The head is tagged 4096 + depth before the new node is taken, so popRegion can find and
        // restore it; the 4096 base keeps region tags apart from the small pushClip tags.
        applyTopState(4096 + spriteDepth);
        spriteDepth++;
        DisplayNode node = ObjectPool.duplicateHead();
        // The node's current offset is folded into padX and padY, and the node is then translated
        // by the negated offset, so the new region starts from the accumulated padding.
        int padX = node.padLeft + offsetX + node.offsetX;
        int padY = node.padTop + offsetY + node.offsetY;
        node.translate(-node.offsetX, -node.offsetY);
        int top = y + padY;
        int left = x + padX;
        node.left = left;
        node.top = top;
        // right and bottom store the region's size, not its far edge; fillBackground and
        // drawStringAligned read them as a size.
        node.right = width;
        node.bottom = height;
        node.padLeft = padX;
        node.padTop = padY;
        switch (mode) {
          case 0:
                // intersect the current clip with the new region
                if (left + width < node.originX || top + height < node.originY
                        || left > node.originX + node.clipWidth || top > node.originY + node.clipHeight) {
                    node.originX = 0;
                    node.originY = 0;
                    node.clipWidth = 0;
                    node.clipHeight = 0;
                } else {
                    node.clipWidth = AppTHQDash.min(left + width, node.originX + node.clipWidth);
                    node.clipHeight = AppTHQDash.min(top + height, node.originY + node.clipHeight);
                    node.originX = AppTHQDash.max(node.originX, left);
                    node.originY = AppTHQDash.max(node.originY, top);
                    node.clipWidth -= node.originX;
                    node.clipHeight -= node.originY;
                }
                break;
            case 1:
                // Mode 1 replaces the clip with the region itself, even where it lies outside the
                // enclosing clip.
                node.setBounds(x + padX, y + padY, width, height);
                break;
            case 2:
                // Mode 2 keeps the previous clip rectangle shifted by offsetX and offsetY; any
                // other mode leaves the inherited clip unchanged.
                node.setBounds(node.originX + offsetX, node.originY + offsetY, node.clipWidth, node.clipHeight);
                break;
        }
        applyClip(node);
    }

    public final void popRegion() {
        // Must pair with the latest pushRegion, drawSprite or pushClip(x, y, width, height) call.
        spriteDepth--;
        popTo(4096 + spriteDepth);
    }

    // ── Core clip application to the graphics context ──

    private final void applyClip(DisplayNode node) {
        // Graphics.setClip works in translated coordinates, so the translation is reset to zero
        // first and the node's screen-space clip is set directly.
        this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
        int clipX, clipY, clipW, clipH;
        // A clip lying wholly left of, above or past the screen becomes empty; otherwise it is
        // clamped to the screen, e.g. origin 200 and width 100 on a 240-wide screen give clipX 200
        // and clipW 40.
        if (node.originX + node.clipWidth < 0 || node.originY + node.clipHeight < 0
                || node.originX > getWidth() || node.originY > getHeight()) {
            clipX = 0;
            clipY = 0;
            clipW = 0;
            clipH = 0;
        } else {
            clipX = AppTHQDash.max(0, node.originX);
            clipY = AppTHQDash.max(0, node.originY);
            clipW = AppTHQDash.min(node.clipWidth, getWidth() - clipX);
            clipH = AppTHQDash.min(node.clipHeight, getHeight() - clipY);
        }
        this.graphics.setClip(clipX, clipY, clipW, clipH);
        // Drawing coordinates are then offset by the node's left and top plus its offset.
        this.graphics.translate(node.left + node.offsetX, node.top + node.offsetY);
    }

    // ── Paint helpers ──

    public final void fillBackground(int color) {
        DisplayNode node = ObjectPool.activeHead;
        setColor(color);
        // Drawing at minus the offset cancels that part of the Graphics translation, so the fill
        // covers right by bottom pixels from the region's left and top.
        fillRect(-node.offsetX, -node.offsetY, node.right, node.bottom);
    }

    public final int drawStringAligned(int baseX, String text, int anchor) {
        DisplayNode a = ObjectPool.activeHead;
        int x = 0;
        // Bits 1 and 8 match Graphics.HCENTER and RIGHT, bits 2 and 0x20 VCENTER and BOTTOM; a
        // 240-wide region with HCENTER gives x = 120. baseX goes through as drawText's first
        // argument.
        if ((anchor & 1) != 0) x += a.right >> 1;
        else if ((anchor & 8) != 0) x += a.right;

        int y = 0;
        if ((anchor & 2) != 0) y += a.bottom >> 1;
        else if ((anchor & 0x20) != 0) y += a.bottom;

        return drawText(baseX, text, x, y, anchor);
    }

    // ── State reset ──

    final void resetState() {
        // Recycles every active node, then builds one base node whose bounds and clip cover the
        // whole display.
        while (ObjectPool.activeHead != null) {
            ObjectPool.recycleActive();
        }
        DisplayNode node = ObjectPool.obtainFree();
        DisplayNode head = node;
        int w = getWidth();
        int h = getHeight();
        node.left = 0;
        node.top = 0;
        node.right = w;
        node.bottom = h;
        node.originX = 0;
        node.originY = 0;
        node.clipWidth = w;
        node.clipHeight = h;
        // The base node carries a flag, so the first setClip or translate works on a duplicate and
        // the base stays intact.
        head.addFlags(Integer.MIN_VALUE);
        ObjectPool.activate(head);
        spriteDepth = 0;
        clipDepth = 0;
    }

    // ── Image loading ──

    static final Image loadImage(String resourcePath) {
        // Any exception, such as a missing or undecodable resource, yields null, so callers must
        // check the result.
        try {
            Image result = Image.createImage(resourcePath);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // ── Entity drawing ──

    final void drawEntity(StreamEntry entry, int baseX, int baseY, int contentHeight, int contentWidth, int anchor) {
        // The anchor is turned into a top-left position before drawing, which is why drawRegion
        // gets anchor 20 (TOP | LEFT); with HCENTER | VCENTER and a 40x20 content size, x moves
        // left by 20 and y up by 10.
        int x = baseX + entry.posX;
        int y = baseY + entry.posY;
        if (entry.visible) {
            if ((anchor & 8) > 0) x -= contentWidth;
            else if ((anchor & 1) > 0) x -= contentWidth >> 1;
            if ((anchor & 0x20) > 0) y -= contentHeight;
            else if ((anchor & 2) > 0) y -= contentHeight >> 1;
        } else {
            // When entry.visible is false, contentHeight and contentWidth trade places in the
            // anchor offsets.
            if ((anchor & 8) > 0) x -= contentHeight;
            else if ((anchor & 1) > 0) x -= contentHeight >> 1;
            if ((anchor & 0x20) > 0) y -= contentWidth;
            else if ((anchor & 2) > 0) y -= contentWidth >> 1;
        }
        SpriteFrame frame = entry.source;
        // Frames with a zero width or height are skipped without drawing.
        if (frame.width == 0 || frame.height == 0) return;
        // entry.frame is passed as the drawRegion transform.
        this.graphics.drawRegion(AppTHQDash.images[frame.image.index],
                frame.offsetX, frame.offsetY, frame.width, frame.height,
                entry.frame, x, y, 20);
    }

    // ── Graphics delegation ──

    public final void setColor(int color) {this.graphics.setColor(color);}
    public final int hashCode() {return this.graphics.hashCode();}
    public final boolean equals(Object obj) {return this.graphics.equals(obj);}
    public final void drawImage(Image image, int x, int y, int anchor) {this.graphics.drawImage(image, x, y, anchor);}
    public final void drawHLine(int x, int y, int x2) {this.graphics.drawLine(x, y, x2, y);}
    public final void drawVLine(int x, int y, int y2) {this.graphics.drawLine(x, y, x, y2);}
    public final void drawRect(int x, int y, int width, int height) {this.graphics.drawRect(x, y, width, height);}

    public final void fillRect(int x, int y, int width, int height) {
        // Sizes of zero or less are skipped without calling the Graphics.
        if (width > 0 && height > 0) this.graphics.fillRect(x, y, width, height);
    }

    /**
     * A full 360-degree arc fills the ellipse inscribed in the width by height box.
     */
    public final void fillCircle(int x, int y, int width, int height) {this.graphics.fillArc(x, y, width, height, 0, 360);}
    public final int drawText(int color, String text, int x, int y, int anchor) {
        return AppTHQDash.drawText(this, color, text, x, y, anchor);
    }

    public final void drawFormatted(int color, int font, int width, int height, int alignX, String text, int anchor) {
        TextLayout.drawWrapped(this, color, font, width, height, alignX, text, anchor);
    }

    public final void drawFrameAt(int sceneIdx, int x, int y) {
        // Scale 0 is what the unscaled variant passes to drawFrame.
        AppTHQDash.getOutfitSet(sceneIdx).drawFrame(this, x, y, 0);
    }

    public final void drawFrameScaled(int sceneIdx, int x, int y, int scale) {
        AppTHQDash.getOutfitSet(sceneIdx).drawFrame(this, x, y, scale);
    }

    /**
     * The HUD's time bar: a width x height box at (x, 0), filled from the left by fill/256 of its
     * width.
     */
    public final void drawBar(int x, int fill, int width, int height) {
        setColor(0x202020);
        fillRect(x, 0, width, height);
        setColor(0xF0C040);
        // fill runs 0..256: fill 128 on a 100-wide bar gives a 50-pixel filled part.
        fillRect(x, 0, fill * width >> 8, height);
    }

    /**
     * Shows what has been drawn so far on the game canvas.
     */
    public final void flush() {
        // Unlike getWidth, this has no fallback and needs a game canvas.
        AppTHQDash.gameCanvas.flushGraphics();
    }

    // ── Lifecycle ──

    final void attach(Graphics gfx) {
        // Must run before any drawing; resetState rebuilds the clip stack for the new Graphics and
        // zeroes both nesting depths.
        this.image = null;
        this.graphics = gfx;
        resetState();
    }
}
