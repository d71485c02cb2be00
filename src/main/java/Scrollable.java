/**
 * Base of the two scrolling screens, the menu list (ItemList) and the text view (ScrollText).
 * loadState takes three packed rectangles (see AppTHQDash.packRect): the view, whose height is
 * the page, and the areas of the up and down arrows. The raw scroll offset is the number of
 * pixels the content is moved up; scrollBy glides it to a target and accelerate pushes it.
 */
abstract class Scrollable {
    long bounds;
    /** The rectangle the text is drawn in; for a text view that is its whole view. */
    long textArea;
    long upArrowArea;
    long downArrowArea;
    int viewHeight;
    int pageHeight;
    int textWidth;
    /** -1 while the offset moves up, 1 while it moves down, 0 at rest. */
    int scrollDirection;
    /** Direction of a pointer drag; this version takes no pointer input, so it stays 0. */
    int dragDirection;
    float velocity;
    int repeatTime;
    int lastStepTime;
    private int offset;
    private int scrollFrom;
    private int scrollTo;
    private int scrollStart;
    private int scrollTime;

    final void loadState(long view, long upArrow, long downArrow) {
        bounds = view;
        textArea = view;
        upArrowArea = upArrow;
        downArrowArea = downArrow;
        textWidth = AppTHQDash.rectWidth(view);
        viewHeight = (int) view & 0xFFFF;
        pageHeight = viewHeight;
    }

    final int getHeight() {
        return viewHeight;
    }

    final int getRawScrollOffset() {
        return offset;
    }

    /**
     * The scroll position shown by the scroll bar; the raw offset unless a screen measures it
     * otherwise.
     */
    int getScrollOffset() {
        return offset;
    }

    final boolean isScrolling() {
        return scrollTime > 0;
    }

    /**
     * Glides the offset by delta pixels over ms milliseconds of game time.
     */
    final void scrollBy(int delta, int ms) {
        scrollFrom = offset;
        scrollTo = offset + delta;
        scrollStart = AppTHQDash.currentTime();
        scrollTime = Math.max(ms, 1);
        scrollDirection = delta < 0 ? -1 : delta > 0 ? 1 : 0;
    }

    /**
     * Adds to the speed, in pixels per update, at which the offset drifts.
     */
    final void accelerate(float amount) {
        velocity += amount;
        scrollDirection = velocity < 0 ? -1 : velocity > 0 ? 1 : 0;
    }

    /**
     * Moves the offset on by the running glide or drift, called once per paint. The drift slows
     * by a quarter per update and stops below one pixel. A moved offset is reported to
     * onScrolled with its direction.
     */
    final void updateScroll() {
        int before = offset;
        if (scrollTime > 0) {
            int t = AppTHQDash.currentTime() - scrollStart;
            if (t >= scrollTime) {
                offset = scrollTo;
                scrollTime = 0;
            } else {
                offset = scrollFrom + (scrollTo - scrollFrom) * t / scrollTime;
            }
        } else if (velocity != 0.0f) {
            offset += (int) velocity;
            velocity = velocity * 3 / 4;
            if (velocity > -1.0f && velocity < 1.0f) {
                velocity = 0.0f;
            }
        }
        if (scrollTime == 0 && velocity == 0.0f) {
            scrollDirection = 0;
        }
        if (offset != before) {
            onScrolled(offset < before ? -1 : 1);
        }
    }

    final void resetScroll() {
        offset = 0;
        scrollTime = 0;
        velocity = 0.0f;
        scrollDirection = 0;
    }

    /**
     * AppTHQDash paints the panel behind a screen itself (drawWidgetAt), so there is nothing
     * left to paint here.
     */
    void paintBackground(Painter painter, int x, int y) {
    }

    /**
     * Marks the screen for a full repaint on the next frame.
     */
    final void invalidate() {
        AppTHQDash.markDirty();
    }

    /**
     * The action id the screen offers (AppTHQDash.pollInput), -128 for none.
     */
    abstract int getStatus();

    abstract int getTotalHeight();

    abstract int getVisibleHeight();

    protected abstract void onScrolled(int direction);
}
