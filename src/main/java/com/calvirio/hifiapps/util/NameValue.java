package com.calvirio.hifiapps.util;

/**
 * A name with its value: one entry of the XML files that Logger writes and reads, a button's tag,
 * or the error report of WavWriter's readers (error stays "" while all goes well).
 */
public class NameValue {
    public String name;
    /** The same text as name. */
    public String key;
    public String value;
    /** The number of the three-argument form, such as a microphone index or a delay in ms. */
    public int intValue;
    public String error = "";

    public NameValue(String name, String value) {
        this(name, value, 0);
    }

    public NameValue(String name, String value, int intValue) {
        this.name = name;
        this.key = name;
        this.value = value;
        this.intValue = intValue;
    }
}
