package com.ixsadex.apollo.shell;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads config values that hold a JSON list or object.
 */
public final class ConfigUtil {

  private ConfigUtil() {
  }

  /**
   * Reads a JSON list of strings; bad input gives an IOException that names the key.
   */
  public static List<String> getAsList(ObjectMapper objectMapper, String key, String value) throws IOException {
    try {
      return objectMapper.readValue(value, new TypeReference<List<String>>() { });
    } catch (JsonProcessingException e) {
      throw new IOException("'" + key + "' is not a JSON list of strings: " + value, e);
    }
  }

  /**
   * Reads a JSON object of strings, keeping its order; bad input gives an IllegalArgumentException
   * that names the key.
   */
  public static Map<String, String> getAsMap(ObjectMapper objectMapper, String key, String value) {
    try {
      return objectMapper.readValue(value, new TypeReference<LinkedHashMap<String, String>>() { });
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("'" + key + "' is not a JSON object of strings: " + value, e);
    }
  }
}
