/*
 * Status text carried by the reply classes that extend this one.
 */
package com.alrovia.qrgun.messages;

public class BaseResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
