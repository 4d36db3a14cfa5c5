/*
 * Keeps a resource's name, its embedding depth (starting at 0) and insertion-ordered multi-valued
 * fields in memory. copyOf produces an independent copy, so a nested resource's context can change
 * without altering its parent's.
 */
package com.ixsadex.apollo.pipeline.parse.impl;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link ParserContext} held in memory.
 */
public class DefaultParserContext implements ParserContext {

    private String resourceName;
    private int depth = 0;
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    public DefaultParserContext(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * A copy whose changes leave the original alone.
     */
    public static DefaultParserContext copyOf(ParserContext other) {
        DefaultParserContext copy = new DefaultParserContext(other.getResourceName());
        copy.depth = other.getDepth();
        // Each value list is copied, so values added to the copy do not reach the original. The
        // value objects themselves are shared.
        other.getFields().forEach((name, values) -> copy.fields.put(name, new ArrayList<>(values)));
        return copy;
    }

    @Override
    public String getResourceName() {
        return resourceName;
    }

    @Override
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public void incrementDepth() {
        depth++;
    }

    @Override
    public Map<String, List<Object>> getFields() {
        // The map is a read-only view that reflects later changes; changes go only through add and
        // put.
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public void add(String name, Object value) {
        // The first value for a name creates that name's list.
        fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    @Override
    public void put(String name, List<?> values) {
        // The list is copied, so later changes to the caller's list do not affect this context.
        fields.put(name, new ArrayList<>(values));
    }

    @Override
    public String toString() {
        return "ParserContext{resourceName=" + resourceName + ", depth=" + depth + ", fields=" + fields + "}";
    }
}
