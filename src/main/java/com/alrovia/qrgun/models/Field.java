/*
 * Field definition from the backend reply: name and order, with visibility and export as strings,
 * unlike the INTEGER display and export of DBField.
 */
package com.alrovia.qrgun.models;

public class Field {
    private String name;
    private int order;
    private String visibility;
    private String export;

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getExport() {
        return export;
    }
}
