// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.event;

import opencard.core.terminal.Slot;

/** A card was inserted into the slot. */
public class CardTerminalEvent
{
    private Slot slot;

    public CardTerminalEvent( Slot slot )
    { this.slot = slot; }

    public Slot getSlot()
    { return slot; }
}
