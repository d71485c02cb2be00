/**
 * Text panel with three scroll modes chosen by scrollMode: 0 pages through whole lines with drawn
 * arrows, 1 scrolls by pixels using velocity from the Scrollable base, and 2 reveals the text one
 * character at a time, page by page. The laid-out text and the page state (topIndex, visibleCount
 * and the reveal position in selectedIndex and selectedOffset) are static, so every instance
 * shares one TextLayout and one position. setText must run before painting; it lays the text out
 * and picks the first page with moveSelection, which handleKey and adjustScroll then move on,
 * while onScrolled follows pixel scrolling.
 */
final class ScrollText
extends Scrollable {
    private int scrollMode;
    /**
     * Returned by getStatus until the text is fully shown, when -128 is returned instead.
     */
    private int status;
    private static TextLayout textBlock;
    /**
     * First line of the current page and how many lines it holds; selectedIndex and selectedOffset
     * are the line and character that the mode 2 reveal has reached.
     */
    private static int topIndex;
    private static int visibleCount;
    private static int selectedIndex;
    private static int selectedOffset;

    ScrollText(int id) {

        this.scrollMode = 0;
    }

    /**
     * In mode 1 an overscroll above the top or past the end shrinks the visible part: height 100,
     * text 300 and raw offset 220 overshoot the last offset, 200, by 20, giving 80. In the other
     * modes the whole text height counts when it all fits, otherwise what is left below the top
     * line, up to the panel height.
     */
    public final int getVisibleHeight() {
        if(this.scrollMode == 1) {
            if(this.getRawScrollOffset() < 0) {
                return this.getHeight() + this.getRawScrollOffset();
            }

            if(this.getRawScrollOffset() > ScrollText.textBlock.getTextHeight() - this.getHeight()) {
                return this.getHeight() - (this.getRawScrollOffset() - (ScrollText.textBlock.getTextHeight() - this.getHeight()));
            }

            return this.getHeight();
        }

        if(ScrollText.topIndex == 0 && ScrollText.visibleCount == ScrollText.textBlock.getLineCount()) {
            return ScrollText.textBlock.getTextHeight();
        }

        return AppTHQDash.min(ScrollText.textBlock.getTextHeight() - this.getScrollOffset(), this.getHeight());
    }

    public final int getTotalHeight() {
        return ScrollText.textBlock.getTextHeight();
    }

    public final int getScrollOffset() {
        if(this.scrollMode == 1) {
            if(this.getRawScrollOffset() < 0) {
                return 0;
            }

            return this.getRawScrollOffset();
        }

        return ScrollText.textBlock.getLineY(ScrollText.topIndex) - ScrollText.textBlock.getLineY(0);
    }

    public final void setText(String text) {
        this.resetScroll();
        if(ScrollText.textBlock == null) {
            ScrollText.textBlock = new TextLayout(this.textWidth, Integer.MAX_VALUE, text);
            ScrollText.textBlock.setPersistent(true);
        } else {
            ScrollText.textBlock.relayout(this.textWidth, Integer.MAX_VALUE, text);
        }

        ScrollText.topIndex = 0;
        ScrollText.visibleCount = 0;
        ScrollText.selectedIndex = 0;
        ScrollText.selectedOffset = 0;
        this.scrollDirection = 0;
        this.velocity = 0.0f;
        this.moveSelection(4);
    }

    public final void paint(Painter painter, int x, int y) {
        if(this.scrollMode == 1) {
            // Mode 1 advances the scroll animation before anything is drawn.
            this.updateScroll();
        }

        if(this.scrollMode == 0) {
            this.paintBackground(painter, x, y);
        }

        painter.pushRegion(this.textArea, x, y);
        int shiftY = 0;
        boolean centered = false;
        // a text that fits on the first page is centred when its opening style asks for it
        if(ScrollText.topIndex == 0 && !this.canScrollDown() && ScrollText.textBlock.getLineCount() > 0) {
            char first = ScrollText.textBlock.getText().charAt(0);
            int style = 7;
            if(TextLayout.isStyleChar(first)) {
                style = first - 61696;
            }

            centered = AppTHQDash.isFlagged(style);
        }

        if(centered) {
            // Half the free height: a panel 100 high holding 60 of text shifts it down by 20.
            shiftY = this.getHeight() - ScrollText.textBlock.getTextHeight() >> 1;
        }

        switch(this.scrollMode) {
            case 0: {
                ScrollText.textBlock.paintLines(painter, 0, shiftY + ScrollText.getLineOffset(), ScrollText.topIndex, ScrollText.visibleCount);
                break;
            }

            case 1: {
                // The top line is placed by its own y minus the pixel offset, so partly hidden
                // lines move smoothly.
                int lineY = shiftY + (ScrollText.textBlock.getLineY(ScrollText.topIndex) - this.getRawScrollOffset()) - ScrollText.textBlock.getLineY(0);
                ScrollText.textBlock.paintLines(painter, 0, lineY, ScrollText.topIndex, ScrollText.visibleCount);
                break;
            }

            case 2: {
                if(this.isSelectionDone()) {
                    ScrollText.textBlock.paintLines(painter, 0, shiftY + ScrollText.getLineOffset(), ScrollText.topIndex, ScrollText.visibleCount);
                    break;
                }

                // Until the reveal is done, lines are drawn only up to selectedIndex and
                // selectedOffset.
                ScrollText.textBlock.paintLinesRevealed(painter, 0, shiftY + ScrollText.getLineOffset(), ScrollText.topIndex, ScrollText.visibleCount, ScrollText.selectedIndex, ScrollText.selectedOffset);
            }
        }

        painter.popRegion();
        if(this.scrollMode == 0) {
            painter.pushRegion(this.upArrowArea, x, y);
            if(this.scrollMode == 1 && this.canScrollUp() && this.scrollDirection == -1) {
                this.handleKey(1);
            }

            // An arrow is lit while its direction is held, and dimmed when that direction is
            // closed and not held.
            AppTHQDash.drawUpArrow(painter, this.scrollDirection == -1, !this.canScrollUp() && this.scrollDirection != -1);
            painter.popRegion();
            painter.pushRegion(this.downArrowArea, x, y);
            if(this.scrollMode == 1 && this.canScrollDown() && this.scrollDirection == 1) {
                this.handleKey(4);
            }

            AppTHQDash.drawDownArrow(painter, this.scrollDirection == 1, !this.canScrollDown() && this.scrollDirection != 1);
            painter.popRegion();
        }
    }

    /**
     * Mode 1 scrolls so the first line not fully shown comes to the top, less its font's ascent
     * and baseline, clamped to the last offset; the time is delta*400/height with 100 as the
     * minimum, so 150 pixels in a 200-high panel take 300 and 20 pixels take 100. In mode 2 a
     * finished page moves to the next page, and an unfinished one jumps the reveal to the end of
     * its last line.
     */
    public final void adjustScroll() {
        if(this.scrollMode == 1) {
            int line = ScrollText.topIndex + ScrollText.visibleCount;
            while(ScrollText.textBlock.getLineY(line) > this.getRawScrollOffset() + this.getHeight()) {
                --line;
            }

            if(++line >= ScrollText.textBlock.getLineCount()) {
                line = ScrollText.textBlock.getLineCount() - 1;
            }

            int style = ScrollText.textBlock.getLineStyle(line);
            int fontIndex = AppTHQDash.getCode(style);
            FontBase font = AppTHQDash.getFont(fontIndex);
            int delta = font.getAscent() + font.getBaseline();
            delta = ScrollText.textBlock.getLineY(line) - delta - this.getRawScrollOffset();
            if(delta + this.getRawScrollOffset() > ScrollText.textBlock.getTextHeight() - this.getHeight()) {
                delta = ScrollText.textBlock.getTextHeight() - this.getRawScrollOffset() - this.getHeight();
            }

            this.scrollBy(delta, AppTHQDash.max(delta * 400 / this.getHeight(), 100));
        } else if(this.isSelectionDone()) {
            this.moveSelection(4);
        } else {
            int lastLine = ScrollText.topIndex + ScrollText.visibleCount - 1;
            int lineStart = ScrollText.textBlock.getLineStart(lastLine);
            ScrollText.selectedIndex = lastLine;
            ScrollText.selectedOffset = ScrollText.textBlock.getLineLength(lastLine, lineStart);
        }
    }

    /**
     * Always true in modes 0 and 1; in mode 2 only once the reveal is on the page's last line and
     * has reached its length.
     */
    private boolean isSelectionDone() {
        if(this.scrollMode == 2) {
            boolean isLastLine = ScrollText.selectedIndex == ScrollText.topIndex + ScrollText.visibleCount - 1;
            boolean lineDone = ScrollText.selectedOffset >= ScrollText.getSelectedLineLength();
            return isLastLine && lineDone;
        }

        return true;
    }

    /**
     * Mode 1 compares the pixel offset with the last offset; the other modes check whether lines
     * remain after the page.
     */
    public final boolean canScrollDown() {
        if(this.scrollMode == 1) {
            return this.getRawScrollOffset() < ScrollText.textBlock.getTextHeight() - this.getHeight();
        }

        return ScrollText.topIndex + ScrollText.visibleCount < ScrollText.textBlock.getLineCount();
    }

    public final boolean canScrollUp() {
        if(this.scrollMode == 1) {
            return this.getRawScrollOffset() > 0;
        }

        // Mode 2 never pages back.
        return this.scrollMode != 2 && ScrollText.topIndex > 0;
    }

    final void initStatus(long first, long second, long third, int status) {
        this.loadState(first, second, third);
        this.status = status;
    }

    final void handleAction() {
        this.handleKey(AppTHQDash.buildKeyMask(0));
    }

    /**
     * -128 marks the text as fully read: nothing is left below and the reveal has finished.
     */
    protected final int getStatus() {
        if(!this.canScrollDown() && this.isSelectionDone()) {
            return -128;
        }

        return this.status;
    }

    /**
     * Key 1 moves up and key 4 moves down; in modes 0 and 1 a key is ignored when the panel cannot
     * move that way.
     */
    private void handleKey(int key) {
        switch(this.scrollMode) {
            case 0: {
                if(key == 1 && this.canScrollUp() || key == 4 && this.canScrollDown()) {
                    if(key == 1 || key == 4) {
                        this.moveSelection(key);
                    }

                    AppTHQDash.playEffect(0);
                }

                break;
            }

            case 1: {
                if(key == 4 && this.canScrollDown()) {
                    this.accelerate(2.0f);
                    break;
                }

                if(key != 1 || !this.canScrollUp()) break;
                this.accelerate(-2.0f);
                break;
            }

            case 2: {
                // In mode 2, key 4 with text left below or the reveal unfinished plays the effect
                // and calls adjustScroll; any other key, or key 4 at the end, advances the reveal
                // instead.
                if(!this.canScrollDown() && this.isSelectionDone() || key != 4) {
                    if(!this.isSelectionDone()) {
                        int lineLength = ScrollText.getSelectedLineLength();
                        // A line that is already fully shown moves the reveal to the start of the
                        // next line.
                        if(ScrollText.selectedOffset >= lineLength) {
                            ScrollText.selectedOffset = 0;
                            ++ScrollText.selectedIndex;
                        } else {
                            int now = AppTHQDash.currentTime();
                            // One character per 30 time units since the last step, so 95 units
                            // reveal 3 more; lastStepTime moves only when a step is taken, so
                            // calls less than 30 apart still add up.
                            int steps = (now - this.lastStepTime) / 30;
                            ScrollText.selectedOffset = AppTHQDash.min(ScrollText.selectedOffset + steps, lineLength);
                            if(steps > 0) {
                                this.lastStepTime = now;
                            }
                        }

                        if(this.isSelectionDone()) {
                            AppTHQDash.markDirty();
                        }

                        AppTHQDash.markDirty();
                    }
                    break;
                }

                AppTHQDash.playEffect(0);
                this.adjustScroll();
            }
        }
    }

    /**
     * Brings the line page in step with the pixel offset after a mode 1 scroll. Going up moves
     * topIndex back to the line at the offset and drops lines below the new bottom; going down
     * moves topIndex past lines above the offset. Lines are then added until the page reaches the
     * bottom, one more when it shares the last line's y, and the count is clamped to the lines
     * left.
     */
    protected final void onScrolled(int direction) {
        int lineCount = ScrollText.textBlock.getLineCount();
        if(direction < 0) {
            int offset = this.getRawScrollOffset();
            while(ScrollText.topIndex > 0 && ScrollText.textBlock.getLineY(ScrollText.topIndex) > offset) {
                --ScrollText.topIndex;
            }

            offset = this.getRawScrollOffset() + this.getHeight();
            int endLine = ScrollText.topIndex + ScrollText.visibleCount;
            while(endLine > 1 && ScrollText.textBlock.getLineY(endLine - 2) > offset) {
                --ScrollText.visibleCount;
                endLine = ScrollText.topIndex + ScrollText.visibleCount;
            }
        } else if(direction > 0) {
            int offset = this.getRawScrollOffset();
            while(ScrollText.topIndex < lineCount - 1 && ScrollText.textBlock.getLineY(ScrollText.topIndex + 1) < offset) {
                ++ScrollText.topIndex;
            }
        }

        int bottom = this.getRawScrollOffset() + this.getHeight();
        int endLine = ScrollText.topIndex + ScrollText.visibleCount;
        while(endLine < lineCount && ScrollText.textBlock.getLineY(endLine - 1) < bottom) {
            ++ScrollText.visibleCount;
            endLine = ScrollText.topIndex + ScrollText.visibleCount;
        }

        if(endLine < lineCount && ScrollText.textBlock.getLineY(endLine - 1) == ScrollText.textBlock.getLineY(endLine)) {
            ++ScrollText.visibleCount;
        }

        ScrollText.visibleCount = AppTHQDash.min(ScrollText.visibleCount, lineCount - ScrollText.topIndex);
    }

    /**
     * Walks line by line from the edge of the current page, summing line heights (the y gap to the
     * line before) until pageHeight is covered or the text ends. Forward, the new page starts
     * after the current one; in mode 2 the walk stops after a line that isSelectableLine accepts,
     * and outside mode 1 a line that overflows the page is dropped. Backward, the new page ends
     * just above the current one, with its top clamped at 0.
     */
    private void moveSelection(int key) {
        int lineCount = ScrollText.textBlock.getLineCount();
        TextLayout block = ScrollText.textBlock;
        int pageHeight = this.pageHeight;
        int covered = 0;
        boolean forward = key == 4;
        int line = 0;
        if(ScrollText.visibleCount > 0) {
            line = ScrollText.topIndex + (forward ? ScrollText.visibleCount : -1);
        }

        while(covered < pageHeight && (forward || line < 0 || line >= ScrollText.topIndex - 1 || !this.isSelectMode() || !ScrollText.isSelectableLine(line)) && line >= 0 && line < lineCount) {
            int previousY = line == 0 ? 0 : block.getLineY(line - 1);
            int lineY = block.getLineY(line);
            covered += AppTHQDash.abs(lineY - previousY);
            line += AppTHQDash.dirY(key);
            if(!forward || !this.isSelectMode() || line >= lineCount - 1 || !ScrollText.isSelectableLine(line)) continue;
            if(covered < pageHeight) {
                ++line;
            }
            break;
        }

        if(forward) {
            ScrollText.topIndex += ScrollText.visibleCount;
            if(this.scrollMode != 1 && covered > pageHeight) {
                --line;
            }

            ScrollText.visibleCount = AppTHQDash.min(lineCount, line - ScrollText.topIndex);
        } else {
            ScrollText.visibleCount = ScrollText.topIndex - line - (covered <= pageHeight ? 1 : 2);
            ScrollText.topIndex = AppTHQDash.max(0, ScrollText.topIndex - ScrollText.visibleCount);
        }

        // Restarts the reveal clock, so character steps on the new page count from now.
        this.lastStepTime = AppTHQDash.currentTime();
    }

    private static int getSelectedLineLength() {
        int lineStart = ScrollText.textBlock.getLineStart(ScrollText.selectedIndex);
        int lineLength = ScrollText.textBlock.getLineLength(ScrollText.selectedIndex, lineStart);
        return lineLength;
    }

    private boolean isSelectMode() {
        return this.scrollMode == 2;
    }

    private static boolean isSelectableLine(int line) {
        int lineStart = ScrollText.textBlock.getLineStart(line);
        int lastIndex = lineStart + ScrollText.textBlock.getLineLength(line, lineStart) - 2;
        if(lastIndex >= 0) {
            return ScrollText.textBlock.getText().charAt(lastIndex) == '\uf003';
        }

        return false;
    }

    private static int getLineOffset() {
        int style = ScrollText.textBlock.getLineStyle(ScrollText.topIndex);
        int fontIndex = AppTHQDash.getCode(style);
        FontBase font = AppTHQDash.getFont(fontIndex);
        int fontOffset = font.getAscent() + font.getBaseline();
        int lineShift = ScrollText.textBlock.getLineShift(ScrollText.topIndex);
        return lineShift + fontOffset - ScrollText.textBlock.getLineY(0);
    }
}
