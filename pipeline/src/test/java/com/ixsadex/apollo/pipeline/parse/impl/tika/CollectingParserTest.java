/*
 * Tests CollectingParser, which wraps a Tika parser and turns what it reads into documents and
 * embedded streams handed to an Emitter. Each test builds a parser with parser() and feeds it
 * bytes with parse(). It then checks the documents and stream texts the anonymous emitter gathered
 * into docs and streams, along with the meters in metrics. Inputs such as zip archives and nested
 * Excel workbooks are built in memory. The wrapped parser can be swapped before parser() is
 * called.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.EntryUtils;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ParserDecorator;
import org.apache.tika.parser.pkg.CompressorParser;
import org.apache.tika.sax.WriteOutContentHandler;
import org.junit.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CollectingParserTest {

    private static final String HTML = "<html><head><title>Hello</title></head><body><p>Some text "
            + "<a href=\"http://example.com/a\" title=\"A\">link</a></p></body></html>";

    /**
     * Gathers every emitted document across all parse calls in one test. Tests that parse several
     * times index it in call order, or clear it between phases.
     */
    private final List<PipelineDocument> docs = new ArrayList<>();
    private final List<String> streams = new ArrayList<>();
    private final MetricRegistry metrics = new MetricRegistry();
    /**
     * When set, emitStream throws, so a test can see how a failing emit is handled per entry.
     */
    private boolean failStreams = false;
    /**
     * Read when parser() runs, so a test that replaces it must do so before building its parser.
     */
    private Parser wrapped = new AutoDetectParser();

    private final Emitter emitter = new Emitter() {
        @Override
        public void emitDocument(PipelineDocument doc, ParserContext context) {
            docs.add(doc);
        }

        @Override
        public void emitStream(InputStream stream, ParserContext context) throws IOException {
            if (failStreams) {
                // Throws before reading, so the message names the entry, for example "cannot take
                // a.txt".
                throw new IOException("cannot take " + context.getResourceName());
            }
            // Every stream the tests expect comes straight from the top document "doc1", so depth
            // 1 and the container name are checked on each one.
            assertEquals(1, context.getDepth());
            assertEquals(Collections.singletonList("doc1"), context.getFields().get("container_resource_name"));
            // Storing "name=text" lets one list compare both, for example "a.txt=alpha text".
            streams.add(context.getResourceName() + "=" + new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    };

    /** flags holds the words images, flatten, original, failed, nohtml, other for the boolean options */
    private CollectingParser parser(String config, String flags) throws IOException {
        // The config JSON is read into TikaParserStageConfig, and "{}" leaves every option at its
        // default. Flags are plain substring checks, so "other nohtml" turns other links on and
        // HTML handling off. HTML handling is the one option that is on unless its word is given.
        return new CollectingParser(wrapped, emitter,
                new ObjectMapper().readValue(config, TikaParserStageConfig.class), new DefaultParserContext("doc1"),
                new Metadata(), "doc1", flags.contains("images"), flags.contains("flatten"), flags.contains("original"),
                flags.contains("failed"), !flags.contains("nohtml"), flags.contains("other"), metrics);
    }

    private void parse(CollectingParser parser, byte[] data, String contentType) throws Exception {
        Metadata metadata = new Metadata();
        // With no content type given, the type is left to detection from the bytes.
        if (contentType != null) {
            metadata.set(Metadata.CONTENT_TYPE, contentType);
        }
        // A null data array passes a null stream, and the content handler passed is null.
        parser.parse(data == null ? null : new ByteArrayInputStream(data), null, metadata, new ParseContext());
    }

    private static List<Object> values(PipelineDocument doc, String field) {
        return doc.getFieldValues(field);
    }

    private static String body(PipelineDocument doc) {
        return (String) values(doc, "body").get(0);
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Takes name and text in pairs; an odd count reads past the end at i + 1 and throws.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    private static byte[] xls(String text) throws IOException {
        HSSFWorkbook workbook = new HSSFWorkbook();
        workbook.createSheet("s").createRow(0).createCell(0).setCellValue(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    /** An Excel workbook "level n" holding workbook "level n-1" and so on down to "level 1" */
    private static byte[] nestedXls(int levels) throws IOException {
        byte[] xls = xls("level 1");
        // Each round builds a fresh workbook "level i" and copies the previous bytes under
        // directory MBD0001 as an embedded object. nestedXls(3) thus gives level 3 holding level 2
        // holding level 1.
        for (int i = 2; i <= levels; i++) {
            POIFSFileSystem outer = new POIFSFileSystem(new ByteArrayInputStream(xls("level " + i)));
            EntryUtils.copyNodes(new POIFSFileSystem(new ByteArrayInputStream(xls)).getRoot(), outer.getRoot().createDirectory("MBD0001"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            outer.writeFilesystem(out);
            xls = out.toByteArray();
        }
        return xls;
    }

    @Test
    public void htmlPageGivesOneDocumentWithTitleAndLinks() throws Exception {
        parse(parser("{}", ""), HTML.getBytes(StandardCharsets.UTF_8), null);

        assertEquals(1, docs.size());
        PipelineDocument doc = docs.get(0);
        // Passing the body as the message shows the actual text when the check fails.
        assertTrue(body(doc), body(doc).contains("Some text link"));
        assertTrue(values(doc, "title").contains("Hello"));
        assertEquals(Collections.singletonList("http://example.com/a"), values(doc, "body.links.targetUri"));
        assertEquals(Collections.singletonList("A"), values(doc, "body.links.title"));
        assertEquals(Collections.singletonList("ok"), values(doc, "parsing"));
    }

    @Test
    public void zipEntriesAreEmittedAsStreamsOrFlattenedIntoOneDocument() throws Exception {
        byte[] zip = zip("a.txt", "alpha text", "b.txt", "beta text");
        // With no flags, each entry goes to emitStream in archive order, and only the zip itself
        // becomes a document.
        parse(parser("{}", ""), zip, null);
        assertEquals(Arrays.asList("a.txt=alpha text", "b.txt=beta text"), streams);
        assertEquals(1, docs.size());

        docs.clear();
        streams.clear();
        // flatten keeps the entries' text inside the container's own body, so no streams are
        // emitted.
        parse(parser("{}", "flatten"), zip, null);
        assertTrue(streams.isEmpty());
        assertEquals(1, docs.size());
        assertTrue(body(docs.get(0)), body(docs.get(0)).contains("alpha text"));
        assertTrue(body(docs.get(0)), body(docs.get(0)).contains("beta text"));
    }

    @Test
    public void returnXmlGivesMarkupAndKeepOriginalStructureTheInput() throws Exception {
        String xml = "<?xml version=\"1.0\"?><?xml-stylesheet href=\"s.xsl\"?><root><item k=\"v\">one</item></root>";
        CollectingParser parser = parser("{\"returnXml\":true}", "");
        // One parser handles two inputs in turn, so it must not carry state from the first into
        // the second.
        parse(parser, HTML.getBytes(StandardCharsets.UTF_8), "text/html");
        parse(parser, xml.getBytes(StandardCharsets.UTF_8), "application/xml");
        parse(parser("{\"returnXml\":true,\"keepOriginalStructure\":true}", ""), xml.getBytes(StandardCharsets.UTF_8), "application/xml");

        assertEquals(3, docs.size());
        assertTrue(body(docs.get(0)), body(docs.get(0)).contains("<title>Hello</title>"));
        // The expected link carries the shape="rect" attribute as the HTML parser writes it out.
        assertTrue(body(docs.get(0)), body(docs.get(0)).contains("<p>Some text <a shape=\"rect\" href=\"http://example.com/a\" title=\"A\">link</a></p>"));
        assertTrue(body(docs.get(1)), body(docs.get(1)).contains("<?xml-stylesheet href=\"s.xsl\"?><root><item k=\"v\">one</item></root>"));
        // keepOriginalStructure makes the body the exact input, including the stylesheet
        // instruction.
        assertEquals(xml, body(docs.get(2)));

        // a read error while copying the input gives no truncated document
        CollectingParser keeping = parser("{\"returnXml\":true,\"keepOriginalStructure\":true}", "");
        Metadata metadata = new Metadata();
        metadata.set(Metadata.CONTENT_TYPE, "application/xml");
        // The sequence yields "<root>" and then throws on the next read, so copying fails partway
        // through.
        keeping.parse(new SequenceInputStream(new ByteArrayInputStream("<root>".getBytes(StandardCharsets.UTF_8)), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read error");
            }
        }), null, metadata, new ParseContext());
        assertTrue(keeping.hadError());
        // Still 3: the failed copy adds no document.
        assertEquals(3, docs.size());
    }

    @Test
    public void writeLimitKeepsTheTextUpToIt() throws Exception {
        wrapped = new ParserDecorator(new AutoDetectParser()) {
            @Override
            public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
                    throws IOException, SAXException, TikaException {
                // The write-out handler stops passing text after 100 characters.
                super.parse(stream, new WriteOutContentHandler(handler, 100), metadata, context);
            }
        };
        // Twenty repeats of "alpha beta " make 220 characters, well past the 100 limit.
        parse(parser("{}", ""), "alpha beta ".repeat(20).getBytes(StandardCharsets.UTF_8), null);

        // the limit counts the markup's white space too
        assertEquals(1, docs.size());
        assertTrue(body(docs.get(0)), body(docs.get(0)).startsWith("alpha beta") && body(docs.get(0)).length() < 100);
        // The limit flag is stored as the string "true".
        assertEquals(Collections.singletonList("true"), values(docs.get(0), TikaConstants.WRITE_LIMIT_REACHED.getName()));
    }

    @Test
    public void compressedEntryNameIsShortenedByTheNamespacedParsedByKeyToo() throws Exception {
        wrapped = new CompressorParser();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("alpha".getBytes(StandardCharsets.UTF_8));
        }
        Metadata metadata = new Metadata();
        // The expected stream name "app.log" shows that both the directory and the ".gz" are
        // dropped from this name.
        metadata.set("resourceName", "logs/app.log.gz");
        // Parsed-By already names CompressorParser before parsing, and the short name must still
        // result.
        metadata.set("X-TIKA:Parsed-By", CompressorParser.class.getName());
        parser("{}", "").parse(new ByteArrayInputStream(gz.toByteArray()), null, metadata, new ParseContext());

        assertEquals(Collections.singletonList("app.log=alpha"), streams);
    }

    @Test
    public void unparseableBytesGiveAFailedDocumentOnlyWhenAskedAndApplyTheErrorHandling() throws Exception {
        // The bytes open like a PDF, so detection picks a PDF parser, but the rest cannot be
        // parsed.
        byte[] bad = "%PDF-1.4\nno pdf at all\n".getBytes(StandardCharsets.UTF_8);
        CollectingParser parser = parser("{\"errorHandling\":\"ignore\"}", "");
        // "ignore" yields no document, yet hadError still reports the failure.
        parse(parser, bad, null);
        assertTrue(docs.isEmpty());
        assertTrue(parser.hadError());

        // "failed" asks for a document for the failed input, and "original" keeps the raw bytes as
        // its content.
        parse(parser("{}", "failed original"), bad, null);
        assertEquals(1, docs.size());
        assertTrue(values(docs.get(0), "parsing").get(0).toString().startsWith("failed: "));
        assertEquals(new String(bad, StandardCharsets.UTF_8), new String(docs.get(0).getContent(), StandardCharsets.UTF_8));

        try {
            // "fail" error handling surfaces the parse error as an IOException.
            parse(parser("{\"errorHandling\":\"fail\"}", ""), bad, null);
            fail("expected the parse error");
        } catch (IOException expected) {
            // thrown by the error handling
        }
        // Each of the three parses above failed once, so the error meter counts 3.
        assertEquals(3, metrics.meter("parse.errors").getCount());
    }

    @Test
    public void failedEmbeddedStreamsAreMarkedByTheErrorHandling() throws Exception {
        failStreams = true;
        CollectingParser parser = parser("{\"errorHandling\":\"mark\"}", "");
        // With failStreams set, the emit of each zip entry throws.
        parse(parser, zip("a.txt", "alpha", "b.txt", "beta"), null);

        assertTrue(parser.hadError());
        // "mark" turns each failed entry into a document marked failed with the emit's message;
        // the zip's own document stays "ok", giving 3.
        assertEquals(3, docs.size());
        assertEquals(Arrays.asList("a.txt"), values(docs.get(0), "resourceName"));
        assertEquals(Arrays.asList("failed: cannot take a.txt"), values(docs.get(0), "parsing"));
        assertEquals(Arrays.asList("b.txt"), values(docs.get(1), "resourceName"));
        assertEquals(Arrays.asList("ok"), values(docs.get(2), "parsing"));
    }

    @Test
    public void imagesAreSkippedUnlessIncluded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x2 black PNG is enough for image detection.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);

        CollectingParser skipping = parser("{}", "");
        parse(skipping, png.toByteArray(), null);
        assertTrue(docs.isEmpty());
        // Without "images", the main document is discarded and counted on the skipped.image meter.
        assertTrue(skipping.isMainDiscarded());
        assertEquals(1, metrics.meter("skipped.image").getCount());

        CollectingParser including = parser("{}", "images");
        parse(including, png.toByteArray(), null);
        assertFalse(including.isMainDiscarded());
        assertEquals(1, docs.size());
        assertTrue(values(docs.get(0), "Content-Type").contains("image/png"));
    }

    @Test
    public void noRawDataGivesAMetadataOnlyDocument() throws Exception {
        Metadata metadata = new Metadata();
        // The marker says there are no bytes, so parse below passes a null stream and only
        // metadata is used.
        metadata.set(CollectingParser.NO_RAW_DATA, "true");
        metadata.set("author", "Ann");
        metadata.set(Office.LAST_AUTHOR, "Bob");
        parser("{}", "").parse(null, null, metadata, new ParseContext());

        assertEquals(1, docs.size());
        PipelineDocument doc = docs.get(0);
        assertFalse(doc.hasField("body"));
        // The marker is not copied into a field; it shows up instead as the "parsing" value.
        assertFalse(doc.hasField(CollectingParser.NO_RAW_DATA));
        assertEquals(Collections.singletonList("Ann"), values(doc, "author"));
        // with no creator the last author fills the legacy Author and creator fields
        assertEquals(Collections.singletonList("Bob"), values(doc, "Author"));
        assertEquals(Collections.singletonList("Bob"), values(doc, "creator"));
        assertEquals(Collections.singletonList(CollectingParser.NO_RAW_DATA), values(doc, "parsing"));
    }

    @Test
    public void otherLinksAreFoundOnceInPlainText() throws Exception {
        // The same address appears twice, and one value is expected.
        byte[] text = "see http://example.com/x and again http://example.com/x".getBytes(StandardCharsets.UTF_8);
        parse(parser("{}", "other"), text, null);
        parse(parser("{}", ""), text, null);
        parse(parser("{}", "other nohtml"), text, null);

        assertEquals(3, docs.size());
        assertEquals(Collections.singletonList("http://example.com/x"), values(docs.get(0), "body.links.targetUri"));
        assertEquals(Collections.singletonList("other"), values(docs.get(0), "body.links.type"));
        // Without "other", plain text gives no links.
        assertFalse(docs.get(1).hasField("body.links.targetUri"));
        // other links are found without HTML link extraction too
        assertEquals(Collections.singletonList("http://example.com/x"), values(docs.get(2), "body.links.targetUri"));
    }

    @Test
    public void embeddedResourceLimitFlagsTheContainer() throws Exception {
        // an Excel workbook holding another one: Tika hands the inner one on as an open container
        POIFSFileSystem outer = new POIFSFileSystem(new ByteArrayInputStream(xls("outer")));
        POIFSFileSystem inner = new POIFSFileSystem(new ByteArrayInputStream(xls("inner")));
        outer.getRoot().createDirectory("MBD0001").createDocument("Workbook", inner.createDocumentInputStream("Workbook"));
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        outer.writeFilesystem(xls);

        String flag = TikaConstants.EMBEDDED_RESOURCE_LIMIT_REACHED.getName();
        // The unlimited parser emits the inner workbook first, then the outer one, as docs 0 and
        // 1.
        parse(parser("{}", ""), xls.toByteArray(), null);
        CollectingParser limited = parser("{}", "");
        // A limit of 1 embedded resource; this run's documents are 2 and 3.
        limited.setMaxEmbeddedResources(1);
        parse(limited, xls.toByteArray(), null);

        assertEquals(4, docs.size());
        assertTrue(body(docs.get(0)), body(docs.get(0)).contains("inner"));
        // The inner document names its container by item number and the directory it came from.
        assertEquals(Collections.singletonList("item1#MBD0001.xls"), values(docs.get(0), "container"));
        assertTrue(body(docs.get(1)), body(docs.get(1)).contains("outer"));
        assertFalse(docs.get(1).hasField(flag));
        // Doc 3 is the limited run's outer document, and it carries the limit flag.
        assertEquals(Collections.singletonList("true"), values(docs.get(3), flag));
        assertEquals(2, limited.getCount());
    }

    @Test
    public void aChainPastTheNestingLimitLeavesLaterDocumentsTheWholeDepth() throws Exception {
        CollectingParser parser = parser("{}", "");
        // A 21-level chain: twenty documents come out, and the innermost, level 1, is left out, so
        // the first one emitted is level 2.
        parse(parser, nestedXls(21), null);
        // the innermost workbook is one level too deep
        assertEquals(20, docs.size());
        assertTrue(body(docs.get(0)), body(docs.get(0)).contains("level 2"));

        docs.clear();
        // The same parser gets all 20 levels here, so the earlier run past the limit does not
        // shrink the depth allowed to later input.
        parse(parser, nestedXls(20), null);
        assertEquals(20, docs.size());
        assertTrue(body(docs.get(0)), body(docs.get(0)).contains("level 1"));
    }
}
