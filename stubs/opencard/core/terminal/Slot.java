// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.terminal;

import opencard.core.event.CardTerminalEvent;

/** The card slot of a reader. */
public class Slot
{
    private CardTerminal terminal;
    private CardID cardID;

    Slot( CardTerminal terminal )
    { this.terminal = terminal; }

    public CardTerminal getCardTerminal()
    { return terminal; }

    /** The inserted card, or null when the slot is empty. */
    public synchronized CardID getCardID()
    { return cardID; }

    /** Puts a card in the slot and gives the insertion event. */
    public synchronized CardTerminalEvent insertCard( CardID cardID )
    {
	this.cardID = cardID;
	return new CardTerminalEvent( this );
    }

    public synchronized void removeCard()
    { cardID = null; }
}
