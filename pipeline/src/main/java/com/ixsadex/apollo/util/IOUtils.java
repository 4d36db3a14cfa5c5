package com.ixsadex.apollo.util;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream helpers.
 */
public class IOUtils {
    private static final Logger logger = LoggerFactory.getLogger(IOUtils.class);

    /**
     * Reads the stream to its end and drops the bytes, so whoever writes into it is not left blocked;
     * a read error ends the draining and is only logged. The stream is not closed.
     */
    public static void drainInputStream(InputStream stream) {
        try {
            org.apache.commons.io.IOUtils.consume(stream);
        } catch (IOException e) {
            logger.debug("Could not drain input stream.", e);
        }
    }
}
