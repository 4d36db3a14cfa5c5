package com.ixsadex.apollo.pipeline.parse.impl.tika;

import org.apache.tika.parser.html.HtmlMapper;
import org.apache.tika.parser.html.IdentityHtmlMapper;

/**
 * Keeps every HTML element and attribute under its own (lower-cased) name, so the parsed page can be
 * written out as XML.
 */
public class AllTagMapper extends IdentityHtmlMapper {

    public static final HtmlMapper INSTANCE = new AllTagMapper();
}
