/*
 * Splits an ICU-style message, such as a plural or select, into an ordered list of Text, Variable,
 * SelectStatement and SelectOption pieces. It then merges runs of non-translatable pieces into
 * single SelectStatement strings. parsePluralText scans the characters once, keeping a stack of
 * open-brace positions and a map from each open position to its kind. mergeStatements asks the
 * ExtractionSupport which option bodies stay separate, so setExtractionSupport must be called
 * before parsing text that yields any SelectOption.
 */
package org.brarimex.filters3.json.filter2.plural;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class PluralContentHandler {

    /**
     * Kind given to every newly opened brace; it stays a plain placeholder unless text read inside
     * it shows a select or plural keyword.
     */
    private static final String ICU_VARIABLE = "VARIABLE";

    /**
     * Kind a brace is switched to once its text, read before a nested brace, contains "select,",
     * "select ," or "plural,"; braces directly inside it are then option bodies.
     */
    private static final String ICU_SELECT = "SELECT";

    private ExtractionSupport extractionSupport;

    public void setExtractionSupport(ExtractionSupport extractionSupport) {
        this.extractionSupport = extractionSupport;
    }

    /**
     * Traced for "{n, plural, one {# item} other {# items}}": the pieces before merging are "{n,
     * plural, one ", "{", "# item", "}", " other ", "{", "# items", "}", "}". If both options are
     * extractable, the merged result is "{n, plural, one {", "# item", "} other {", "# items",
     * "}}".
     */
    public List<Object> parsePluralText(String s) {
        List<Object> res = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // Positions of braces still open, with the innermost on top; a "}" read while this is
        // empty produces no output.
        Stack<Integer> stack = new Stack<>();
        // Kind of each open brace keyed by its position; an entry is added on push and removed on
        // the matching pop.
        Map<Integer, String> bracketTypeMap = new LinkedHashMap<>();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c != '{' && c != '}') {
                // regular plain text
                sb.append(c);
            } else if (c == '{') {
                if (stack.isEmpty()) {
                    if (sb.length() > 0) {
                        Text text = new Text(sb.toString());
                        res.add(text);
                        sb.setLength(0);
                    }
                } else {
                    int openBracketIdx = stack.peek();
                    String text = sb.toString();
                    if (text.contains("select,") || text.contains("plural,") || text.contains("select ,")) {
                        SelectStatement stmt;
                        // When a select opens inside a placeholder right after an option (or a "}"
                        // statement) followed by a "{" statement, that "{" is already in the list,
                        // so none is prefixed.
                        if (bracketTypeMap.get(openBracketIdx).equals(ICU_VARIABLE) && res.size() > 1 && res.get(res.size() -
                                1) instanceof SelectStatement
                                && (res.get(res.size() - 2) instanceof SelectOption || (res.get(res.size() -
                                        2) instanceof SelectStatement && ((SelectStatement) res.get(res.size() - 2)).getStatement()
                                                .equals("}")))
                                && ((SelectStatement) res.get(res.size() - 1)).getStatement().equals("{")) {
                            stmt = new SelectStatement(sb.toString());
                        } else {
                            stmt = new SelectStatement("{" + sb.toString());
                        }
                        bracketTypeMap.put(openBracketIdx, ICU_SELECT);
                        res.add(stmt);
                    } else {
                        if (bracketTypeMap.get(openBracketIdx).equals(ICU_SELECT)) {
                            // Text before a nested bracket inside a select is the option key.
                            SelectStatement stmt = new SelectStatement(sb.toString());
                            res.add(stmt);
                        } else if (bracketTypeMap.get(openBracketIdx).equals(ICU_VARIABLE)) {
                            // Text after a Variable inside a placeholder is kept as an option, and
                            // a "{" statement follows it only when that text is not blank.
                            if (!res.isEmpty() && res.get(res.size() - 1) instanceof Variable) {
                                if (sb.length() > 0) {
                                    res.add(new SelectOption(text));
                                }
                                // check if current text is not blank, convert "{" to "Selectstatement {"
                                if (StringUtils.isNotBlank(text)) {
                                    SelectStatement stmt = new SelectStatement("{");
                                    res.add(stmt);
                                }
                            } else {
                                // A "{" is emitted unless the previous item is a statement
                                // containing "}", which already separates this text from what came
                                // before.
                                if (res.isEmpty() || !(res.get(res.size() - 1) instanceof SelectStatement)
                                        || !((SelectStatement) res.get(res.size() - 1)).getStatement().contains("}")) {
                                    SelectStatement stmt = new SelectStatement("{");
                                    res.add(stmt);
                                }

                                if (sb.length() > 0) {
                                    res.add(new SelectOption(sb.toString()));
                                }
                            }
                        }
                    }
                    sb.setLength(0);
                }
                stack.push(i);
                bracketTypeMap.put(i, ICU_VARIABLE);
            } else if (c == '}') {
                if (!stack.isEmpty()) {
                    int openBracketIdx = stack.pop();
                    // The closed brace sat directly in a select, so it was an option body.
                    // Non-empty text becomes option plus "}", preceded by "{" only when the
                    // previous item is a statement other than "}".
                    if (!stack.isEmpty() && bracketTypeMap.get(stack.peek()).equals(ICU_SELECT)) {
                        if (sb.length() > 0) {
                            if (!res.isEmpty() && res.get(res.size() - 1) instanceof SelectStatement) {
                                SelectStatement lastStmt = (SelectStatement) res.get(res.size() - 1);
                                String lastStmtText = lastStmt.getStatement().trim();
                                if (!lastStmtText.equals("}")) {
                                    res.add(new SelectStatement("{"));
                                }
                            }
                            res.add(new SelectOption(sb.toString()));
                            res.add(new SelectStatement("}"));
                            sb.setLength(0);
                        } else {
                            SelectStatement stmt = null;
                            // Add missing "{}" if the option ends with "{}" => plural "other {}".
                            if (!res.isEmpty() && res.get(res.size() - 1) instanceof SelectStatement) {
                                SelectStatement lastStmt = (SelectStatement) res.get(res.size() - 1);
                                String stmtText = lastStmt.getStatement().toLowerCase();
                                // Lowercase substring match on the previous statement, so " other
                                // " or "=0" gives "{}", while a key containing none of these words
                                // gives only "}".
                                if (stmtText.contains("other") || stmtText.contains("false") || stmtText.contains("=")
                                        || stmtText.contains("true") || stmtText.contains("none") || stmtText.contains("one")
                                        || stmtText.contains("no") || stmtText.contains("null") || stmtText.contains("user")) {
                                    stmt = new SelectStatement("{}");
                                } else {
                                    stmt = new SelectStatement("}");
                                }
                            } else {
                                stmt = new SelectStatement("}");
                            }
                            res.add(stmt);
                        }
                    } else if (bracketTypeMap.get(openBracketIdx).equals(ICU_VARIABLE)) {
                        // Drops a statement that follows an option, such as the "{" added after
                        // text following a Variable, before this placeholder is recorded as a
                        // Variable.
                        if (res.size() > 1 && res.get(res.size() - 1) instanceof SelectStatement
                                && res.get(res.size() - 2) instanceof SelectOption) {
                            res.remove(res.size() - 1);
                        }
                        res.add(new Variable("{" + sb.toString() + "}"));
                        sb.setLength(0);
                    } else if (bracketTypeMap.get(openBracketIdx).equals(ICU_SELECT)) {
                        // Text left after a select's last option is kept together with its closing
                        // brace.
                        SelectStatement stmt = new SelectStatement(sb.toString() + "}");
                        res.add(stmt);
                        sb.setLength(0);
                    }
                    bracketTypeMap.remove(openBracketIdx);
                }
            }
        }

        String text = sb.toString();
        // Text after the last closed brace, or inside a brace that never closed, is returned as
        // Text; the unclosed "{" itself is not kept.
        if (sb.length() > 0) {
            res.add(new Text(text));
        }
        return mergeStatements(res);
    }

    /**
     * Appends statement text, variable text and the content of options that isExtractable rejects
     * to a buffer. An extractable option, or any other object such as Text, first flushes the
     * buffer as one SelectStatement and is then kept as is. For example "{", "x", "}" with "x" not
     * extractable become the single statement "{x}".
     */
    public List<Object> mergeStatements(List<Object> statements) {
        List<Object> res = new ArrayList<>();

        StringBuffer sb = new StringBuffer();
        for (Object obj : statements) {
            if (obj instanceof SelectStatement) {
                SelectStatement stmt = (SelectStatement) obj;
                sb.append(stmt.getStatement());
            } else if (obj instanceof Variable) {
                Variable variable = (Variable) obj;
                sb.append(variable.getText());
            } else if (obj instanceof SelectOption) {
                SelectOption option = (SelectOption) obj;
                String content = option.getContent();
                if (!extractionSupport.isExtractable(content)) {
                    // convert "option {}" to sb
                    sb.append(content);
                } else {
                    if (sb.length() > 0) {
                        res.add(new SelectStatement(sb.toString()));
                    }
                    res.add(obj);
                    sb.setLength(0);
                }
            } else {
                if (sb.length() > 0) {
                    res.add(new SelectStatement(sb.toString()));
                }
                res.add(obj);
                sb.setLength(0);
            }
        }
        // Flushes what follows the last kept piece so trailing closing braces are not lost.
        if (sb.length() > 0) {
            res.add(new SelectStatement(sb.toString()));
        }
        return res;
    }
}
