package com.bellato.library.util;

/**
 * One key and value pair, as the CustomData entries of a transaction carry them.
 */
public class KeyValueObject {
    private final String key;
    private final String value;

    public KeyValueObject(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String name() {
        return key;
    }

    public String value() {
        return value;
    }
}
