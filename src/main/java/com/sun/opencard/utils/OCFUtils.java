/*
 * Keeps one static property set for the whole server: setProperty stores the value first, then
 * fires a change event with the old and new value, the old one null on a first set.
 */
package com.sun.opencard.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * The server's property store. Setting a property tells the property change listeners.
 */
public class OCFUtils
{
    private static Properties properties = new Properties();
    private static PropertyChangeSupport changeSupport =
	new PropertyChangeSupport( OCFUtils.class );

    public static String getProperty( String key, String def )
    { return properties.getProperty( key, def ); }

    public static void setProperty( String key, String value )
    {
	Object old = properties.setProperty( key, value );
	// PropertyChangeSupport fires nothing when old and new are equal and non-null, so setting an
	// unchanged value tells no listener.
	changeSupport.firePropertyChange( key, old, value );
    }

    public static void addPropertyChangeListener( PropertyChangeListener listener )
    { changeSupport.addPropertyChangeListener( listener ); }
}
