package com.ixsadex.apollo.pipeline.parse.impl.tika;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.xml.XMLParser;
import org.xml.sax.ContentHandler;

/**
 * An XML parser that hands on the elements, attributes and processing instructions of the input,
 * where Tika's {@link XMLParser} keeps only the text.
 */
public class XMLTagParser extends XMLParser {

    @Override
    protected ContentHandler getContentHandler(ContentHandler handler, Metadata metadata, ParseContext context) {
        return handler;
    }
}
