/*
 * Records a client's registration with the server: its number, user id, application name, display
 * and filter key, which OCFServer reads when it filters terminals. As a ClosableObject it carries
 * close listeners, and these are notified through the dispatcher it was built with once the server
 * closes it. When serialized, only these fields are written, because the superclass is not
 * Serializable. On reading, readResolve swaps in the server's registered handle with the same
 * number.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.ClosableObject;
import com.sun.opencard.common.EventDispatcher;
import com.sun.opencard.common.OCFDebug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class OCFClientHandle extends ClosableObject implements Serializable
{
    private long _uid;
    private long _value;
    private String _appName;
    private String _display;
    private String _filterKey;


    public OCFClientHandle( String appName, long value, long uid, 
	      String display, String filterKey, EventDispatcher eventDispatcher )
    {
	super( eventDispatcher );
	_uid = uid;
	_appName = appName;
	_value = value;
	_display = display;
	_filterKey = filterKey;
    }

    /**
     * Only the handle number is compared, so handles with equal numbers count as equal whatever
     * their names or keys.
     */
    public boolean equals( OCFClientHandle handle )
    {
	if (handle.getValue() == _value)
	    return true;
	else
	    return false;
    }
    

    public String getDisplay()
    {
	return _display;
    }

    public String getFilterKey()
    {
	return _filterKey;
    }

    public long getValue() {
	return _value;
    }

    public String getName() {
	return _appName;
    }

    public long getUID() {
	return _uid;
    }

    public void writeObject( ObjectOutputStream os )
	throws IOException
    { os.defaultWriteObject(); }

    public void readObject( ObjectInputStream os )
	throws IOException, ClassNotFoundException
    { os.defaultReadObject(); }

    /**
     * A handle read back stands for the server's handle of the same value, with its dispatcher and
     * listeners, while that handle is registered.
     */
    private Object readResolve()
    {
	OCFClientHandle handle = OCFServer.getClientHandle( _value );
	return handle != null ? handle : this;
    }

    public String toString() {

	String str = "";
	str += "Client handle app name  = " + _appName;
	str += "\nClient handle value = " + _value;

	return str;
    }

    /**
     * Reached from OCFServer.removeClientHandle; it logs, then marks the handle inactive and
     * queues its close listeners.
     */
    protected void close()
    {
	debug( "close", "" );
	super.close();
    }

    void debug(String methodName, String msg)
    {
	OCFDebug.debugln("OCFClientHandle::"+methodName+" "+msg);
    }
}
