// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.service;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import opencard.core.terminal.CardID;

/** The card service factories, in the order they are tried. */
public class CardServiceRegistry
{
    private static CardServiceRegistry registry = new CardServiceRegistry();
    private Vector factories = new Vector();

    public static CardServiceRegistry getRegistry()
    { return registry; }

    public synchronized void addToEnd( CardServiceFactory factory )
    { factories.add( factory ); }

    /** The first factory that knows the card, or null. */
    public synchronized CardServiceFactory find( CardID cardID )
    {
	for ( Iterator i = factories.iterator(); i.hasNext(); ) {
	    CardServiceFactory f = (CardServiceFactory)i.next();
	    if ( f.knows( cardID ) ) return f;
	}
	return null;
    }

    public synchronized CardServiceFactory getCardServiceFactory( String name )
    {
	for ( Iterator i = factories.iterator(); i.hasNext(); ) {
	    CardServiceFactory f = (CardServiceFactory)i.next();
	    if ( f.getName().equals( name ) ) return f;
	}
	return null;
    }

    public Enumeration getCardServiceFactories()
    { return ((Vector)factories.clone()).elements(); }
}
