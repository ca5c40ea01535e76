/*
 * Event table row as an object; the two warnings are booleans here but INTEGER columns in the
 * table.
 */
package com.alrovia.qrgun.models;

import java.io.Serializable;

public class DBEvent implements Serializable {
    public String eventName;
    public String eventPlace;
    public String eventDate;
    public String actions;
    public boolean consecutiveEntryWarning;
    public boolean exitWithNoEntryWarning;
}
