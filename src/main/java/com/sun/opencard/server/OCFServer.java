/*
 * Keeps the server's static OpenCard state: the client handle table, the card handle tables, and
 * the card service and terminal registries. initializeOCF must run first, since it starts the
 * framework, sets both registries and starts the dispatcher that delivers client close events.
 * Card handles are made when a terminal reports a card, and they are found by number or by reader
 * name. Terminal queries filter readers by each client's filter key, display and user id. A
 * property listener, registered at class load, moves unknown cards to a newly configured factory
 * when that factory's ATR property changes.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.EventDispatcher;
import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.service.unknowncard.UnknownCardServiceFactory;
import com.sun.opencard.utils.OCFUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Slot;
import opencard.core.util.OpenCardPropertyLoadingException;

public class OCFServer
{
    
    public static void initializeOCF()
    {
	debug("initializeOCF", "");

	// Startup failures are only printed, and the setup below continues regardless.
	try {
	    SmartCard.start();
	} 
	catch (ClassNotFoundException exc) 
	{ exc.printStackTrace(); }
	catch (CardServiceException exc) 
	{ exc.printStackTrace(); }
        catch (OpenCardPropertyLoadingException exc) 
	{ exc.printStackTrace(); }
	catch (CardTerminalException exc) 
	{ exc.printStackTrace(); }

	cardServiceRegistry = CardServiceRegistry.getRegistry();
	unknownCardServiceFactory = new UnknownCardServiceFactory();
	// Appended after the configured factories, so it acts as the fallback for cards that none of
	// them claims.
	cardServiceRegistry.addToEnd(unknownCardServiceFactory);

	cardTerminalRegistry = CardTerminalRegistry.getRegistry();

	// Until this runs, client close events stay queued and undelivered.
	clientCloseEventDispatcher.activate();

	debug("initializeOCF","complete");
    }

    public static void shutdownOCF() throws Exception {
	SmartCard.shutdown();
    }

    public static synchronized long createClientHandle(String appName, long uid,
		     String display, String filterKey)
    {
	OCFClientHandle handle = new OCFClientHandle( appName, curClientHandle, 
				      uid, display, filterKey,
				      clientCloseEventDispatcher );
	clientHandles.put(new Long(curClientHandle),handle);
	// The counter is both the handle's value and its table key; it is returned and then advanced,
	// so the first client gets 1 and the next gets 2.
	return curClientHandle++;
    }

    public static synchronized void removeClientHandle(OCFClientHandle handle) 
	throws Exception
    {
	// The handle is closed before removal so its listeners are queued; after removal,
	// getClientHandle and readResolve no longer find it.
	handle.close();
	clientHandles.remove(new Long(handle.getValue()));
    }

    public static OCFClientHandle getClientHandle( long value )
    { return (OCFClientHandle) clientHandles.get(new Long(value)); }

    public static OCFCardHandle removeHandle(String readerName) 
    {

        debug("removeHandle","checking available handle for "+readerName);

	// Both card maps are updated under this lock, so other holders of the lock see them change
	// together.
	synchronized (cardTableLock) {
	    OCFCardHandle handle = 
		(OCFCardHandle) cardHandlesByReaderName.remove(readerName);
	    if (handle == null) {
		debug("removeHandle","Handle not found for "+readerName);
		return null;
	    } else {
		debug("removeHandle",handle.toString());
		// The reader-name entry is already gone; removing by number as well keeps the tables
		// matched before the handle is closed.
		cardHandles.remove(new Long(handle.getHandle()));
		handle.close();
		return handle;
	    }
	}
    }

    public static OCFCardHandle getCardHandle( String cardName, String readerName )
    {
	debug("getCardHandle", "");
	
	OCFCardHandle handle = null;

	synchronized (cardTableLock) {
	    // With no reader named, the first handle the Hashtable enumerates is taken, and that order
	    // is not tied to insertion order.
	    if ( readerName == null ) {
		Enumeration e = cardHandles.elements();
		if (!e.hasMoreElements()) return null;
		handle = (OCFCardHandle)e.nextElement();
	    } else {
		handle =
		    (OCFCardHandle) cardHandlesByReaderName.get( readerName );
		if (handle == null) return null;
	    }
	}

	// A card name, when given, must equal the handle's card name; otherwise null is returned even
	// though the reader has a card.
	if ( cardName != null  && !cardName.equals( handle.getCardName() ) )
	    return null;
                
	debug( "getCardHandle", "returning "+handle );
	
	return handle;
    }

    public static OCFCardHandle createCardHandle( CardTerminalEvent evt )
    { 
	debug("createCardHandle", "");

	Slot slot = evt.getSlot();
	SmartCard card = null;
	CardID cardID = null;
	CardServiceFactory factory = null;

	try {
	    cardID = slot.getCardID();
	    // A slot without a card ID, or a card the framework does not hand out, gives no handle.
	    if (cardID == null) {
		debug("createCardHandle", "cardID is null");
		return null;
	    } 

	    card = SmartCard.getSmartCard(evt);

	    if (card == null) {
	 	 debug("createCardHandle", "smartCard is null");
		
		 return null;
	    }
	    
	} catch (CardTerminalException exc) {
	    // A terminal error while reading the slot also yields null.
	    OCFDebug.printStackTrace( exc );
	    return null;
	}
	
	// Acknowledge that there is a valid card 
	// cardID != null and smartCard != null
	factory = cardServiceRegistry.find(cardID);

	OCFCardHandle cardHandle = null;
	synchronized (cardTableLock) {
	    // The handle is numbered and added to both maps under the lock. A new card in a reader
	    // that already has a handle replaces the reader-name entry, while the older handle stays
	    // in the number table.
	    cardHandle =  new OCFCardHandle( curCardHandle, card, slot,cardID );
	    cardHandle.setCardServiceFactory( factory );
	    cardHandles.put( new Long( curCardHandle ), cardHandle );
	    cardHandlesByReaderName.put(cardHandle.getReaderName(),cardHandle);
	    curCardHandle++;
	}
	return cardHandle;
    }

    private static void updateCardHandles( String factoryName )
    {
	debug( "updateCardHandles", cardHandles.size()+" handles" );

	CardServiceFactory newFactory =
	    cardServiceRegistry.getCardServiceFactory( factoryName );
	// An unknown factory name leaves every handle unchanged.
	if ( newFactory == null )
	{
	    debug( "updateCardHandles", "CardServiceFactory not found: "+
		   factoryName );
	    return;
	}

	Enumeration e = cardHandles.elements();
	while (e.hasMoreElements()) {
	    OCFCardHandle cardHandle = (OCFCardHandle) e.nextElement();
	    String cardName = cardHandle.getCardName();
	    
	    debug( "updateCardHandles", "current name = "+cardName );

	    // Only handles still served by the unknown-card fallback move, and only if the new factory
	    // recognizes their card ID; handles that already have a real factory are left alone.
	    if ( unknownCardServiceFactory.getName().equals( cardName ) && 
		 newFactory.knows( cardHandle.getCardID() ) )
	    {
		cardHandle.setCardServiceFactory( newFactory );
	    }
	}
    }


    /**
     * Looks up the number createCardHandle assigned; returns null once removeHandle has dropped
     * it.
     */
    public static OCFCardHandle getCardHandle(long handle)
    { return (OCFCardHandle) cardHandles.get(new Long(handle)); }

    public static boolean checkVersion(float v) {
	// Any version up to 1.0 passes: 0.9 and 1.0 give true, and 1.1 gives false.
	if (v <= OCF_version) return true;
	return false;
    }

    // Card methods
    public static boolean noCardsConfig() {
	// The unknown-card fallback that initializeOCF adds is not counted.
	Enumeration e = cardServiceRegistry.getCardServiceFactories();
	while (e.hasMoreElements())
	    if (e.nextElement() != unknownCardServiceFactory) return false;
	return true;
    }

    public static boolean noReadersConfig()
    {
	// True when the terminal registry lists no terminals at all.
	return !cardTerminalRegistry.getCardTerminals().hasMoreElements();
    }

    public static boolean isSupportedCard(String cardName) {

	CardServiceFactory csf = 
	    cardServiceRegistry.getCardServiceFactory(cardName);

	if (csf == null)
	    return false;
	else
	    return true;
    }

    public static boolean isSupportedReader(String readerName) {

	CardTerminal terminal = cardTerminalRegistry.cardTerminalForName(readerName);

	if (terminal == null)
	    return false;
	else
	    return true;
    }

    public static Enumeration listSupportedCards() {
 	// The names include the unknown-card fallback, which noCardsConfig does not count.
 	Enumeration reg = cardServiceRegistry.getCardServiceFactories();
	Vector cards = new Vector();

	while (reg.hasMoreElements()) {
	    CardServiceFactory csf = (CardServiceFactory)reg.nextElement();
	    cards.add(csf.getName());
	}
        return cards.elements();
    }

    public static List listTerminalNames(OCFClientHandle clientHandle)
	throws Exception
    {
	ArrayList list = new ArrayList();
	String display = clientHandle.getDisplay();
	String filterKey = clientHandle.getFilterKey();
	long uid = clientHandle.getUID();

	// Obtain the default reader name if it is set
	String defaultReaderName;
        try
	{
	    // A failed property read falls back to an empty name; a null result matches no reader as
	    // the default.
	    defaultReaderName = OCFUtils.
		getProperty("ocf.client.default.defaultreader",null);
	}
        catch (Exception exc)
	{ defaultReaderName = ""; }

	// Iterate through all readers
	for (Enumeration e = cardTerminalRegistry.getCardTerminals();
	     e.hasMoreElements(); )
	{
	    CardTerminal terminal = (CardTerminal) e.nextElement();
	    String terminalFilterKey = terminal.getFilterKey();
	    String fullTerminalName = terminal.getName();
	    String terminalName = fullTerminalName;


	    // A terminal name may end with a bar and its filter key. For example, "Reader|:0" with key
	    // ":0" is shortened to "Reader", while a name without that suffix stays whole.
	    String forDisplay = "|"+terminalFilterKey;
	    // Check if the terminalName is a full name
	    if (terminalName.endsWith(forDisplay)) {
		// strip off display
		int index = terminalName.lastIndexOf( "|" );
		terminalName = terminalName.substring( 0, index );
	    }

	    // Matching filter keys list the short name. A client filter
	    // key of ":*" also matches terminals keyed by the client's
	    // display, and lists all other accessible terminals by
	    // their full name.
	    boolean optimizeDisplay = filterKey.equals(":*");

	    // Take a client with key ":*" on display ":1": a terminal keyed ":1" is listed by its
	    // short name, and one keyed ":0" by its full name "Reader|:0". A client with any other key
	    // sees only terminals with exactly that key.
	    if (filterKey.equals(terminalFilterKey) ||
		(optimizeDisplay && display.equals(terminalFilterKey))) {

		if (isTerminalAccessable(terminal, uid)) {
		    // The default reader goes first
		    if (terminalName.equals(defaultReaderName))
			list.add(0, terminalName);
		    else
			list.add(terminalName);
		}
	    } else if (optimizeDisplay && (isTerminalAccessable(terminal, uid))) {
		// The default reader is matched by its short name but, in this branch, is put at the front
		// under its full name.
		if (terminalName.equals(defaultReaderName))
		    list.add(0, fullTerminalName);
		else
		    list.add(fullTerminalName);
	    }
	}

	return list;
    }


    public static String getTerminalInfo(OCFClientHandle clientHandle,
					 String readerName, String infoKey)	
    {
	// The reader name must be the exact registered name; the method returns the feature value, or
	// null.
	CardTerminal terminal = 
	    cardTerminalRegistry.cardTerminalForName(readerName);
	if (terminal == null) return null;

	Properties p = terminal.features();
	return p.getProperty( infoKey );
    }
   /**
     * Checks whether the terminal is accessable by the user
     * with the given uid.
     */

   private static boolean isTerminalAccessable(CardTerminal terminal, long uid) {

       // Authorization rests entirely on the terminal's own check for this uid.
       if ( terminal.isClientAuthorized( uid ) )
	   return true;
       else
	   return false;
   }

   public static boolean isTerminalVisible( OCFClientHandle clientHandle, 
					    String name )
   {
       CardTerminal terminal = cardTerminalRegistry.cardTerminalForName( name );
       if ( terminal == null )
	   return false;

       String terminalFK = terminal.getFilterKey();
       String clientFK = clientHandle.getFilterKey();
       String display = clientHandle.getDisplay();
       
       boolean optimizeDisplay = clientFK.equals(":*");

       // Check if the filter keys match. A client filter key of ":*"
       // also matches terminals keyed by the client's display.
       if ( clientFK.equals( terminalFK ) ||
	    (optimizeDisplay && display.equals( terminalFK )) )
	 {
	     if ( isTerminalAccessable( terminal, clientHandle.getUID()) )
		 return true;
	     else
		 return false;
	 }
       
       // The client Filterkey is set to ":*", optimize for all devices
       if ( optimizeDisplay &&
	    isTerminalAccessable( terminal, clientHandle.getUID() ) ){
	
	 return true;
       }
       
       return false;
   }

    

    public static String getTerminalRawName( OCFClientHandle clientHandle, 
					     String readerName )
    {
	// Handle the AnyReader and DefaultReader names, cannot
	// translate these into raw readers.
	if ( readerName.equals( OCFConstants.OCF_WaitForCardSpec_AnyReader ) ||
	     readerName.equals( OCFConstants.OCF_WaitForCardSpec_DefaultReader ) )
	 {
	     return readerName;
	 }
       
	String filterKey = clientHandle.getFilterKey();
	String display = clientHandle.getDisplay();

	// The suffix used to build a full name is the client's filter key, or its display when the key
	// is ":*".
	if (! filterKey.equals(":*")) {
	    display = filterKey;
	}

	// Check if it is a full name or short name
	String newReaderName = readerName + "|" + display;
	// The name is tried as given first. For example, "Reader" for a client with key ":0" is tried
	// as is and then as "Reader|:0", and whichever name is found is the one returned if
	// authorized.
	CardTerminal cardTerminal = cardTerminalRegistry.
	    cardTerminalForName(readerName);
        
	if (cardTerminal == null) {
	    cardTerminal = cardTerminalRegistry.cardTerminalForName(newReaderName);
	    readerName = newReaderName;
	}
	    
	// Check authorization.
	if (cardTerminal != null &&
	    isTerminalAccessable(cardTerminal, clientHandle.getUID())) {
	    return readerName; 
	}

	// Here if readerName is invalid, or a valid name but not accessable.
	return null;
    }

    private static void debug( String methodName, String message )
    {
	// Logging failures are swallowed so that debug output cannot stop a server call.
	try {
	    OCFDebug.debugln( "OCFServer : <" + methodName + "> " + message );
	}
	catch ( Exception exc ) { /* ignore */ }
    }

    /**
     * Both counters start at 1 and only grow, so 0 is never issued as a handle.
     */
    private static long curClientHandle = 1;
    private static long curCardHandle = 1;

    /**
     * Client handles by number; readResolve in OCFClientHandle looks them up here.
     */
    private static Hashtable clientHandles = new Hashtable();
    /**
     * One dispatcher serves the close listeners of every client handle.
     */
    private static EventDispatcher clientCloseEventDispatcher =
	new EventDispatcher();

    private static Hashtable cardHandles = new Hashtable();
    /**
     * Card handles by reader name, kept beside the number table and guarded with it by
     * cardTableLock.
     */
    private static HashMap cardHandlesByReaderName = new HashMap();
    private static String cardTableLock = "cardTableLock";

    private static CardServiceRegistry cardServiceRegistry;
    private static CardTerminalRegistry cardTerminalRegistry;

    private static float OCF_version = 1.0f;

    /**
     * Set by initializeOCF; its name marks card handles that still await a matching factory.
     */
    private static UnknownCardServiceFactory unknownCardServiceFactory;

    private static ATRPropertyChangeListener propertyChangeListener =
	new ATRPropertyChangeListener();

    static {
	// Registered when the class loads, before initializeOCF sets the registries.
	OCFUtils.addPropertyChangeListener( propertyChangeListener );
    }


    private static class ATRPropertyChangeListener
	implements PropertyChangeListener
    {
	public void propertyChange( PropertyChangeEvent evt )
	{
	    String propPrefix = OCFConstants.OCF_SERVER_PROPERTY_PREFIX;
	    int prefixLen = propPrefix.length();
	    String propPostfix = ".ATR";
	    int postfixLen = propPostfix.length();

	    String propName = evt.getPropertyName();
	    // Only names shaped as the prefix, then a factory name, then ".ATR" act. For example, the
	    // prefix followed by "MyCard.ATR" updates handles for factory "MyCard".
	    if ( propName.startsWith( propPrefix ) &&
		 propName.endsWith( propPostfix ) )
	    {

		String factoryName = propName.substring( prefixLen, 
					     propName.length() - postfixLen );
		debug( "propertyChange", "ATR for "+factoryName+" changed" );


		updateCardHandles( factoryName );
	    }
	}

	private void debug( String methodName, String message )
	{
	    try {
		OCFDebug.debugln( "ATRPropertyChangeListener : <" + methodName +
				  "> " + message );
	    }
	    catch ( Exception exc ) { /* ignore */ }
	}
    }
}
