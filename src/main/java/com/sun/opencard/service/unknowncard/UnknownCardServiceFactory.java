package com.sun.opencard.service.unknowncard;

import opencard.core.service.CardServiceFactory;
import opencard.core.terminal.CardID;

/**
 * The fallback factory, appended last to the registry: it knows every card.
 */
public class UnknownCardServiceFactory extends CardServiceFactory
{
    public String getName()
    { return "UnknownCard"; }

    /**
     * Because it knows every card, a factory added after it is never chosen.
     */
    public boolean knows( CardID cardID )
    { return true; }
}
