/*
 * Converts between JSON text and string-keyed maps through one shared Jackson ObjectMapper.
 * Jackson's checked processing errors are rethrown as unchecked RuntimeExceptions, so callers need
 * no throws clause.
 */
package com.allezo.b2.genericSynchronizer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonFuncs {
    /**
     * A configured ObjectMapper is thread-safe for reading and writing, so both methods share this
     * one instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parses a JSON object keeping the order of its keys; whole numbers become Integer, arrays List.
     */
    public static Map<String, Object> parseJsonOrdered(final String json) {
        try {
            // The anonymous TypeReference keeps the LinkedHashMap target type at runtime, which is
            // what preserves key order.
            return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { });
        } catch (final JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String json(final Map<String, Object> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (final JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
