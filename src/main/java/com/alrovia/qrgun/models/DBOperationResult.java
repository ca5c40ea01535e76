/*
 * Outcome of a store operation: a success flag and an int code.
 */
package com.alrovia.qrgun.models;

public class DBOperationResult {
    public boolean success;
    public int code;
}
