package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig.ErrorHandling;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the parsers.
 */
public class ParserUtils {
    private static final Logger logger = LoggerFactory.getLogger(ParserUtils.class);

    /**
     * Applies the configured error handling to an error met on the context's resource. Every error
     * marks the "parse.errors" meter; then ignore does nothing more, log logs it, mark also emits a
     * document for the resource whose "parsing" field holds the failure, and fail throws it.
     */
    public static void handleError(ErrorHandling errorHandling, ParserContext context, Emitter emitter,
                                   MetricRegistry metricRegistry, IOException e) throws IOException {
        metricRegistry.meter("parse.errors").mark();
        switch (errorHandling) {
            case ignore:
                break;
            case fail:
                throw e;
            case mark:
                PipelineDocument doc = new PipelineDocument();
                doc.addField("resourceName", context.getResourceName());
                doc.addField("parsing", "failed: " + e.getMessage());
                emitter.emitDocument(doc, context);
                // fall through: marked errors are logged as well
            case log:
                logger.warn("Error parsing {}", context.getResourceName(), e);
        }
    }
}
