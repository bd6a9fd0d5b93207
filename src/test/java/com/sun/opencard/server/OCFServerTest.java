/*
 * Exercises OCFServer's static API against one server started once in startServer, with readers
 * for uid 7 on filter keys ":0" and ":1", a reader only uid 8 may use, and two factories that
 * match cards by ATR property. Card tests insert into fresh readers outside the registry, so each
 * test's cards sit in their own slots. ATR properties persist between tests, so each test sets the
 * values it relies on.
 */
package com.sun.opencard.server;

import static org.junit.Assert.*;

import com.sun.opencard.common.EventDispatcher;
import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.service.unknowncard.UnknownCardServiceFactory;
import com.sun.opencard.utils.OCFUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

import org.junit.BeforeClass;
import org.junit.Test;

public class OCFServerTest
{
    static final String PREFIX = OCFConstants.OCF_SERVER_PROPERTY_PREFIX;
    /**
     * The fallback factory's name, "UnknownCard".
     */
    static final String UNKNOWN = new UnknownCardServiceFactory().getName();

    /** Knows the card whose ATR is held in the property PREFIX + name + ".ATR". */
    static class AtrFactory extends CardServiceFactory
    {
	private String name;
	AtrFactory( String name ) { this.name = name; }
	public String getName() { return name; }
	/**
	 * The property is read on each call, so a test can change which card this factory knows at run
	 * time; with no property set, equals gets null and nothing matches.
	 */
	public boolean knows( CardID cardID )
	{ return cardID.toString().equals( OCFUtils.getProperty( PREFIX + name + ".ATR", null ) ); }
    }

    /** OCFServer keeps static state, so the host's part is done and the server started once. */
    @BeforeClass
    public static void startServer()
    {
	CardTerminalRegistry terminals = CardTerminalRegistry.getRegistry();
	CardTerminal reader1 = new CardTerminal( "Reader1|:0", ":0", 7 );
	// Read back by terminalInfoGivesFeatureValues.
	reader1.features().setProperty( "vendor", "Acme" );
	terminals.add( reader1 );
	terminals.add( new CardTerminal( "Reader2|:1", ":1", 7 ) );
	// Reader3's name has no "|:" part, yet its filter key is ":0", the same as Reader1's.
	terminals.add( new CardTerminal( "Reader3", ":0", 7 ) );
	// Only uid 8 may use this reader, so uid 7 clients are expected never to see it, whatever
	// their filter key.
	terminals.add( new CardTerminal( "Locked|:0", ":0", 8 ) );
	CardServiceRegistry.getRegistry().addToEnd( new AtrFactory( "Foo" ) );
	CardServiceRegistry.getRegistry().addToEnd( new AtrFactory( "Bar" ) );
	OCFServer.initializeOCF();
    }

    static OCFClientHandle client( String display, String filterKey )
    { return OCFServer.getClientHandle( OCFServer.createClientHandle( "app", 7, display, filterKey ) ); }

    /** Inserts a card with a one byte ATR into a new reader's slot. */
    static CardTerminalEvent insert( String readerName, int atr )
    { return new CardTerminal( readerName, ":0" ).getSlot().insertCard( new CardID( new byte[] { (byte)atr } ) ); }

    @Test
    public void startAppendsFallbackLastAndShutdownStopsCards() throws Exception
    {
	// Factory names in registry order, with the fallback last.
	assertEquals( Arrays.asList( "Foo", "Bar", UNKNOWN ),
		      Collections.list( OCFServer.listSupportedCards() ) );
	OCFServer.shutdownOCF();
	try {
	    // After shutdown SmartCard.getSmartCard returns null for any event, and createCardHandle
	    // is expected to give null too.
	    assertNull( OCFServer.createCardHandle( insert( "Stopped", 0x01 ) ) );
	} finally {
	    // In finally so later tests, which share this static state, can still get cards.
	    SmartCard.start();
	}
    }

    @Test
    public void clientHandlesAreConsecutiveAndCloseTellsListeners() throws Exception
    {
	long value = OCFServer.createClientHandle( "app", 7, ":0", ":0" );
	assertEquals( value + 1, OCFServer.createClientHandle( "app", 7, ":0", ":0" ) );
	final OCFClientHandle handle = OCFServer.getClientHandle( value );
	assertEquals( value, handle.getValue() );
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	// The test expects deserializing to give back the very same registered object, not a copy.
	new ObjectOutputStream( bytes ).writeObject( handle );
	assertSame( handle, new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject() );

	final CountDownLatch told = new CountDownLatch( 1 );
	final CountDownLatch lateTold = new CountDownLatch( 1 );
	// Kept so the listener can check it runs on a thread other than the test's, the dispatcher's.
	final Thread test = Thread.currentThread();
	handle.addCloseListener( o -> {
	    if ( o == handle && Thread.currentThread() != test ) told.countDown();
	} );
	OCFServer.removeClientHandle( handle );
	// Added after close, so this listener is expected never to be told; lateTold stays at one for
	// the whole 200 ms wait.
	handle.addCloseListener( o -> lateTold.countDown() );

	assertTrue( told.await( 5, TimeUnit.SECONDS ) );
	assertFalse( lateTold.await( 200, TimeUnit.MILLISECONDS ) );
	assertNull( OCFServer.getClientHandle( value ) );
    }

