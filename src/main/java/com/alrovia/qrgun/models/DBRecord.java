/*
 * Record table row without its id; action is text, such as "I" in the tests.
 */
package com.alrovia.qrgun.models;

public class DBRecord {
    public String qr;
    public String eventName;
    public String action;
    public String date;
    public String time;
}
