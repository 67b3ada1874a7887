package de.rendavia.mticket.common;

/**
 * Listener interface for changes in server time offset.
 */
public interface ServerTimeOffsetChangedListener {
    /**
     * Is called whenever the server time offset changed.
     *
     * @param offsetMillis the new server time offset in milliseconds
     */
    void onServerTimeOffsetChanged(long offsetMillis);
}
