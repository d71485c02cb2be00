/*
 * Full-screen canvas that passes show, hide and key events to AppTHQDash and draws each frame
 * through a Painter on the off-screen buffer. render rebinds the Painter to getGraphics the first
 * time it runs and after each size change, which sizeChanged marks with repaintFlag while relaying
 * out every screen under AppTHQDash.lock.
 */
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas {
    private Painter renderer;
    private static boolean repaintFlag;

    GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.renderer = new Painter();
        this.setFullScreenMode(true);
        Screen.setSize(this.getWidth(), this.getHeight());
    }

    protected final void showNotify() {
        AppTHQDash.onShow();
    }

    protected final void hideNotify() {
        AppTHQDash.onHide();
    }

    protected final void keyPressed(int keyCode) {
        AppTHQDash.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        AppTHQDash.onKeyReleased(keyCode);
    }

    protected final void sizeChanged(int width, int height) {
        // Any exception raised during the relayout is caught and dropped.
        try {
            Object object = AppTHQDash.lock;
            synchronized(object) {
                GameScreen.repaintFlag = true;
                Screen.setSize(width, height);
                AppTHQDash.updateLayout();
                if(AppTHQDash.getActiveMenu() != null) {
                    AppTHQDash.layoutMenu();
                }

                if(AppTHQDash.getCurrentScreen() != null) {
                    AppTHQDash.layoutDialog();
                }

                AppTHQDash.layoutHud();
                if(AppTHQDash.cachedBackground != null) {
                    AppTHQDash.cachedBackground = null;
                    AppTHQDash.rebuildBackground();
                }

                AppTHQDash.refreshLayout();
                AppTHQDash.markDirty();
                this.render();
                this.repaint();
            }
        }
        catch(Exception exception) {
        }
    }

    public final void render() {
        if(GameScreen.repaintFlag || !this.renderer.hasGraphics()) {
            // Graphics are bound only while this canvas is the current screen; otherwise the frame
            // is skipped and the flag stays set for the next call.
            if(AppTHQDash.display.getCurrent() != this) {
                return;
            }

            this.renderer.attach(this.getGraphics());
            AppTHQDash.markDirty();
            GameScreen.repaintFlag = false;
        }

        AppTHQDash.paintFrame(this.renderer, this.getWidth(), this.getHeight());
        // Copies the off-screen buffer to the display.
        this.flushGraphics();
    }
}
