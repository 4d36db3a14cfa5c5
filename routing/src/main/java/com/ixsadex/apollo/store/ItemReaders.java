package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ItemReaders {

	/**
	 * Turns the bytes of a stored node into an item.
	 */
	public interface ItemReader<T> {
		T read(byte[] data) throws IOException;
	}

	public static <T> ItemReader<T> newJacksonReader(ObjectMapper mapper, Class<T> type) {
		return data -> mapper.readValue(data, type);
	}
}
