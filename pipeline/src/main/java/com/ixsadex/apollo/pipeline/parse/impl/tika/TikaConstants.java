package com.ixsadex.apollo.pipeline.parse.impl.tika;

import org.apache.tika.metadata.Property;
import org.apache.tika.sax.AbstractRecursiveParserWrapperHandler;

/**
 * Metadata keys set while parsing, the same as Tika's recursive parser wrapper uses.
 */
public final class TikaConstants {

    /** Set to "true" when the parse stopped at the content handler's write limit. */
    public static final Property WRITE_LIMIT_REACHED = AbstractRecursiveParserWrapperHandler.WRITE_LIMIT_REACHED;

    /** Set to "true" on a container once the embedded-resource limit is reached. */
    public static final Property EMBEDDED_RESOURCE_LIMIT_REACHED = AbstractRecursiveParserWrapperHandler.EMBEDDED_RESOURCE_LIMIT_REACHED;

    /** The path of an embedded resource inside its container. */
    public static final Property EMBEDDED_RESOURCE_PATH = AbstractRecursiveParserWrapperHandler.EMBEDDED_RESOURCE_PATH;

    private TikaConstants() {
    }
}
