package de.rendavia.mticket.view;

/**
 * An interface that guarantees an instance to release all what has been acquired in the constructor
 * or at some other time in the object's life cycle.
 *
 */
public interface Destroyable {

    /**
     * Releases all what has been acquired in the constructor
     * or at some other time in the object's life cycle.
     */
    void destroy();
}
