/*
 * Holds one inserted card: its handle value, the SmartCard, slot and CardID it came from, and the
 * card service factory it is bound to. The factory is set after construction and may be replaced
 * later; getCardName and toString read it, so they need it set first. close releases the SmartCard
 * so the card in that slot can be got again.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.OCFDebug;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.Slot;

/**
 * A card in a reader's slot, with the card service factory it is bound to.
 */
public class OCFCardHandle
{
    private long _handle;
    private SmartCard _card;
    private Slot _slot;
    private CardID _cardID;
    private CardServiceFactory _factory;


    public OCFCardHandle( long handle, SmartCard card, Slot slot, CardID cardID )
    {
	_handle = handle;
	_card = card;
	_slot = slot;
	_cardID = cardID;
    }

    public void setCardServiceFactory( CardServiceFactory factory )
    {
	_factory = factory;
    }

    public long getHandle() {
	return _handle;
    }

    public String getReaderName() {
	// The full reader name from the slot's terminal, e.g. "Reader1|:0".
	return _slot.getCardTerminal().getName();
    }

    /**
     * The name of the factory the card is bound to.
     */
    public String getCardName() {
	return _factory.getName();
    }

    public CardID getCardID() {
	return _cardID;
    }

    /**
     * Releases the SmartCard.
     */
    public void close()
    {
	debug( "close", "" );
	_card.close();
    }

    public String toString() {

	String str = "";
	str += "Card handle value = " + _handle;
	str += "\nCard handle reader = " + getReaderName();
	str += "\nCard handle card name = " + getCardName();

	return str;
    }

    void debug(String methodName, String msg)
    {
	OCFDebug.debugln("OCFCardHandle::"+methodName+" "+msg);
    }
}
