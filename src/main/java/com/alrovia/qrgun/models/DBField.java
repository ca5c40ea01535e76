/*
 * Field table row; display, export and priority are stored as INTEGER columns.
 */
package com.alrovia.qrgun.models;

public class DBField {
    public String description;
    public String type;
    public int display;
    public int export;
    public int priority;
    public String eventName;
}
