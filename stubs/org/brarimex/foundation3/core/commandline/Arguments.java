// Stand-in for the command-line parser of the foundation library (not published); written for
// this module from its callers.
package org.brarimex.foundation3.core.commandline;

import java.util.ArrayList;
import java.util.List;

/**
 * A small getopt: options are letters after '-', several may share one '-', and an option that
 * takes a value reads the rest of its token or the next token. Every other token is a file.
 */
public class Arguments {

    private String[] usage = new String[0];

    private final List<Character> options = new ArrayList<>();

    private final List<String> values = new ArrayList<>();

    private final List<String> files = new ArrayList<>();

    private int next;

    private String parameter;

    public void setUsage(String[] usage) {
        this.usage = usage;
    }

    public void parseArgumentTokens(String[] argv, char[] optionsTakingAValue) {
        String takingAValue = new String(optionsTakingAValue);
        for (int i = 0; i < argv.length; i++) {
            String token = argv[i];
            if (token.length() < 2 || token.charAt(0) != '-') {
                files.add(token);
                continue;
            }
            for (int j = 1; j < token.length(); j++) {
                char option = token.charAt(j);
                options.add(option);
                if (takingAValue.indexOf(option) < 0) {
                    values.add(null);
                    continue;
                }
                if (j + 1 < token.length()) {
                    values.add(token.substring(j + 1));
                } else if (i + 1 < argv.length) {
                    values.add(argv[++i]);
                } else {
                    throw new IllegalArgumentException("Option -" + option + " needs a value.");
                }
                break;
            }
        }
    }

    /** The next option letter, or -1 when there are no more. */
    public int getArguments() {
        if (next >= options.size()) {
            return -1;
        }
        parameter = values.get(next);
        return options.get(next++);
    }

    /** The value of the option that getArguments returned last. */
    public String getStringParameter() {
        return parameter;
    }

    public void printUsage() {
        for (String line : usage) {
            System.err.println(line);
        }
    }

    public List<String> getAllFiles() {
        return files;
    }
}
