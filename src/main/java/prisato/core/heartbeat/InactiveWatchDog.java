package prisato.core.heartbeat;

/**
 * No-op watchdog used when the heartbeat setting is off, so callers need no null checks.
 */
class InactiveWatchDog implements WatchDog
{
    public void reset()
    {
        // do nothing
    }

    public void stopWatchDog()
    {
        // do nothing
    }
}
