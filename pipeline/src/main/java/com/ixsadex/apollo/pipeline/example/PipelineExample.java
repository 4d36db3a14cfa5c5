/*
 * Prints a JSON schema generated from the Tika stage config class, then parses each path given as
 * an argument and prints one compact JSON line per document the parser emits. main opens each file
 * and calls parse with a fresh context named after the file. parse copies the context into Tika
 * metadata and runs CollectingParser with an emitter. That emitter prints documents and sends each
 * embedded stream back into parse, so nested resources are handled recursively. The mapper, stage
 * config and metric registry are static and shared by every call, nested ones included.
 */
package com.ixsadex.apollo.pipeline.example;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.tika.CollectingParser;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Prints the JSON schema of {@link TikaParserStageConfig}, then parses each file given and prints
 * every document emitted for it (and for its embedded resources) as JSON.
 */
public class PipelineExample {
    private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
    private static final TikaParserStageConfig CONFIG = new TikaParserStageConfig();
    private static final MetricRegistry METRICS = new MetricRegistry();

    public static void main(String[] args) throws Exception {
        // The schema is printed once, before any file and even when no arguments are given.
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter()
                .writeValueAsString(SchemaGenerator.processObject(TikaParserStageConfig.class)));
        for (String arg : args) {
            Path file = Paths.get(arg);
            // The file stays open until parse returns, and every nested emitStream call runs
            // inside that call.
            try (InputStream in = Files.newInputStream(file)) {
                String name = file.getFileName().toString();
                parse(in, new DefaultParserContext(name), name);
            }
        }
    }

    /**
     * Parses one resource; documents are printed, embedded streams are parsed again as resources
     * whose id is this one's plus "#" and their name.
     */
    private static void parse(InputStream in, ParserContext context, String id) throws IOException {
        Metadata metadata = new Metadata();
        // Each context value is added as a string under its field name, so a field with several
        // values becomes a multi-valued metadata entry.
        context.getFields().forEach((name, values) -> values.forEach(v -> metadata.add(name, String.valueOf(v))));
        metadata.set("resourceName", context.getResourceName());
        Emitter emitter = new Emitter() {
            @Override
            public void emitDocument(PipelineDocument doc, ParserContext ctx) {
                // the parser leaves the id to the receiver: the resource's path from the file given
                List<Object> location = doc.getFieldValues("tikaHandlerLocation");
                // When the document has no tikaHandlerLocation value, the id of the resource being
                // parsed is used instead.
                doc.setId(location.isEmpty() ? id : String.valueOf(location.get(0)));
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", doc.getId());
                for (String field : doc.getFieldNames()) {
                    List<Object> values = doc.getFieldValues(field);
                    // A field with one value is written as a scalar and one with several as an
                    // array. For example ["a"] becomes "a" and ["a","b"] stays a list. A field is
                    // never empty here, because addField only creates a field when it stores a
                    // non-null value.
                    json.put(field, values.size() == 1 ? values.get(0) : values);
                }
                try {
                    System.out.println(MAPPER.writeValueAsString(json));
                } catch (IOException e) {
                    // emitDocument cannot throw checked exceptions, so a serialization failure is
                    // wrapped in an unchecked exception.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void emitStream(InputStream stream, ParserContext ctx) throws IOException {
                // Ids nest by the resource name: an entry "a.txt" inside "docs.zip" gets the id
                // "docs.zip#a.txt", and an entry one level further down adds another "#" part.
                parse(stream, ctx, id + "#" + ctx.getResourceName());
            }
        };
        CollectingParser parser = new CollectingParser(new AutoDetectParser(), emitter, CONFIG, context, metadata, id,
                false, false, false, true, true, false, METRICS);
        try {
            parser.parse(in, new DefaultHandler(), metadata, new ParseContext());
        } catch (SAXException | TikaException e) {
            // SAX and Tika failures are turned into an IOException that names the resource id, so
            // main and emitStream each handle a single exception type.
            throw new IOException("Cannot parse " + id, e);
        }
    }
}
