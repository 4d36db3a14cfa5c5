package com.ixsadex.apollo.common.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds the project's Jackson mappers: unknown properties are ignored when reading.
 */
public class ObjectMapperFactory {

  public static ObjectMapper create() {
    return new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  }
}
