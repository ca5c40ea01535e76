/*
 * Reply to the registrations request: the base status plus the attendee list that Jackson fills
 * from the JSON.
 */
package com.alrovia.qrgun.messages;

import com.alrovia.qrgun.models.Asistente;

import java.util.List;

public class AsistentesResponse extends BaseResponse {
    private List<Asistente> registrations;

    public List<Asistente> getRegistrations() {
        return registrations;
    }
}
