package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives what a parser produces: finished documents, and embedded streams that the caller parses
 * as resources of their own.
 */
public interface Emitter {

    void emitDocument(PipelineDocument doc, ParserContext context);

    /**
     * The stream is only valid during this call.
     */
    void emitStream(InputStream stream, ParserContext context) throws IOException;
}
