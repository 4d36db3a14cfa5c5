package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A document passed along the pipeline: an id, named fields holding several values (each value with
 * its annotation pairs, e.g. "creator", "tika-parser"), hints per field and the raw content bytes.
 */
public class PipelineDocument {

    private String id;
    private byte[] content;
    private final Map<String, List<Value>> fields = new LinkedHashMap<>();
    private final Map<String, Set<String>> hints = new LinkedHashMap<>();

    /**
     * One value of a field with its annotations.
     */
    private static final class Value {
        private final Object value;
        private final Map<String, String> annotations = new LinkedHashMap<>();

        private Value(Object value, String... annotations) {
            this.value = value;
            for (int i = 0; i + 1 < annotations.length; i += 2) {
                this.annotations.put(annotations[i], annotations[i + 1]);
            }
        }

        @Override
        public String toString() {
            return annotations.isEmpty() ? String.valueOf(value) : value + " " + annotations;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Adds a value to the field; a null value is not added.
     *
     * @param annotations name/value pairs describing the value
     */
    public void addField(String name, Object value, String... annotations) {
        if (value != null) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(new Value(value, annotations));
        }
    }

    public void addFields(String name, Collection<?> values) {
        for (Object value : values) {
            addField(name, value);
        }
    }

    /**
     * Replaces all values of the field with this one.
     */
    public void setField(String name, Object value, String... annotations) {
        fields.remove(name);
        addField(name, value, annotations);
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    /**
     * @return the field's values in the order they were added, empty when there is no such field
     */
    public List<Object> getFieldValues(String name) {
        List<Object> values = new ArrayList<>();
        for (Value v : fields.getOrDefault(name, Collections.emptyList())) {
            values.add(v.value);
        }
        return values;
    }

    public void addHint(String name, String hint) {
        hints.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(hint);
    }

    public void addHints(String name, String... hints) {
        for (String hint : hints) {
            addHint(name, hint);
        }
    }

    /**
     * Replaces the field's hints with these.
     */
    public void setHints(String name, String... hints) {
        this.hints.put(name, new LinkedHashSet<>(Arrays.asList(hints)));
    }

    @Override
    public String toString() {
        return "PipelineDocument{id=" + id + ", fields=" + fields + ", hints=" + hints
                + ", content=" + (content == null ? "none" : content.length + " bytes") + "}";
    }
}
