package com.ixsadex.apollo.pipeline.parse.api;

import java.util.List;
import java.util.Map;

/**
 * What is known about the resource being parsed: its name, its embedding depth and named values
 * (e.g. the metadata of an embedded resource).
 */
public interface ParserContext {

    String getResourceName();

    void setResourceName(String resourceName);

    /**
     * 0 for a top-level resource, one more for each level of embedding.
     */
    int getDepth();

    void incrementDepth();

    Map<String, List<Object>> getFields();

    /**
     * Appends a value to the named field.
     */
    void add(String name, Object value);

    /**
     * Replaces the named field's values.
     */
    void put(String name, List<?> values);
}
