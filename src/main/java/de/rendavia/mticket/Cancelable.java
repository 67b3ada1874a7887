/*
 * Contract for a running task that can be stopped before it delivers its result.
 */
package de.rendavia.mticket;

/**
 * Something running that can be stopped before it delivers its result.
 */
public interface Cancelable
{
    void cancel();

    boolean isCancelled();
}
