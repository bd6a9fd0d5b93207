package com.sun.opencard.common;

public class OCFConstants
{
    // Reader names that stand for any reader and for the client's default reader.
    public static final String OCF_WaitForCardSpec_AnyReader = "AnyReader";
    /**
     * The tests expect getTerminalRawName to return both names unchanged.
     */
    public static final String OCF_WaitForCardSpec_DefaultReader = "DefaultReader";

    // Server properties are named with this prefix, e.g. prefix + factory name + ".ATR".
    public static final String OCF_SERVER_PROPERTY_PREFIX = "ocf.server.";
}
