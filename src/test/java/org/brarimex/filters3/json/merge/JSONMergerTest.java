package org.brarimex.filters3.json.merge;

import static org.brarimex.filters3.json.Fixture.extract;
import static org.brarimex.filters3.json.Fixture.merge;
import static org.brarimex.filters3.json.Fixture.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONMergerTest {

    @TempDir
    Path dir;

    @Test
    void writesTheTranslationsInTheInputLayout() throws Exception {
        Path xliff = extract(dir, "{\n  \"a\": \"Hello\",\n  \"b\": [\"World\", 2]\n}\n", "");
        translate(xliff, "1", "Hallo");

        assertEquals("{\n  \"a\": \"Hallo\",\n  \"b\": [\n    \"World\",\n    2\n  ]\n}\n", merge(xliff));
    }

    @Test
    void escapesTranslationsForTheirQuotes() throws Exception {
        Path xliff = extract(dir, "{\"s\": 'Water', \"d\": \"Text\", \"u\": \"<b>Bold<\\/b>\"}", "");
        translate(xliff, "1", "L'eau \"pure\"");
        translate(xliff, "2", "Say \"hi\" \\ now\nnext\tcol");
        translate(xliff, "3", "&lt;b&gt;Fett&lt;/b&gt; a/b");

        assertEquals("{\"s\": 'L\\'eau \"pure\"',\"d\": \"Say \\\"hi\\\" \\\\ now\\nnext\\tcol\","
                + "\"u\": \"<b>Fett<\\/b> a/b\"}", merge(xliff));
    }

    @Test
    void placeholdersAndSubParagraphsAreWrittenBack() throws Exception {
        Path xliff = extract(dir, "{\"c\": \"Bell\\u0007ring\", \"h\": \"<b>Cat</b> <img alt=\\\"A cat\\\">\","
                + " \"e\": \"{\\\"in\\\": \\\"Inner\\\"}\"}", "filters.json.parseHTML=true\n"
                        + "filters.json.html.translatable.attributes=alt");
        translate(xliff, "1", "Glocke<ph id=\"0\" ctype=\"x-control\">\\u0007</ph>klingt");
        translate(xliff, "2", "Eine Katze");
        translate(xliff, "3", "<ph id=\"0\" ctype=\"bold\">&lt;b&gt;</ph>Katze<ph id=\"1\" ctype=\"bold\">&lt;/b&gt;</ph> "
                + "<ph id=\"2\" ctype=\"x-img\">&lt;img alt=\"<sub xid=\"2\"/>\"&gt;</ph>");
        translate(xliff, "4", "Innen");

        assertEquals("{\"c\": \"Glocke\\u0007klingt\",\"h\": \"<b>Katze</b> <img alt=\\\"Eine Katze\\\">\","
                + "\"e\": \"{\\\"in\\\": \\\"Innen\\\"}\"}", merge(xliff));
    }

    @Test
    void writesTheTargetEncoding() throws Exception {
        String json = "{\r\n  \"a\": \"Text\"\r\n}\r\n";
        Path xliff = extract(dir, json, "filters.json.targetencoding=ISO-8859-1");
        translate(xliff, "1", "Caf\u00e9");
        assertEquals("{\r\n  \"a\": \"Caf\\u00E9\"\r\n}\r\n", merge(xliff, StandardCharsets.ISO_8859_1));

        xliff = extract(dir, json, "filters.json.targetencoding=US-ASCII");
        translate(xliff, "1", "\u65e5\u672c");
        assertEquals("{\r\n  \"a\": \"\\u65E5\\u672C\"\r\n}\r\n", merge(xliff, StandardCharsets.US_ASCII));

        xliff = extract(dir, json, "filters.json.targetencoding=UTF-16LE");
        translate(xliff, "1", "\u65e5\u672c");
        assertEquals("{\r\n  \"a\": \"\u65e5\u672c\"\r\n}\r\n", merge(xliff, StandardCharsets.UTF_16LE));
    }
}
