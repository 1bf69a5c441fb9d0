package org.brarimex.filters3.json.filter2;

import java.util.regex.Pattern;

/**
 * The context of the node whose value is the maximum length of its sibling's translation.
 */
public class MaxlenRule
{
    private Pattern context;

    public MaxlenRule( String path )
    {
        // DOTALL lets "." cross line breaks; a malformed path throws PatternSyntaxException here.
        this.context = Pattern.compile( path, Pattern.DOTALL );
    }

    public Pattern getContext()
    {
        return context;
    }
}
