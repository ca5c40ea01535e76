/*
 * A flat bean that joins one Record row with the Person data for its QR code, so a single object
 * can be written as one exported line. Its fields are public and also have bean getters and
 * setters, so both kinds of access read and write the same values.
 */
package com.alrovia.qrgun.models;

/**
 * One exported row: a record of an event with the data of its attendee.
 */
public class RecordExport {
    /**
     * qr is the value that Person and Record share, which ties the attendee columns to the record
     * columns.
     */
    public String qr;
    public String name;
    /**
     * age is text, as in the Person table, so it is exported exactly as stored, with no number
     * formatting.
     */
    public String age;
    public String enterprise;
    public String address;
    public String phone;
    public String mail;
    public String field7;
    public String field8;
    public String field9;
    public String field10;
    /**
     * eventName, action, date and time come from the Record row, and date and time keep the text
     * written at scan time, such as 2026-12-12 and 10:00:00.
     */
    public String eventName;
    public String action;
    public String date;
    public String time;

    /**
     * These accessors reach the same public fields, so code using either kind of access sees the
     * same values.
     */
    public String getQr() {
        return qr;
    }

    public void setQr(String qr) {
        this.qr = qr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(String enterprise) {
        this.enterprise = enterprise;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getField7() {
        return field7;
    }

    public void setField7(String field7) {
        this.field7 = field7;
    }

    public String getField8() {
        return field8;
    }

    public void setField8(String field8) {
        this.field8 = field8;
    }

    public String getField9() {
        return field9;
    }

    public void setField9(String field9) {
        this.field9 = field9;
    }

    public String getField10() {
        return field10;
    }

    public void setField10(String field10) {
        this.field10 = field10;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
