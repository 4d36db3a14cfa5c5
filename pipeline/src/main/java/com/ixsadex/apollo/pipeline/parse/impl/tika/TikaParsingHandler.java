package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.ByteArrayOutputStream;

import org.apache.tika.sax.TeeContentHandler;
import org.xml.sax.ContentHandler;

/**
 * Sends every SAX event to the main handler, which writes into the output buffer, and to the link
 * handler when there is one.
 */
public class TikaParsingHandler extends TeeContentHandler {

    private final String location;
    private final ByteArrayOutputStream output;
    private final TikaLinkContentHandler linkHandler;

    /**
     * @param location    the document id or embedded path the output belongs to
     * @param output      the buffer the main handler writes into
     * @param linkHandler collects the links, or null
     */
    public TikaParsingHandler(String location, ByteArrayOutputStream output, ContentHandler main,
                              TikaLinkContentHandler linkHandler) {
        super(linkHandler == null ? new ContentHandler[]{main} : new ContentHandler[]{main, linkHandler});
        this.location = location;
        this.output = output;
        this.linkHandler = linkHandler;
    }

    public String getLocation() {
        return location;
    }

    public ByteArrayOutputStream getOutput() {
        return output;
    }

    public TikaLinkContentHandler getLinkHandler() {
        return linkHandler;
    }
}
