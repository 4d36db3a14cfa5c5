/*
 * Wraps a Tika parser so that one input yields a PipelineDocument for the main resource and,
 * unless flattening is on, one for each embedded resource, all sent to an Emitter. parse prepares
 * the ParseContext, installing an EmbeddedParserDecorator as the context's Parser so Tika calls
 * back for every embedded item. It then turns the input into a TikaInputStream and hands it to
 * parseInternal, which guards nesting depth. parseRawData runs the real parse into a
 * TikaParsingHandler, optionally copying the raw bytes through a tee, and addDocument/newDocument
 * turn the handler output and metadata into fields, legacy names and link fields. Depth, emitted
 * count, error and limit flags and the unnamed-resource counter are plain instance fields updated
 * by every nested call; reset clears the per-document ones while count keeps growing.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.models.Link;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;
import com.ixsadex.apollo.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.DublinCore;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.OfficeOpenXMLCore;
import org.apache.tika.metadata.OfficeOpenXMLExtended;
import org.apache.tika.metadata.PDF;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ParserDecorator;
import org.apache.tika.parser.html.HtmlMapper;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.parser.pkg.CompressorParser;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Collects {@link PipelineDocument}s for each document referenced by the parsed document (e.g. archive,
 * document with embedded attachments, etc.)
 */
public class CollectingParser implements Parser {
    private static final Logger logger = LoggerFactory.getLogger(CollectingParser.class);
    /**
     * Compared with startsWith, so any content type beginning with "image" (for example
     * "image/png") counts as an image in both skipImage and newDocument.
     */
    public static final String IMAGE_TYPE = "image";
    /**
     * The maximum depth that we recurse before stopping due to a suspected parsing loop.
     */
    private static final int maxStackDepth = 20;
    /**
     * Upper limit (10MB) for the output buffer size, regardless of the declared content length.
     */
    private static final int maxBufferSize = 1048576 * 10;
    /**
     * The default buffer size if we don't know the {@code Content-length}
     */
    private static final int defaultBufferSize = 1024;
    /**
     * Run by extractOtherLinks against every text field value; (?s) and (?i) make it
     * case-insensitive with dot matching line breaks, and each find() yields one candidate link.
     */
    private static final Pattern URI_MATCHER = Pattern.compile("(?s)(?i)\\b((?:[a-z][\\w-]+:(?:/{1,3}|[a-z0-9%])|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*+\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*+\\)|[^\\s`!()\\[\\]{};:'\".,<>?«»“”‘’]))");


    /**
     * Metadata key whose presence alone, whatever its value, means there are no bytes to parse; it
     * is removed before the document is built and its name is reused as the parsing status.
     */
    public static final String NO_RAW_DATA = "no_raw_data";
    /**
     * Suffixes appended to a field name: extractLinks uses them with "body", extractOtherLinks
     * with whichever field held the match, e.g. "title.links.targetUri".
     */
    private static final String LINKS_TARGET_URI = ".links.targetUri";
    private static final String LINKS_TYPE = ".links.type";

    /**
     * Holds the handler location (the document id or an embedded path) so each emitted document
     * can be traced back.
     */
    private static final String TIKA_HANDLER_LOCATION_FIELD = "tikaHandlerLocation";
    /**
     * Holds the parse status: "ok", NO_RAW_DATA, or a "failed: ..." message for documents that
     * could not be parsed.
     */
    private static final String PARSING_FIELD = "parsing";

    private static final String LINKS_TARGET_URI_FIELD = "body" + LINKS_TARGET_URI;

    private static final String LINKS_TITLE_FIELD = "body.links.title";

    private static final String LINKS_TYPE_FIELD = "body" + LINKS_TYPE;

    private static final String LINKS_ANCHOR_FIELD = "body.links.anchor";

    private static final String LINKS_PARAMS_FIELD = "body.links.params";

    /**
     * Does all real parsing; it is also stored in plainContext and is the delegate of every
     * EmbeddedParserDecorator.
     */
    private final Parser wrappedParser;
    /**
     * Receives every document this parser emits, main and embedded alike; emitDocument is always
     * paired with a count increment.
     */
    private final transient Emitter collector;
    private final transient TikaParserStageConfig config;
    /**
     * Fields of the top-level resource, copied into each emitted document that does not already
     * have a field of that name.
     */
    private final Metadata parentMeta;
    private final boolean includeImages;
    private final boolean flatten;
    private final boolean addFailedDocs;
    private final boolean addOriginalContent;
    /**
     * Context holding only the wrapped parser, so XMLTagParser never sees the decorator or HTML
     * mappers placed on the caller's context.
     */
    private final ParseContext plainContext = new ParseContext();
    private final transient ParserContext parserContext;

    private final boolean extractHtmlLinks;
    private final boolean extractOtherLinks;
    private final String id;
    /**
     * Set when the main resource was an image skipped because includeImages is false.
     */
    private boolean isMainDiscarded = false;
    private final transient MetricRegistry metricRegistry;

    /**
     * Set by a failed parse or a failed recursive emit; cleared only by reset.
     */
    private boolean hadError = false;
    /**
     * Feeds the "itemN" names given to resources without a name; it starts at 0 so the first is
     * "item1".
     */
    private int unknownCount = 0;
    /**
     * -1 means no limit; otherwise compared against count, the total for the whole job, not per
     * container.
     */
    private int maxEmbeddedResources = -1;
    private boolean hitMaxEmbeddedResources = false;
    /**
     * Raised before and lowered after each nested parse, so it equals the current embedding level.
     */
    private int currentDepth = 0;
    /**
     * Total documents emitted across the job, including failed ones when addFailedDocs is set;
     * reset leaves it alone.
     */
    private int count = 0;

    /**
     * Create a CollectingParser
     *
     * @param wrappedParser                a parser that will do the actual parsing
     * @param emitter                      a collector to send the found documents onto
     * @param config                       the config for the parse stage
     * @param parserContext                the document's context
     * @param parentMeta                   metadata for the "main" document
     * @param id                           the document's id
     * @param includeImages                whether to index images
     * @param flattenCompound              if true, process embedded resources as if they were part of the main document. If
     *                                     false, create separate documents for embedded resources/attachments.
     * @param addOriginalContent           if true, keep the original content including embedded resources
     * @param addFailedDocs                Whether to send failed documents as error PipelineDocuments as well
     * @param extractHtmlLinks             Whether to extract links from HTML
     * @param extractOtherLinks            Whether to try to extract additional links from any content.  This will run a regular expression against all document fields and try to parse URIs out.
     * @param metricRegistry               registry for the skip and nesting meters
     */
    public CollectingParser(Parser wrappedParser, Emitter emitter,
                            TikaParserStageConfig config, ParserContext parserContext, Metadata parentMeta,
                            String id, boolean includeImages, boolean flattenCompound,
                            boolean addOriginalContent, boolean addFailedDocs,
                            boolean extractHtmlLinks, boolean extractOtherLinks, MetricRegistry metricRegistry) {
        // Only stores the arguments; no parsing state is prepared until parse is called.
        this.config = config;
        this.collector = emitter;
        this.wrappedParser = wrappedParser;
        this.parserContext = parserContext;
        this.parentMeta = parentMeta;
        this.id = id;
        this.includeImages = includeImages;
        this.flatten = flattenCompound;
        this.addOriginalContent = addOriginalContent;
        this.addFailedDocs = addFailedDocs;
        this.metricRegistry = metricRegistry;
        // Gives XMLTagParser a Parser in its context without routing through the decorator.
        this.plainContext.set(Parser.class, wrappedParser);
        this.extractHtmlLinks = extractHtmlLinks;
        this.extractOtherLinks = extractOtherLinks;
    }

