/*
 * A key, value and type triple of plain strings, with no behaviour.
 */
package com.alrovia.qrgun.models;

public class Attribute {
    public String key;
    public String value;
    public String type;
}
