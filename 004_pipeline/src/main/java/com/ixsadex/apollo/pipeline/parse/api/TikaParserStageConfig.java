package com.ixsadex.apollo.pipeline.parse.api;

/**
 * Settings of the Tika parse stage that {@code CollectingParser} reads, loaded from JSON with Jackson.
 */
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

    private boolean returnXml = false;

    private boolean keepOriginalStructure = false;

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
