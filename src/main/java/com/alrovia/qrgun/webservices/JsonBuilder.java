/*
 * Reads JSON into the given class with one shared ObjectMapper. Unknown keys are ignored, so extra
 * backend fields don't fail the parse, and absent keys leave fields at their defaults.
 */
package com.alrovia.qrgun.webservices;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Maps the backend's JSON replies onto the message classes.
 */
public class JsonBuilder {

    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static Object fromJson(String json, Class<?> type) throws IOException {
        return mapper.readValue(json, type);
    }
}
