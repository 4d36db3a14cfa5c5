package com.ixsadex.apollo.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A link found in a document: its target, title, element type (a, img, link, ...), anchor text and
 * further attributes such as rel.
 */
public class Link {
    public String targetUri;
    public String title;
    public String type;
    public String anchor;
    public final Map<String, String> params = new LinkedHashMap<>();
}
