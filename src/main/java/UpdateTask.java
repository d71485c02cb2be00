/*
 * A timer task that renders the game canvas each time it runs.
 */
import java.util.TimerTask;

final class UpdateTask extends TimerTask {
    @Override
    public final void run() { AppTHQDash.gameCanvas.render(); }
}
