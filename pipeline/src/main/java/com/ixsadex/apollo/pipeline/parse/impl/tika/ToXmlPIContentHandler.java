/*
 * Extends Tika's XML writer so that processing instructions are written out instead of dropped,
 * closing any start tag that is still open first.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.tika.sax.ToXMLContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes the SAX events as XML, processing instructions included (e.g. {@code <?xml-stylesheet ...?>}).
 */
public class ToXmlPIContentHandler extends ToXMLContentHandler {

    public ToXmlPIContentHandler(OutputStream out, String encoding) throws UnsupportedEncodingException {
        super(out, encoding);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        // A start tag's '>' is written late, so without this step "<a" followed by a processing
        // instruction would produce "<a<?pi?>".
        if (inStartElement) {
            write('>');
            inStartElement = false;
        }
        // Target "xml-stylesheet" with data "href='s.css'" gives "<?xml-stylesheet
        // href='s.css'?>"; null or empty data gives "<?target?>".
        write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
    }
}
