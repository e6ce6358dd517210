/*
 * Heartbeat monitor contract: reset marks progress for the current period, and stopWatchDog ends
 * monitoring.
 */
package prisato.core.heartbeat;

public interface WatchDog
{
    public abstract void reset();

    public abstract void stopWatchDog();
}
