/*
 * The same key, value and type strings as Attribute, plus an int orden.
 */
package com.alrovia.qrgun.models;

public class AttributeField {
    public String key;
    public String value;
    public String type;
    public int orden;
}
