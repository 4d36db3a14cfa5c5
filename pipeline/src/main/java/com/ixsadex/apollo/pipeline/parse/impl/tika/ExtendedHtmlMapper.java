package com.ixsadex.apollo.pipeline.parse.impl.tika;

import org.apache.tika.parser.html.DefaultHtmlMapper;
import org.apache.tika.parser.html.HtmlMapper;

/**
 * Tika's {@link DefaultHtmlMapper} that also keeps the title attribute of the elements it keeps, so
 * that links carry their titles.
 */
public class ExtendedHtmlMapper extends DefaultHtmlMapper {

    public static final HtmlMapper INSTANCE = new ExtendedHtmlMapper();

    @Override
    public String mapSafeAttribute(String elementName, String attributeName) {
        String safe = super.mapSafeAttribute(elementName, attributeName);
        if (safe == null && "title".equalsIgnoreCase(attributeName)) {
            safe = "title";
        }
        return safe;
    }
}
