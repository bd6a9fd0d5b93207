// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.terminal;

import java.util.Properties;

/** A card reader with one slot, usable by the uids it was set up with. */
public class CardTerminal
{
    private String name;
    private String filterKey;
    private long[] uids;
    private Properties features = new Properties();
    private Slot slot = new Slot( this );

    public CardTerminal( String name, String filterKey, long... uids )
    {
	this.name = name;
	this.filterKey = filterKey;
	this.uids = uids.clone();
    }

    public String getName()
    { return name; }

    public String getFilterKey()
    { return filterKey; }

    public boolean isClientAuthorized( long uid )
    {
	for ( int i = 0; i < uids.length; i++ )
	    if ( uids[i] == uid ) return true;
	return false;
    }

    /** The reader's features; the host fills them in. */
    public Properties features()
    { return features; }

    public Slot getSlot()
    { return slot; }
}
