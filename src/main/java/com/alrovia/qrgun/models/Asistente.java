/*
 * One attendee from the registrations reply: the QR code text, a qr_image value and the list of
 * that attendee's field and value pairs.
 */
package com.alrovia.qrgun.models;

import java.util.List;

public class Asistente {
    private String qr_code;
    private String qr_image;
    private List<Campo> fields;

    public String getQr_code() {
        return qr_code;
    }

    public String getQr_image() {
        return qr_image;
    }

    public List<Campo> getFields() {
        return fields;
    }
}
