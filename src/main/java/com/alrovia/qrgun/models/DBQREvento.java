/*
 * QrEvento table row, linking one QR code to one event by name.
 */
package com.alrovia.qrgun.models;

public class DBQREvento {
    public String qr;
    public String eventName;
}
