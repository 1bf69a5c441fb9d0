package org.brarimex.filters3.json.filter2;

import java.util.regex.Pattern;

/**
 * A node whose value becomes the named attribute of its sibling's paragraph. The path is a regex
 * on the node's context, or a relative path such as ../x or //x.
 */
public class CustomAttributeRule
{
    private String name;

    private String path;

    private Pattern context;

    public CustomAttributeRule( String name, String path )
    {
        this.name = name;
        this.path = path;
        // A relative path such as ../x is compiled as a regex too, so it must also be valid regex
        // syntax. DOTALL lets "." match line breaks.
        this.context = Pattern.compile( path, Pattern.DOTALL );
    }

    public String getName()
    {
        return name;
    }

    public Pattern getContext()
    {
        return context;
    }

    public String getContextAsString()
    {
        return path;
    }

    /**
     * Only these two prefixes make a relative path; any other path is matched as a regex.
     */
    public boolean isXpathContext()
    {
        return path.startsWith( "../" ) || path.startsWith( "//" );
    }
}
