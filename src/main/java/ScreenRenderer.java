/*
 * Draws through a MIDP Graphics whose clip and translation follow a stack of DrawState entries
 * kept in StateStack, and decodes palette-indexed pixel data into RGB images. attach stores the
 * Graphics and calls reset, which rebuilds the stack with one full-screen root state; drawing
 * needs that first, because applyState uses the stored Graphics. pushLayer/popLayer and the
 * drawSprite family/endGroup come in pairs: the opening call tags the current top with a
 * depth-based mark, and the closing call pops back to that tag. Whenever the top changes,
 * applyState copies its clip and origin into the Graphics.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScreenRenderer {
    private Graphics graphics;
    private Image cachedImage;
    /**
     * Scratch pixels shared by every decodeIndexedImage call, so each decode overwrites the last;
     * w*h of any image decoded must fit within its length.
     */
    private static final int[] pixelBuffer = new int[269280];
    /**
     * Count of open sprite groups; marks for groups are 4096 + depth, so they sit apart from layer
     * marks while layers nest fewer than 4095 deep.
     */
    private static int groupDepth = 0;
    /**
     * Count of open layers; a layer's mark is 1 + the depth before it opened.
     */
    private static int layerDepth = 0;

    protected ScreenRenderer()
    {
    }

    /**
     * Falls back to ScreenSize until a canvas exists, so layout can run before the canvas is
     * created.
     */
    final int getScreenWidth()
    {
        if (AppTHQDash.gameCanvas == null)
        {
            return ScreenSize.width;
        }
        return AppTHQDash.gameCanvas.getWidth();
    }

    final int getScreenHeight()
    {
        if (AppTHQDash.gameCanvas == null)
        {
            return ScreenSize.height;
        }
        return AppTHQDash.gameCanvas.getHeight();
    }

    final Graphics getGraphics()
    {
        return graphics;
    }

    final boolean hasGraphics()
    {
        return graphics != null;
    }

    static final int shiftChannel16(int channel, int dst, int src)
    {
        return channel << 16;
    }

    /**
     * Interpolates dst toward src2 by the fraction alpha / (src1 + alpha), scaled to 0..256; red
     * and blue are blended together in one masked word and green in another, and the result
     * carries no alpha byte. Example: alpha 64, src1 192 gives blend 64, a quarter of the way from
     * dst to src2.
     */
    static final int blendColor(int dst, int src1, int src2, int alpha)
    {
        int blend = (alpha << 8) / (src1 + alpha);
        int redBlue = (dst & 0xff00ff) + (((src2 & 0xff00ff) - (dst & 0xff00ff)) * blend >> 8) & 0xff00ff;
        int green = (dst & 0xff00) + (((src2 & 0xff00) - (dst & 0xff00)) * blend >> 8) & 0xff00;
        return redBlue | green;
    }

    /**
     * Expands packed palette indices into pixelBuffer, then orients and wraps them as an image
     * with alpha. Bit depths 1, 2 and 4 read indices most significant bits first, and each row
     * starts on a byte boundary. Any other depth outside 1, 2, 4, 8 and 16 writes nothing, so the
     * buffer keeps the previous decode's pixels.
     */
    static final Image decodeIndexedImage(byte[] data, int w, int h, Palette palette, int bitDepth, int transform)
    {
        int[] buffer = ScreenRenderer.pixelBuffer;
        int[] colors = palette.colors;
        int orient = bitDepth;
        int[] palette1 = colors;
        int h1 = h;
        int w1 = w;
        int[] pixels = buffer;
        byte[] bytes = data;

        int pixelCount = w1 * h1;
        int[] pixels1 = pixels;
        byte[] bytes1 = data;
        int[] palette2 = palette1;
        int rowStride;
        // Rows of packed pixels are padded up to a whole byte
        switch (orient)
        {
        case 1:
            // Example: w 10 gives remainder 2, so rowStride is 16 bits and the next row starts at
            // bit 16.
            if ((rowStride = w1 % 8) != 0)
            {
                rowStride = w1 + (8 - rowStride);
            } else
            {
                rowStride = w1;
            }
            for (int index = 0; index < pixelCount; index++)
            {
                // Example with w 10: index 12 is row 1, column 2, so bit 18, which is byte 2 with
                // shift 5.
                int bitIndex = ((index / w1) * rowStride + index % w1);
                int byteIndex = bitIndex / 8;
                int bitShift = 7 - bitIndex % 8;
                int colorIndex = bytes1[byteIndex] >> bitShift & 1;
                pixels1[index] = palette2[colorIndex];
            }

            break;

        case 2:
            if ((rowStride = w1 % 4) != 0)
            {
                rowStride = w1 + (4 - rowStride);
            } else
            {
                rowStride = w1;
            }
            for (int index = 0; index < pixelCount; index++)
            {
                int pixelIndex = ((index / w1) * rowStride + index % w1);
                int byteIndex = pixelIndex / 4;
                // Shift binds looser than subtraction, so this is (3 - p%4) * 2: the first pixel
                // of a byte uses the top two bits (shift 6).
                int bitShift = 3 - pixelIndex % 4 << 1;
                int colorIndex = bytes1[byteIndex] >> bitShift & 3;
                pixels1[index] = palette2[colorIndex];
            }

            break;

        case 4:
            if ((rowStride = w1 % 2) != 0)
            {
                rowStride = w1 + (2 - rowStride);
            } else
            {
                rowStride = w1;
            }
            for (int index = 0; index < pixelCount; index++)
            {
                int nibbleIndex = ((index / w1) * rowStride + index % w1);
                int byteIndex = nibbleIndex / 2;
                // The even nibble is the high one (shift 4), the odd one the low one (shift 0).
                int nibbleShift = 1 - nibbleIndex % 2 << 2;
                int colorIndex = bytes1[byteIndex] >> nibbleShift & 0xf;
                pixels1[index] = palette2[colorIndex];
            }

            break;

        case 8:
            for (int index = 0; index < pixelCount; index++)
            {
                int colorIndex = bytes1[index] & 0xff;
                pixels1[index] = palette2[colorIndex];
            }

            break;

        case 16:
            for (int index = 0; index < pixelCount; index++)
            {
                // Each index takes two bytes, high byte first.
                int hiByte = (bytes1[index << 1] & 0xff) << 8;
                int loByte = bytes1[index << 1 | 1] & 0xff;
                int colorIndex = hiByte | loByte;
                pixels1[index] = palette2[colorIndex];
            }

            break;
        }

        // Quarter turns swap the image's width and height
        int transform1 = (transform & 3) == 1 || (transform & 3) == 3 ? 1 : 0;
        int tempW = transform1 != 0 ? h1 : w1;
        int tempH = transform1 != 0 ? w1 : h1;
        // applyTransform reorders the buffer in place; the image is built from the same static
        // array, with its size swapped for quarter turns.
        AppTHQDash.applyTransform(pixels1, w1, h1, tempW, tempH, transform);
        Image img = Image.createRGBImage(ScreenRenderer.pixelBuffer, transform1 != 0 ? h : w, transform1 != 0 ? w : h, true);
        return img;
    }

    public final void setColor(int color)
    {
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
    }

    /**
     * Moves the top state's bounds to (x, y) relative to its origin plus translation, then pushes
     * the new clip to Graphics. An empty top is duplicated first, so the change lands on a fresh
     * entry.
     */
    public final void fillRectOffset(int x, int y, int w, int h)
    {
        DrawState stackTop;
        if ((stackTop = StateStack.top).isEmpty())
        {
            stackTop = StateStack.duplicateTop();
        }
        DrawState state = stackTop;
        int rectX = x + state.x + state.translateX;
        int rectY = y + state.y + state.translateY;
        stackTop.setBounds(rectX, rectY, w, h);
        applyState(state);
    }

    public final void pushLayer()
    {
        setStateMark(1 + layerDepth);
        layerDepth++;
    }

    /**
     * Marks the top (duplicating it first if it is empty) so a later popStateTo can find it.
     */
    private static void setStateMark(int markValue)
    {
        DrawState stackTop;
        if ((stackTop = StateStack.top).isEmpty())
        {
            stackTop = StateStack.duplicateTop();
        }
        stackTop.setMark(markValue);
    }

    public final void popLayer()
    {
        layerDepth--;
        // Uses the same value pushLayer marked at this depth, so every state pushed after it is
        // discarded.
        popStateTo(1 + layerDepth);
    }

    /**
     * Pops until the top's frameId equals targetId, clears that mark and reapplies the state. If
     * no entry matches, the stack ends empty and Graphics is left as it was.
     */
    private final void popStateTo(int targetId)
    {
        DrawState stackTop;
        while (StateStack.top != null && (stackTop = StateStack.top).frameId != targetId)
        {
            StateStack.pop();
        }
        if ((stackTop = StateStack.top) != null)
        {
            stackTop.frameId = 0;
            applyState(stackTop);
        }
    }

    public static int getClipWidth()
    {
        DrawState stackTop;
        return (stackTop = StateStack.top).clipW;
    }

    public static int getClipHeight()
    {
        DrawState stackTop;
        return (stackTop = StateStack.top).clipH;
    }

    public static int getBoundsWidth()
    {
        DrawState stackTop;
        return (stackTop = StateStack.top).width;
    }

    public static int getBoundsHeight()
    {
        DrawState stackTop;
        return (stackTop = StateStack.top).height;
    }

    public static int getOffsetX()
    {
        DrawState stackTop = StateStack.top;
        int baseX = stackTop.x;
        int offsetX = stackTop.translateX;
        return baseX + offsetX;
    }

    public static int getOffsetY()
    {
        DrawState stackTop = StateStack.top;
        int baseY = stackTop.y;
        int offsetY = stackTop.translateY;
        return baseY + offsetY;
    }

    public final void drawPacked(long encoded)
    {
        drawPacked(encoded, 0, 0, 0);
    }

    public final void drawPacked(long encoded, int flags)
    {
        drawPacked(encoded, 0, 0, flags);
    }

    public final void drawPacked(long encoded, int refX, int refY)
    {
        drawPacked(encoded, refX, refY, 0);
    }

    /**
     * x and y go through short, so they keep their sign; width and height are read as unsigned
     * 16-bit values.
     */
    public final void drawPacked(long encoded, int refX, int refY, int flags)
    {
        // Packed as x (16 bits), y (16 bits), width (16 bits), height (16 bits)
        short xField = (short)(int)(encoded >> 48);
        short yField = (short)(int)(encoded >> 32);
        int widthField = (int)(encoded >> 16) & 0xffff;
        int heightField = (int)encoded & 0xffff;
        drawSpriteRaw(xField, yField, widthField, heightField, refX, refY, flags);
    }

    public final void drawSprite(int offX, int offY, int w, int h)
    {
        drawSpriteRaw(offX, offY, w, h, 0, 0, 0);
    }

    public final void drawSpriteAt(int offX, int offY, int w, int h, int flags)
    {
        drawSpriteRaw(offX, offY, w, h, 0, 0, flags);
    }

    /**
     * The offsets count from the current state's x and y rather than its accumulated offset:
     * offsetX is subtracted here and drawSpriteRaw adds it back, so the group's x becomes offX + x
     * + translateX.
     */
    public final void drawSpriteOrigin(int offX, int offY, int w, int h)
    {
        DrawState stackTop = StateStack.top;
        int adjX = offY + stackTop.y;
        int adjY = offX + stackTop.x;
        adjX -= stackTop.offsetY;
        adjY -= stackTop.offsetX;
        drawSpriteRaw(adjY, adjX, w, h, 0, 0, 0);
    }

    public final void drawSpriteOriginAt(int offX, int offY, int w, int h, int flags)
    {
        DrawState stackTop = StateStack.top;
        int adjX = offY + stackTop.y;
        int adjY = offX + stackTop.x;
        adjX -= stackTop.offsetY;
        adjY -= stackTop.offsetX;
        drawSpriteRaw(adjY, adjX, w, h, 0, 0, flags);
    }

    /**
     * Opens a nested group: marks the current top, pushes a copy and rebases it so its x, y and
     * offset include the parent offset plus the parent translation, with translation reset to 0.
     * mode 0 clips to the intersection with the parent clip, mode 1 hands the rectangle to
     * setBounds, and mode 2 reuses the parent clip shifted by the transform offsets. Pair every
     * call with endGroup.
     */
    private final void drawSpriteRaw(int offX, int offY, int w, int h, int transformX, int transformY, int mode)
    {
        setStateMark(4096 + groupDepth);
        groupDepth++;
        DrawState groupState = StateStack.duplicateTop();
        int totalX = transformX + groupState.offsetX + groupState.translateX;
        int totalY = transformY + groupState.offsetY + groupState.translateY;
        int dx = -groupState.translateX;
        int dy = -groupState.translateY;
        groupState.translateX += dx;
        groupState.translateY += dy;
        groupState.x = offX + totalX;
        groupState.y = offY + totalY;
        groupState.width = w;
        groupState.height = h;
        groupState.offsetX = totalX;
        groupState.offsetY = totalY;
        switch (mode)
        {
        case 0:
        {
            // Intersect the inherited clip with the new bounds
            int newX = offX + totalX;
            int newY = offY + totalY;
            // Example: clip 0..240 wide and newX 200, w 100 gives clipW min(300, 240) = 240, clipX
            // 200, so width 40. Rectangles that do not overlap get an empty clip.
            if (newX + w >= groupState.clipX && newY + h >= groupState.clipY && newX <= groupState.clipX + groupState.clipW && newY <= groupState.clipY + groupState.clipH)
            {
                groupState.clipW = AppTHQDash.minInt(newX + w, groupState.clipX + groupState.clipW);
                groupState.clipH = AppTHQDash.minInt(newY + h, groupState.clipY + groupState.clipH);
                groupState.clipX = AppTHQDash.maxInt(groupState.clipX, newX);
                groupState.clipY = AppTHQDash.maxInt(groupState.clipY, newY);
                groupState.clipW -= groupState.clipX;
                groupState.clipH -= groupState.clipY;
                break;
            }
            groupState.clipX = 0;
            groupState.clipY = 0;
            groupState.clipW = 0;
            groupState.clipH = 0;
            break;
        }

        case 1:
            groupState.setBounds(offX + totalX, offY + totalY, w, h);
            break;

        case 2:
            groupState.setBounds(groupState.clipX + transformX, groupState.clipY + transformY, groupState.clipW, groupState.clipH);
            break;
        }
        applyState(groupState);
    }

    /**
     * Drops the depth first, so the target matches the mark drawSpriteRaw set when this group
     * opened.
     */
    public final void endGroup()
    {
        groupDepth--;
        popStateTo(4096 + groupDepth);
    }

    /**
     * Graphics.translate accumulates, so the translation is zeroed before the clip is set in
     * screen coordinates. Example on a 240x320 screen: clip (200, 300, 100, 100) becomes (200,
     * 300, 40, 20); a clip wholly off screen becomes empty. The final translate makes later draws
     * relative to the state's x, y plus translation.
     */
    private final void applyState(DrawState state)
    {
        int left;
        int top;
        int w;
        int h;
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        left = state.clipX;
        top = state.clipY;
        w = state.clipW;
        h = state.clipH;
        if (left + w < 0 || top + h < 0 || left > getScreenWidth() || top > getScreenHeight())
        {
            left = top = w = h = 0;
        } else
        {
            left = AppTHQDash.maxInt(0, left);
            top = AppTHQDash.maxInt(0, top);
            int clipW = getScreenWidth() - left;
            w = AppTHQDash.minInt(w, clipW);
            int clipH = getScreenHeight() - top;
            h = AppTHQDash.minInt(h, clipH);
        }
        graphics.setClip(left, top, w, h);
        graphics.translate(state.x + state.translateX, state.y + state.translateY);
    }

    /**
     * Sets the DirectGraphics ARGB color to the bitwise inverse first, then the plain Graphics
     * color to the given value.
     */
    public final void setColorWithMask(int color)
    {
        setColor(~color);
        graphics.setColor(color);
    }

    /**
     * Drawing at minus the translation cancels the translate applyState added, so the fill covers
     * the state's own width and height from its x, y.
     */
    public final void fillWithColor(int color)
    {
        DrawState stackTop = StateStack.top;
        setColorWithMask(color);
        int x = -stackTop.translateX;
        int y = -stackTop.translateY;
        int w = stackTop.width;
        int h = stackTop.height;
        fillRectSafe(x, y, w, h);
    }

    public static boolean containsPoint(int px, int py)
    {
        DrawState stackTop = StateStack.top;
        int x = stackTop.x;
        int y = stackTop.y;
        int w = stackTop.width;
        int h = stackTop.height;
        // Both edges count as inside, so x + w and y + h still match.
        return px >= x && py >= y && px <= x + w && py <= y + h;
    }

    /**
     * Tests the circle's bounding square against the state's rectangle, not the true distance, and
     * treats the edges as inclusive.
     */
    public static boolean intersectsCircle(int cx, int cy, int radius)
    {
        DrawState stackTop = StateStack.top;
        int adjustedX = cx - stackTop.x - stackTop.translateX;
        int adjustedY = cy - stackTop.y - stackTop.translateY;
        return adjustedX + radius >= 0 && adjustedY + radius >= 0 && adjustedX - radius <= stackTop.width && adjustedY - radius <= stackTop.height;
    }

    public final int drawTextAligned(int font, String text, int anchor)
    {
        int offsetX = 0;
        int offsetY = 0;
        DrawState stackTop = StateStack.top;
        // Uses the MIDP anchor bits: HCENTER (1) or RIGHT (8) shift x by half or all of the state
        // width, VCENTER (2) or BOTTOM (0x20) shift y. The anchor is still passed on, so drawText
        // does its own alignment at that point.
        if ((anchor & 1) != 0)
        {
            offsetX = 0 + (stackTop.width >> 1);
        } else
        if ((anchor & 8) != 0)
        {
            offsetX = 0 + stackTop.width;
        }
        if ((anchor & 2) != 0)
        {
            offsetY = 0 + (stackTop.height >> 1);
        } else
        if ((anchor & 0x20) != 0)
        {
            offsetY = 0 + stackTop.height;
        }
        return drawText(font, text, offsetX, offsetY, anchor);
    }

    /**
     * The root mark is Integer.MIN_VALUE, which no layer or group target can equal, so popStateTo
     * never stops on it by mistake.
     */
    final void reset()
    {
        while (StateStack.top != null)
        {
            StateStack.pop();
        }

        int screenW = getScreenWidth();
        int screenH = getScreenHeight();
        DrawState rootState = StateStack.newState();
        rootState.x = 0;
        rootState.y = 0;
        rootState.width = screenW;
        rootState.height = screenH;
        rootState.clipX = 0;
        rootState.clipY = 0;
        rootState.clipW = screenW;
        rootState.clipH = screenH;
        rootState.setMark(Integer.MIN_VALUE);
        StateStack.push(rootState);
        groupDepth = 0;
        layerDepth = 0;
    }

    /**
     * Any failure to load yields null, so callers must check the result.
     */
    static final Image loadImage(String resourcePath)
    {
        try
        {
            Image img = Image.createImage(resourcePath);
            return img;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    final void drawSpriteFrame(Frame frame, int x, int y, int w, int h, int anchor)
    {
        int px = x + frame.offsetX;
        int py = y + frame.offsetY;
        // A mirrored frame lies rotated, so width and height trade places
        if (frame.mirrored)
        {
            if ((anchor & 8) > 0)
            {
                px -= h;
            } else
            if ((anchor & 1) > 0)
            {
                px -= h >> 1;
            }
            if ((anchor & 0x20) > 0)
            {
                py -= w;
            } else
            if ((anchor & 2) > 0)
            {
                py -= w >> 1;
            }
        } else
        {
            if ((anchor & 8) > 0)
            {
                px -= w;
            } else
            if ((anchor & 1) > 0)
            {
                px -= w >> 1;
            }
            if ((anchor & 0x20) > 0)
            {
                py -= h;
            } else
            if ((anchor & 2) > 0)
            {
                py -= h >> 1;
            }
        }
        Tile tile = frame.tile;
        // A zero-sized tile draws nothing.
        if (tile.width == 0 || tile.height == 0)
        {
            return;
        } else
        {
            // Position is already adjusted for the anchor, so drawRegion uses TOP|LEFT (20).
            graphics.drawRegion(AppTHQDash.images[tile.frame.index], tile.x, tile.y, tile.width, tile.height, frame.transform, px, py, 20);
            return;
        }
    }

    public final int hashCode()
    {
        return graphics.hashCode();
    }

    public final boolean equals(Object other)
    {
        return graphics.equals(other);
    }

    public final void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    public final void drawHLine(int x, int y, int x2)
    {
        graphics.drawLine(x, y, x2, y);
    }

    public final void drawRectOutline(int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
    }

    public final void fillRectSafe(int x, int y, int w, int h)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        } else
        {
            graphics.fillRect(x, y, w, h);
            return;
        }
    }

    public final void fillCircle(int x, int y, int w, int h)
    {
        graphics.fillArc(x, y, w, h, 0, 360);
    }

    public final int drawText(int font, String text, int x, int y, int anchor)
    {
        return AppTHQDash.drawText(this, font, text, x, y, anchor);
    }

    public final void drawTextWrapped(int scale, int font, int x, int y, int lineHeight, String text, int suffix)
    {
        TextRenderer.drawTextWrapped(this, scale, font, x, y, lineHeight, text, suffix);
    }

    public final void drawFrame(int outfitId, int dir, int frameIdx)
    {
        OutfitSet outfit = AppTHQDash.getOutfitSet(outfitId);
        outfit.drawAt(this, dir, frameIdx, 0);
    }

    public final void drawFrameAligned(int outfitId, int dir, int frameIdx, int anchor)
    {
        OutfitSet outfit = AppTHQDash.getOutfitSet(outfitId);
        outfit.drawAt(this, dir, frameIdx, anchor);
    }

    /**
     * Each new Graphics gets a fresh state stack and zeroed depths, and the cached image is
     * dropped.
     */
    final void attach(Graphics g)
    {
        cachedImage = null;
        graphics = g;
        reset();
    }
}
