package org.brarimex.filters3.json.filter2;

import static org.brarimex.filters3.json.Fixture.extract;
import static org.brarimex.filters3.json.Fixture.merge;
import static org.brarimex.filters3.json.Fixture.settings;
import static org.brarimex.filters3.json.Fixture.sources;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONFilterTest {

    @TempDir
    Path dir;

    private Map<String, String> attributes(Path xliff, String id) throws Exception {
        return new XliffDocument(xliff.toFile()).getParagraphById(id).getUserAttributes();
    }

    @Test
    void convertsJsonToXliff() throws Exception {
        Path xliff = extract(dir, "{\n  \"title\": \"Hello world\",\n  \"n\": 3,\n  \"list\": [\"One\", true, null],\n"
                + "  \"empty\": {},\n  \"none\": [],\n  \"deep\": {\"text\": \"Deep text\", \"code\": \"123\"}\n}\n", "");

        XliffDocument document = new XliffDocument(xliff.toFile());
        assertEquals("x-json", document.getDatatype());
        assertEquals(List.of("Hello world", "One", "Deep text"), sources(xliff));
        assertEquals("/list/[0]", document.getParagraphById("2").getUserAttributes().get("json-context"));
        assertEquals("/deep/text", document.getParagraphById("3").getUserAttributes().get("json-context"));
    }

    @Test
    void skeletonKeepsTheLayoutOfTheInput() throws Exception {
        String crlfTabs = "{\r\n\t\"a\" : 'It\\'s',\r\n\t\"a\" : \"Twice\",\r\n"
                + "\t/* A note\r\n\t   on two lines */\r\n\t\"u\" : \"<b>Bold<\\/b> and\\/or\",\r\n\t\"n\" : 1.5,\r\n\t\"o\" : {\r\n\t\t\"p\" : [\r\n"
                + "\t\t\t\"Item\"\r\n\t\t]\r\n\t}\r\n}\r\n";
        Path xliff = extract(dir, crlfTabs, "");
        assertEquals(List.of("It's", "Twice", "<b>Bold<\\/b> and\\/or", "Item"), sources(xliff));
        assertEquals("SQ", new XliffDocument(xliff.toFile()).getParagraphById("1").getExtype());
        assertEquals(crlfTabs.replace("\t   on", "\ton"), merge(xliff));

        String spaces = "{\n    \"a\":\"Text\",\n    \"b\":{\n        \"c\":false\n    }\n}\n";
        assertEquals(spaces, merge(extract(dir, spaces, "")));

        String compact = "{\"a\":\"Text\",\"b\":[1,2]}";
        assertEquals(compact, merge(extract(dir, compact, "")));
    }

    @Test
    void readsByteOrderMarksAndEncodings() throws Exception {
        byte[] utf8 = "\uFEFF{\"a\": \"Gr\u00fc\u00dfe\"}".getBytes(StandardCharsets.UTF_8);
        assertEquals(List.of("Gr\u00fc\u00dfe"), sources(extract(dir, utf8, settings(""))));

        byte[] utf16 = "\uFEFF[\"Gr\u00fc\u00dfe\"]".getBytes(StandardCharsets.UTF_16LE);
        assertEquals(List.of("Gr\u00fc\u00dfe"), sources(extract(dir, utf16, settings(""))));

        byte[] latin1 = "{\"a\": \"Caf\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1);
        PropertiesConfiguration iso = settings("filters.json.sourceencoding=ISO-8859-1\n"
                + "filters.json.targetencoding=US-ASCII");
        Path xliff = extract(dir, latin1, iso);
        assertEquals(List.of("Caf\u00e9"), sources(xliff));
        assertEquals("US-ASCII", new XliffDocument(xliff.toFile()).getTargetEncoding());
    }

    @Test
    void emptyFileFailsWithAMessage() {
        RuntimeException ex = assertThrows(RuntimeException.class, () -> extract(dir, "", ""));
        assertEquals("in.json is empty.", ex.getCause().getMessage());

        ex = assertThrows(RuntimeException.class, () -> extract(dir, "{\"a\": }", ""));
        assertTrue(ex.getMessage().contains("Invalid JSON content: Expected a value at line 1, column 7"),
                ex.getMessage());
    }

    @Test
    void extractionModesChooseByContextAndValue() throws Exception {
        String json = "{\"id\": \"ABC-1\", \"title\": \"Welcome\", \"desc\": \"Nice day\", \"code\": \"print me\"}";

        assertEquals(List.of("Welcome", "Nice day"), sources(extract(dir, json, "filters.json.extractionMode=all\n"
                + "filters.json.dontExtractContext.1=/id\nfilters.json.dontExtractValue.1=print.*")));

        assertEquals(List.of("Welcome", "print me"), sources(extract(dir, json, "filters.json.extractionMode=none\n"
                + "filters.json.doExtractContext.1=/title\nfilters.json.doExtractValue.1=print.*")));
    }

    @Test
    void directivesInTheDocumentSetTheRules() throws Exception {
        String json = "{\"globallink\": {\"translate_paths\": [{\"path\": \"/ui/.*\"}, {\"path\": \"/icu\"}],"
                + " \"parse_icu_plurals\": true, \"html_parsing\": {\"parseHtml\": true,"
                + " \"translateHtmlAttributes\": [\"alt\"], \"breakSegmentOnHtmlBrTag\": true}},"
                + " \"ui\": {\"a\": \"<p>One<br>Two <img alt=\\\"Cat\\\"></p>\"},"
                + " \"icu\": \"{n, plural, one {# file} other {# files}}\", \"other\": \"Not me\"}";

        assertEquals(List.of("One", "Cat", "Two [x-img|<img alt=\"{2}\">]",
                "[x-plural|{n, plural, one {]# file[x-plural|} other {]# files[x-plural|}}]"),
                sources(extract(dir, json, "filters.json.extractionMode=directives")));
    }

    @Test
    void absentBrDirectiveTurnsExtractBrAlwaysOff() throws Exception {
        String json = "{\"globallink\": {\"translate_paths\": [{\"path\": \"/a\"}],"
                + " \"html_parsing\": {\"parseHtml\": true}}, \"a\": \"One<br>Two\"}";

        assertEquals(List.of("One[lb|<br>]Two"), sources(extract(dir, json,
                "filters.json.extractionMode=directives\nfilters.json.extractBrAlways=true")));
    }

    @Test
    void htmlTagsBecomePlaceholdersWithTheirTypes() throws Exception {
        String json = "{\"h\": \"<div>Click <a href=\\\"x\\\">here</a> <b>b</b> <i>i</i> <em>e</em> <u>u</u><br/>"
                + "<span>s</span></div><p>Next <b>cat</b> <img src=\\\"a.png\\\" alt=\\\"A cat\\\" title=\\\"T\\\"></p>\"}";

        assertEquals(List.of("Click [link|<a href=\"x\">]here[link|</a>] [bold|<b>]b[bold|</b>] [italic|<i>]i"
                + "[italic|</i>] [italic|<em>]e[italic|</em>] [underlined|<u>]u[underlined|</u>][lb|<br/>]"
                + "[x-unknown|<span>]s[x-unknown|</span>]", "A cat",
                "Next [bold|<b>]cat[bold|</b>] [x-img|<img src=\"a.png\" alt=\"{2}\" title=\"T\">]"),
                sources(extract(dir, json, "filters.json.parseHTML=true\n"
                        + "filters.json.html.translatable.attributes=alt")));

        String br = "{\"h\": \"One<br>Two\"}";
        assertEquals(List.of("One[lb|<br>]Two"), sources(extract(dir, br, "filters.json.parseHTML=true")));
        assertEquals(List.of("One", "Two"), sources(extract(dir, br, "filters.json.parseHTML=true\n"
                + "filters.json.extractBrAlways=true")));
    }

    @Test
    void breaksOnNewlinesAndConfiguredTags() throws Exception {
        String json = "{\"a\": \"Line one\\nHello {name}, [[skip]] bye\"}";

        assertEquals(List.of("Line one", "Hello [x-unknown|{name}], ", " bye"), sources(extract(dir, json,
                "filters.json.breakOnNewline=true\nfilters.json.inline-tag-regex=\\\\{[a-z]+\\\\}\n"
                        + "filters.json.external-tag-regex=\\\\[\\\\[skip\\\\]\\\\]")));
        assertEquals(List.of("Line one[lb|\n]Hello {name}, [[skip]] bye"), sources(extract(dir, json,
                "filters.json.inline-tag-regex=\\n")));
    }

    @Test
    void controlCharactersAreEscaped() throws Exception {
        String json = "{\"a\": \"Bell\\u0007and\\ttab\"}";

        assertEquals(List.of("Bell[x-control|\\u0007]and\ttab"), sources(extract(dir, json, "")));
        assertEquals(List.of("Bell[x-control|\\u0007]and[x-unknown|\\t]tab"), sources(extract(dir, json,
                "filters.json.decode.controlCharacter=false\nfilters.json.inline-tag-regex=\\\\\\\\t")));
    }

    @Test
    void icuPluralsSplitIntoOptions() throws Exception {
        String json = "{\"a\": \"You have {count, plural, =0 {no mail} one {# mail} other {{count} mails}}.\"}";

        assertEquals(List.of("You have [x-plural|{count, plural, =0 {]no mail[x-plural|} one {]# mail"
                + "[x-plural|} other {{count}] mails[x-plural|}}]."), sources(extract(dir, json,
                        "filters.json.icu.plurals.format=true")));
    }

    @Test
    void embeddedJsonAndCdataAreExtractedFromInside() throws Exception {
        String json = "{\n  \"o\": \"{\\\"in\\\": \\\"Inner text\\\",\\\"n\\\": 1}\",\n"
                + "  \"a\": \"[\\\"Array text\\\",2]\",\n  \"c\": \"<![CDATA[Data text]]>\",\n"
                + "  \"m\": \"{<b>Markup</b>}\"\n}\n";

        Path xliff = extract(dir, json, "");
        assertEquals(List.of("Inner text", "Array text", "Data text", "{<b>Markup</b>}"), sources(xliff));
        assertEquals("/o/in", attributes(xliff, "1").get("json-context"));
        assertEquals(json, merge(xliff));
    }

    @Test
    void lengthsAndCustomAttributesComeFromOtherNodes() throws Exception {
        String json = "{\"section\": \"Sec A\", \"items\": [{\"text\": \"First item\", \"maxlen\": 20,"
                + " \"note\": \"Item note\", \"more\": \"More text\"}], \"g\": {\"h\": {\"label\": \"Label\","
                + " \"hint\": \"Hint text\"}}}";

        Path xliff = extract(dir, json, "filters.json.maxlenPath=.*/maxlen\n"
                + "filters.json.customAttrPath.1=.*/note\nfilters.json.customAttrName.1=note\n"
                + "filters.json.customAttrPath.2=/section\nfilters.json.customAttrName.2=section\n"
                + "filters.json.customAttrPath.3=../hint\nfilters.json.customAttrName.3=hint\n"
                + "filters.json.customAttr.parent.max.level=1");

        assertEquals(List.of("First item", "More text", "Label"), sources(xliff));
        XliffDocument document = new XliffDocument(xliff.toFile());
        XliffParagraph first = document.getParagraphById("1");
        assertEquals(20, first.getMaxlen());
        assertEquals(Map.of("json-context", "/items/[0]/text", "note", "Item note", "section", "Sec A"),
                first.getUserAttributes());
        assertEquals("Item note", attributes(xliff, "2").get("note"));
        assertEquals("Sec A", attributes(xliff, "2").get("section"));
    }

    @Test
    void populateRulesCopyValuesBeforeExtraction() throws Exception {
        String json = "{\"source\": \"Copied\", \"target\": \"\", \"en\": \"English\", \"fr\": \"\","
                + " \"list\": [{\"Key \\\"one\\\"\": {\"value\": \"\"}}]}";

        Path xliff = extract(dir, json, "filters.json.populateSourceToTarget=true\n"
                + "filters.json.populateParentKeyToChildKeyValue=true\n"
                + "filters.json.populateParentKeyToChildKeyValue.childKey.1=value\n"
                + "filters.json.normalize.jsonpath=true");
        assertEquals(List.of("Copied", "Copied", "English", "Key \"one\""), sources(xliff));
        assertEquals("/list/[]/Key \\\"one\\\"/value", attributes(xliff, "4").get("json-context"));

        assertEquals(List.of("Copied", "English", "English"), sources(extract(dir, json,
                "filters.json.populateSourceToTarget=true\nfilters.json.populateSourceToTarget.sourceKey=en\n"
                        + "filters.json.populateSourceToTarget.targetKey.1=fr")));
    }
}
