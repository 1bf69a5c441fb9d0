/*
 * Tests ValidateJSON in two ways. As a command line tool, it is judged by main2's return code and
 * the text written to standard error. As a library, it is judged through validateFile and
 * validateContent, which return null for valid input and an error message otherwise. Standard
 * error is swapped for an in-memory buffer before each test and put back after it.
 */
package org.brarimex.filters3.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidateJSONTest {

    @TempDir
    Path dir;

    /**
     * Collects all output written to System.err during a test; within one test it keeps growing,
     * which is why later checks use contains.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private PrintStream stderr;

    @BeforeEach
    void captureStderr() {
        stderr = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreStderr() {
        // Puts the real stream back so output from other tests is not swallowed.
        System.setErr(stderr);
    }

    private String file(String name, String content) throws Exception {
        Path path = dir.resolve(name);
        // Parent folders are created so nested names such as a/deep/two.js can be written.
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        return path.toString();
    }

    private String output() {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Test
    void reportsTheBrokenFileOnlyAndExitsZero() throws Exception {
        String good = file("good.json", "{\"a\": [1, \"x\"]}");
        String bad = file("bad.json", "{\"a\": 1,\n \"b\" 2}");

        // The result is 0 although bad.json is broken: a bad file is reported, not treated as a
        // usage error, and good.json adds no line.
        assertEquals(0, ValidateJSON.main2(new String[] { good, bad }));

        assertEquals("Validating 2 files.\nJSON error in `" + bad + "': Expected ':' after a key at line 2, column 6\n",
                output());
    }

    @Test
    void folderIsSearchedForTheChosenExtension() throws Exception {
        file("a/one.js", "{}");
        file("a/deep/two.js", "[1");
        String json = file("three.json", "{}");

        assertEquals(0, ValidateJSON.main2(new String[] { "-x", "js", dir.resolve("a").toString(), json }));

        assertTrue(output().startsWith("Validating 2 files.\n"), output());
        // The error for the nested two.js shows that subfolders are searched for the chosen
        // extension; column 3 is the end of input after "[1".
        assertTrue(output().contains("two.js': Expected ',' or ']' at line 1, column 3"), output());
    }

    @Test
    void usageErrorsExitOne() throws Exception {
        String good = file("good.json", "{}");

        assertEquals(1, ValidateJSON.main2(new String[] { "-h" }));
        assertTrue(output().startsWith("Usage: ValidateJSON"), output());

        // Every usage error returns 1, and each check looks only for its own message in the
        // accumulated output.
        assertEquals(1, ValidateJSON.main2(new String[] { "-q", good }));
        assertTrue(output().contains("Unrecognized option -q."), output());

        assertEquals(1, ValidateJSON.main2(new String[] { dir.resolve("missing.json").toString() }));
        assertTrue(output().contains("No input files found."), output());

        // A trailing -x has no value after it.
        assertEquals(1, ValidateJSON.main2(new String[] { good, "-x" }));
        assertTrue(output().contains("Option -x needs a value."), output());
    }

    @Test
    void readsEncodingsAndByteOrderMarks() throws Exception {
        ValidateJSON validator = new ValidateJSON();
        Path utf8 = dir.resolve("bom.json");
        Files.write(utf8, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '{', '}' });
        Path utf16 = dir.resolve("utf16.json");
        Files.write(utf16, "\uFEFF{\"a\": \"\u00e9\"}".getBytes(StandardCharsets.UTF_16LE));
        Path latin1 = dir.resolve("latin1.json");
        Files.write(latin1, "{\"a\": \"caf\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1));

        // Null is expected for a UTF-8 file with a byte order mark, a UTF-16LE file with one, and
        // a plain ISO-8859-1 file.
        assertNull(validator.validateFile(utf8.toString()));
        assertNull(validator.validateFile(utf16.toString()));
        assertNull(validator.validateFile(latin1.toString()));
        // A path that does not exist is also expected to give null.
        assertNull(validator.validateFile(dir.resolve("gone.json").toString()));
    }

    @Test
    void acceptsStandardJsonOnly() {
        ValidateJSON validator = new ValidateJSON();

        assertNull(validator.validateContent("{\"a\": {\"b\": [true, false, null, -1.5e3, \"\\u00e9\\/\"]}}\n"));
        assertEquals("JSON content is empty", validator.validateContent(""));
        assertEquals("JSON content does not begin with '{' or '['.", validator.validateContent("42"));
        // A leading space fails the same first-character check, so content must start with the
        // bracket itself.
        assertEquals("JSON content does not begin with '{' or '['.", validator.validateContent(" {}"));
        // Columns count from 1; in {"a":1 // c the slashes start at column 8.
        assertEquals("Comments are not allowed in JSON at line 1, column 8", validator.validateContent("{\"a\":1 // c\n}"));
        assertEquals("Strings must be in double quotes at line 1, column 2", validator.validateContent("{'a':1}"));
        assertEquals("A comma before '}' at line 1, column 8", validator.validateContent("{\"a\":1,}"));
        assertEquals("A comma before ']' at line 1, column 4", validator.validateContent("[1,]"));
        // {"a":1} takes seven columns and a space the eighth, so the stray x is at column 9.
        assertEquals("Text after the closing bracket at line 1, column 9", validator.validateContent("{\"a\":1} x"));
        assertEquals("Unexpected text '01' at line 1, column 2", validator.validateContent("[01]"));
        assertEquals("Bad escape at line 1, column 4", validator.validateContent("[\"\\x\"]"));
    }
}
