/*
 * Delivers queued events to their listeners on one background thread, in the order they were
 * queued. enqueueEvent appends under the queue lock and wakes the waiting thread. activate starts
 * that thread, which takes one event at a time and runs its listeners outside the lock. close
 * clears the active flag and wakes the thread so it returns, and events queued before activate
 * wait until the thread starts.
 */
package com.sun.opencard.common;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class EventDispatcher
{
    private LinkedList eventQueue;
    private boolean isActive;


    public EventDispatcher()
    {
	eventQueue = new LinkedList();
	isActive = false;
    }

    public void activate()
    {
	isActive = true;
	new Thread( new Runnable()
	{ public void run() { handleEvents(); } } )
	.start();
    }

    private void handleEvents()
    {

	// Checked once per event, so events still queued when close is seen are not delivered.
	while ( isActive )
	{
	    Event e;

	    synchronized ( eventQueue )
	    {
		while ( eventQueue.isEmpty() ) {
		    // Checked under the lock before waiting, so a close that came after the unlocked
		    // check above is not missed.
		    if (!isActive) return;
		    // An interrupt is logged, and the loop checks the queue and the active flag again
		    // before waiting.
		    try { 
			eventQueue.wait(); 
			if (!isActive) return;
		    }
		    catch (InterruptedException exc)
		    { OCFDebug.printStackTrace(exc); continue; }
		}
		e = (Event)eventQueue.removeFirst();
	    }

	    // Listeners run outside the lock, so other threads can enqueue while they work.
	    e.doNotify();
	}
    }


    public void close()
    {
	synchronized ( eventQueue )
	{
	    isActive = false;
	    eventQueue.notify();
	}
    }

    void enqueueEvent( Object o, Collection listeners )
    {
	synchronized ( listeners )
	{
	    synchronized ( eventQueue )
	    {
		eventQueue.addLast( new Event(listeners, o) );
		eventQueue.notifyAll();
	    }
	}
    }

    private static class Event
    {
	private Collection listeners;
	private Object subject;

	Event( Collection listeners, Object subject )
	{
	    this.listeners = listeners;
	    this.subject = subject;
	}

	void doNotify()
	{
	    Iterator i = listeners.iterator();
	    while (i.hasNext()) {
		EventListener el = (EventListener)i.next();
		el.dispatchEvent( subject );
	    }
	}
    }

}
