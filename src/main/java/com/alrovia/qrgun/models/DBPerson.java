package com.alrovia.qrgun.models;

import java.io.Serializable;

/**
 * Person table row including its id; in the tests, getPersonByQrEvent returning id -1 means no
 * person is linked to that QR code and event.
 */
public class DBPerson implements Serializable {
    public int id;
    public String qr;
    public String name;
    public String age;
    public String enterprise;
    public String address;
    public String phone;
    public String mail;
    public String field7;
    public String field8;
    public String field9;
    public String field10;
}
