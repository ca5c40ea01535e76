/*
 * Login reply whose field names match the JSON keys, such as user_id, because Jackson binds
 * properties by these getter names.
 */
package com.alrovia.qrgun.messages;

import com.alrovia.qrgun.models.UserGroup;

import java.util.List;

public class LoginResponse extends BaseResponse {
    private String user_id;
    private String user_name;
    private List<UserGroup> user_groups;

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public List<UserGroup> getUser_groups() {
        return user_groups;
    }
}
