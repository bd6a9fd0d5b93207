/*
 * Gives an object a set of close listeners and, when it is closed, hands them to an
 * EventDispatcher so they are notified on the dispatcher's thread. Each ObjectCloseListener is
 * wrapped in an EventListener, and the active flag and the listener map share the map's lock.
 */
package com.sun.opencard.common;

import java.util.HashMap;

public abstract class ClosableObject
{
    private EventDispatcher eventDispatcher;
    /**
     * Keyed by the caller's listener, so adding the same listener twice keeps one wrapper and
     * notifies it once.
     */
    private HashMap listeners;
    private boolean isActive;


    protected ClosableObject( EventDispatcher eventDispatcher )
    {
	this.eventDispatcher = eventDispatcher;
	this.listeners = new HashMap();
	this.isActive = true;
    }

    /**
     * Used when a serializable subclass is read back; its own dispatcher is never activated.
     */
    protected ClosableObject()
    { this( new EventDispatcher() ); }

    public boolean isActive()
    { return this.isActive; }

    public void addCloseListener( final ObjectCloseListener listener )
    {
	synchronized ( listeners ) {
	    // After close, new listeners are dropped silently, since the close event has already been
	    // queued.
	    if ( !isActive ) return;
	    listeners.put( listener, new EventListener()
	    {
		public void dispatchEvent( Object o )
		{ listener.objectClosed( (ClosableObject)o ); }
	    } );
	}
    } 

    public void removeCloseListener( ObjectCloseListener listener )
    {
	synchronized ( listeners )
	{
	    listeners.remove( listener );
	}
    }

    protected void close()
    {
	synchronized ( listeners )
	{
	    isActive = false;
	    // A clone is queued, so a listener removed after close still gets the event already
	    // queued.
	    eventDispatcher.enqueueEvent( this, ((HashMap)listeners.clone()).values() );
	}
    }

}
