package com.sun.opencard.common;

/**
 * Told, on the dispatcher thread, when a ClosableObject it was added to is closed.
 */
public interface ObjectCloseListener
{
    /**
     * Listeners added after the object is closed are never called, as the tests check.
     */
    void objectClosed( ClosableObject o );
}
