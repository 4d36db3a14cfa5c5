package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.ixsadex.apollo.common.models.Link;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.sax.ContentHandlerDecorator;
import org.apache.tika.sax.LinkContentHandler;

/**
 * Collects the links of an HTML document (a, img, link, iframe, script elements) with Tika's
 * {@link LinkContentHandler}; relative targets are resolved against the document's location when
 * that is an absolute URI.
 */
public class TikaLinkContentHandler extends ContentHandlerDecorator {

    private final String mainUrl;
    private final LinkContentHandler links;

    /**
     * @param mainUrl                    the location of the document the links are collected for
     * @param collapseWhitespaceInAnchor whether runs of whitespace in anchor texts become one space
     */
    public TikaLinkContentHandler(String mainUrl, boolean collapseWhitespaceInAnchor) {
        this(mainUrl, new LinkContentHandler(collapseWhitespaceInAnchor));
    }

    private TikaLinkContentHandler(String mainUrl, LinkContentHandler links) {
        super(links);
        this.mainUrl = mainUrl;
        this.links = links;
    }

    public List<Link> getLinks() {
        List<Link> result = new ArrayList<>();
        for (org.apache.tika.sax.Link tikaLink : links.getLinks()) {
            Link link = new Link();
            link.targetUri = resolve(tikaLink.getUri());
            link.title = tikaLink.getTitle();
            link.type = tikaLink.getType();
            link.anchor = tikaLink.getText();
            if (tikaLink.getRel() != null && !tikaLink.getRel().isEmpty()) {
                link.params.put("rel", tikaLink.getRel());
            }
            result.add(link);
        }
        return result;
    }

    private String resolve(String uri) {
        try {
            URI base = new URI(mainUrl);
            return base.isAbsolute() && !uri.isEmpty() ? base.resolve(uri).toString() : uri;
        } catch (Exception e) {
            return uri;
        }
    }
}
