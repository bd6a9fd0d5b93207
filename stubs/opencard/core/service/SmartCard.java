// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.service;

import java.util.HashSet;

import opencard.core.event.CardTerminalEvent;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.Slot;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * The card in a slot, held by one SmartCard at a time until it is closed.
 */
public class SmartCard
{
    private static boolean started;
    private static HashSet heldSlots = new HashSet();
    private Slot slot;

    private SmartCard( Slot slot )
    { this.slot = slot; }

    public static void start()
	throws OpenCardPropertyLoadingException, ClassNotFoundException,
	       CardServiceException, CardTerminalException
    { started = true; }

    public static void shutdown()
    { started = false; }

    /** Null while the framework is stopped, the slot is empty or its card is held. */
    public static SmartCard getSmartCard( CardTerminalEvent evt )
	throws CardTerminalException
    {
	Slot slot = evt.getSlot();
	synchronized ( heldSlots ) {
	    if ( !started || slot.getCardID() == null || !heldSlots.add( slot ) )
		return null;
	}
	return new SmartCard( slot );
    }

    public void close()
    {
	synchronized ( heldSlots ) { heldSlots.remove( slot ); }
    }
}