    /** The worker is held between its unlocked active check and the queue lock while close runs. */
    @Test
    public void closeBeforeTheWorkerWaitsEndsIt() throws Exception
    {
	EventDispatcher dispatcher = new EventDispatcher();
	OCFClientHandle handle = new OCFClientHandle( "app", 0, 7, ":0", ":0", dispatcher );
	final Thread[] worker = new Thread[1];
	final CountDownLatch delivering = new CountDownLatch( 1 );
	final CountDownLatch go = new CountDownLatch( 1 );
	handle.addCloseListener( o -> {
	    worker[0] = Thread.currentThread();
	    delivering.countDown();
	    try { go.await(); } catch ( InterruptedException exc ) {}
	} );
	handle.close();
	// The close was queued before activate, so the worker's first delivery runs the listener above
	// and parks it on go.
	dispatcher.activate();
	assertTrue( delivering.await( 5, TimeUnit.SECONDS ) );

	Field queue = EventDispatcher.class.getDeclaredField( "eventQueue" );
	queue.setAccessible( true );
	// Holding the queue's monitor makes the released worker block on it; Java monitors are
	// reentrant, so close taking that lock from this thread cannot deadlock here.
	synchronized ( queue.get( dispatcher ) ) {
	    go.countDown();
	    while ( worker[0].getState() != Thread.State.BLOCKED ) Thread.sleep( 1 );
	    dispatcher.close();
	}
	worker[0].join( 5000 );
	// The worker is expected to see the close once it gets the lock and end rather than wait for
	// more events.
	assertFalse( worker[0].isAlive() );
    }

    @Test
    public void insertedCardIsBoundToFirstFactoryThatKnowsIt()
    {
	OCFUtils.setProperty( PREFIX + "Foo.ATR", "A1" );
	// Both factories know A1; Foo was registered first and wins.
	OCFUtils.setProperty( PREFIX + "Bar.ATR", "A1" );
	assertEquals( "Foo", OCFServer.createCardHandle( insert( "Card3a", 0xA1 ) ).getCardName() );
	// A2 matches neither named factory, so it falls to the fallback.
	assertEquals( UNKNOWN, OCFServer.createCardHandle( insert( "Card3b", 0xA2 ) ).getCardName() );
	CardTerminal empty = new CardTerminal( "Empty", ":0" );
	// The slot is empty, so getSmartCard returns null and no handle is expected.
	assertNull( OCFServer.createCardHandle( new CardTerminalEvent( empty.getSlot() ) ) );
    }

    @Test
    public void cardHandlesAreFoundByValueAndByCardAndReader()
    {
	OCFCardHandle handle = OCFServer.createCardHandle( insert( "Card4", 0xB4 ) );
	assertSame( handle, OCFServer.getCardHandle( handle.getHandle() ) );
	assertSame( handle, OCFServer.getCardHandle( UNKNOWN, "Card4" ) );
	// A null card name matches any card; with both null, any held card is expected.
	assertSame( handle, OCFServer.getCardHandle( null, "Card4" ) );
	assertNotNull( OCFServer.getCardHandle( null, null ) );
	// The card is bound to the fallback, so it does not match by Foo's name.
	assertNull( OCFServer.getCardHandle( "Foo", "Card4" ) );
	assertNull( OCFServer.getCardHandle( null, "NoSuchReader" ) );
    }

    @Test
    public void removedCardIsDroppedAndReleased()
    {
	CardTerminalEvent evt = insert( "Card5", 0xB5 );
	OCFCardHandle handle = OCFServer.createCardHandle( evt );
	assertSame( handle, OCFServer.removeHandle( "Card5" ) );
	assertNull( OCFServer.getCardHandle( handle.getHandle() ) );
	assertNull( OCFServer.getCardHandle( null, "Card5" ) );
	// A second removal from the same reader finds nothing.
	assertNull( OCFServer.removeHandle( "Card5" ) );
	// The stand-in gives a held card to no one else, so this shows the close released it.
	assertNotNull( OCFServer.createCardHandle( evt ) );
    }