    /**
     * Reports the job-wide number of emitted documents, which also drives the embedded-resource
     * limit.
     */
    public int getCount() {
        return count;
    }

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        // Delegates entirely, so this parser accepts exactly what the wrapped parser accepts.
        return wrappedParser.getSupportedTypes(context);
    }


    /**
     * Makes the call to tika to parse the incoming document.  Unlike typical Tika users, we are
     * more interested in the sub-resources found in this document so we spend most of our time in
     * the {@link EmbeddedParserDecorator} guy.
     *
     * @param ignore   a content handler which we will throw away and delegate to tika's {@link TikaParsingHandler}
     * @param metadata the metadata associated with the parsed document
     */
    @Override
    public void parse(InputStream stream, ContentHandler ignore, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {

        // With no container metadata this is resourceName, else embeddedRelationshipId, else the
        // next "itemN", which also advances unknownCount for the main resource.
        String name = getResourceName(metadata, null);

        // With the wrapped parser in the context, Tika parses embedded content with it into the
        // same handler, so attachments become part of the main document's body instead of separate
        // documents.
        if (flatten) {
            context.set(Parser.class, wrappedParser);
        } else {
            //In Tika, embedded resource parsing is triggered via a Parser being in the ParseContext.  We
            // set ourself into it so that we can be called to parse embedded files as appropriate.
            EmbeddedParserDecorator decorator = new EmbeddedParserDecorator(name, metadata, parserContext, collector);
            // The decorator is rooted at the main resource's name and stays in the caller's
            // context after this call returns.
            context.set(Parser.class, decorator);
            //make sure an embedded document extractor is present
            EmbeddedDocumentExtractor extractor = context.get(EmbeddedDocumentExtractor.class);
            // ParsingEmbeddedDocumentExtractor looks up the context's Parser, which is how the
            // decorator receives each embedded stream.
            if (extractor == null) {
                extractor = new ParsingEmbeddedDocumentExtractor(context);
                context.set(EmbeddedDocumentExtractor.class, extractor);
            }
        }

        //Use the extended HTML mapper
        context.set(HtmlMapper.class, ExtendedHtmlMapper.INSTANCE);


        // Inline PDF images become embedded resources only when images are wanted; otherwise they
        // would just be skipped later.
        if (includeImages) {
            PDFParserConfig pdfParserConfig = new PDFParserConfig();
            pdfParserConfig.setExtractInlineImages(true);
            context.set(PDFParserConfig.class, pdfParserConfig);
        }

        // Only streams created here are drained and closed; a TikaInputStream passed in by the
        // caller stays open for the caller.
        InputStream streamToClose = null;
        try {
            /*
             * We do the streamType checking here to avoid having to do it elsewhere and to ensure
             * that this function always gets a TikaInputStream (i.e. if we need to create a TIS, it
             * gets passed from here).
             */
            TikaInputStream tikaInputStream;
            // A missing stream becomes an empty one so metadata-only documents still go through
            // the normal parse path.
            if (stream == null) {
                //at least give Tika something to work with, i.e in cases where the stream is missing, but the data is still sent.
                tikaInputStream = TikaInputStream.get(new byte[0]);
                streamToClose = tikaInputStream;
            } else if (stream instanceof TikaInputStream) {
                tikaInputStream = (TikaInputStream) stream;
            } else {
                tikaInputStream = TikaInputStream.get(stream);
                streamToClose = tikaInputStream;
            }

            // The document id serves as the location, and isMain marks this as the top-level
            // resource for image-skip bookkeeping.
            parseInternal(id, tikaInputStream, metadata, context, wrappedParser, true);
        } finally {
            if (streamToClose != null) {
                //drain and close the stream we created here
                IOUtils.drainInputStream(streamToClose);
                try {
                    streamToClose.close();
                } catch (IOException e) {
                    // Close failures never propagate; an already-closed stream is expected and
                    // logged at debug, anything else at error.
                    if (StringUtils.containsIgnoreCase(e.getMessage(), "stream closed") ||
                            StringUtils.containsIgnoreCase(e.getMessage(), "pipe closed")) {
                        logger.debug("Could not drain remaining bytes from input stream because stream is already closed.", e);
                    } else {
                        logger.error("Error closing stream.", e);
                    }
                }
            }
        }
    }

    /**
     * Handles exception-safe nesting
     */
    private void parseInternal(String location, InputStream stream, Metadata metadata, ParseContext context, Parser parser, boolean isMain) throws IOException, TikaException {
        // The depth is raised before the check, so with a limit of 20 the twenty-first nested call
        // is refused: a meter is marked, the depth lowered again and no document is produced for it.
        currentDepth++;
        if (currentDepth > maxStackDepth) {
            metricRegistry.meter("skipped.nesting.limit").mark();
            logger.warn("Avoiding parsing loop in {}, nesting level: {}", location, currentDepth);
            currentDepth--;
            return;
        }
        try {
            parseInternalUnchecked(location, stream, metadata, context, parser, isMain);
        } finally {
            // Lowering the depth in finally keeps it matching the nesting even when the parse
            // throws.
            currentDepth--;
        }
    }

    /**
     * Sets up appropriate TikaHandlers then invokes parsing on the stream
     */
    private void parseInternalUnchecked(String location, InputStream stream, Metadata metadata, ParseContext context, Parser parser, boolean isMain) throws IOException, TikaException {

        // A missing type is defaulted and written back so getContentHandler and newDocument see
        // the same value.
        String contentType = metadata.get(Metadata.CONTENT_TYPE);

        // Read before anything else because the key is removed before the metadata-only document
        // is built.
        boolean noRawData = metadata.get(NO_RAW_DATA) != null;

        //default the content type when none is set
        if (contentType == null) {
            contentType = "application/octet-stream";
            metadata.set(Metadata.CONTENT_TYPE, contentType);
        }


        if (noRawData) {
            // The handler is needed only for its location; nothing is parsed into it, so the
            // document has no body and no original content.
            TikaParsingHandler handler = getContentHandler(location, metadata, config, extractHtmlLinks); // need a basic handler for creating documents from the metadata
            metadata.remove(NO_RAW_DATA);
            addDocument(handler, metadata, null, isMain, NO_RAW_DATA);
        } else if (!skipImage(isMain, contentType)) {
            //parse each stream into its own PipelineDocument
            parseRawData(location, stream, metadata, context, parser, isMain, contentType);
        }
    }

    private boolean skipImage(boolean isMain, String contentType) {
        if (contentType.startsWith(IMAGE_TYPE) && !includeImages) {
            skipImage(isMain);
            return true;
        }
        return false;
    }

    private void parseRawData(String location, InputStream stream, Metadata metadata, ParseContext context, Parser parser, boolean isMain, String contentType) throws TikaException, IOException {
        // The declared length sizes the copy buffer; getBufferSize clamps it and defaults missing
        // or bad values.
        String sizeString = metadata.get(Metadata.CONTENT_LENGTH);
        //TODO: explore ways to determine the OVERALL file size and thus not have to realloc our buffers as we get larger amounts of input
        int bufferSize = getBufferSize(sizeString);

        //these are resources that we need to close at the end, regardless of what happens in the try block.
        List<InputStream> streamsToClose = new ArrayList<>(3);
        ByteArrayOutputStream copyStream = null;

        try {
            //the caller should have created this for us, but just to be safe....
            TikaInputStream tikaInputStream;
            // A stream wrapped here is closed here; one passed in belongs to the caller.
            if (stream instanceof TikaInputStream) {
                tikaInputStream = (TikaInputStream) stream;
            } else {
                tikaInputStream = TikaInputStream.get(stream);
                streamsToClose.add(tikaInputStream);
            }

            // The tee copies every byte the parser reads, so the original bytes can go on the
            // document or on a failed document.
            if (addOriginalContent) {
                copyStream = new ByteArrayOutputStream(bufferSize);
                //keep around the input so that we can add it to the document
                tikaInputStream = wrapWithTeeInputStream(tikaInputStream, copyStream);
                streamsToClose.add(tikaInputStream);
            }

            // Built before the parse so the parser writes into its output buffer and link handler.
            TikaParsingHandler handler = getContentHandler(location, metadata, config, extractHtmlLinks); // need a basic handler for creating documents from the metadata

            try {
                // With returnXml on: keepOriginalStructure plus XML or HTML input copies the bytes
                // unchanged; keepOriginalStructure with other input logs a warning and leaves the
                // output empty, though a document is still emitted; otherwise XML input goes
                // through XMLTagParser and anything else through the parser with AllTagMapper.
                // With returnXml off the parser runs normally.
                if (config.isReturnXml()) {
                    if (config.isKeepOriginalStructure()) {
                        if (isXmlBasedContentType(contentType) || isHtmlBasedContentType(contentType)) {
                            // if the original document type is XML or HTML and if the user wants to return XML and keep the original document
                            // structure, then the whole input stream will be read and written to the output stream without modifying
                            // the structure and the content.
                            writeToOut(tikaInputStream, handler.getOutput());
                        } else {
                            // It is not possible to keep the original XML structure since the input document is not an XML or HTML
                            // document type.
                            logger.warn("The input document must be XML or HTML when returning XML and keeping the original document structure.");

                        }
                    } else {
                        // The user has set the flag to modify the document structure by renaming the tags.
                        if (isXmlBasedContentType(contentType)) {
                            // The original document is XML based, so the original parser is wrapped by an XmlTagParser.
                            XMLTagParser xmlP = new XMLTagParser();
                            // plainContext is used instead of the caller's context, so the
                            // decorator and mappers set there are not in effect for this parse.
                            xmlP.parse(tikaInputStream, handler, metadata, plainContext);
                        } else {

                            // The original document is not XML, but the user wants to return XML.
                            // Using the special AllTagMapper, the parsed HTML document should be returned as an XML document.
                            context.set(HtmlMapper.class, AllTagMapper.INSTANCE);
                            // AllTagMapper was placed in the shared context just above and is not
                            // restored, so later parses through this context also get it.
                            parser.parse(tikaInputStream, handler, metadata, context);
                        }
                    }
                } else {
                    parser.parse(tikaInputStream, handler, metadata, context);
                }
            } catch (Exception | Error e) {
                // A write limit is recorded in metadata and the text up to the limit is emitted
                // below; any other error gives a failed document instead.
                if (isWriteLimitReached(e)) {
                    metadata.add(TikaConstants.WRITE_LIMIT_REACHED, "true");
                    try {
                        // The parse stopped before the document's end; ending it here flushes the text written so far.
                        handler.endDocument();
                    } catch (SAXException se) {
                        throw new TikaException("Exception parsing " + location, se);
                    }
                } else {
                    // Any other throwable is wrapped with the location so the error report names
                    // the resource that failed.
                    TikaException err = e instanceof TikaException ? (TikaException) e : new TikaException("Exception parsing " + location, e);
                    // The bytes copied so far, possibly only part of the input, are attached to
                    // the failed document.
                    addFailedDocument(location, metadata, copyStream != null ? copyStream.toByteArray() : null, err);
                    return;
                }
            }


            // The flag is raised by parseDirectly while this parse ran its embedded children, so
            // it marks the container's document.
            if (hitMaxEmbeddedResources) {
                metadata.set(TikaConstants.EMBEDDED_RESOURCE_LIMIT_REACHED, "true");
            }

            // Original bytes are passed only when the tee was set up; otherwise cache is null.
            addDocument(handler, metadata, copyStream != null ? copyStream.toByteArray() : null, isMain, "ok");
        } finally {
            // Each close is tried separately so one failure does not leave later streams open.
            for (InputStream is : streamsToClose) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.warn("Error closing intermediate stream, ignoring: " + is, e);
                }
            }
            // Closing a ByteArrayOutputStream has no effect on its contents; toByteArray has
            // already been taken above.
            if(copyStream != null){
                copyStream.close();
            }
        }
    }

    private TikaInputStream wrapWithTeeInputStream(TikaInputStream tikaInputStream,
                                                   ByteArrayOutputStream copy) {
        //get the container first, then wrap the TikaInputStream
        //with a TeeInputStream.
        //get a new tikaInputStream with the open container
        TeeInputStream tee = new ResettableTeeInputStream(tikaInputStream, copy);
        // The open container is read from the original stream before wrapping and set on the new
        // stream so it still carries whatever was already attached.
        Object container = tikaInputStream.getOpenContainer();
        tikaInputStream = TikaInputStream.get(tee);//get new TIS
        tikaInputStream.setOpenContainer(container);//set the container that's already open
        return tikaInputStream;
    }

    private void skipImage(boolean isMain) {
        // Counts every skipped image, embedded or main; only the main one sets isMainDiscarded.
        metricRegistry.meter("skipped.image").mark();
        if (isMain) {
            isMainDiscarded = true;
        }
    }

    /**
     * Checked after each embedded child; reaching it only sets a flag on the container's metadata.
     */
    public void setMaxEmbeddedResources(int max) {
        maxEmbeddedResources = max;
    }

    public boolean isMainDiscarded() {
        return isMainDiscarded;
    }

    public boolean hadError() {
        return hadError;
    }

    /**
     * Clears per-document state between documents of one job; count keeps accumulating so the
     * embedded limit and getCount span the job.
     */
    public void reset() {
        //don't reset count, it's for the whole parse job
        unknownCount = 0;
        hitMaxEmbeddedResources = false;
        hadError = false;
    }

    //detects the write limit by its exception message, checking the causes as well
    private boolean isWriteLimitReached(Throwable t) {
        // The message must start with the text, not merely contain it; the causes are searched
        // recursively until one has no cause.
        if (t.getMessage() != null && t.getMessage().indexOf("Your document contained more than") == 0) {
            return true;
        }
        return t.getCause() != null ? isWriteLimitReached(t.getCause()) : false;
    }

    /**
     * {@link Metadata} is not {@link Cloneable}, so we roll our own methods
     */
    private static Metadata deepCopy(Metadata m) {
        // Single values are set and multi-valued names re-added value by value, keeping their
        // order in the copy.
        Metadata clone = new Metadata();
        for (String n : m.names()) {
            if (m.isMultiValued(n) == false) {
                clone.set(n, m.get(n));
            } else {
                String[] vals = m.getValues(n);
                for (int i = 0; i < vals.length; i++) {
                    clone.add(n, vals[i]);
                }
            }

        }
        return clone;
    }


    private String getResourceName(Metadata metadata, Metadata containerMetadata) {
        String objectName = "";
        if (metadata.get("resourceName") != null) {
            objectName = metadata.get("resourceName");
        } else if (metadata.get("embeddedRelationshipId") != null) {
            objectName = metadata.get("embeddedRelationshipId");
        } else {
            // The prefix increment numbers unnamed resources item1, item2, ... across main and
            // embedded resources until reset.
            objectName = "item" + (++unknownCount); //start counters with 1
        }

        // Example: a container named "logs/app.log.gz" last parsed by CompressorParser yields a
        // child named "logs/app.log"; the container name contains it, so the child is shortened to
        // "app.log".
        if (containerMetadata != null) {
            // if the sub-resource came from a CompressorParser, the resourceName
            // gets doubled, so, shorten it up if we can
            String containerName = containerMetadata.get("resourceName");
            // The plain key is tried first and the namespaced key only when the plain one has no
            // values.
            String[] parsers = containerMetadata.getValues("X-Parsed-By");
            if (parsers.length == 0) {//fall back to the namespaced key
                parsers = containerMetadata.getValues("X-TIKA:Parsed-By");
            }

            // The last entry is the parser most recently recorded, which is the one that produced
            // this child.
            String lastParser = parsers != null && parsers.length > 0 ? parsers[parsers.length - 1] : null;
            if (containerName != null && lastParser != null &&
                    lastParser.equals(CompressorParser.class.getName()) &&
                    containerName.contains(objectName)) {
                String[] elements = objectName.split("/");
                if (elements.length > 0) {
                    objectName = elements[elements.length - 1];
                }
            }
        }
        return objectName;
    }

    /**
     * Handles parsing all of the sub-resources referenced by a document
     */
    private class EmbeddedParserDecorator extends ParserDecorator {
        /**
         * Each instance is rooted at one container; location and containerMeta tie every child
         * Tika reports to that container.
         */
        private static final long serialVersionUID = 207648200464263337L;

        /**
         * Path of the container; children get "location#childName" paths.
         */
        private final String location;
        /**
         * Container metadata, consulted only for the CompressorParser name shortening in
         * getResourceName.
         */
        private final Metadata containerMeta;
        private final transient ParserContext parserContext;
        private final transient Emitter emitter;

        private EmbeddedParserDecorator(String location, Metadata containerMeta, ParserContext pctx,
                                        Emitter emitter) {
            // Delegating to the wrapped parser lets the ParserDecorator base answer type queries
            // while this class takes over parse.
            super(wrappedParser);
            this.location = location;
            this.containerMeta = containerMeta;
            this.parserContext = pctx;
            this.emitter = emitter;
        }

        /**
         * The handler Tika passes is ignored; the name is worked out first because both paths need
         * it, and it may consume an "itemN" number.
         */
        @Override
        public void parse(InputStream stream, ContentHandler ignore, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {
            //we might know the resource name ahead of time for some container documents, e.g. zip files, hence calling it here
            String childResourceName = getResourceName(metadata, containerMeta);

            /*
             * If there's an attached TikaInputStream and that TIS has a non-null open container,
             * then we'll parse directly.
             * Otherwise, if the TIS is null or if there's no open container, we do recursive
             * parsing with a new copy of the ParserContext and emitter.
             */
            if (stream instanceof TikaInputStream &&
                    ((TikaInputStream) stream).getOpenContainer() != null) {
                // An open container means the stream is tied to an object Tika already holds, so
                // it is parsed here in the same pass rather than handed to the emitter.
                parseDirectly(childResourceName, stream, metadata, context);
            } else {
                // Other embedded streams are sent through the emitter as a separate job with their
                // own context.
                parseRecursively(childResourceName, stream, metadata);
            }
        }

        /**
         * Example: main id "doc1" with child "a.pdf" gives "doc1#a.pdf"; an image inside it gives
         * "doc1#a.pdf#img.png".
         */
        private void parseDirectly(String childResourceName, InputStream stream, Metadata metadata, ParseContext context) throws IOException, TikaException {
            String objectLocation = location + "#" + childResourceName;

            // The same path goes into both keys; newDocument later writes "container" onto the
            // emitted document.
            metadata.set(TikaConstants.EMBEDDED_RESOURCE_PATH, objectLocation);
            metadata.set("container", objectLocation);

            // A decorator for this child replaces the current one so grandchildren get this
            // child's path and metadata; the old one is restored after so later siblings see their
            // own container again.
            Parser preContextParser = context.get(Parser.class);
            context.set(Parser.class, new EmbeddedParserDecorator(objectLocation, metadata, CollectingParser.this.parserContext, emitter));
            try {
                // getWrappedParser returns the delegate given to the ParserDecorator base, the
                // wrapped parser; isMain is false so skipped images do not mark the main document.
                parseInternal(objectLocation, stream, metadata, context, getWrappedParser(), false);
            } finally {
                context.set(Parser.class, preContextParser);
            }
            // Checked after each child with the job-wide count, so a limit of 5 is reached once
            // five documents have been emitted in total.
            if (maxEmbeddedResources > -1 && count >= maxEmbeddedResources) {
                hitMaxEmbeddedResources = true;
            }
        }

        private void parseRecursively(String childResourceName, InputStream stream, Metadata metadata) throws IOException {
            // TemporaryResources are closed after emitStream returns, so the emitter has to finish
            // with the stream inside that call.
            try (TemporaryResources temporaryResources = new TemporaryResources()) {
                TikaInputStream tikaInputStream = TikaInputStream.get(stream, temporaryResources);
                // The child gets its own copy so its resource name, depth and fields do not change
                // the parent's context.
                ParserContext childContext = DefaultParserContext.copyOf(parserContext);
                childContext.setResourceName(childResourceName);

                // Records the parent's name and raises the depth so the emitted job knows where it
                // came from.
                childContext.add("container_resource_name", parserContext.getResourceName());
                childContext.incrementDepth();

                // resourceName is left out because the child name was already set through
                // setResourceName above.
                for (String name : metadata.names()) {
                    if (!"resourceName".equals(name)) {
                        String[] fieldValues = metadata.getValues(name);
                        childContext.put(name, Arrays.asList(fieldValues));
                    }
                }
                try {
                    emitter.emitStream(tikaInputStream, childContext);
                } catch (IOException e) {
                    hadError = true;
                    ParserUtils.handleError(config.getErrorHandling(), childContext, emitter, metricRegistry, e);
                }
            }
        }
    }

    /**
     * Adds a document that Tika was not able to parse.  This allows for debugging problems derived from Tika.
     */
    private void addFailedDocument(String location, Metadata metadata, byte[] cache, Exception err) throws IOException {
        // Every metadata field is copied as-is with string and multi-valued hints, without the
        // legacy names newDocument would add.
        PipelineDocument doc = new PipelineDocument();
        for (String m : metadata.names()) {
            String[] vals = metadata.getValues(m);
            for (String v : vals) {
                doc.addField(m, v);
            }
            doc.addHints(m, "type_string", FIELD_MULTI_VALUED);

        }
        // An empty copy is treated like none, so the document gets content only if some bytes were
        // read.
        if (cache != null && cache.length > 0) {
            doc.setContent(cache);
        }
        doc.setField(TIKA_HANDLER_LOCATION_FIELD, location);
        doc.setHints(TIKA_HANDLER_LOCATION_FIELD, "type_string");
        // The message shows the underlying error text next to the fixed "failed" prefix.
        doc.addField(PARSING_FIELD, "failed: (invalid/unrecognized format?) " + err.getMessage(), "creator", "tika-parser");
        doc.addHint(PARSING_FIELD, "type_string");
        logger.debug("Error: ", err);
        // The document is emitted and counted only on request, but hadError and the configured
        // error handling always apply.
        if (addFailedDocs) {
            collector.emitDocument(doc, parserContext);
            count++;
        }
        hadError = true;
        ParserUtils.handleError(config.getErrorHandling(), parserContext, collector, metricRegistry, toIOException(err));

    }

    /**
     * IOException passes through unchanged; anything else is wrapped with its message as cause, as
     * handleError takes an IOException.
     */
    private IOException toIOException(Exception err) {
        if (err instanceof IOException) {
            return (IOException) err;
        }
        return new IOException("Error parsing: " + err.getMessage(), err);
    }

    /**
     * Converts the parsed document into a {@link PipelineDocument}
     *
     * @param handler      the handler of the parsed content
     * @param metadata     the metadata for the parsed document
     * @param cache        the raw bytes of the parsed content; this may be empty if the {@code addOriginalContent} flag is set to false
     * @param isMainDoc    if this is the main doc of the resource
     * @param parseStatus  The status of the parsing operation
     */
    private void addDocument(TikaParsingHandler handler, Metadata metadata, byte[] cache, boolean isMainDoc, String parseStatus) {

        // Suppliers keep the body and links unread until newDocument has decided the document is
        // not a skipped image.
        PipelineDocument doc = newDocument(() -> handler.getOutput().toByteArray(),
                () -> {
                    // Without a link handler it yields an empty list when other links are wanted,
                    // so their extraction still runs, else null, which newDocument treats as no links.
                    return Optional.ofNullable(handler.getLinkHandler()).map(TikaLinkContentHandler::getLinks)
                            .orElse(extractOtherLinks ? Collections.emptyList() : null);
                },
                handler.getLocation(), metadata, parentMeta, includeImages, extractOtherLinks, parseStatus);

        // newDocument returns null only for an image when includeImages is false, and that skip is
        // recorded here.
        if (doc != null) {
            // cache is already null when addOriginalContent is off; both are checked so the
            // content is set only when requested and present.
            if (addOriginalContent && cache != null) {
                doc.setContent(cache);
            }
            collector.emitDocument(doc, parserContext);
            count++;
        } else {
            skipImage(isMainDoc);
        }
    }

    /**
     * The hint name used for fields that can hold several values.
     */
    private static final String FIELD_MULTI_VALUED = "field_multi_valued";


    /**
     * Helper method for creating a {@link com.ixsadex.apollo.common.pipeline.PipelineDocument} from the data extracted by Tika
     *
     * @param content          The body content returned from Tika
     * @param links            The links extracted from the content, or null
     * @param location         The location of the document
     * @param metadata         The metadata parsed from the doc
     * @param parentMeta       The top-level Metadata for containers
     * @param includeImages    Whether to include images
     * @param extractOtherLinks Whether to try to parse out non-HTML links, such as in texts.
     * @param parseStatus      The status of the parsing operation.
     * @return The new PipelineDocument, or null, if this is to be skipped
     */
    public static PipelineDocument newDocument(Supplier<byte[]> content, Supplier<List<Link>> links, String location,
                                               Metadata metadata, Metadata parentMeta,
                                               boolean includeImages, boolean extractOtherLinks, String parseStatus) {
        // Static so it can build documents from any content and link source, not only this
        // parser's handlers.
        PipelineDocument doc = new PipelineDocument();
        String contentType = metadata.get(Metadata.CONTENT_TYPE);

        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        // Rejected before the metadata copy and before the suppliers run, so skipped images cost
        // no extra work.
        if (contentType.startsWith(IMAGE_TYPE) && !includeImages) {
            return null;
        }

        // make a copy, since the same Metadata can
        // be used for multiple sub-resources
        // do this before any transformation, so that the caller still has the originals
        metadata = deepCopy(metadata);

        // check multiple Content-Type metadata;
        // if any of them are not the default, we'll
        // use that one instead:
        metadata.set(Metadata.CONTENT_TYPE, getMimeType(metadata, contentType));

        //get the body
        byte[] charData = content.get();
        // The body stays null for empty output, leaving out both the body field and the length
        // derived from it.
        String body = null;
        if (charData.length > 0) {
            try {
                // All handlers built in getContentHandler write UTF-8, so the bytes are decoded
                // the same way.
                body = new String(charData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                //shouldn't happen as UTF-8 is required
                body = new String(charData, StandardCharsets.UTF_8);
            }

            logger.trace("---\nExtracted content body length: {} extracted content body: <<{}>>", body.length(), body);
        }
        if (body != null) {
            doc.setField("body", body);
        }

        //use the body length when no content length is known
        String length = metadata.get(Metadata.CONTENT_LENGTH);
        // The fallback counts characters, not bytes: a body "héllo" gives 5 even though its UTF-8
        // form is 6 bytes.
        if (length == null && body != null) {
            doc.addField(Metadata.CONTENT_LENGTH, body.length());
            doc.addHint(Metadata.CONTENT_LENGTH, "type_string");
        }

        String lastModificationDate = metadata.get(DublinCore.MODIFIED);

        // If the modification date is missing or is the placeholder date, use the created time stamp instead.
        if (lastModificationDate == null || lastModificationDate.equals("0002-11-30T00:00:00Z")) {
            // Replaced only in the copy, so the caller's metadata keeps its original value.
            metadata.set(DublinCore.MODIFIED, metadata.get(TikaCoreProperties.CREATED));
        }

        //for each field, put it in as an index-able field and hint at what type it is
        for (String name : metadata.names()) {
            // resourceName is held back here and added at the end only if the document does not
            // already have it.
            if (!"resourceName".equals(name)) {
                String[] fieldValues = metadata.getValues(name);
                for (String value : fieldValues) {
                    doc.addField(name, value, "creator", "tika-parser");
                }
                doc.addHint(name, "type_string");

                if (fieldValues.length > 1) {
                    doc.addHint(name, FIELD_MULTI_VALUED);
                }

            }
        }

        // Only names missing from the document are inherited, e.g. a parent "Author" fills in for
        // a child that has none but never joins the child's own value.
        if (parentMeta != null) {//add any attributes from the top-level resource if they aren't already in there
            for (String name : parentMeta.names()) {
                if (doc.hasField(name) == false) {
                    for (String v : parentMeta.getValues(name)) {

                        doc.addField(name, v, "creator", "tika-parser");
                    }
                    doc.addHints(name, "type_string");
                    if (parentMeta.getValues(name).length > 1) {
                        doc.addHint(name, FIELD_MULTI_VALUED);
                    }

                }
            }
        }
        // Legacy names are added alongside the fields copied above, so some values appear under
        // both names.
        backCompat(doc, metadata);
        //for debugging purposes
        doc.setField(TIKA_HANDLER_LOCATION_FIELD, location);
        doc.setHints(TIKA_HANDLER_LOCATION_FIELD, "type_string");

        // Links are added only when the supplier gives a list, so documents without link
        // extraction get no link fields.
        Optional.ofNullable(links.get()).ifPresent(linksList -> {
            extractLinks(linksList, extractOtherLinks, doc);
        });

        //add container and resource name last
        String containerName = metadata.get("container");


        // Only documents reached through parseDirectly carry a container path.
        if (containerName != null) {
            doc.setField("container", containerName, "creator", "tika-parser");
            doc.addHint("container", "type_string");
        }

        String resourceName = metadata.get("resourceName");
        // If the parent metadata already supplied a resourceName above, neither this name nor
        // absolute_resource_name is added.
        if (resourceName != null && doc.hasField("resourceName") == false) {
            doc.addField("absolute_resource_name", metadata.get("absolute_resource_name"));
            doc.addHint("absolute_resource_name", "type_string");

            doc.addField("resourceName", resourceName, "creator", "tika-parser");
            doc.addHint("resourceName", "type_string");
        }
        // Set last so the status reflects this call whatever the metadata held.
        doc.setField(PARSING_FIELD, parseStatus, "creator", "tika-parser");
        doc.addHint(PARSING_FIELD, "type_string");

        // The id is left unset, so whoever receives the document decides its id.
        doc.setId(null);//leave the id unset

        return doc;
    }


    /**
     * Copies standard Tika properties into older field names; nothing is removed, so each value
     * also stays under its original name.
     */
    public static void backCompat(PipelineDocument doc, Metadata metadata) {
        // legacy field names
        String application = metadata.get(OfficeOpenXMLExtended.APPLICATION);
        if (application != null) {
            doc.addField("Application-Name", application);
        }

        String contentStatus = metadata.get(OfficeOpenXMLCore.CONTENT_STATUS);
        if (contentStatus != null) {
            doc.addField("Content-Status", contentStatus);
        }
        String category = metadata.get(OfficeOpenXMLCore.CATEGORY);
        if (category != null) {
            doc.addField("Category", category);
        }

        String applicationVersion = metadata.get(OfficeOpenXMLExtended.APP_VERSION);
        if (applicationVersion != null) {
            doc.addField("Application-Version", applicationVersion);
        }
        String template = metadata.get(OfficeOpenXMLExtended.TEMPLATE);
        if (template != null) {
            doc.addField("Template", template);
        }

        String totalTime = metadata.get(OfficeOpenXMLExtended.TOTAL_TIME);
        if (totalTime != null) {
            doc.addField("Total-Time", totalTime);
        }

        // Creator values win; LAST_AUTHOR is used only when there are none, and either way they
        // fill both "Author" and "creator".
        String[] author = metadata.getValues(TikaCoreProperties.CREATOR);
        if (author.length > 0) {
            if (author.length == 1) {
                doc.addField("Author", author[0]); // keep old name
                doc.addField("creator", author[0]);
            } else {
                doc.addFields("Author", Arrays.asList(author));
                doc.addFields("creator", Arrays.asList(author));
            }
        } else {
            String[] lastAuthor = metadata.getValues(Office.LAST_AUTHOR);
            if (lastAuthor.length > 0) {
                if (lastAuthor.length == 1) {
                    doc.addField("Author", lastAuthor[0]); // keep old name
                    doc.addField("creator", lastAuthor[0]);
                } else {
                    doc.addFields("Author", Arrays.asList(lastAuthor));
                    doc.addFields("creator", Arrays.asList(lastAuthor));
                }
            }
        }

        String characterCount = metadata.get(Office.CHARACTER_COUNT);
        if (characterCount != null) {
            doc.addField("Character Count", characterCount);
        }
        String characterCountWithSpaces = metadata.get(Office.CHARACTER_COUNT_WITH_SPACES);
        if (characterCountWithSpaces != null) {
            doc.addField("Character-Count-With-Spaces", characterCountWithSpaces);
        }
        String wordCount = metadata.get(Office.WORD_COUNT);
        if (wordCount != null) {
            doc.addField("Word-Count", wordCount);
        }

        String lineCount = metadata.get(Office.LINE_COUNT);
        if (lineCount != null) {
            doc.addField("Line-Count", lineCount);
        }
        String pageCount = metadata.get(Office.PAGE_COUNT);
        if (pageCount != null) {
            doc.addField("Page-Count", pageCount);
        }
        String paragraphCount = metadata.get(Office.PARAGRAPH_COUNT);
        if (paragraphCount != null) {
            doc.addField("Paragraph-Count", paragraphCount);
        }
        String slideCount = metadata.get(Office.SLIDE_COUNT);
        if (slideCount != null) {
            doc.addField("Slide-Count", slideCount);
        }

        String revision = metadata.get(OfficeOpenXMLCore.REVISION);
        if (revision != null) {
            doc.addField("Revision-Number", revision);
        }

        String description = metadata.get(DublinCore.DESCRIPTION);
        if (description != null) {
            doc.addField("description", description);
        }
        String publisher = metadata.get(DublinCore.PUBLISHER);
        if (publisher != null) {
            doc.addField("publisher", publisher);
        }
        String title = metadata.get(DublinCore.TITLE);
        if (title != null) {
            doc.addField("title", title);
        }

        // The subject goes to both "Keywords" and "subject"; a PDF subject is added to "subject"
        // as well, so it may get two values.
        String keywords = metadata.get(DublinCore.SUBJECT);
        if (keywords != null) {
            doc.addField("Keywords", keywords);
            doc.addField("subject", keywords);
        }

        String subject = metadata.get(PDF.DOC_INFO_SUBJECT);
        if (subject != null) {
            doc.addField("subject", subject);
        }

        String producer = metadata.get(PDF.PRODUCER);
        if (producer != null) {
            doc.addField("producer", producer);
        }

        // MODIFIED has already been filled from the creation time in newDocument when missing;
        // DublinCore.CREATED is the second fallback here.
        String lastModified = metadata.get(DublinCore.MODIFIED);
        if (lastModified != null) {
            doc.addField("Last-Modified", lastModified);
        } else {
            String created = metadata.get(DublinCore.CREATED);
            if (created != null) {
                doc.addField("Last-Modified", created);
            }
        }
        String created = metadata.get(DublinCore.CREATED);
        if (created != null) {
            doc.addField("Creation-Date", created);
        }
        String language = metadata.get(DublinCore.LANGUAGE);
        if (language != null) {
            doc.addField("language", language);
        }
    }

    /**
     * Add the extracted links to the index
     *
     * @param links            the extracted links
     * @param extractOtherLinks If {@code true} then attempt to extract links from other fields
     * @param doc              the document to add the link fields to
     */
    public static void extractLinks(List<Link> links, boolean extractOtherLinks, PipelineDocument doc) {
        // The first pass decides which link columns exist; the second writes one value per link to
        // every active column, using "" for gaps. Example: links (target "x", no title) and
        // (target "y", title "T") give targetUri ["x","y"] and title ["","T"], so position i
        // refers to the same link in every column.
        Set<String> knownLinks = new HashSet<>();
        boolean addTargetUris = false;
        boolean addTitles = false;
        boolean addTypes = false;
        boolean addAnchors = false;
        boolean addParams = false;
        for (Link lnk : links) {
            if (lnk.targetUri != null && lnk.targetUri.isEmpty() == false) {
                knownLinks.add(lnk.targetUri);
                addTargetUris = true;
            }
            addTitles |= lnk.title != null && lnk.title.isEmpty() == false;
            addTypes |= lnk.type != null && lnk.type.isEmpty() == false;
            addAnchors |= lnk.anchor != null && lnk.anchor.isEmpty() == false;
            // params is read without a null check, so each Link is expected to carry a non-null
            // params collection.
            addParams |= lnk.params.isEmpty() == false;
        }

        for (Link lnk : links) {
            if (addTargetUris) {
                doc.addField(LINKS_TARGET_URI_FIELD, lnk.targetUri != null ? lnk.targetUri : "");
            }
            if (addTitles) {
                doc.addField(LINKS_TITLE_FIELD, lnk.title != null ? lnk.title : "");
            }
            if (addTypes) {
                doc.addField(LINKS_TYPE_FIELD, lnk.type != null ? lnk.type : "");
            }

            if (addAnchors) {
                doc.addField(LINKS_ANCHOR_FIELD, lnk.anchor != null ? lnk.anchor : "");
            }

            if (addParams) {
                doc.addField(LINKS_PARAMS_FIELD, lnk.params);
            }
        }
        // Hints are added for all five columns even when no values were written to some of them.
        doc.addHints(LINKS_TARGET_URI_FIELD, "type_string", FIELD_MULTI_VALUED);
        doc.addHints(LINKS_TITLE_FIELD, "type_string", FIELD_MULTI_VALUED);
        doc.addHints(LINKS_TYPE_FIELD, "type_string", FIELD_MULTI_VALUED);
        doc.addHints(LINKS_ANCHOR_FIELD, "type_string", FIELD_MULTI_VALUED);
        doc.addHints(LINKS_PARAMS_FIELD, "type_string", FIELD_MULTI_VALUED);


        // knownLinks already holds the HTML targets, so the regex pass adds only new links.
        if (extractOtherLinks) {
            extractOtherLinks(doc, knownLinks);
        }
    }

    /**
     * Returns the first Content-Type value that differs from the default: with
     * ["application/octet-stream", "application/pdf"] and the octet-stream default it returns
     * "application/pdf"; if all equal the default, the default is returned.
     */
    public static String getMimeType(Metadata metadata, String defaultContentType) {
        String mime = null;
        String[] mimes = metadata.getValues(Metadata.CONTENT_TYPE);
        if (mimes != null && mimes.length > 0) {
            for (String mn : mimes) {
                if (!mn.equals(defaultContentType)) {
                    mime = mn;
                    break;
                }
            }
        }
        if (mime == null) {
            mime = defaultContentType;
        }
        return mime;
    }

    /**
     * A smarter factory method that chooses the correct handler for extracted content.
     */
    private TikaParsingHandler getContentHandler(String mainUrl, Metadata metadata, TikaParserStageConfig config, boolean extractHtmlLinks) throws TikaException {
        // The output buffer is sized from the declared length with the same clamping as the copy
        // buffer.
        String sizeString = metadata.get(Metadata.CONTENT_LENGTH);
        int bufferSize = getBufferSize(sizeString);

        String contentType = metadata.get(Metadata.CONTENT_TYPE);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        //TODO: handle child content types

        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
        ContentHandler main;
        TikaLinkContentHandler linksHandler;

        try {
            // With returnXml, an exact "text/html" or "application/html" type gets HTML output and
            // every other type gets XML output; otherwise only the body text is written.
            if (config.isReturnXml()) {
                if (contentType.equals("application/html") || contentType.equals("text/html")) {
                    main = new ToHTMLContentHandler(out, "UTF-8");
                } else {
                    main = new ToXmlPIContentHandler(out, "UTF-8");
                }
            } else {
                main = new TikaBodyContentHandler(out, "UTF-8");
            }
        } catch (UnsupportedEncodingException uoe) {
            throw new TikaException("Error creating content handler.", uoe);
        }

        // Link collection is attached only when HTML link extraction is on; mainUrl is the
        // location these links are collected for.
        linksHandler = extractHtmlLinks == false ? null : new TikaLinkContentHandler(mainUrl, true);

        return new TikaParsingHandler(mainUrl, out, main, linksHandler);
    }

    /**
     * Examples: null or "" gives 1024; "abc" fails to parse and gives 1024; "-5" gives 1024;
     * "2048" stays 2048; "50000000" is capped to 10485760; "99999999999" overflows int, fails to
     * parse and gives 1024.
     */
    private int getBufferSize(String sizeString) {
        int bufferSize = defaultBufferSize; // default; covers things like compressed content
        if (sizeString != null && sizeString.isEmpty() == false) {
            try {
                bufferSize = Integer.parseInt(sizeString);
            } catch (Exception e) {
                //keep the default size
            }
            if (bufferSize < 0) {
                bufferSize = defaultBufferSize;
            } else if (bufferSize > maxBufferSize) {
                //cap declared sizes that are too large to allocate
                bufferSize = maxBufferSize;
            }
        }
        return bufferSize;
    }

    /**
     * This method checks if the provided contentType is xml based or not.
     *
     * @param contentType content-type for the input document
     * @return true if the provided content type is xml based and false otherwise
     */
    private static boolean isXmlBasedContentType(String contentType) {
        // matches needs the whole string: "application/atom+xml" is XML, but "application/xml;
        // charset=UTF-8" and "image/svg+xml" are not.
        boolean result = false;
        if (contentType != null &&
                (contentType.matches("text/(\\w+\\+)?xml") || contentType.matches("application/(\\w+\\+)?xml"))) {
            result = true;
        }
        return result;
    }

    /**
     * This method checks if the provided contentType is html based or not.
     *
     * @param contentType content-type of the input document
     * @return true if the provided content type is html based and false otherwise
     */
    private static boolean isHtmlBasedContentType(String contentType) {
        // Same rule as for XML: "text/html" matches, while "text/html; charset=UTF-8" and
        // "application/xhtml+xml" do not.
        boolean result = false;
        if (contentType != null &&
                (contentType.matches("text/(\\w+\\+)?html") || contentType.matches("application/(\\w+\\+)?html"))) {
            result = true;
        }
        return result;
    }

    /**
     * Writes the data from the provided inputStream to the provided OutputStream.
     * The outputStream is closed afterwards; the inputStream is not. A read error is thrown, so
     * the caller reports the document as failed.
     *
     * @param stream InputStream object containing the data to be written to theOutputStream
     * @param out    OutputStream object where data will be written to
     */
    private void writeToOut(InputStream stream, ByteArrayOutputStream out) throws IOException {
        // The loop ends when read returns 0 or -1.
        int bytesRead;
        byte[] buffer = new byte[1024];
        while ((bytesRead = stream.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, bytesRead);
        }
        out.close();
    }

    /**
     * A best effort attempt at extracting links based on regular expressions against all field values
     *
     * @param doc         The Doc to add the new fields to
     * @param knownLinks  A set of links we have already added (aka don't add them)
     */
    private static void extractOtherLinks(PipelineDocument doc, Set<String> knownLinks) {

        //ensure that order of iteration is always the same
        Set<String> fieldNames = new TreeSet<>(doc.getFieldNames());

        // The field names were copied before the loop, so fields added during it are never
        // scanned; sorted order means the first field holding a URL claims it, e.g. "body" before
        // "title".
        for (String field : fieldNames) {
            //skip our own link extract stuff
            if (field.startsWith("body.links") == false) {
                List<Object> values = doc.getFieldValues(field);
                if (!values.isEmpty()) {
                    int otherLinks = 0;
                    for (Object o : values) {
                        // Only text values are searched; numbers and other objects are passed
                        // over.
                        if (o instanceof CharSequence) {
                            Matcher matcher = URI_MATCHER.matcher((CharSequence) o);
                            while (matcher.find()) {
                                String link = matcher.group();
                                // Matches that are only whitespace are dropped, and knownLinks
                                // stops the same link being added under two fields.
                                if (link.trim().isEmpty() == false) {
                                    if (knownLinks.contains(link) == false) {
                                        knownLinks.add(link);
                                        doc.addField(field + LINKS_TARGET_URI, link);
                                        doc.addField(field + LINKS_TYPE, "other");
                                        otherLinks++;
                                    }
                                }
                            }
                        }
                    }
                    // One link gets a string hint; two or more also get the multi-valued hint.
                    if (otherLinks > 0) {
                        doc.addHint(field + LINKS_TARGET_URI, "type_string");
                        doc.addHint(field + LINKS_TYPE, "type_string");
                        if (otherLinks > 1) {
                            doc.addHint(field + LINKS_TARGET_URI, FIELD_MULTI_VALUED);
                            doc.addHint(field + LINKS_TYPE, FIELD_MULTI_VALUED);
                        }
                    }
                }
            }
        }

    }



    /**
     * A TeeInputStream that also clears the copied bytes when it is reset.
     */
    private static class ResettableTeeInputStream extends TeeInputStream {

        /**
         * The same buffer TeeInputStream writes to, kept here so reset can empty it.
         */
        private final ByteArrayOutputStream branch;

        public ResettableTeeInputStream(InputStream input, ByteArrayOutputStream branch) {
            super(input, branch);
            this.branch = branch;
        }

        @Override
        public synchronized void reset() throws IOException {
            // The stream rewinds to its mark and the copy is emptied, so the copy fills again as
            // the bytes are re-read instead of holding them twice.
            super.reset();
            branch.reset();
        }
    }
}
