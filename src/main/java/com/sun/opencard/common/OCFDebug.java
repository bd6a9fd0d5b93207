package com.sun.opencard.common;

/**
 * Debug output on standard error, written only while the system property ocf.debug is true.
 */
public class OCFDebug
{
    public static void debugln( String msg )
    {
	// Read on every call, so setting ocf.debug later takes effect; unset means off.
	if ( Boolean.getBoolean( "ocf.debug" ) )
	    System.err.println( msg );
    }

    public static void printStackTrace( Exception exc )
    {
	if ( Boolean.getBoolean( "ocf.debug" ) )
	    exc.printStackTrace();
    }
}
