// Stand-in for the card framework library, written from this project's calls; not the real library.
package opencard.core.service;

import opencard.core.terminal.CardID;

public abstract class CardServiceFactory
{
    /** The name of the cards this factory serves. */
    public abstract String getName();

    public abstract boolean knows( CardID cardID );
}
