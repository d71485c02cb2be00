/*
 * Holds one java.util.Timer, created along with the holder.
 */
import java.util.Timer;

public final class TimerHolder
{
    public Timer timer;
    public TimerHolder()
    {
        timer = new Timer();
    }
}
