// How the server's request handlers use OCFServer. The readers and cards are stand-ins from stubs/.
// Run after the build: java -cp target/classes example/OCFServerExample.java

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.utils.OCFUtils;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

public class OCFServerExample
{
    /**
     * The key has the form server properties use, prefix plus factory name plus ".ATR"; the
     * factory below reads it on every knows call, so changing it later changes which card that
     * factory knows.
     */
    static final String ATR_PROPERTY = OCFConstants.OCF_SERVER_PROPERTY_PREFIX + "Wallet.ATR";

    public static void main( String[] args ) throws Exception
    {
	// The host's part: two readers usable by uid 7, and a factory that knows cards by ATR.
	CardTerminal reader1 = new CardTerminal( "Reader1|:0", ":0", 7 );
	// Reader2's filter key ":1" differs from the client's display ":0", so only a client with
	// filter key ":*" sees it.
	CardTerminal reader2 = new CardTerminal( "Reader2|:1", ":1", 7 );
	CardTerminalRegistry.getRegistry().add( reader1 );
	CardTerminalRegistry.getRegistry().add( reader2 );
	OCFUtils.setProperty( ATR_PROPERTY, "3B01" );
	// addToEnd appends, and the registry tries factories in order, so this one is asked before the
	// fallback the tests expect initializeOCF to append last.
	CardServiceRegistry.getRegistry().addToEnd( new CardServiceFactory()
	{
	    public String getName() { return "Wallet"; }
	    public boolean knows( CardID id )
	    { return id.toString().equals( OCFUtils.getProperty( ATR_PROPERTY, null ) ); }
	} );

	// Runs after the readers and factories are registered, the same order the tests use.
	OCFServer.initializeOCF();
	long value = OCFServer.createClientHandle( "wallet-app", 7, ":0", ":*" );
	OCFClientHandle client = OCFServer.getClientHandle( value );
	client.addCloseListener( o -> System.out.println( "close listener: client " + value + " closed" ) );
	System.out.println( "createClientHandle: " + value );
	System.out.println( "listTerminalNames: " + OCFServer.listTerminalNames( client ) );
	System.out.println( "getTerminalRawName(Reader1): " + OCFServer.getTerminalRawName( client, "Reader1" ) );

	// ATR 3B01 matches the property, so this card is bound to Wallet; 3B02 below matches nothing
	// and goes to the fallback.
	CardTerminalEvent known = reader1.getSlot().insertCard( new CardID( new byte[] { 0x3B, 0x01 } ) );
	CardTerminalEvent other = reader2.getSlot().insertCard( new CardID( new byte[] { 0x3B, 0x02 } ) );
	OCFCardHandle card1 = OCFServer.createCardHandle( known );
	OCFCardHandle card2 = OCFServer.createCardHandle( other );
	System.out.println( "createCardHandle(3B01 in Reader1|:0): " + card1.getHandle() + " " + card1.getCardName() );
	System.out.println( "createCardHandle(3B02 in Reader2|:1): " + card2.getHandle() + " " + card2.getCardName() );

	// The tests expect an ATR property change to rebind cards held by the fallback, so card2 now
	// reports Wallet while card1 is untouched.
	OCFUtils.setProperty( ATR_PROPERTY, "3B02" );
	System.out.println( "after " + ATR_PROPERTY + "=3B02, card " + card2.getHandle() + ": " + card2.getCardName() );
	OCFCardHandle found = OCFServer.getCardHandle( "Wallet", "Reader2|:1" );
	System.out.println( "getCardHandle(Wallet, Reader2|:1): " + found.getHandle() );

	reader1.getSlot().removeCard();
	// removeHandle finds the card by full reader name, drops it and returns the handle that was in
	// that reader.
	System.out.println( "removeHandle(Reader1|:0): " + OCFServer.removeHandle( "Reader1|:0" ).getHandle() );
	OCFServer.removeClientHandle( client );
	System.out.println( "removeClientHandle: getClientHandle(" + value + ") = " + OCFServer.getClientHandle( value ) );
	OCFServer.shutdownOCF();
	System.out.println( "shutdownOCF: done" );
	// The close-event dispatcher's thread does not stop by itself; give it a moment, then end.
	Thread.sleep( 200 );
	System.exit( 0 );
    }
}
