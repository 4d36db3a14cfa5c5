package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Settings of the Tika parse stage that {@code CollectingParser} reads, loaded from JSON with Jackson.
 */
@Schema(title = "Tika Parser", description = "Parses documents and their embedded resources with Apache Tika")
public class TikaParserStageConfig {

    /**
     * How a resource that could not be parsed or emitted is dealt with.
     */
    public enum ErrorHandling {
        /** only counted */
        ignore,
        /** counted and logged */
        log,
        /** counted, logged and emitted as an error document */
        mark,
        /** counted and thrown to the caller */
        fail
    }

    @SchemaProperty(title = "Return XML", description = "Return the parsed content as XML, or HTML for HTML input, instead of the body text", defaultValue = "false")
    private boolean returnXml = false;

    @SchemaProperty(title = "Keep Original Structure", description = "With Return XML, return XML and HTML input unchanged", defaultValue = "false")
    private boolean keepOriginalStructure = false;

    @SchemaProperty(title = "Error Handling", description = "What to do with a resource that cannot be parsed: ignore, log, mark (emit an error document) or fail", defaultValue = "log")
    private ErrorHandling errorHandling = ErrorHandling.log;

    public boolean isReturnXml() {
        return returnXml;
    }

    public boolean isKeepOriginalStructure() {
        return keepOriginalStructure;
    }

    public ErrorHandling getErrorHandling() {
        return errorHandling;
    }
}