    @Test
    public void atrChangeRebindsOnlyCardsOfTheFallback()
    {
	OCFUtils.setProperty( PREFIX + "Foo.ATR", "C1" );
	OCFCardHandle known = OCFServer.createCardHandle( insert( "Card6a", 0xC1 ) );
	OCFCardHandle unknown = OCFServer.createCardHandle( insert( "Card6b", 0xC2 ) );
	// No registered factory is named Nope, so no card is expected to change.
	OCFUtils.setProperty( PREFIX + "Nope.ATR", "C2" );
	// Bar now knows C1, but that card is bound to Foo, not to the fallback, so it keeps Foo.
	OCFUtils.setProperty( PREFIX + "Bar.ATR", "C1" );
	assertEquals( "Foo", known.getCardName() );
	assertEquals( UNKNOWN, unknown.getCardName() );
	// Bar now knows C2, which the fallback held, so that card is rebound to Bar.
	OCFUtils.setProperty( PREFIX + "Bar.ATR", "C2" );
	assertEquals( "Bar", unknown.getCardName() );
    }

    @Test
    public void versionsUpToOneAreAccepted()
    {
	assertTrue( OCFServer.checkVersion( 0.9f ) );
	assertTrue( OCFServer.checkVersion( 1.0f ) );
	// Versions up to 1.0 pass; 1.1 is refused.
	assertFalse( OCFServer.checkVersion( 1.1f ) );
    }

    @Test
    public void configurationIsQueried()
    {
	assertFalse( OCFServer.noReadersConfig() );
	assertFalse( OCFServer.noCardsConfig() );
	assertTrue( OCFServer.isSupportedCard( "Foo" ) );
	assertFalse( OCFServer.isSupportedCard( "Nope" ) );
	assertTrue( OCFServer.isSupportedReader( "Reader1|:0" ) );
	// Only full names are expected to match.
	assertFalse( OCFServer.isSupportedReader( "Reader1" ) );
    }

    @Test
    public void terminalNamesAreListedDefaultReaderFirst() throws Exception
    {
	// The default reader is listed first; filter key ":0" hides Reader2, the uid hides Locked, and
	// Reader1|:0 is expected to show as "Reader1".
	OCFUtils.setProperty( "ocf.client.default.defaultreader", "Reader3" );
	assertEquals( Arrays.asList( "Reader3", "Reader1" ),
		      OCFServer.listTerminalNames( client( ":0", ":0" ) ) );
	OCFUtils.setProperty( "ocf.client.default.defaultreader", "Reader2" );
	// With ":*" Reader2 is visible and default, and keeps its full name because its ":1" differs
	// from the client's display ":0".
	assertEquals( Arrays.asList( "Reader2|:1", "Reader1", "Reader3" ),
		      OCFServer.listTerminalNames( client( ":0", ":*" ) ) );
    }

    @Test
    public void terminalInfoGivesFeatureValues()
    {
	OCFClientHandle c = client( ":0", ":0" );
	assertEquals( "Acme", OCFServer.getTerminalInfo( c, "Reader1|:0", "vendor" ) );
	// An unknown feature and an unknown reader are both expected to give null.
	assertNull( OCFServer.getTerminalInfo( c, "Reader1|:0", "color" ) );
	assertNull( OCFServer.getTerminalInfo( c, "Nope", "vendor" ) );
    }

    @Test
    public void terminalIsVisibleByFilterKeyAndUid()
    {
	OCFClientHandle own = client( ":0", ":0" );
	OCFClientHandle all = client( ":0", ":*" );
	assertTrue( OCFServer.isTerminalVisible( own, "Reader1|:0" ) );
	assertFalse( OCFServer.isTerminalVisible( own, "Reader2|:1" ) );
	assertTrue( OCFServer.isTerminalVisible( all, "Reader2|:1" ) );
	assertFalse( OCFServer.isTerminalVisible( own, "Locked|:0" ) );
	assertFalse( OCFServer.isTerminalVisible( all, "Locked|:0" ) );
	assertFalse( OCFServer.isTerminalVisible( own, "Nope" ) );
    }

    @Test
    public void rawNamesAreFullNames()
    {
	OCFClientHandle own = client( ":0", ":0" );
	OCFClientHandle all = client( ":1", ":*" );
	String any = OCFConstants.OCF_WaitForCardSpec_AnyReader;
	String def = OCFConstants.OCF_WaitForCardSpec_DefaultReader;
	// The special reader names are expected to pass through unchanged.
	assertEquals( any, OCFServer.getTerminalRawName( own, any ) );
	assertEquals( def, OCFServer.getTerminalRawName( own, def ) );
	assertEquals( "Reader1|:0", OCFServer.getTerminalRawName( own, "Reader1" ) );
	assertEquals( "Reader2|:1", OCFServer.getTerminalRawName( all, "Reader2" ) );
	// A short name resolves only among the client's visible readers, yet a full name is returned
	// as given.
	assertNull( OCFServer.getTerminalRawName( own, "Reader2" ) );
	assertEquals( "Reader2|:1", OCFServer.getTerminalRawName( own, "Reader2|:1" ) );
	assertNull( OCFServer.getTerminalRawName( own, "Locked" ) );
	assertNull( OCFServer.getTerminalRawName( own, "Nope" ) );
    }
}
