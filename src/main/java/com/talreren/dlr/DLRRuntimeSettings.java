package com.talreren.dlr;

/**
 * The runtime settings that the engine honours, read and written by the native code.
 */
public class DLRRuntimeSettings
{
    /**
     * The name of the appended character model that restricts the characters recognized.
     */
    public String characterModelName;
}
