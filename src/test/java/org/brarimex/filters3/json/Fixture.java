package org.brarimex.filters3.json;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.filters3.json.filter2.JSONFilter;
import org.brarimex.filters3.json.merge.JSONMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.placeables.XliffSub;

/**
 * Runs the jobs as a host application does: extract a JSON file to XLIFF, add targets to the
 * saved XLIFF as a translator does, read it back and merge it.
 */
public class Fixture {

    public static PropertiesConfiguration settings(String properties) throws ConfigurationException {
        PropertiesConfiguration configuration = new PropertiesConfiguration();
        // Loading from text lets tests give settings inline; "" yields an empty configuration.
        configuration.load(new StringReader(properties));
        return configuration;
    }

    /** Writes the JSON as UTF-8 to dir/in.json, converts it and returns the path of the XLIFF. */
    public static Path extract(Path dir, String json, String properties) throws Exception {
        // Encoded explicitly as UTF-8 so the bytes do not depend on the platform charset.
        return extract(dir, json.getBytes(StandardCharsets.UTF_8), settings(properties));
    }

    public static Path extract(Path dir, byte[] json, PropertiesConfiguration settings) throws IOException {
        Path input = dir.resolve("in.json");
        // Every call reuses in.json and in.json.xlf, so a later extract in the same folder
        // replaces an earlier one.
        Files.write(input, json);
        JSONFilter filter = new JSONFilter();
        filter.setConfiguration(settings);
        filter.setSourceLocale(new Locale("en-US"));
        filter.convert(input.toString());
        // The filter's output is found by name: the input path plus ".xlf".
        return dir.resolve("in.json.xlf");
    }

    /** Each trans-unit's source: text as it is, a ph as [ctype|text], a sub as {xid}. */
    public static List<String> sources(Path xliff) throws IOException {
        List<String> sources = new ArrayList<>();
        for (XliffParagraph paragraph : new XliffDocument(xliff.toFile()).getParagraphIterator()) {
            StringBuilder sb = new StringBuilder();
            // Only the first segment of each paragraph is rendered.
            paragraph.getSegmentsIterator().get(0).getSource().getTextHolderIterator()
                    .forEachRemaining(holder -> render(holder, sb));
            sources.add(sb.toString());
        }
        return sources;
    }

    private static void render(TextHolder holder, StringBuilder sb) {
        // Placeables are rendered recursively, e.g. a bold ph holding "<b>" gives "[bold|<b>]".
        if (holder instanceof TypedPlaceable) {
            TypedPlaceable placeable = (TypedPlaceable) holder;
            sb.append('[').append(placeable.getType().getType()).append('|');
            placeable.getTextHolderIterator().forEach(inner -> render(inner, sb));
            sb.append(']');
        } else if (holder instanceof XliffSub) {
            // A sub shows only the id of its paragraph, e.g. "{2}".
            sb.append('{').append(((XliffSub) holder).getParagraphId()).append('}');
        } else {
            sb.append(holder.getText());
        }
    }

    /** Adds a target (XML content) to the trans-unit with the id, as a translator does. */
    public static void translate(Path xliff, String id, String target) throws IOException {
        String text = Files.readString(xliff);
        // The id goes into the pattern unquoted, so it must hold no regex metacharacters. The lazy
        // .*? stops at the first </source> after that trans-unit, and DOTALL lets the source span
        // lines.
        Matcher matcher = Pattern.compile("(<trans-unit id=\"" + id + "\"[^>]*>\\s*<source>.*?</source>)", Pattern.DOTALL)
                .matcher(text);
        if (!matcher.find()) {
            throw new IllegalArgumentException("no trans-unit " + id);
        }
        // The target is inserted as raw XML right after </source>, so ph and sub elements can be
        // given. Only the first matching trans-unit changes.
        Files.writeString(xliff, text.substring(0, matcher.end()) + "<target>" + target + "</target>"
                + text.substring(matcher.end()));
    }

    /** Reads the saved XLIFF, merges it to dir/out.json and returns that file's text. */
    public static String merge(Path xliff, Charset charset) throws IOException {
        // out.json sits beside the XLIFF and is overwritten on every merge.
        File output = xliff.resolveSibling("out.json").toFile();
        new JSONMerger().align(new XliffDocument(xliff.toFile()), output);
        // Read back in the charset the merge was set to write, e.g. ISO-8859-1.
        return Files.readString(output.toPath(), charset);
    }

    public static String merge(Path xliff) throws IOException {
        return merge(xliff, StandardCharsets.UTF_8);
    }
}
