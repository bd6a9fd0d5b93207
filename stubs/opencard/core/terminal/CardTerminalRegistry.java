// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/** The card readers the host has set up. */
public class CardTerminalRegistry
{
    private static CardTerminalRegistry registry = new CardTerminalRegistry();
    private Vector terminals = new Vector();

    public static CardTerminalRegistry getRegistry()
    { return registry; }

    public synchronized void add( CardTerminal terminal )
    { terminals.add( terminal ); }

    public Enumeration getCardTerminals()
    { return ((Vector)terminals.clone()).elements(); }

    /** The reader of exactly this name, or null. */
    public synchronized CardTerminal cardTerminalForName( String name )
    {
	for ( Iterator i = terminals.iterator(); i.hasNext(); ) {
	    CardTerminal t = (CardTerminal)i.next();
	    if ( t.getName().equals( name ) ) return t;
	}
	return null;
    }
}
