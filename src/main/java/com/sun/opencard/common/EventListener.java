/*
 * Callback through which EventDispatcher hands an event's subject to one listener.
 */
package com.sun.opencard.common;

interface EventListener
{
    void dispatchEvent(Object o);
}
