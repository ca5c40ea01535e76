package com.alrovia.qrgun.models;

/**
 * A group listed in the login reply under user_groups.
 */
public class UserGroup {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
