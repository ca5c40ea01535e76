/*
 * Pairs one field definition with its value for one attendee in the reply.
 */
package com.alrovia.qrgun.models;

public class Campo {
    private Field field;
    private Value value;

    public Field getField() {
        return field;
    }

    public Value getValue() {
        return value;
    }
}
