package com.alrovia.qrgun.models;

/**
 * Wraps the single string under the JSON key "value"; it is null when that key is absent.
 */
public class Value {
    private String value;

    public String getValue() {
        return value;
    }
}
