/*
 * Reads a 'globallink' block embedded in the JSON document and writes its settings into the
 * Configuration that ExtractionRules reads. parseDirectives acts only when the extraction mode is
 * 'directives'. It then applies the translate paths, the ICU plurals flag and the HTML settings,
 * in that order. Each reader catches JSONException for a missing or malformed entry and mostly
 * writes a false default. Each one logs only when the shared static debug flag is on.
 */
package org.brarimex.filters3.json.filter2;

import com.org.json.JSONArray;
import com.org.json.JSONException;
import com.org.json.JSONObject;

import java.util.Iterator;
import java.util.stream.IntStream;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectiveParserUtils {

    /**
     * Static, so setDebug changes it for every caller of this class at once.
     */
    private static boolean debug = false;

	private static final Log LOGGER = LogFactory.getLog( DirectiveParserUtils.class );

    // JSON directives elements
    public static final String GLOBALLINK = "globallink";
    public static final String TRANSLATE_PATHS = "translate_paths";
    public static final String HTML_DIRECTIVE = "html_parsing";
    public static final String HTML_PARSE_DIRECTIVE = "parseHtml";
    public static final String CONFIG_PARSE_ICU_PLURALS = "parse_icu_plurals";
    public static final String EXTRACT_BR_ALWAYS_DIRECTIVE = "breakSegmentOnHtmlBrTag";
    public static final String HTML_TRANSLATABLE_ATTRIBUTES = "translateHtmlAttributes";
    public static final String OPEN_SQUARE_BRACKET = "[";
    public static final String CLOSE_SQUARE_BRACKET = "]";
    public static final String DOUBLE_QUOTE = "\"";

    /**
     * The mode defaults to 'all' when unset, so directives are parsed only when the configuration
     * explicitly names 'directives'.
     */
    public static boolean shouldParseDirectives( final Configuration configuration ) {
        final String configExtractionMode = configuration.getString( ExtractionRules.CONFIG_EXTRACTION_MODE,
                ExtractionRules.CONFIG_VALUE_EXTRACTION_MODE_ALL );

        return ExtractionRules.CONFIG_VALUE_EXTRACTION_MODE_DIRECTIVES.equals( configExtractionMode );
    }

    public static void parseDirectives( final Configuration configuration,
                                        final JSONObject contentJSON ) {
        if( shouldParseDirectives( configuration ) ) {
            parseIncludePaths( configuration, contentJSON );
            parseIcuPluralsFormat( configuration, contentJSON );
            parseHtmlDirective( configuration, contentJSON );
        }
    }

    // JSON directive paths
    private static void parseIncludePaths( final Configuration configuration,
                                           final JSONObject contentJSON ) {
        // Existing positive-context keys are cleared before the globallink lookup. A document
        // without a valid globallink/translate_paths array therefore ends with no positive context
        // patterns at all, not the ones configured earlier.
        try {
            Iterator<String> positiveContextPatternKeys = configuration.getKeys(
                    ExtractionRules.CONFIG_POSITIVE_CONTEXT_PATTERN );

            clearConfigurationKeys( configuration, positiveContextPatternKeys );
            JSONArray translatePaths = contentJSON.getJSONObject( GLOBALLINK )
                    .getJSONArray( TRANSLATE_PATHS );
            // Each array index becomes its own numbered key. For example,
            // [{"path":"/a"},{"path":"/b"}] yields filters.json.doExtractContext.0=/a and
            // filters.json.doExtractContext.1=/b.
            IntStream.range( 0, translatePaths.length() ).forEach(
                    pathIndex -> setPathInConfig( configuration, translatePaths, pathIndex ) );
        } catch( final JSONException ignored ) {
            if( debug ) {
                LOGGER.debug( "Key directive globallink/translate_paths does not exist or has invalid value" );
            }
        }
    }

    /**
     * A bad element skips only its own index, so the numbered keys can have gaps. For example, you
     * get .0 and .2 when element 1 has no path string.
     */
    private static void setPathInConfig( final Configuration configuration,
                                         final JSONArray translatePaths,
                                         final int pathIndex ) {
        try {
            JSONObject pathObject = translatePaths.getJSONObject( pathIndex );
            String path = pathObject.getString( "path" );
            String pathKey = ExtractionRules.CONFIG_POSITIVE_CONTEXT_PATTERN + "." + pathIndex;
            configuration.setProperty( pathKey, path );
            // The raw path is stored in the configuration first. The JSON element itself is then
            // rewritten with each single backslash doubled, while the configuration keeps the
            // single-backslash form.
            pathObject.put( "path", path.replace( "\\", "\\\\" ) );
        } catch( final JSONException ignored ) {
            if( debug ) {
                LOGGER.debug( "Key directive globallink/translate_paths has invalid value" );
            }
        }
    }

    private static void clearConfigurationKeys( final Configuration configuration,
                                               final Iterator<String> positiveContextPatternKeys ) {
        while( positiveContextPatternKeys.hasNext() ) {
            String key = positiveContextPatternKeys.next();
            configuration.clearProperty( key );
        }
    }

    /**
     * Matches paths inside the directive block by literal prefix, e.g.
     * /globallink/translate_paths. A bare /globallink without the trailing slash does not match.
     */
    public static boolean isDirectivePath( final String context ) {
        return context.startsWith( "/globallink/" );
    }

    // JSON directive ICU Plural format
    private static void parseIcuPluralsFormat( final Configuration configuration,
                                               final JSONObject contentJSON ) {
        // A missing block, a missing key or a value getBoolean rejects all set the ICU plural flag
        // to false instead of leaving an earlier value in place.
        try {
            boolean shouldParseIcuPlurals = contentJSON.getJSONObject( GLOBALLINK )
                    .getBoolean( CONFIG_PARSE_ICU_PLURALS );
            configuration.setProperty( ExtractionRules.CONFIG_ICU_PLURAL_FORMAT, shouldParseIcuPlurals );
        } catch( final JSONException ignored ) {
            configuration.setProperty( ExtractionRules.CONFIG_ICU_PLURAL_FORMAT, false );
            if( debug ) {
                LOGGER.debug( "Key directive globallink/parse_icu_plurals does not exist or has invalid value" );
            }
        }
    }

    // JSON directives HTML parsing
    public static void parseHtmlDirective( final Configuration configuration,
                                           final JSONObject contentJSON ) {
        // The parse flag and the BR flag are written on every path, including failure. The
        // attribute list is written only when parsing is on and the array exists.
        try {
            boolean shouldParseHtml = contentJSON.getJSONObject( GLOBALLINK ).getJSONObject( HTML_DIRECTIVE )
                    .getBoolean( HTML_PARSE_DIRECTIVE );
            configuration.setProperty( ExtractionRules.CONFIG_PARSE_HTML, shouldParseHtml );
            if( shouldParseHtml ) {
                parseTranslatableHtmlAttributes( configuration, contentJSON );
                parseBreakSegmentOnHtmlBrTag( configuration, contentJSON );
            } else {
                configuration.setProperty( ExtractionRules.CONFIG_EXTRACT_BR_ALWAYS, false );
            }
        } catch( final JSONException ignored ) {
            configuration.setProperty( ExtractionRules.CONFIG_PARSE_HTML, false );
            configuration.setProperty( ExtractionRules.CONFIG_EXTRACT_BR_ALWAYS, false );
            if( debug ) {
                LOGGER.debug( "Key directive globallink/html_parsing/parseHtml does not exist or has invalid value" );
            }
        }
    }

    private static void parseTranslatableHtmlAttributes( final Configuration configuration,
                                                         final JSONObject contentJSON ) {
        try {
            JSONArray translatableHtmlAttributesJsonArray = contentJSON.getJSONObject( GLOBALLINK )
                    .getJSONObject( HTML_DIRECTIVE ).getJSONArray( HTML_TRANSLATABLE_ATTRIBUTES );

            // The array's JSON text is flattened by deleting every double quote and square
            // bracket, so ["alt","title"] becomes alt,title. Names that themselves contain those
            // characters lose them as well.
            String translateHtmlAttributes = translatableHtmlAttributesJsonArray.toString().replace( DOUBLE_QUOTE, "" )
                    .replace( OPEN_SQUARE_BRACKET, "" ).replace( CLOSE_SQUARE_BRACKET, "" );
            configuration.setProperty( ExtractionRules.CONFIG_HTML_TRANSLATBLE_ATTRIBUTES, translateHtmlAttributes );
        } catch( final JSONException jsonException ) {
            if( debug ) {
                LOGGER.debug(
                        "Key directive globallink/html_parsing/translateHtmlAttributes does not exist or has invalid value" );
            }
        }
    }

    private static void parseBreakSegmentOnHtmlBrTag( final Configuration configuration,
                                                      final JSONObject contentJSON ) {
        try {
            boolean breakSegmentOnHtmlBrTag = contentJSON.getJSONObject( GLOBALLINK ).getJSONObject( HTML_DIRECTIVE )
                    .getBoolean( EXTRACT_BR_ALWAYS_DIRECTIVE );

            configuration.setProperty( ExtractionRules.CONFIG_EXTRACT_BR_ALWAYS, breakSegmentOnHtmlBrTag );
        } catch( final JSONException jsonException ) {
            // A missing or invalid breakSegmentOnHtmlBrTag falls back to false.
            configuration.setProperty( ExtractionRules.CONFIG_EXTRACT_BR_ALWAYS, false );
            if( debug ) {
                LOGGER.debug(
                        "Key directive globallink/html_parsing/breakSegmentOnHtmlBrTag does not exist or has invalid value" );
            }

        }
    }

    public static void setDebug( boolean debug ) {
        DirectiveParserUtils.debug = debug;
    }
}
