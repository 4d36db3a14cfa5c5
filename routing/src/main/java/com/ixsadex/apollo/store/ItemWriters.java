package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ItemWriters {

	/**
	 * Turns an item into the bytes of a stored node.
	 */
	public interface ItemWriter<T> {
		byte[] write(T item) throws IOException;
	}

	public static <T> ItemWriter<T> newJacksonWriter(ObjectMapper mapper, Class<T> type) {
		return item -> mapper.writerFor(type).writeValueAsBytes(item);
	}
}
