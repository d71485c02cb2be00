/*
 * Full-screen GameCanvas that passes visibility and key events to AppTHQDash and paints each frame
 * through a ScreenRenderer. render attaches the canvas graphics the first time it runs while this
 * canvas is current, preparing screen and resources at that point.
 */
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas {
	private ScreenRenderer world;
	private static boolean running = false;

	GameView() {
		super(false);
		world = new ScreenRenderer();
		setFullScreenMode(true);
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

	protected final void keyReleased(int key) {
		AppTHQDash.onKeyReleased(key);
	}

	protected final void sizeChanged(int w, int h) {
		try {
			synchronized (AppTHQDash.lock) {
			}
		} catch (Exception e) {
		}
	}

	public final void render() {
		if (!world.hasGraphics()) {
			// While another displayable is current, frames are skipped and attachment is retried
			// on the next call.
			if (AppTHQDash.display.getCurrent() != this)
				return;
			world.attach(getGraphics());
			AppTHQDash.prepareScreen();
			AppTHQDash.prepareResources();
			running = false;
		}
		// Frames are always painted at a fixed 240 by 320 size.
		AppTHQDash.paintFrame(world, 240, 320);
		flushGraphics();
	}
}
