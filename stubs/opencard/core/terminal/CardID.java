// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.terminal;

/** A card's answer to reset (ATR). */
public class CardID
{
    private byte[] atr;

    public CardID( byte[] atr )
    { this.atr = atr.clone(); }

    /** The ATR in hex, e.g. "3B02". */
    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	for ( int i = 0; i < atr.length; i++ )
	    sb.append( Integer.toHexString( 0x100 | (atr[i] & 0xff) ).substring( 1 ).toUpperCase() );
	return sb.toString();
    }
}
