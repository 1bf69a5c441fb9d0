/*
 * Tests JSONHtmlPreviewAligner end to end. A JSON file is extracted to XLIFF, optionally given
 * targets or edited as text, then previewed with a callback that builds each link from the
 * segment's ordinal number. preview() returns only the text between <pre> and </pre>, so
 * assertions compare the JSON body with its anchors. Each linked segment is wrapped in two empty
 * anchors with the same URL.
 */
package org.brarimex.filters3.json.htmlpreview;

import static org.brarimex.filters3.json.Fixture.extract;
import static org.brarimex.filters3.json.Fixture.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.json.Messages;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONHtmlPreviewAlignerTest {

    @TempDir
    Path dir;

    private String preview(Path xliff, boolean exportHidden) throws Exception {
        JSONHtmlPreviewAligner aligner = new JSONHtmlPreviewAligner(new XliffDocument(xliff.toFile()),
                segment -> "http://localhost/s" + segment.getSegmentOrdinalNumber());
        // The flag decides whether segments marked not to translate still get links.
        aligner.setExportHiddenSegmentUrls(exportHidden);
        File html = dir.resolve("out.html").toFile();
        aligner.createHtmlPreview(dir.resolve("out.json").toFile(), html);
        Matcher pre = Pattern.compile("<pre>(.*)</pre>", Pattern.DOTALL).matcher(Files.readString(html.toPath()));
        // If the HTML has no <pre> element, group(1) throws IllegalStateException and the test
        // fails.
        pre.find();
        return pre.group(1);
    }

    @Test
    void linksEachSegmentToTheUrlOfItsNumber() throws Exception {
        Path xliff = extract(dir, "{\"a\": \"Hello\", \"b\": \"<b>Dog</b> <img alt=\\\"A dog\\\">\"}",
                "filters.json.parseHTML=true\nfilters.json.html.translatable.attributes=alt");
        // Only segment 1 gets a target; the expected preview shows Hallo there, the source for
        // segment 2, and the translatable alt attribute emptied.
        translate(xliff, "1", "Hallo");

        assertEquals("{\"a\": \"<a href=\"http://localhost/s1\"></a>Hallo<a href=\"http://localhost/s1\"></a>\","
                + "\"b\": \"<a href=\"http://localhost/s2\"></a><b>Dog</b> <img alt=\"\"><a href=\"http://localhost/s2\">"
                + "</a>\"}", preview(xliff, false));
    }

    @Test
    void hiddenSegmentsGetALinkOnlyWhenExported() throws Exception {
        Path xliff = extract(dir, "{\"a\": \"One\", \"b\": \"Two\", \"c\": \"Three\"}", "");
        // The replace works only because the extracted XLIFF writes this exact opening tag for
        // trans-unit 2.
        Files.writeString(xliff, Files.readString(xliff).replace("<trans-unit id=\"2\">", "<trans-unit id=\"2\" translate=\"no\">"));

        // Without export, Two gets no anchors and Three becomes s2, so only linked segments are
        // counted. With export, every segment gets its own number.
        assertEquals("{\"a\": \"<a href=\"http://localhost/s1\"></a>One<a href=\"http://localhost/s1\"></a>\","
                + "\"b\": \"Two\",\"c\": \"<a href=\"http://localhost/s2\"></a>Three<a href=\"http://localhost/s2\"></a>\"}",
                preview(xliff, false));
        assertEquals("{\"a\": \"<a href=\"http://localhost/s1\"></a>One<a href=\"http://localhost/s1\"></a>\","
                + "\"b\": \"<a href=\"http://localhost/s2\"></a>Two<a href=\"http://localhost/s2\"></a>\","
                + "\"c\": \"<a href=\"http://localhost/s3\"></a>Three<a href=\"http://localhost/s3\"></a>\"}",
                preview(xliff, true));
    }

    @Test
    void refusesADocumentThatIsNotJson() throws Exception {
        Path xliff = extract(dir, "{\"a\": \"One\"}", "");
        Files.writeString(xliff, Files.readString(xliff).replace("datatype=\"x-json\"", "datatype=\"x-html\""));

        // The constructor itself throws once the datatype is no longer x-json, before any preview
        // is written.
        HtmlPreviewAbortException ex = assertThrows(HtmlPreviewAbortException.class,
                () -> new JSONHtmlPreviewAligner(new XliffDocument(xliff.toFile()), segment -> "x"));
        assertEquals(Messages.getString("JSONHtmlPreviewer.2"), ex.getMessage());
    }
}
