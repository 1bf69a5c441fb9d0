package org.brarimex.filters3.json.filter2;

import com.eclipsesource.json.StringWriterHelper;
import com.org.json.JSONArray;
import com.org.json.JSONException;
import com.org.json.JSONNode;
import com.org.json.JSONObject;
import com.org.json.JSONSQString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.json.Messages;
import org.brarimex.filters3.json.filter2.plural.PluralContentHandler;
import org.brarimex.filters3.json.filter2.plural.SelectOption;
import org.brarimex.filters3.json.filter2.plural.SelectStatement;
import org.brarimex.filters3.json.filter2.plural.Text;
import org.brarimex.filters3.json.filter2.plural.Variable;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * XLIFF filter for JSON files.
 */
public class JSONFilter
{
    private static final Log LOGGER = LogFactory.getLog( JSONFilter.class );

    private static final String JSON_DATATYPE = "json";
    private static final String HTML_DATATYPE = "html";

    /**
     * The context for the paragraph.
     */
    private static final String JSON_CONTEXT = "json-context";

    public static final String CONFIG_SOURCE_ENCODING = "filters.json.sourceencoding";

    public static final String CONFIG_TARGET_ENCODING = "filters.json.targetencoding";

    public static final String SINGLEQUOTETYPE = "SQ";

    public static final int DEFAULT_SPACES = 4;

    private static Pattern EOL_PATTERN = Pattern.compile( "\r\n|\n|\r" );

    private static Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile( "[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]" );

    private static Pattern INLINE_BREAK_PATTERN = Pattern.compile( "\r\n|\n|\r|\\\\r\\\\n|\\\\n|\\\\r|<br\\s*/?>",
            Pattern.CASE_INSENSITIVE );

    private static Pattern HTML_EXTERNAL_PATTERN = Pattern.compile(
            "<(\\\\/|/)?(html|head|meta|body|script|style|h1|h2|h3|h4|h5|hr|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option|optgroup|progress|select|source|track|video|frame|frameset|noframes|iframe|figure|figcaption|menu|menuitem|header|footer|main|section|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr|td|title|col|colgroup)(?![a-z])[^>]*>|<!DOCTYPE[^>]*>",
            Pattern.CASE_INSENSITIVE );

    private static Pattern HTML_EXTERNAL_PATTERN_WITH_BRACKET = Pattern.compile(
            "<(\\\\/|/)?(html|head|meta|body|script|style|h1|h2|h3|h4|h5|hr|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option|optgroup|progress|select|source|track|video|frame|frameset|noframes|iframe|figure|figcaption|menu|menuitem|header|footer|main|section|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr|td|title|col|colgroup)(?![a-z])[^>]*>|<!DOCTYPE[^>]*>|\\.[\\w]*[ ]?\\{[^}]+}",
            Pattern.CASE_INSENSITIVE );

    private static Pattern HTML_EXTERNAL_PATTERN_WITH_BR = Pattern.compile(
            "<(\\\\/|/)?(html|head|meta|body|br|script|style|h1|h2|h3|h4|h5|hr|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option|optgroup|progress|select|source|track|video|frame|frameset|noframes|iframe|figure|figcaption|menu|menuitem|header|footer|main|section|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr|td|title|col|colgroup)(?![a-z])[^>]*>|<!DOCTYPE[^>]*>",
            Pattern.CASE_INSENSITIVE );

    private static Pattern HTML_EXTERNAL_PATTERN_WITH_BR_BRACKET = Pattern.compile(
            "<(\\\\/|/)?(html|head|meta|body|br|script|style|h1|h2|h3|h4|h5|hr|p|pre|div|ol|ul|li|dl|dt|dd|audio|datalist|fieldset|form|meter|option|optgroup|progress|select|source|track|video|frame|frameset|noframes|iframe|figure|figcaption|menu|menuitem|header|footer|main|section|article|aside|details|dialog|summary|table|thead|tbody|tfoot|th|tr|td|title|col|colgroup)(?![a-z])[^>]*>|<!DOCTYPE[^>]*>|\\.[\\w]*[ ]?\\{[^}]+}",
            Pattern.CASE_INSENSITIVE );

    private static Pattern HTML_INTERNAL_PATTERN = Pattern.compile(
            "<(\\\\/|/)?(a|abbr|acronym|area|b|basefont|bdo|blink|br|cite|code|del|dfn|em|font|i|img|ins|kbd|keygen|label|link|map|mark|nobr|output|q|s|samp|small|span|strike|strong|sub|sup|time|tt|u|var|wbr)(?![a-z])[^>]*?>",
            Pattern.CASE_INSENSITIVE );

    private static final Pattern HTML_PATTERN = Pattern.compile( "</([^/>]+)>|<(?!\\!--)([^>]+)(?<!(/|--|=))>|<([^/>]+)/>",
            Pattern.CASE_INSENSITIVE );

    private static final Pattern HTML_ATTR_PATTERN = Pattern.compile( "\\s+([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE );

    private static Pattern CDATA_TAG_PATTERN = Pattern.compile( "^(<!\\[CDATA\\[)(.*)(]]>)$", Pattern.CASE_INSENSITIVE );

    private static Pattern JSONOBJECT_PATTERN = Pattern.compile( "^\\{(?!\\{).*}$", Pattern.CASE_INSENSITIVE );

    private static Pattern JSONARRAY_PATTERN = Pattern.compile( "^\\[(?!\\[).*]$", Pattern.CASE_INSENSITIVE );

    private static Pattern HTML_CURLY_BRACKET_PATTERN = Pattern.compile( "^\\{\\s*<.*>\\s*}$", Pattern.CASE_INSENSITIVE );

    private static Pattern HTML_SQUARE_BRACKET_PATTERN = Pattern.compile( "^\\[\\s*<.*>\\s*]$", Pattern.CASE_INSENSITIVE );

    private static final String SOURCE = "source";

    private static final String TARGET = "target";

    /**
     * Attribute to indicate whether precede character '/' in value is escaped.
     */
    private static final String ESCAPED_SOLIDUS = "escaped-solidus";

    /**
     * Attribute to indicate whether encode unicode as \\u<4hexdigits> for escaped plane.
     */
    private static final String ENCODED_UNICODE = "encoded-unicode";

    private static final String SPACE = " ";

    private static final String CONTROL = "control";

    private static final String CONTROL_CHARACTER = "CONTROL CHARACTER";

    private static final String PLURAL = "plural";

    private static final String BOM = "\uFEFF";

    private static final String OPEN_CURLY_BRACKET = "{";

    private static final String OPEN_SQUARE_BRACKET = "[";

    private static final String CLOSE_CURLY_BRACKET = "}";

    private static final String CLOSE_SQUARE_BRACKET = "]";

    private static final String COLON = ":";

    private static final String COMMA = ",";

    private static final String DOT = ".";

    private static final String STAR = "*";

    private static final String BACK_SLASH = "\\";

    private static final String FORWARD_SLASH = "/";

    private static final String DOUBLE_QUOTE = "\"";

    private static final String SINGLE_QUOTE = "'";

    private static final String TAB = "\t";

    private static final String LF = "\n";

    private static final String CRLF = "\r\n";

    public static final String getJsonDatatype()
    {
        return JSON_DATATYPE;
    }

    // =========== Variables used during conversion =================//

    // Text that is kept in the skeleton.
    private static class Skeleton
    {
        public String s;

        public Skeleton( String s )
        {
            this.s = s;
        }

        @Override
        public String toString()
        {
            return s;
        }
    }

    // Text that may become translatable content.

    private static class Chunk
    {
        public String s;

        // Indicate the Chunk is extracted from subParagraph.
        public boolean isSubPargraph;

        public Chunk( String s )
        {
            this.s = s;
        }

        @Override
        public String toString()
        {
            return s;
        }

        public boolean isSubPargraph()
        {
            return isSubPargraph;
        }
    }

    // A list of Translatables and Skeletons which will be added to the
    // XLIFF file as a paragraph.

    private static class ChunkList
        extends ArrayList<Object>
    {
        private static final long serialVersionUID = 1L;

        public int maxlen;

        public String datatype;

        public String extype;

        public String type = "x-unknown";

        public Map<String, String> customParaAttrs;

        public String equivText;

        public String displayText;

        // Indicate the ChunkList is a standalone Paragraph.
        public boolean isSubParagraph;

        public ChunkList()
        {
        }

        public ChunkList( String s )
        {
            add( new Chunk( s ) );
        }

        public ChunkList( String s, String datatype, String extype, String type, int maxlen,
                Map<String, String> customParaAttrs )
        {
            add( new Chunk( s ) );
            this.datatype = datatype;
            this.extype = extype;
            this.type = type;
            this.maxlen = maxlen;
            this.customParaAttrs = customParaAttrs;
        }
    }

    private boolean debug = false;

    private XliffNotificationListener listener;

    private Configuration config;

    private Locale sourceLocale;

    private Locale targetLocale;

    private int paragraphsPerPage;

    private String sourceEncoding;

    private String targetEncoding;

    private StringBuffer skeleton = new StringBuffer();

    // The context string is used to uniquely identify each translatable portion
    // of the JSON file.

    private Map<String, JSONNode> contextMap = new LinkedHashMap<String, JSONNode>();

    private Stack<List<JSONNode>> contextListStack = new Stack<List<JSONNode>>();

    private Stack<List<JSONNode>> tempListStack = new Stack<List<JSONNode>>();

    // reset every Text Value

    private Map<String, String> contextAttributeMap = new LinkedHashMap<String, String>();

    private Set<Pattern> contextSet = new LinkedHashSet<Pattern>();

    private MutableInt level = new MutableInt( 0 );

    private int numOfSpaces = -1;

    private int numOfTabs = -1;

    private boolean hasNewline;

    private boolean escapedSolidus;

    private boolean spaceBeforeColon;

    private boolean spaceAfterColon;

    // true during the first of the two passes over the content.

    private boolean firstScan;

    private String EOL = LF;

    private Map<String, String> commentKeyMap;

    // Actually, root element is a JSONNode which contains all child JSONNodes.
    private JSONNode root;

    // Used to construct the XLF file
    private DefaultXliffBuilder builder;

    private ExtractionSupport extractionSupport;

    private ExtractionRules extractionRules;

    private PluralContentHandler pluralHandler;

    private static int bomLength;

    // =========== End Variables =================//

    public JSONFilter()
    {
        firstScan = true;
        extractionRules = new ExtractionRules();
        pluralHandler = new PluralContentHandler();
    }

    /**
     * Sets the configuration, the extraction rules and the encodings.
     */
    public void setConfiguration( Configuration config )
    {
        this.config = config;

        extractionRules.setConfiguration( config );

        if ( config == null )
        {
            return;
        }

        String temp = config.getString( CONFIG_SOURCE_ENCODING, "" );
        sourceEncoding = temp.isBlank() ? null : temp;

        temp = config.getString( CONFIG_TARGET_ENCODING, null );
        targetEncoding = (temp != null && !temp.isBlank()) ? temp : StandardCharsets.UTF_8.name();
    }

    /**
     * Convert the file with the given name. The output file name is derived from the input file name.
     */
    public void convert( String filename )
    {
        convertDocument( filename, new File( filename + ".xlf" ) );
    }

    /**
     * Converts the JSON file to an XLIFF file.
     */
    public void convertDocument( String fileName, File targetFile )
    {
        builder = new DefaultXliffBuilder( sourceLocale, fileName, JSON_DATATYPE );
        builder.setParagraphsPerPage( paragraphsPerPage );

        builder.setCanAddFormatting( false );
        builder.addFiltersVersion( "1" );

        if ( targetLocale != null )
        {
            builder.setTargetLocale( targetLocale );
        }

        try
        {
            String detectedEncoding = getJSONEncoding( fileName );

            if ( sourceEncoding == null )
            {
                sourceEncoding = detectedEncoding;
            }

            extractionSupport = new ExtractionSupportFactory().getExtractionSupport( sourceLocale, null, config );
            pluralHandler.setExtractionSupport( extractionSupport );

            // Set the target encoding if it was not specified by user.
            if ( targetEncoding == null )
            {
                targetEncoding = sourceEncoding;
            }

            builder.setTargetEncoding( targetEncoding );

            String content = readFile( fileName );
            if ( content.isBlank() )
            {
                throw new IOException( new File( fileName ).getName() + " is empty." );
            }

            convertContent( content );
        }
        catch ( Throwable ex )
        {
            throw new RuntimeException( ex );
        }

        builder.save( targetFile );
    }

    private String readFile( String fileName )
        throws IOException
    {
        Charset encoding = StandardCharsets.UTF_8;
        if ( "US-ASCII".equals( sourceEncoding ) )
        {
            encoding = StandardCharsets.US_ASCII;
        }
        if ( "ISO-8859-1".equals( sourceEncoding ) )
        {
            encoding = StandardCharsets.ISO_8859_1;
        }
        if ( "UTF-16BE".equals( sourceEncoding ) )
        {
            encoding = StandardCharsets.UTF_16BE;
        }
        if ( "UTF-16LE".equals( sourceEncoding ) )
        {
            encoding = StandardCharsets.UTF_16LE;
        }

        StringBuilder sb = new StringBuilder();

        try ( FileReader reader = new FileReader( fileName, encoding );
                BufferedReader buffer = new BufferedReader( reader ); )
        {

            // Read whole, so that the line ends (LF or CRLF) stay for the layout.
            sb.append( IOUtils.toString( buffer ).substring( bomLength ) );
        }

        return sb.toString();
    }

    public static String getJSONEncoding( String fileName )
        throws IOException
    {
        byte[] array = new byte[3];
        try ( FileInputStream inputStream = new FileInputStream( fileName ) )
        {
            if ( inputStream.read( array ) == -1 )
            {
                throw new IOException( new File( fileName ).getName() + " is empty." );
            }
        }

        byte[] brace = OPEN_CURLY_BRACKET.getBytes();
        byte[] bracket = OPEN_SQUARE_BRACKET.getBytes();
        byte[] fffe = new byte[] { (byte) 0xFF, (byte) 0xFE };
        byte[] feff = new byte[] { (byte) 0xFE, (byte) 0xFF };
        byte[] efbbbf = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
        if ( array[0] == brace[0] || array[0] == bracket[0] )
        {
            bomLength = 0;
            return StandardCharsets.UTF_8.name();
        }
        else if ( array[0] == feff[0] && array[1] == feff[1] )
        {
            bomLength = 1;
            return StandardCharsets.UTF_16BE.name();
        }
        else if ( array[0] == fffe[0] && array[1] == fffe[1] )
        {
            bomLength = 1;
            return StandardCharsets.UTF_16LE.name();
        }
        else if ( array[0] == efbbbf[0] && array[1] == efbbbf[1] && array[2] == efbbbf[2] )
        {
            bomLength = 1;
            return StandardCharsets.UTF_8.name();
        }
        else
        {
            bomLength = 0;
            return StandardCharsets.UTF_8.name();
        }
    }

    private void convertContent( String content )
    {
        if ( StringUtils.isBlank( content ) )
        {
            return;
        }

        if ( content.startsWith( BOM ) )
        {
            content = content.substring( 1 );
        }

        try
        {
            content = content.trim();

            root = new JSONNode();

            convertContent( content, root );

            firstScan = false;

            // Two times scan the whole JSON content.
            convertContent( content, root );

            // The methods called by convertContent() handle their leading
            // whitespace and non-extractable strings. The last step is to
            // handle the remaining trailing charactors in the file.

            removeCommaFromSkeleton( false );
            builder.addSkeleton( skeleton.toString() );
            if ( escapedSolidus )
            {
                builder.addUserAttribute( ESCAPED_SOLIDUS, "true" );
            }

            if ( extractionRules.isEncodeUnicode() )
            {
                builder.addUserAttribute( ENCODED_UNICODE, "true" );
            }
        }
        catch ( JSONException ex )
        {
            String message = String.format( Messages.getString( "JSONFilter.5" ), ex.getMessage() );

            LOGGER.error( message, ex );
            throw new RuntimeException( message );
        }
        finally
        {
            skeleton = null;
        }
    }

    // The content may be a JSON object or a JSON array. Directives are read
    // from a JSON object before it is traversed.
    private void convertContent( String content, JSONNode node )
        throws JSONException
    {
        if ( debug )
        {
            LOGGER.debug( "Content: \n" + content );
        }

        if ( StringUtils.startsWith( content, OPEN_CURLY_BRACKET ) )
        {
            JSONObject contentJSON = new JSONObject( content );

            handleDirectives( contentJSON );

            commentKeyMap = contentJSON.getCommentKeyMap();

            handleJSONObject( contentJSON, node );
        }
        else if ( StringUtils.startsWith( content, OPEN_SQUARE_BRACKET ) )
        {
            JSONArray contentJSONArray = new JSONArray( content );

            handleJSONArrays( contentJSONArray, node );
        }
        else
        {
            throw new JSONException( Messages.getString( "JSONFilter.1" ) );
        }
    }

    private void handleDirectives( JSONObject contentJSON )
        throws JSONException
    {
        if ( firstScan )
        {
            DirectiveParserUtils.parseDirectives( config, contentJSON );

            // after parse the directive, update the extraction rules.
            extractionRules.setConfiguration( config );
        }
    }

    private void handleJSONObject( JSONObject contentJSON, JSONNode node )
        throws JSONException
    {
        // Add the first line and trailing space before "{" .

        if ( !firstScan && !node.isEmbeddedJSONInString() )
        {
            addTrailingSpacesToSubOpenBracketOrBrace( OPEN_CURLY_BRACKET );
        }

        boolean isEmbeddedJSON = node.isEmbeddedJSONInString();

        setJSONObjectStyle( contentJSON, isEmbeddedJSON );

        List<JSONNode> jsonNodeList = new ArrayList<>();

        Iterator<String> iterator = contentJSON.keys();
        // value of the last source key, kept for the following target key.
        Object source = null;
        while ( iterator.hasNext() )
        {
            // nesting level, used for indentation.
            level.increment();

            String key = iterator.next();

            String xpathContext = constructJSONObjectXpathContext( node, key );

            if ( firstScan )
            {
                calculateCustomAttributeNodeContext( xpathContext );
            }

            Object value = contentJSON.get( key );

            // Populate the value of the source key to the target key.
            if ( firstScan && extractionRules.isPopulateSourceToTarget() )
            {
                List<PopulateRule> populateRules = extractionRules.getPopulateRules();
                if ( !populateRules.isEmpty() )
                {
                    for ( PopulateRule populateRule : populateRules )
                    {
                        String populateSourceKey = populateRule.getSourceKey();
                        String populateTargetKey = populateRule.getTargetKey();
                        if ( StringUtils.equalsIgnoreCase( key, populateSourceKey ) )
                        {
                            source = value;
                            break;
                        }
                        else if ( StringUtils.equalsIgnoreCase( key, populateTargetKey ) )
                        {

                            value = source;
                            break;
                        }
                    }
                }
                else
                {
                    // If populateSourceToTarget is set and no popates element
                    // defined in config,
                    // then populate the value of $source to its sibling node
                    // $target.
                    if ( StringUtils.equalsIgnoreCase( SOURCE, key ) )
                    {
                        source = value;
                    }
                    else if ( StringUtils.equalsIgnoreCase( TARGET, key ) )
                    {
                        value = source;
                    }
                }
            }

            if ( firstScan && extractionRules.isPopulatParentKeyToChildren() )
            {
                List<String> childrenKeys = extractionRules.getPopulateParentChildrenKeys();
                for ( String childrenKey : childrenKeys )
                {
                    if ( StringUtils.equalsIgnoreCase( key, childrenKey ) )
                    {
                        value = node.getKey();
                        // remove the escape quote.
                        if ( value instanceof String )
                        {
                            value = removeEscapedChar( (String) value, node.getQuoteType() );
                        }
                        break; // only the key equals to one of items in
                               // populate-parent-children-key, populate
                               // the parent's key as value.
                    }
                }
            }

            if ( value instanceof JSONObject )
            {
                handleJSONObject( key, value, node, jsonNodeList, isEmbeddedJSON );
            }
            else if ( value instanceof JSONArray )
            {
                handleJSONArray( key, value, node, jsonNodeList, isEmbeddedJSON );
            }
            else if ( value instanceof String || value instanceof JSONSQString )
            {
                handleString( key, value, node, jsonNodeList );
            }
            else if ( isValidJSONOtherTypes( value ) )
            {
                handleOtherTypes( key, value, node, jsonNodeList );
            }
            else
            {
                LOGGER.error( String.format( Messages.getString( "JSONFilter.2" ), value, key ) );
                handleOtherTypes( key, value, node, jsonNodeList );
            }

            level.decrement();
        }

        if ( firstScan )
        {
            contextListStack.push( jsonNodeList );
            for ( JSONNode subNode : jsonNodeList )
            {
                subNode.setSiblingNodes( jsonNodeList );
            }
        }
        else
        {
            removeCommaFromSkeleton( isEmbeddedJSON );

            // Add the final line and leading spaces before closed "}"

            if ( !isEmbeddedJSON )
            {
                addTabSpacesToSkeleton();
            }

            handleSkeletonAtEndOfJSONObject( isEmbeddedJSON );
        }
    }

    private void handleSkeletonAtEndOfJSONObject( boolean isEmbeddedJSON )
    {
        if ( isEmbeddedJSON )
        {
            handleSkeleton( CLOSE_CURLY_BRACKET );
        }
        else
        {
            handleSkeleton( CLOSE_CURLY_BRACKET + COMMA );
            addNewLineToSkeleton();
        }
    }

    // Adds the tab spaces before "{" or "[" unless the previous output ends
    // with a key, then outputs the bracket.
    private void addTrailingSpacesToSubOpenBracketOrBrace( String BracketOrBrace )
    {
        int skeletonLength = skeleton.length();
        // if skeleton is empty, and the JSONObject/JSONArray is in the first
        // node of jsonarray, no need to add tab spaces. Otherwise, it would add
        // leading empty space.
        if ( skeletonLength >= 2 && skeleton.charAt( skeletonLength - (spaceAfterColon ? 2 : 1) ) != COLON.charAt( 0 ) )
        {
            addTabSpacesToSkeleton();
        }

        handleSkeleton( BracketOrBrace );
        if ( StringUtils.equals( OPEN_CURLY_BRACKET, BracketOrBrace ) )
        {
            addNewLineToSkeleton();
        }
    }

    private void setJSONObjectStyle( JSONObject content, boolean isEmbeddedJSON )
    {
        if ( firstScan && numOfSpaces == -1 && numOfTabs == -1 )
        {
            if ( numOfSpaces == -1 )
            {
                numOfSpaces = content.getNumOfSpaces();
            }

            if ( numOfTabs == -1 )
            {
                numOfTabs = content.getNumOfTabs();
            }

            hasNewline = content.isNewlineFlag();

            if ( content.isWindowsEOL() )
            {
                EOL = CRLF;
            }

            if ( content.isEscapedSolidus() )
            {
                escapedSolidus = true;
            }

            // if the JSON is embedded JSON, set the spaceBeforeColon and
            // spaceAfterColon false.
            spaceBeforeColon = (content.isSpaceBeforeColon() && !isEmbeddedJSON);
            spaceAfterColon = (content.isSpaceAfterColon() && !isEmbeddedJSON);

            // if has newline whitespace, the numOfSpaces/numOfTabs is 0, so set
            // the numOfSpaces to be 4.
            if ( hasNewline && numOfSpaces == 0 && numOfTabs == 0 )
            {
                numOfSpaces = DEFAULT_SPACES;
            }
        }
        else if ( firstScan && content.isEscapedSolidus() )
        {
            escapedSolidus = true;
        }
    }

    private void handleJSONObject( String key, Object value, JSONNode node, List<JSONNode> jsonNodeList,
            boolean isEmbeddedJSONInString )
        throws JSONException
    {
        JSONObject content = (JSONObject) value;

        String context = constructJSONObjectContext( node, key );
        String xpathContext = constructJSONObjectXpathContext( node, key );

        JSONNode subNode;
        if ( firstScan )
        {
            subNode = new JSONNode( key, xpathContext, content, context );
            subNode.setEmbeddedJSONInString( isEmbeddedJSONInString );
            subNode.setParentNode( node );

            contextMap.put( context, subNode );
            tempListStack.push( jsonNodeList );
        }
        else
        {
            subNode = contextMap.get( context );

            boolean isEmbeddedJSON = subNode.isEmbeddedJSONInString();
            if ( !isEmbeddedJSON )
            {
                addTabSpacesToSkeleton();
            }

            key = removeTrailingPound( key );
            addKeyToSkeleton( key, isEmbeddedJSON );

            if ( isEmbeddedJSON )
            {
                // Output { after the key.
                handleSkeleton( OPEN_CURLY_BRACKET );
            }
        }

        handleJSONObject( content, subNode );

        if ( firstScan )
        {
            if ( !tempListStack.empty() )
            {
                tempListStack.pop();
            }
        }

    }

    private void handleJSONArray( String key, Object value, JSONNode node, List<JSONNode> jsonNodeList,
            boolean isEmbeddedJSONInString )
        throws JSONException
    {
        JSONArray array = (JSONArray) value;
        int max = array.length();

        String context = constructJSONObjectContext( node, key );
        String xpathContext = constructJSONObjectXpathContext( node, key );

        JSONNode subNode;
        if ( firstScan )
        {
            subNode = new JSONNode( key, xpathContext, value, context );
            subNode.setEmbeddedJSONInString( isEmbeddedJSONInString );
            subNode.setParentNode( node );
            jsonNodeList.add( subNode );

            contextMap.put( context, subNode );
            tempListStack.push( jsonNodeList );
        }
        else
        {
            subNode = contextMap.get( context );

            boolean isEmbeddedJSON = subNode.isEmbeddedJSONInString();
            if ( !isEmbeddedJSON )
            {
                addTabSpacesToSkeleton();
            }

            key = removeTrailingPound( key );
            addKeyToSkeleton( key, isEmbeddedJSON );
            handleSkeleton( OPEN_SQUARE_BRACKET );
            if ( max > 0 && !isEmbeddedJSON )
            {
                addNewLineToSkeleton();
            }
        }

        JSONNode preNode = subNode.clone();
        for ( int i = 0; i < max; i++ )
        {
            level.increment();

            Object subObject = array.get( i );

            JSONNode childNode = preNode.clone();
            childNode.setParentNode( subNode );

            boolean isEmbeddedJSON = childNode.isEmbeddedJSONInString();

            setContextToJSONNode( childNode, i );

            if ( subObject instanceof JSONObject )
            {
                handleEmbeddedJSONObjectSkeletonPrefix( i, isEmbeddedJSON );

                handleJSONObject( (JSONObject) subObject, childNode );

            }
            else if ( subObject instanceof JSONArray )
            {
                handleEmbeddedJSONArraySkeletonPrefix( i, isEmbeddedJSON );

                handleJSONArray( subObject, childNode );
            }
            else if ( subObject instanceof String || subObject instanceof JSONSQString )
            {
                handleString( subObject, childNode, jsonNodeList );

                handleEmbeddedJSONArraySkeletonSuffix( i, isEmbeddedJSON );
            }
            else if ( isValidJSONOtherTypes( subObject ) )
            {
                handleOtherJSONTypes( subObject, childNode );
            }
            else
            {
                LOGGER.error( String.format( Messages.getString( "JSONFilter.6" ), value, key ) );
                handleOtherJSONTypes( subObject, childNode );
            }

            level.decrement();
        }

        if ( !firstScan )
        {
            boolean isEmbeddedJSON = node.isEmbeddedJSONInString();

            removeCommaFromSkeleton( isEmbeddedJSON );

            /**
             * e.g. "InlineCode" : [] , no need to add tab spaces and new line
             */
            if ( max > 0 && !isEmbeddedJSON )
            {
                addTabSpacesToSkeleton();
            }

            handleSkeleton( CLOSE_SQUARE_BRACKET + COMMA );
            if ( !isEmbeddedJSON )
            {
                addNewLineToSkeleton();
            }
        }
    }

    private void handleString( String key, Object value, JSONNode node, List<JSONNode> jsonNodeList )
        throws JSONException
    {

        String text = value.toString();

        if ( !extractionRules.isDecodedControlCharacter() )
        {
            text = escapedCharacter( text );
        }

        String context = constructJSONObjectContext( node, key );
        String xpathContext = constructJSONObjectXpathContext( node, key );

        boolean embeddedJSONInString = node.isEmbeddedJSONInString();
        if ( firstScan )
        {
            Object nestedObj = checkPossibleJSONObjectOrJSONArray( text );

            if ( nestedObj == null )
            {
                JSONNode subNode = new JSONNode( key, xpathContext, text, context );
                subNode.setEmbeddedJSONInString( embeddedJSONInString );
                subNode.setParentNode( node );

                handleCDataContext( text, subNode );

                if ( value instanceof JSONSQString )
                {
                    subNode.setSingleQuote( true );
                }
                contextMap.put( context, subNode );
                jsonNodeList.add( subNode );
            }
            else if ( nestedObj instanceof JSONObject || nestedObj instanceof JSONArray )
            {
                embeddedJSONInString = true;

                if ( nestedObj instanceof JSONObject )
                {
                    handleJSONObject( key, nestedObj, node, jsonNodeList, embeddedJSONInString );
                }
                else if ( nestedObj instanceof JSONArray )
                {
                    handleJSONArray( key, nestedObj, node, jsonNodeList, embeddedJSONInString );
                }
            }
        }
        else
        {
            boolean embeddedJSON = node.isEmbeddedJSONInString();
            if ( !embeddedJSON )
            {
                addTabSpacesToSkeleton();
            }
            else if ( skeletonEndsWithChar( CLOSE_CURLY_BRACKET.charAt( 0 ) ) )
            {
                // separate from the preceding embedded object.
                handleSkeleton( COMMA );
            }
            key = removeTrailingPound( key );
            if ( commentKeyMap != null && commentKeyMap.containsKey( key ) )
            {
                String comment = commentKeyMap.get( key );
                addCommentsToSkeleton( comment );
            }
            addKeyToSkeleton( key, embeddedJSON );

            JSONNode subNode = contextMap.get( context );
            Object subValue = subNode.getValue();

            if ( subValue instanceof JSONObject || subValue instanceof JSONArray )
            {
                if ( subValue instanceof JSONObject )
                {
                    handleSkeleton( DOUBLE_QUOTE );
                    handleSkeleton( OPEN_CURLY_BRACKET );

                    handleJSONObject( (JSONObject) subValue, subNode );
                }
                else if ( subValue instanceof JSONArray )
                {
                    handleSkeleton( DOUBLE_QUOTE );
                    handleSkeleton( OPEN_SQUARE_BRACKET );

                    handleJSONArray( subValue, subNode );
                }
                handleSkeleton( DOUBLE_QUOTE );

                if ( !embeddedJSON && subNode.isEmbeddedJSONInString() )
                {
                    handleSkeleton( COMMA );
                }
                addNewLineToSkeleton();
            }
            else if ( subValue instanceof String || subValue instanceof JSONSQString )
            {
                char quote = subNode.getQuoteType();

                convertSegment( subNode, quote );

                if ( !embeddedJSON && !skeletonEndsWithNewline() )
                {
                    addNewLineToSkeleton();
                }
            }
        }
    }

    public Object checkPossibleJSONObjectOrJSONArray( final String text )
    {

        Matcher jsonObjectMatcher = JSONOBJECT_PATTERN.matcher( text );
        Matcher jsonArrayMatcher = JSONARRAY_PATTERN.matcher( text );
        Matcher htmlCurlyBracketMatcher = HTML_CURLY_BRACKET_PATTERN.matcher( text );
        Matcher htmlSqureBracketMatcher = HTML_SQUARE_BRACKET_PATTERN.matcher( text );

        boolean isRawJSONObject = jsonObjectMatcher.matches() && !htmlCurlyBracketMatcher.find();
        boolean isRawJSONArray = jsonArrayMatcher.matches() && !htmlSqureBracketMatcher.find();

        if ( !isRawJSONObject && !isRawJSONArray )
        {
            return null;
        }

        try
        {
            String escapedText = escapedQuoteInHTMLTag( text );
            if ( isRawJSONObject )
            {
                return new JSONObject( escapedText );
            }
            else if ( isRawJSONArray )
            {
                return new JSONArray( escapedText );
            }
        }
        catch ( JSONException e )
        {
            return null;
        }

        return null;
    }

    private String escapedQuoteInHTMLTag( String text )
    {
        StringBuffer sb = new StringBuffer();

        int pos = 0;
        Matcher matcher = HTML_PATTERN.matcher( text );
        while ( matcher.find( pos ) )
        {
            if ( matcher.start() > pos )
            {
                sb.append( text, pos, matcher.start() );
            }

            String groupText = matcher.group();
            String escapedText = escapedQuote( groupText );
            sb.append( escapedText );

            pos = matcher.end();
        }

        if ( pos < text.length() )
        {
            sb.append( text.substring( pos ) );
        }

        return sb.toString();
    }

    private String escapedQuote( String text )
    {

        StringBuffer sb = new StringBuffer();
        int max = text.length();
        for ( int i = 0; i < max; i++ )
        {
            char ch = text.charAt( i );
            if ( ch == DOUBLE_QUOTE.charAt( 0 ) )
            {
                if ( i > 0 && text.charAt( i - 1 ) == '\\' )
                {
                    sb.append( "\\\\" );
                    sb.append( ch );
                }
                else
                {
                    sb.append( BACK_SLASH );
                    sb.append( ch );
                }
            }
            else
            {
                sb.append( ch );
            }
        }
        return sb.toString();
    }

    private void handleOtherTypes( String key, Object value, JSONNode node, List<JSONNode> jsonNodeList )
    {
        String context = constructJSONObjectContext( node, key );
        String xpathContext = constructJSONObjectXpathContext( node, key );

        if ( firstScan )
        {
            JSONNode subNode = new JSONNode( key, xpathContext, value, context );
            subNode.setEmbeddedJSONInString( node.isEmbeddedJSONInString() );
            subNode.setParentNode( node );

            contextMap.put( context, subNode );
            jsonNodeList.add( subNode );
        }
        else
        {
            JSONNode subNode = contextMap.get( context );

            boolean isEmbeddedJSON = subNode.isEmbeddedJSONInString();
            if ( !isEmbeddedJSON )
            {
                addTabSpacesToSkeleton();
            }

            key = removeTrailingPound( key );
            if ( !StringUtils.isEmpty( key ) )
            {
                addKeyToSkeleton( key, isEmbeddedJSON );
            }
            else
            {
                // for case "": null
                addEmptyKeyToSkeleton();
            }

            handleSkeleton( subNode.getValueString() + COMMA );
            if ( !isEmbeddedJSON )
            {
                addNewLineToSkeleton();
            }
        }
    }

    private void handleJSONArrays( JSONArray contentJSONArray, JSONNode node )
        throws JSONException
    {
        int max = contentJSONArray.length();
        boolean isEmbeddedJSON = node.isEmbeddedJSONInString();

        if ( !firstScan )
        {

            addTrailingSpacesToSubOpenBracketOrBrace( OPEN_SQUARE_BRACKET );

            // but consider isEmbeddedJSON, if it is embedded JSON
            // and empty array, then don't output new line.
            if ( max > 0 && !isEmbeddedJSON )
            {
                addNewLineToSkeleton();
            }
        }

        JSONNode preNode = node.clone();
        for ( int i = 0; i < max; i++ )
        {
            level.increment();

            Object subObject = contentJSONArray.get( i );

            node = preNode.clone();
            setContextToJSONNode( node, i );

            if ( subObject instanceof JSONObject )
            {
                handleEmbeddedJSONObjectSkeletonPrefix( i, isEmbeddedJSON );

                handleJSONObject( (JSONObject) subObject, node );
            }
            else if ( subObject instanceof JSONArray )
            {
                handleEmbeddedJSONArraySkeletonPrefix( i, isEmbeddedJSON );

                handleJSONArray( subObject, node );
            }
            else if ( subObject instanceof String || subObject instanceof JSONSQString )
            {
                handleString( subObject, node, null );
            }
            else if ( isValidJSONOtherTypes( subObject ) )
            {
                handleOtherJSONTypes( subObject, node );
            }
            else
            {
                LOGGER.error( String.format( Messages.getString( "JSONFilter.7" ), subObject ) );
                handleOtherJSONTypes( subObject, node );
            }

            level.decrement();
        }

        if ( !firstScan )
        {
            removeCommaFromSkeleton( node.isEmbeddedJSONInString() );
            if ( max > 0 )
            {
                addTabSpacesToSkeleton();
            }

            handleSkeleton( CLOSE_SQUARE_BRACKET + COMMA );
            addNewLineToSkeleton();
        }
    }

    private void handleJSONArray( Object subObject, JSONNode node )
        throws JSONException
    {

        JSONArray array = (JSONArray) subObject;

        boolean isEmbeddedJSON = node.isEmbeddedJSONInString();

        int max = array.length();
        if ( !firstScan )
        {
            if ( !isEmbeddedJSON )
            {
                addTrailingSpacesToSubOpenBracketOrBrace( OPEN_SQUARE_BRACKET );
            }

            if ( max > 0 && !isEmbeddedJSON )
            {
                addNewLineToSkeleton();
            }
        }

        JSONNode preNode = node.clone();
        for ( int i = 0; i < max; i++ )
        {
            level.increment();

            subObject = array.get( i );

            node = preNode.clone();
            setContextToJSONNode( node, i );

            if ( subObject instanceof JSONObject )
            {
                handleEmbeddedJSONObjectSkeletonPrefix( i, isEmbeddedJSON );

                handleJSONObject( (JSONObject) subObject, node );
            }
            else if ( subObject instanceof JSONArray )
            {
                handleEmbeddedJSONArraySkeletonPrefix( i, isEmbeddedJSON );

                handleJSONArray( subObject, node );

            }
            else if ( subObject instanceof String || subObject instanceof JSONSQString )
            {
                handleString( subObject, node, null );
            }
            else if ( isValidJSONOtherTypes( subObject ) )
            {
                handleOtherJSONTypes( subObject, node );
            }
            else
            {
                LOGGER.error( String.format( Messages.getString( "JSONFilter.7" ), subObject ) );
                handleOtherJSONTypes( subObject, node );
            }

            level.decrement();
        }

        if ( !firstScan )
        {
            removeCommaFromSkeleton( isEmbeddedJSON );

            if ( max > 0 && !isEmbeddedJSON )
            {
                addTabSpacesToSkeleton();
            }

            if ( isEmbeddedJSON )
            {
                handleSkeleton( CLOSE_SQUARE_BRACKET );
            }
            else
            {
                handleSkeleton( CLOSE_SQUARE_BRACKET + COMMA );
                addNewLineToSkeleton();
            }
        }
    }

    private void handleString( Object subObject, JSONNode node, List<JSONNode> jsonNodeList )
    {
        String text = subObject.toString();

        if ( firstScan )
        {
            JSONNode subNode = new JSONNode( node.getKey(), node.getXpathContext(), text, node.getContext() );
            subNode.setEmbeddedJSONInString( node.isEmbeddedJSONInString() );
            if ( subObject instanceof JSONSQString )
            {
                subNode.setSingleQuote( true );
            }
            if ( jsonNodeList != null )
            {
                jsonNodeList.add( subNode );
            }

            contextMap.put( node.getContext(), subNode );

            calculateCustomAttributeNodeContext( node.getXpathContext() );

        }
        else
        {
            JSONNode subNode = contextMap.get( node.getContext() );

            if ( !subNode.isEmbeddedJSONInString() )
            {
                addTabSpacesToSkeleton();
            }

            subNode.setValue( text );

            char quote = subNode.getQuoteType();

            convertSegment( subNode, quote );
        }
    }

    private void handleOtherJSONTypes( Object subObject, JSONNode node )
    {
        if ( firstScan )
        {
            JSONNode subNode = new JSONNode( node.getKey(), node.getXpathContext(), subObject, node.getContext() );

            contextMap.put( node.getContext(), subNode );

            calculateCustomAttributeNodeContext( node.getXpathContext() );
        }
        else
        {
            boolean isEmbeddedJSON = node.isEmbeddedJSONInString();
            if ( !isEmbeddedJSON )
            {
                addTabSpacesToSkeleton();
            }

            JSONNode subNode = contextMap.get( node.getContext() );
            subNode.setValue( subObject );

            handleSkeleton( subNode.getValueString() + COMMA );
            if ( !isEmbeddedJSON )
            {
                addNewLineToSkeleton();
            }
        }
    }

    // add xpath index for JSONArray, add index context for JSONArry.
    private void setContextToJSONNode( JSONNode node, int index )
    {
        // The xpath start index is 1, the context index starts from 0.
        int xpathIndex = index + 1;
        String xpathContext = constructJSONArrayXpathContext( node, xpathIndex );
        node.setXpathContext( xpathContext );

        String context = constructJSONArrayContext( node, index );
        node.setContext( context );
    }

    private String constructJSONObjectContext( JSONNode node, String key )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( node.getContext() ).append( FORWARD_SLASH ).append( key );
        return sb.toString();
    }

    private String constructJSONObjectXpathContext( JSONNode node, String key )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( node.getXpathContext() ).append( FORWARD_SLASH ).append( key );
        return sb.toString();
    }

    private String constructJSONArrayXpathContext( JSONNode node, int index )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( node.getXpathContext() ).append( OPEN_SQUARE_BRACKET );
        sb.append( index ).append( CLOSE_SQUARE_BRACKET );
        return sb.toString();
    }

    private String constructJSONArrayContext( JSONNode node, int index )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( node.getContext() ).append( FORWARD_SLASH ).append( OPEN_SQUARE_BRACKET );
        sb.append( index ).append( CLOSE_SQUARE_BRACKET );
        return sb.toString();
    }

    /*
     * Numbers, booleans and null.
     */
    private boolean isValidJSONOtherTypes( Object value )
    {
        return value instanceof Integer || value instanceof Double || value instanceof Float || value instanceof Long
                || value instanceof Short || value instanceof Boolean || JSONObject.NULL.equals( value );
    }

    private void handleCDataContext( String text, JSONNode subNode )
    {
        Matcher matcher = CDATA_TAG_PATTERN.matcher( text );

        if ( !matcher.matches() )
        {
            return;
        }

        subNode.setCdataContent( true );

        String prefix = matcher.group( 1 );
        String suffix = matcher.group( 3 );
        subNode.setcDataPrefix( prefix );
        subNode.setcDataSuffix( suffix );

        String newText = matcher.group( 2 );
        subNode.setValue( newText );
    }

    private void addNewLineToSkeleton()
    {
        if ( hasNewline )
        {
            handleSkeleton( EOL );
        }
    }

    private static final Pattern finalCommaInEmbeddedJSONPattern = Pattern.compile( ",\\s*$", Pattern.DOTALL );

    private static final Pattern finalCommaInOrdinaryJSONPattern = Pattern.compile( ",\\s*$", Pattern.DOTALL );

    private static final Integer finalSubstringChunkLength = 8;

    /*
     * Remove the final extra comma near the tail of the skeleton.
     */
    private void removeCommaFromSkeleton( boolean isEmbeddedJSONInString )
    {
        int skeletonLength = skeleton.length();
        if ( skeletonLength == 0 )
        {
            return;
        }

        int finalSubstringLength;
        Pattern finalCommaPattern;
        if ( isEmbeddedJSONInString )
        {
            finalSubstringLength = finalSubstringChunkLength * 2;
            finalCommaPattern = finalCommaInEmbeddedJSONPattern;
        }
        else
        {
            finalSubstringLength = finalSubstringChunkLength;
            finalCommaPattern = finalCommaInOrdinaryJSONPattern;
        }
        // Get a final substring of length of parameter finalSubstringLength.
        int startFinalSubstring = Math.max( 0, skeletonLength - finalSubstringLength );
        String finalSubstring = skeleton.substring( startFinalSubstring, skeletonLength );
        // Set final comma pattern depending on embedded.
        Matcher finalCommaMatcher = finalCommaPattern.matcher( finalSubstring );
        if ( finalCommaMatcher.find() )
        {
            int finalCommaIndexInSubstring = finalCommaMatcher.start();
            int finalCommaIndexInSkeleton = startFinalSubstring + finalCommaIndexInSubstring;
            // Remove the single character comma.
            skeleton.deleteCharAt( finalCommaIndexInSkeleton );
        }
    }

    // start at current level.
    // The key is in the format: "\"key\"" when embedded in a String it will be
    // "\\\"key\\\""

    private void addKeyToSkeleton( String key, boolean isEmbeddedJSONInString )
    {
        if ( StringUtils.isEmpty( key ) )
        {
            return;
        }

        StringBuilder sb = new StringBuilder();

        if ( isEmbeddedJSONInString )
        {
            sb.append( BACK_SLASH );
        }
        sb.append( '"' ).append( key );
        if ( isEmbeddedJSONInString )
        {
            sb.append( BACK_SLASH );
        }

        sb.append( DOUBLE_QUOTE );
        if ( spaceBeforeColon )
        {
            sb.append( SPACE );
        }

        sb.append( COLON );
        if ( spaceAfterColon )
        {
            sb.append( SPACE );
        }

        handleSkeleton( sb.toString() );
    }

    // For empty key.
    private void addEmptyKeyToSkeleton()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( '"' );
        if ( spaceAfterColon )
        {
            sb.append( DOUBLE_QUOTE ).append( COLON ).append( SPACE );
        }
        else
        {
            sb.append( DOUBLE_QUOTE ).append( COLON );
        }
        handleSkeleton( sb.toString() );
    }

    // handle invalid JSON case. like
    // "": "",

    private void addEmptyKeyAndValueToSkeleton( char quote, boolean isEmbeddedJSON )
    {
        if ( !isEmbeddedJSON )
        {
            handleSkeleton( quote + COLON + quote );
            handleSkeleton( quote + COMMA );
            addNewLineToSkeleton();
        }
        else
        {
            handleSkeleton( BACK_SLASH + quote + COLON + BACK_SLASH + quote );
            handleSkeleton( BACK_SLASH + quote + COMMA );
        }
    }

    private void addTabSpacesToSkeleton()
    {
        for ( int i = 0; i < level.toInteger(); i++ )
        {
            if ( numOfSpaces > 0 )
            {
                for ( int j = 0; j < numOfSpaces; j++ )
                {
                    handleSkeleton( SPACE );
                }
            }
            else if ( numOfTabs > 0 )
            {
                for ( int j = 0; j < numOfTabs; j++ )
                {
                    handleSkeleton( TAB );
                }
            }
        }
    }

    private void convertSegment( JSONNode node, char quote )
    {
        boolean isEmbeddedJSON = node.isEmbeddedJSONInString();
        if ( isEmbeddedJSON )
        {
            handleSkeleton( BACK_SLASH );
        }
        handleSkeleton( String.valueOf( quote ) );

        String context = node.getContext();
        String text = (String) node.getValue();

        // 1. If "extractAllPairs" is true, extracts all pairs except that
        // the context matches pattern specified by negative-context or pair
        // values matches pattern specified by negative-value.

        // 2. If "extractAllPairs" is false, the pair is translatable if the
        // context matches pattern specified by positive-context, or
        // the value matches pattern specified by positive-value.
        if ( (extractionRules.isExtractAll() && (!canExtractContext( context ) || !canExtractValue( text )))
                || (!extractionRules.isExtractAll() && !canExtractContext( context ) && !canExtractValue( text ))
                || isContextAttribute( node ) || isMaxlenAttribute( node ) )
        {
            addSkeleton( text, quote );
            if ( isEmbeddedJSON )
            {
                handleSkeleton( BACK_SLASH );
            }
            handleSkeleton( quote + COMMA );
            if ( !isEmbeddedJSON )
            {
                addNewLineToSkeleton();
            }

            return;
        }

        // for empty key and empty value
        if ( StringUtils.isEmpty( node.getKey() ) && StringUtils.isEmpty( text ) )
        {
            addEmptyKeyAndValueToSkeleton( quote, isEmbeddedJSON );
            return;
        }

        boolean isCDataContent = node.isCDataContent();
        if ( isCDataContent )
        {
            handleSkeleton( node.getcDataPrefix() );
        }

        ChunkList list = new ChunkList();
        list.add( new Chunk( text ) );

        list.maxlen = extractMaxlen( node );

        if ( !extractionRules.getCustomAttContext().isEmpty() )
        {
            getContextAttributes( node );
        }

        // First, we break on newline

        if ( extractionRules.isBreakOnNewline() )
        {
            breakOnNewline( list );
        }

        if ( debug )
        {
            LOGGER.debug( "After newlines: " + list );
        }

        // break on HTML tags.
        if ( extractionRules.isParseHTML() )
        {
            breakOnExternalHTMLTags( list );
            parseInternalHTMLTags( list );
        }

        if ( extractionRules.isIcuPluralFormat() )
        {
            parsePluralContent( list );
        }

        breakOnExternalTags( list );
        parseInternalTags( list );

        removeIllegalCharacters( list );

        // Get rid of empty Chunks
        removeEmptyChunks( list );

        // Output translatable text as paragraph unit(s) and skeleton.
        outputParagraphs( list, context, quote );

        if ( isCDataContent )
        {
            handleSkeleton( node.getcDataSuffix() );
        }

        if ( isEmbeddedJSON )
        {
            handleSkeleton( BACK_SLASH );
        }
        handleSkeleton( quote + COMMA );

        contextAttributeMap.clear();
    }

    private int extractMaxlen( JSONNode node )
    {

        MaxlenRule rule = extractionRules.getMaxlenRule();
        if ( rule == null )
        {
            return 0;
        }

        Pattern maxlenPattern = rule.getContext();


        String currentNodeContext = node.getContext();
        List<JSONNode> siblingNodes = node.getSiblingNodes();
        for ( JSONNode subNode : siblingNodes )
        {
            String subNodeContext = subNode.getContext();

            if ( StringUtils.equals( currentNodeContext, subNodeContext ) )
            {
                continue;
            }

            if ( !maxlenPattern.matcher( subNodeContext ).matches() )
            {
                continue;
            }

            try
            {
                return Integer.parseInt( subNode.getValueString() );
            }
            catch ( NumberFormatException ex )
            {
                return 0;
            }
        }

        return 0;
    }

    private void getContextAttributes( JSONNode node )
    {
        List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();
        if ( customAttributeRules.isEmpty() )
        {
            return;
        }

        String currentNodeContext = node.getContext();
        List<JSONNode> siblingNodes = new ArrayList<>( node.getSiblingNodes() );

        JSONNode curr = node;
        int level = 0;
        while ( curr.getParentNode() != null && level < extractionRules.getCustomAttributeParentMaxLevel() )
        {
            curr = curr.getParentNode();

            List<JSONNode> currSiblings = curr.getSiblingNodes();
            siblingNodes.addAll( currSiblings );
            level++;
        }

        for ( CustomAttributeRule customAttributeRule : customAttributeRules )
        {
            String customAttributeName = customAttributeRule.getName();
            Pattern customAttributePattern = customAttributeRule.getContext();

            if ( customAttributeRule.isXpathContext() )
            {
                continue;
            }

            // loop through the top level jsonnode list, find matching jsonnode and its value
            for ( JSONNode subNode : siblingNodes )
            {
                String subNodeValue = subNode.getValueString();
                String subNodeContext = subNode.getContext();

                if ( StringUtils.equals( currentNodeContext, subNodeContext ) )
                {
                    continue;
                }

                if ( !customAttributePattern.matcher( subNodeContext ).matches() )
                {
                    continue;
                }

                updateContextAttributeMap( customAttributeName, subNodeValue );

            }

        }
    }

    private void updateContextAttributeMap( String customAttributeName, String nodeValue )
    {
        if ( !contextAttributeMap.containsKey( customAttributeName ) )
        {
            contextAttributeMap.put( customAttributeName, nodeValue );
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            sb.append( contextAttributeMap.get( customAttributeName ) );
            sb.append( "; " ).append( nodeValue );
            contextAttributeMap.put( customAttributeName, sb.toString() );
        }
    }

    // Uses regular expressions to break the given list on newlines.

    private void breakOnNewline( ChunkList list )
    {
        Object obj = list.get( 0 );
        if ( obj instanceof Chunk )
        {
            Chunk trans = (Chunk) obj;
            String text = trans.toString();

            int pos = 0;
            Matcher matcher = EOL_PATTERN.matcher( text );

            if ( matcher.find( pos ) )
            {
                trans.s = text.substring( 0, matcher.start() );
                list.add( new Skeleton( matcher.group() ) );

                pos = matcher.end();

                while ( matcher.find( pos ) )
                {
                    list.add( new Chunk( text.substring( pos, matcher.start() ) ) );
                    list.add( new Skeleton( matcher.group() ) );

                    pos = matcher.end();
                }

                if ( pos < text.length() )
                {
                    list.add( new Chunk( text.substring( pos ) ) );
                }
            }
        }
    }

    // Use regexs to identify external tags and extract them
    // Use the customized rule.
    private void breakOnExternalTags( ChunkList list )
    {

        if ( extractionRules.getExternalTagPattern() == null )
        {
            return;
        }

        for ( int i = 0; i < list.size(); i++ )
        {
            Object obj = list.get( i );
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();

                int pos = 0;
                Matcher matcher = extractionRules.getExternalTagPattern().matcher( text );

                if ( matcher.find( pos ) )
                { // text after the first tag
                    // as a new chunk.
                    trans.s = text.substring( 0, matcher.start() );
                    list.add( ++i, new Skeleton( matcher.group() ) );

                    pos = matcher.end();

                    while ( matcher.find( pos ) )
                    { // text between tags
                        // as new chunks.
                        list.add( ++i, new Chunk( text.substring( pos, matcher.start() ) ) );
                        list.add( ++i, new Skeleton( matcher.group() ) );

                        pos = matcher.end();
                    }

                    if ( pos < text.length() )
                    { // remaining text as
                      // new chunk.
                        list.add( ++i, new Chunk( text.substring( pos ) ) );
                    }
                }
            }
        }
    }

    // Use regexs to identify HTML tags and extract them.
    private void breakOnExternalHTMLTags( ChunkList list )
    {
        for ( int i = 0; i < list.size(); i++ )
        {
            Object obj = list.get( i );
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();

                int pos = 0;
                Matcher matcher = getHtmlExternalRegexMatcher( text );

                if ( matcher.find( pos ) )
                { // a new chunk after the first tag
                    trans.s = text.substring( 0, matcher.start() );
                    list.add( ++i, new Skeleton( matcher.group() ) );

                    pos = matcher.end();

                    while ( matcher.find( pos ) )
                    { // new chunks between tags.
                        String subText = text.substring( pos, matcher.start() );

                        list.add( ++i, new Chunk( subText ) );
                        list.add( ++i, new Skeleton( matcher.group() ) );

                        pos = matcher.end();
                    }

                    if ( pos < text.length() )
                    { // remaining text as last new chunk.
                        list.add( ++i, new Chunk( text.substring( pos ) ) );
                    }
                }
            }
        }
    }

    private Matcher getHtmlExternalRegexMatcher( String text )
    {
        Matcher matcher;
        if ( !extractionRules.isIcuPluralFormat() )
        {
            if ( extractionRules.isExtractBrAlways() )
            {
                matcher = HTML_EXTERNAL_PATTERN_WITH_BR_BRACKET.matcher( text );
            }
            else
            {
                matcher = HTML_EXTERNAL_PATTERN_WITH_BRACKET.matcher( text );
            }
        }
        else
        {
            if ( extractionRules.isExtractBrAlways() )
            {
                matcher = HTML_EXTERNAL_PATTERN_WITH_BR.matcher( text );
            }
            else
            {
                matcher = HTML_EXTERNAL_PATTERN.matcher( text );
            }
        }
        return matcher;
    }

    private void parseInternalHTMLTags( ChunkList list )
    {
        for ( int i = 0; i < list.size(); i++ )
        {
            Object obj = list.get( i );
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();

                int pos = 0;
                Matcher matcher = HTML_INTERNAL_PATTERN.matcher( text );

                if ( matcher.find( pos ) )
                { // a new chunk after the first tag

                    String tagContent = matcher.group();
                    Map<String, String> attrMap = parseAllHtmlAttributes( tagContent );

                    String tagName = matcher.group( 2 );

                    ChunkList tag = null;
                    if ( extractionRules.definedHtmlTranslatableAttributes()
                            && containsTranslatableAttribute( attrMap ) )
                    {
                        i = parseHtmlTranslatableAttribute( tagContent, tagName, list, i );

                    }
                    else
                    {
                        tag = new ChunkList( tagContent );
                        tag.displayText = null;
                        tag.equivText = null;
                        guessHTMLTagProperties( tag, tagName );
                        list.add( ++i, tag );

                    }

                    pos = matcher.end();
                    trans.s = text.substring( 0, matcher.start() );

                    // new chunks between tags.

                    while ( matcher.find( pos ) )
                    {

                        String nestedTagContent = matcher.group();
                        attrMap = parseAllHtmlAttributes( nestedTagContent );

                        tagName = matcher.group( 2 );

                        if ( extractionRules.definedHtmlTranslatableAttributes()
                                && containsTranslatableAttribute( attrMap ) )
                        {
                            String subText = text.substring( pos, matcher.start() );
                            list.add( ++i, new Chunk( subText ) );
                            i = parseHtmlTranslatableAttribute( nestedTagContent, tagName, list, i );
                        }
                        else
                        {

                            tag = new ChunkList( nestedTagContent );
                            tag.displayText = null;
                            tag.equivText = null;
                            guessHTMLTagProperties( tag, tagName );

                            String subText = text.substring( pos, matcher.start() );
                            list.add( ++i, new Chunk( subText ) );
                            list.add( ++i, tag );
                        }

                        pos = matcher.end();
                    }

                    if ( pos < text.length() )
                    {
                        list.add( ++i, new Chunk( text.substring( pos ) ) ); // remaining
                    }
                }
            }
        }
    }

    private Map<String, String> parseAllHtmlAttributes( String openTagContent )
    {

        Map<String, String> attrMap = new LinkedHashMap<String, String>();

        Matcher matcher = HTML_ATTR_PATTERN.matcher( openTagContent );

        int pos = 0;

        while ( matcher.find( pos ) )
        {

            String attrName = matcher.group( 1 ).toLowerCase();
            String attrVal = matcher.group( 2 );
            attrMap.put( attrName, attrVal );
            pos = matcher.end();
        }
        return attrMap;
    }

    private int parseHtmlTranslatableAttribute( String openTagContent, String tagName, ChunkList list, int i )
    {
        int pos = 0;
        Matcher matcher = HTML_ATTR_PATTERN.matcher( openTagContent );

        StringBuffer sb = new StringBuffer();

        while ( matcher.find( pos ) )
        {

            if ( matcher.start() > pos )
            {
                String subText = openTagContent.substring( pos, matcher.start() );
                sb.append( subText );
            }

            String attrName = matcher.group( 1 ).toLowerCase();
            String attrVal = matcher.group( 2 );
            if ( !extractionRules.isTranslatableHtmlAttribute( attrName ) )
            {
                sb.append( SPACE ).append( attrName ).append( "=\"" );
                sb.append( attrVal ).append( '"' );
            }
            else
            {

                // <input class="form-control" placeholder="Form control">
                // ==>
                // <input class="form-control" placeholder="
                sb.append( SPACE ).append( attrName ).append( "=\"" );
                ChunkList tag = new ChunkList( sb.toString() );
                tag.type = tagName;
                tag.isSubParagraph = true;
                list.add( ++i, tag );

                // text placeholder you want to translate.
                Chunk chunk = new Chunk( attrVal );
                chunk.isSubPargraph = true;
                list.add( ++i, chunk );
                // " >
                sb.setLength( 0 );
                sb.append( DOUBLE_QUOTE );
            }
            pos = matcher.end();
        }

        if ( pos < openTagContent.length() )
        {
            String subText = openTagContent.substring( pos );
            sb.append( subText );
            ChunkList tag = new ChunkList( sb.toString() );
            list.add( ++i, tag ); // remaining
        }

        return i;
    }

    // check the attribute name which can be translated exists the attrMap which
    // contains html attributes.
    private boolean containsTranslatableAttribute( Map<String, String> attrMap )
    {
        for ( String attr : extractionRules.getHtmlTranslatableAttributes() )
        {
            if ( attrMap.containsKey( attr.toLowerCase() ) )
            {
                return true;
            }
        }

        return false;
    }

    private void parsePluralContent( ChunkList list )
    {
        ChunkList newList = new ChunkList();

        int n = list.size();
        for ( int i = 0; i < n; i++ )
        {
            Object obj = list.get( i );

            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();
                List<Object> contentList = pluralHandler.parsePluralText( text );

                convertPluralObjectToChunkList( contentList, newList );
            }
            else
            {
                newList.add( obj );
            }
        }

        list.clear();
        list.addAll( newList );
    }

    // Use regexs to identify internal tags and extract them

    private void parseInternalTags( ChunkList list )
    {
        if ( extractionRules.getInternalTagPattern() == null )
        {
            return;
        }

        ChunkList newList = new ChunkList();

        int n = list.size();
        for ( int i = 0; i < n; i++ )
        {
            Object obj = list.get( i );

            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();

                int pos = 0;
                Matcher matcher = extractionRules.getInternalTagPattern().matcher( text );

                if ( matcher.find( pos ) )
                { // text before the first tag
                    // goes in a new chunk.

                    ChunkList tag = new ChunkList( matcher.group() );
                    tag.displayText = null;
                    tag.equivText = null;
                    tag.isSubParagraph = trans.isSubPargraph();

                    guessTagProperties( tag, matcher.group() );

                    trans.s = text.substring( 0, matcher.start() );
                    newList.add( trans );
                    newList.add( tag ); // first tag

                    pos = matcher.end();

                    while ( matcher.find( pos ) )
                    { // text between tags
                        // as new chunks.
                        tag = new ChunkList( matcher.group() );
                        tag.displayText = null;
                        tag.equivText = null;
                        tag.isSubParagraph = trans.isSubPargraph();

                        guessTagProperties( tag, matcher.group() );

                        newList.add( new Chunk( text.substring( pos, matcher.start() ) ) );
                        newList.add( tag );

                        pos = matcher.end();
                    }

                    if ( pos < text.length() )
                    {
                        newList.add( new Chunk( text.substring( pos ) ) ); // remaining
                                                                           // text
                                                                           // as
                                                                           // new
                                                                           // chunk
                    }
                }
                else
                {
                    newList.add( obj );
                }
            }
            else
            {
                newList.add( obj );
            }
        }

        list.clear();
        list.addAll( newList );
    }

    /**
     * Removes illegal characters (e.g. 0x0000) from a list.
     * <p>
     * Turn the illegal characters into ChunkList tags.
     *
     * @param list
     *            List of Chunks and Skeletons.
     */
    private void removeIllegalCharacters( ChunkList list )
    {
        for ( int i = 0; i < list.size(); i++ )
        {
            Object obj = list.get( i );
            if ( obj instanceof Chunk )
            {
                Chunk trans = (Chunk) obj;
                String text = trans.toString();

                int pos = 0;
                Matcher matcher = ILLEGAL_CHARS_PATTERN.matcher( text );

                if ( matcher.find( pos ) )
                { // text before the first char
                    // goes in a new chunk.

                    ChunkList tag = new ChunkList( escapeInvalidChars( matcher.group() ) );
                    tag.type = CONTROL;
                    tag.displayText = CONTROL_CHARACTER;
                    tag.equivText = SPACE;

                    trans.s = text.substring( 0, matcher.start() );
                    list.add( ++i, tag ); // first char in a tag

                    pos = matcher.end();

                    while ( matcher.find( pos ) )
                    { // text between tags
                        // as new chunks.
                        tag = new ChunkList( escapeInvalidChars( matcher.group() ) );
                        tag.type = CONTROL;
                        tag.displayText = CONTROL_CHARACTER;
                        tag.equivText = SPACE;

                        list.add( ++i, new Chunk( text.substring( pos, matcher.start() ) ) );
                        list.add( ++i, tag );

                        pos = matcher.end();
                    }

                    if ( pos < text.length() )
                    {
                        list.add( ++i, new Chunk( text.substring( pos ) ) ); // remaining
                                                                             // text
                                                                             // as
                                                                             // new
                                                                             // chunk
                    }
                }
            }
        }
    }

    /**
     * Removes empty chunks from a list.
     *
     * @param list
     *            List of Chunks and Skeletons.
     */
    private void removeEmptyChunks( ChunkList list )
    {
        for ( int i = list.size() - 1; i >= 0; i-- )
        {
            Object obj = list.get( i );
            if ( obj instanceof Skeleton )
            {
                Skeleton skel = (Skeleton) obj;
                if ( StringUtils.isEmpty( skel.toString() ) )
                {
                    list.remove( obj );
                }
            }
            else if ( obj instanceof Chunk )
            {
                Chunk chunk = (Chunk) obj;
                if ( StringUtils.isEmpty( chunk.toString() ) )
                {
                    list.remove( obj );
                }
            }
        }
    }

    /**
     * Outputs paragraphs to the XLIFF file.
     *
     * @param list
     *            List of Chunks and Skeletons.
     */
    private void outputParagraphs( ChunkList list, String context, char quote )
    {
        if ( debug )
        {
            LOGGER.debug( "\nOutputting " + list );
        }

        ChunkList skelBefore = new ChunkList();
        ChunkList skelAfter = new ChunkList();

        list = extractSurroundingSkeleton( list, skelBefore, skelAfter );

        if ( debug )
        {
            LOGGER.debug( "skelBefore=" + skelBefore );
            LOGGER.debug( " skelAfter=" + skelAfter );
            LOGGER.debug( "  list new=" + list );
        }

        // Output skeletal tags before the first paragraph.

        int i;

        int max = skelBefore.size();
        for ( i = 0; i < max; i++ )
        {
            Object obj = skelBefore.get( i );

            if ( obj instanceof Skeleton )
            {
                addSkeleton( obj.toString(), quote );
            }
            else if ( obj instanceof ChunkList )
            {
                LOGGER.error( "Subtext in skeletal tag not handled." );
            }
        }

        boolean inPara = false;
        boolean extract = false;

        ChunkList temp = new ChunkList();
        temp.maxlen = list.maxlen;

        // Determine extractable paragraphs.
        // Use extractionSupport to decide whether the paragraph can be
        // translated.

        max = list.size();
        for ( i = 0; i < max; i++ )
        {
            Object obj = list.get( i );

            if ( obj instanceof Skeleton )
            {
                flushTranslatable( temp, context, quote );
                addSkeleton( obj.toString(), quote );

                inPara = false;
                extract = false;
            }
            else if ( obj instanceof Chunk )
            {
                // Make the decision when we first encounter a translatable.
                if ( !inPara )
                {
                    String paraText = getParagraphText( list, i );
                    extract = extractionSupport.isExtractable( paraText );
                    inPara = true;
                }

                if ( !extract )
                {
                    flushTranslatable( temp, context, quote );
                    addSkeleton( obj.toString(), quote );
                }
                else
                {
                    temp.add( obj );
                }
            }
            else if ( obj instanceof ChunkList )
            {
                ChunkList tag = (ChunkList) obj;

                if ( !inPara )
                {
                    String paraText = getParagraphText( list, i );
                    extract = extractionSupport.isExtractable( paraText );
                    inPara = true;
                }

                if ( !extract )
                { // Output original text as skeleton if not translatable.
                    flushTranslatable( temp, context, quote );
                    int maxj = tag.size();
                    for ( int j = 0; j < maxj; j++ )
                    {
                        Object tagObj = tag.get( j );
                        if ( tagObj instanceof Chunk )
                        {
                            String tagText = tagObj.toString();
                            addSkeleton( tagText, quote );
                        }
                        else if ( tagObj instanceof ChunkList )
                        {
                            LOGGER.error( "Subtext in skeletal tag not handled." );
                        }
                    }
                }
                else
                {
                    temp.add( tag );
                }
            }
            else
            {
                throw new RuntimeException( "Unexpected object in list: " + obj );
            }
        }

        flushTranslatable( temp, context, quote );

        // Output skeletal tags after the last paragraph.

        max = skelAfter.size();
        for ( i = 0; i < max; i++ )
        {
            Object obj = skelAfter.get( i );

            if ( obj instanceof Skeleton )
            {
                addSkeleton( obj.toString(), quote );
            }
            else if ( obj instanceof ChunkList )
            {
                LOGGER.error( "Subtext in skeletal tag not handled." );
            }
        }
    }

    // Extract the skeleton tags before the first paragraph and after
    // the last paragraph. Put them into the skelBefore and skelAfter lists
    // respectively.
    // The trimmed list is returned.

    private ChunkList extractSurroundingSkeleton( ChunkList list, ChunkList skelBefore, ChunkList skelAfter )
    {
        if ( list.isEmpty() )
        {
            return list;
        }

        int start = 0;
        int end = list.size() - 1;

        Object obj = list.get( start );
        while ( obj instanceof Skeleton && start < end )
        {
            skelBefore.add( obj );
            obj = list.get( ++start );
        }

        obj = list.get( end );
        Stack<Object> stack = new Stack<Object>();
        while ( obj instanceof Skeleton && end > start )
        {
            stack.push( obj );
            obj = list.get( --end );
        }

        while ( !stack.isEmpty() )
        {
            skelAfter.add( stack.pop() );
        }

        list.subList( end + 1, list.size() ).clear();
        list.subList( 0, start ).clear();

        return list;
    }

    // Extracts the string contained in the paragraph starting at the
    // i index in the list. Only takes the first paragraph.

    private String getParagraphText( ChunkList list, int i )
    {
        StringBuffer result = new StringBuffer();

        while ( i < list.size() )
        {
            Object obj = list.get( i++ );
            if ( obj instanceof Chunk )
            {
                result.append( obj.toString() );
            }
            else if ( obj instanceof ChunkList )
            {
                // Do nothing
            }
            else if ( obj instanceof Skeleton )
            {
                break;
            }
        }

        return result.toString();
    }

    // Sets the placeable properties of an internal tag matching the inline
    // break pattern.

    private void guessTagProperties( ChunkList tag, String text )
    {
        if ( INLINE_BREAK_PATTERN.matcher( text ).matches() )
        {
            tag.equivText = SPACE;
            if ( extractionRules.isDecodedControlCharacter() )
            {
                tag.type = "lb";
            }
            else
            {
                tag.type = "x-unknown";
            }
            tag.displayText = "";
        }
    }

    private void guessHTMLTagProperties( ChunkList tag, String tagName )
    {
        if ( "a".equalsIgnoreCase( tagName ) )
        {
            tag.type = "link";
        }
        else if ( "b".equalsIgnoreCase( tagName ) || "strong".equalsIgnoreCase( tagName ) )
        {
            tag.type = "bold";
        }
        else if ( "i".equalsIgnoreCase( tagName ) || "em".equalsIgnoreCase( tagName ) )
        {
            tag.type = "italic";
        }
        else if ( "u".equalsIgnoreCase( tagName ) )
        {
            tag.type = "underlined";
        }
        else if ( "br".equalsIgnoreCase( tagName ) )
        {
            tag.type = "lb";
        }
        else
        {
            tag.type = "x-unknown";
        }
    }

    /**
     * Flushes a temporary paragraph to the XLIFF file and adds its id to the skeleton.
     *
     * @param content
     *            List of translatable and non-translatable objects.
     */
    private void flushTranslatable( ChunkList content, String context, char quote )
    {
        if ( content.isEmpty() )
        {
            return;
        }

        XliffParagraph para;
        String paraId;

        int tagIndex = 0;
        XliffTranslatableContentBuilder segBuilder = new XliffTranslatableContentBuilder(
                TranslatableContentBuilder.TranslatableContentType.SEGMENT );

        int max = content.size();
        for ( int i = 0; i < max; i++ )
        {
            Object obj = content.get( i );

            if ( obj instanceof Chunk )
            {
                segBuilder.addText( obj.toString() );
            }
            else if ( obj instanceof ChunkList )
            {
                ChunkList tag = (ChunkList) obj;

                if ( tag.isSubParagraph )
                {

                    i++;
                    // standalone paragraph
                    XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
                            TranslatableContentBuilder.TranslatableContentType.SEGMENT );

                    for ( ; i < max; i++ )
                    {
                        obj = content.get( i );
                        if ( obj instanceof Chunk )
                        {
                            builder.addText( obj.toString() );
                        }
                        else if ( obj instanceof ChunkList )
                        {
                            ChunkList subTagChunkList = (ChunkList) obj;
                            if ( !subTagChunkList.isSubParagraph )
                            {
                                i--;
                                // move i to the left hand side translatable
                                // text.
                                break;
                            }

                            // <input class="form-control" placeholder=
                            String tagContent = subTagChunkList.get( 0 ).toString();
                            String tagName = "";

                            TypedPlaceable subTag = new TypedPlaceable( PlaceableClosingType.STANDALONE, tagContent,
                                    mapHtmlTagType( PlaceableTagName.PH, tagName ),
                                    String.valueOf( tagIndex++ ) );
                            subTag.setEquivText( subTagChunkList.equivText );
                            subTag.setDisplayText( tagContent );

                            builder.addPlaceable( subTag );
                        }
                    }

                    XliffParagraph subParagraph = this.builder.addParagraph( builder.getTranslatableContent() );
                    String subParagraphId = subParagraph.getId();

                    PlaceableContentBuilder placeableContentBuilder = new XliffPlaceableContentBuilder();

                    // <input class="form-control" placeholder=
                    placeableContentBuilder.addText( tag.get( 0 ).toString() );

                    String tagType = tag.type;

                    placeableContentBuilder.addSubElement( subParagraphId, JSON_DATATYPE, HTML_DATATYPE );

                    // Text placeholder "
                    i++;
                    tag = (ChunkList) content.get( i );
                    placeableContentBuilder.addText( tag.get( 0 ).toString() );

                    TypedPlaceable placeable = new TypedPlaceable( PlaceableClosingType.STANDALONE,
                            placeableContentBuilder.getPlaceableContent(),
                            mapHtmlTagType( PlaceableTagName.PH, tagType ),
                            String.valueOf( tagIndex++ ) );
                    segBuilder.addPlaceable( placeable );

                    continue;
                }

                XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();

                String text = tag.get( 0 ).toString();
                tagBuilder.addText( text );
                TypedPlaceable placeable = new TypedPlaceable( PlaceableClosingType.STANDALONE,
                        tagBuilder.getPlaceableContent(), mapXliffTagType( PlaceableTagName.PH, tag.type ),
                        String.valueOf( tagIndex++ ) );
                placeable.setEquivText( tag.equivText );
                placeable.setDisplayText( StringUtils.defaultIfEmpty( tag.displayText, null ) );

                segBuilder.addPlaceable( placeable );
            }
            else
            {
                throw new RuntimeException( "Unexpected object in para list." );
            }
        }

        // Add the context notes and the default attributes.
        Map<String, String> attributes = new LinkedHashMap<>();
        context = removeTrailingPound( context );
        if ( extractionRules.isNormalizeContextPaths() )
        {
            context = removeArrayIndex( context );
        }
        attributes.put( JSON_CONTEXT, context );

        if ( !contextAttributeMap.isEmpty() )
        {
            for ( String key : contextAttributeMap.keySet() )
            {
                String value = contextAttributeMap.get( key );
                attributes.put( key, value );
            }
        }

        para = builder.addParagraph( segBuilder.getTranslatableContent() );
        para.addUserAttributes( attributes );

        paraId = para.getId();

        if ( content.maxlen > 0 )
        {
            para.setMaxlen( content.maxlen );
        }

        if ( quote == SINGLE_QUOTE.charAt( 0 ) )
        {
            para.setExtype( SINGLEQUOTETYPE );
        }

        // -----------------------------------------------------------
        // Grab paragraph id and output skeleton.
        // -----------------------------------------------------------

        skeleton.append( "\uFDD0" );
        skeleton.append( paraId );
        skeleton.append( "\uFDD1" );

        // Clear the content buffer.
        content.clear();
    }

    // Escape the input str if it contains any characters that are illegal
    // under XML 1.0

    private String escapeInvalidChars( String str )
    {
        StringBuffer result = new StringBuffer();
        int max = str.length();
        for ( int i = 0; i < max; i++ )
        {
            char ch = str.charAt( i );
            switch ( ch )
            {
                case 0x0000:
                    result.append( "\\u0000" );
                    break;
                case 0x0001:
                    result.append( "\\u0001" );
                    break;
                case 0x0002:
                    result.append( "\\u0002" );
                    break;
                case 0x0003:
                    result.append( "\\u0003" );
                    break;
                case 0x0004:
                    result.append( "\\u0004" );
                    break;
                case 0x0005:
                    result.append( "\\u0005" );
                    break;
                case 0x0006:
                    result.append( "\\u0006" );
                    break;
                case 0x0007:
                    result.append( "\\u0007" );
                    break;
                case 0x0008:
                    result.append( "\\b" );
                    break;
                case 0x000B:
                    result.append( "\\u000B" );
                    break;
                case 0x000C:
                    result.append( "\\f" );
                    break;
                case 0x000E:
                    result.append( "\\u000E" );
                    break;
                case 0x000F:
                    result.append( "\\u000F" );
                    break;
                case 0x0010:
                    result.append( "\\u0010" );
                    break;
                case 0x0011:
                    result.append( "\\u0011" );
                    break;
                case 0x0012:
                    result.append( "\\u0012" );
                    break;
                case 0x0013:
                    result.append( "\\u0013" );
                    break;
                case 0x0014:
                    result.append( "\\u0014" );
                    break;
                case 0x0015:
                    result.append( "\\u0015" );
                    break;
                case 0x0016:
                    result.append( "\\u0016" );
                    break;
                case 0x0017:
                    result.append( "\\u0017" );
                    break;
                case 0x0018:
                    result.append( "\\u0018" );
                    break;
                case 0x0019:
                    result.append( "\\u0019" );
                    break;
                case 0x001A:
                    result.append( "\\u001A" );
                    break;
                case 0x001B:
                    result.append( "\\u001B" );
                    break;
                case 0x001C:
                    result.append( "\\u001C" );
                    break;
                case 0x001D:
                    result.append( "\\u001D" );
                    break;
                case 0x001E:
                    result.append( "\\u001E" );
                    break;
                case 0x001F:
                    result.append( "\\u001F" );
                    break;
                default:
                    result.append( ch );
            }
        }
        return result.toString();
    }

    // Maps the type attribute from the JSON file to XLIFF.

    private static final PlaceableTypeHolder mapXliffTagType( PlaceableTagName tagName, String type )
    {
        // The value of any attribute is protected by a delimiter which may
        // be a single quote or a double quote (apostrophe or quotation
        // mark);
        // however this delimiter cannot be used to protect single quotes,
        // double quotes or lesser/greater signs appearing in the value;
        // such signs must be converted to entities in the attribute value.

        type = XmlUtils.encodeXmlEntities( type );

        return PlaceableTypeHolder
                .createInstance( DefaultPlaceableTypes.normalizeTypeForTagType( tagName, type ) );
    }

    private PlaceableTypeHolder mapHtmlTagType( PlaceableTagName tagName, String type )
    {
        if ( StringUtils.isEmpty( type ) )
        {
            type = "unknown";
        }

        type = StringUtils.lowerCase( type, java.util.Locale.ROOT );

        switch ( type )
        {
            case "a":
                type = "link";
                break;
            case "em":
            case "i":
                type = "italic";
                break;
            case "strong":
            case "b":
                type = "bold";
                break;
            case "br":
                type = "lb";
                break;
            case "u":
                type = "underlined";
                break;
            case "sub":
                type = "x-sub";
                break;
            case "sup":
                type = "x-sup";
                break;
            case "strike":
                type = "x-strike-through";
                break;
            default:
                type = DefaultPlaceableTypes.normalizeType( type );
                break;
        }

        return PlaceableTypeHolder
                .createInstance( DefaultPlaceableTypes.normalizeTypeForTagType( tagName, type ) );
    }

    // Appends the skeleton to the buffer.

    private void addSkeleton( String text, char quote )
    {
        text = StringWriterHelper.writeString( text );

        if ( escapedSolidus )
        {
            text = removeAdditionalSolidus( text );
        }

        text = StringWriterHelper.dontEncodeJSONString( text, quote );

        skeleton.append( text );
    }

    // context based rule decide whether context is translatable.

    private boolean canExtractContext( String context )
    {
        if ( extractionRules.isExtractAll() )
        {
            List<Pattern> negativeContexts = extractionRules.getNegativeContexts();
            if ( CollectionUtils.isNotEmpty( negativeContexts ) )
            {
                for ( int i = 0, max = negativeContexts.size(); i < max; i++ )
                {
                    Pattern contextPattern = negativeContexts.get( i );
                    if ( contextPattern.matcher( context ).matches() )
                    {
                        return false;
                    }
                }
            }

            return true;
        }
        else
        {
            if ( DirectiveParserUtils.shouldParseDirectives( config )
                    && DirectiveParserUtils.isDirectivePath( context ) )
            {
                return false;
            }

            List<Pattern> positiveContexts = extractionRules.getPositiveContexts();
            if ( CollectionUtils.isNotEmpty( positiveContexts ) )
            {
                for ( int i = 0, max = positiveContexts.size(); i < max; i++ )
                {
                    Pattern contextPattern = positiveContexts.get( i );
                    if ( contextPattern.matcher( context ).matches() )
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    // value based rule decide whether value is translatable.

    private boolean canExtractValue( String value )
    {
        if ( extractionRules.isExtractAll() )
        {
            List<Pattern> negativeValues = extractionRules.getNegativeValues();
            if ( CollectionUtils.isNotEmpty( negativeValues ) )
            {
                for ( int i = 0, max = negativeValues.size(); i < max; i++ )
                {
                    Pattern valuePattern = negativeValues.get( i );
                    if ( valuePattern.matcher( value ).matches() )
                    {
                        return false;
                    }
                }
            }

            return true;
        }
        else
        {
            List<Pattern> positiveValues = extractionRules.getPositiveValues();
            if ( CollectionUtils.isNotEmpty( positiveValues ) )
            {
                for ( int i = 0, max = positiveValues.size(); i < max; i++ )
                {
                    Pattern valuePattern = positiveValues.get( i );
                    if ( valuePattern.matcher( value ).matches() )
                    {
                        return true;
                    }
                }
            }

            return false;
        }

    }

    private void calculateCustomAttributeNodeContext( String xpathContext )
    {
        List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();

        for ( CustomAttributeRule customAttributeRule : customAttributeRules )
        {
            if ( !customAttributeRule.isXpathContext() )
            {
                continue;
            }

            String customAttributeContext = customAttributeRule.getContextAsString();
            xpathContext = xpathContext.replaceAll( "\\[[0-9]+\\]", "" );

            // ../ have parent depth and // select all elements to any depth.
            int upLevel = 0;
            boolean selectAll = false;
            int max = customAttributeContext.length();
            for ( int i = 0; i < max; i++ )
            {
                // check index to avoid out of bound exception.
                if ( i == max - 1 )
                {
                    break;
                }

                char ch = customAttributeContext.charAt( i );

                if ( ch == DOT.charAt( 0 ) && i < max )
                {
                    char nextChar = customAttributeContext.charAt( i + 1 );
                    if ( nextChar == DOT.charAt( 0 ) )
                    {
                        upLevel++;
                        i++;
                    }
                }
                else if ( ch == FORWARD_SLASH.charAt( 0 ) && i < max )
                {
                    char nextChar = customAttributeContext.charAt( i + 1 );
                    if ( nextChar == FORWARD_SLASH.charAt( 0 ) )
                    {
                        selectAll = true;
                        break;
                    }
                }
            }

            // extract the key of the node
            StringBuilder nodeKey = new StringBuilder();
            for ( int i = customAttributeContext.length() - 1; i >= 0; i-- )
            {
                char ch = customAttributeContext.charAt( i );
                if ( ch == FORWARD_SLASH.charAt( 0 ) )
                {
                    break;
                }
                nodeKey.insert( 0, ch );
            }

            StringBuilder sb = new StringBuilder();
            String[] subXpathContext = xpathContext.split( FORWARD_SLASH );
            if ( upLevel < subXpathContext.length - 2 )
            {
                int maxj = subXpathContext.length - upLevel;
                for ( int j = 0; j < maxj; j++ )
                {
                    sb.append( subXpathContext[j] );
                    sb.append( FORWARD_SLASH );
                }

                if ( selectAll )
                {
                    sb.append( DOT ).append( STAR );
                }
                sb.append( nodeKey.toString() );

                String newContext = sb.substring( 1 );
                Pattern pattern = Pattern.compile( newContext, Pattern.DOTALL );
                if ( !contextSet.contains( pattern ) )
                {
                    contextSet.add( pattern );
                }
            }
        }
    }

    private boolean isMaxlenAttribute( JSONNode node )
    {
        MaxlenRule rule = extractionRules.getMaxlenRule();
        if ( rule == null )
        {
            return false;
        }

        String nodeContext = node.getContext();

        Pattern pattern = rule.getContext();
        if ( pattern.matcher( nodeContext ).matches() )
        {
            return true;
        }

        return false;
    }

    private boolean isContextAttribute( JSONNode node )
    {

        List<CustomAttributeRule> customAttributeRules = extractionRules.getCustomAttContext();

        String nodeContext = node.getContext();

        for ( CustomAttributeRule customAttributeRule : customAttributeRules )
        {

            if ( customAttributeRule.isXpathContext() )
            {
                continue;
            }

            Pattern customAttributePattern = customAttributeRule.getContext();
            if ( customAttributePattern.matcher( nodeContext ).matches() )
            {
                return true;
            }

        }

        for ( Pattern pattern : contextSet )
        {

            for ( CustomAttributeRule customAttributeRule : customAttributeRules )
            {

                if ( !customAttributeRule.isXpathContext() )
                {
                    continue;
                }

                if ( pattern.matcher( nodeContext ).matches() )
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void handleEmbeddedJSONObjectSkeletonPrefix( int i, boolean isEmbeddedJSON )
    {
        if ( firstScan || !isEmbeddedJSON )
        {
            return;
        }

        if ( i == 0 )
        {
            handleSkeleton( OPEN_CURLY_BRACKET );
        }
        else
        {
            handleSkeleton( COMMA );
            handleSkeleton( OPEN_CURLY_BRACKET );
        }
    }

    private void handleEmbeddedJSONArraySkeletonPrefix( int i, boolean isEmbeddedJSON )
    {
        if ( firstScan || !isEmbeddedJSON )
        {
            return;
        }

        if ( i == 0 )
        {
            handleSkeleton( OPEN_SQUARE_BRACKET );
        }
        else
        {
            handleSkeleton( COMMA );
            handleSkeleton( OPEN_SQUARE_BRACKET );
        }
    }

    private void handleEmbeddedJSONArraySkeletonSuffix( int i, boolean isEmbeddedJSON )
    {
        if ( firstScan || isEmbeddedJSON || skeletonEndsWithNewline() )
        {
            return;
        }

        addNewLineToSkeleton();
    }

    private String removeTrailingPound( String s )
    {
        return s.replaceAll( "#[0-9]+$", "" );
    }

    private String removeArrayIndex( final String context )
    {
        if ( context == null )
        {
            return "";
        }

        return context.replaceAll( "\\[[0-9]+\\]", "[]" );

    }

    private String removeAdditionalSolidus( String s )
    {
        if ( s == null )
        {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        int max = s.length();
        for ( int i = 0; i < max; i++ )
        {
            char ch = s.charAt( i );

            if ( ch == BACK_SLASH.charAt( 0 ) && (i + 1) < max && s.charAt( i + 1 ) == BACK_SLASH.charAt( 0 ) )
            {
                sb.append( ch );
                i++;
            }
            else
            {
                sb.append( ch );
            }
        }

        return sb.toString();
    }

    // e.g., "newest": "修改\"Org Taxonomy\""
    private String removeEscapedChar( String s, char quote )
    {
        StringBuffer sb = new StringBuffer();
        int max = s.length();
        for ( int i = 0; i < max; i++ )
        {
            char ch = s.charAt( i );

            // drop the backslash escaping the quote.
            if ( s.charAt( i ) == quote && i > 0 && s.charAt( i - 1 ) == BACK_SLASH.charAt( 0 ) )
            {
                sb.setLength( sb.length() - 1 );
            }

            sb.append( ch );
        }

        return sb.toString();
    }

    private String escapedCharacter( String value )
    {
        StringBuffer sb = new StringBuffer();

        for ( char c : value.toCharArray() )
        {
            if ( c == '\r' )
            {
                sb.append( "\\r" );
            }
            else if ( c == '\t' )
            {
                sb.append( "\\t" );
            }
            else if ( c == '\n' )
            {
                sb.append( "\\n" );
            }
            else
            {
                sb.append( c );
            }
        }

        return sb.toString();
    }

    private boolean skeletonEndsWithNewline()
    {
        if ( EOL.length() == 2 )
        {
            return skeletonEndsWithCRLF();
        }
        else
        {
            return skeletonEndsWithChar( '\n' );
        }
    }

    private boolean skeletonEndsWithCRLF()
    {
        int n = skeleton.length();
        return n > 2 && skeleton.charAt( n - 2 ) == '\r' && skeleton.charAt( n - 1 ) == '\n';
    }

    private boolean skeletonEndsWithChar( char ch )
    {
        return skeleton.length() > 1 && skeleton.charAt( skeleton.length() - 1 ) == ch;
    }

    // put the comments at the skeleton file..
    private void addCommentsToSkeleton( String text )
    {
        String[] comments = text.split( EOL );

        for ( int i = 0, max = comments.length; i < max; i++ )
        {
            String comment = comments[i];

            if ( i > 0 )
            {
                addTabSpacesToSkeleton();
            }
            handleSkeleton( comment.trim() + EOL );
        }

        addTabSpacesToSkeleton();
    }

    private void convertPluralObjectToChunkList( List<Object> contentList, ChunkList newList )
    {
        for ( Object obj : contentList )
        {
            if ( obj instanceof SelectStatement )
            {
                SelectStatement stmt = (SelectStatement) obj;
                String tagContent = stmt.getStatement();
                ChunkList chunkList = new ChunkList( tagContent );
                chunkList.type = DefaultPlaceableTypes.normalizeType( PLURAL );
                newList.add( chunkList );
            }
            else if ( obj instanceof Variable )
            {
                Variable variable = (Variable) obj;
                String tagContent = variable.getText();
                ChunkList chunkList = new ChunkList( tagContent );
                chunkList.type = DefaultPlaceableTypes.normalizeType( PLURAL );
                newList.add( chunkList );
            }
            else if ( obj instanceof Text )
            {
                Text text = (Text) obj;
                newList.add( new Chunk( text.getText() ) );
            }
            else if ( obj instanceof SelectOption )
            {
                SelectOption selectOption = (SelectOption) obj;
                String content = selectOption.getContent();
                newList.add( new Chunk( content ) );
            }
        }
    }

    public void handleSkeleton( String text )
    {
        skeleton.append( text );
    }

    public void setDebug( boolean debug )
    {
        this.debug = debug;
    }

    /**
     * Sets the notification listener. Currently, not being used.
     */
    public void setListener( XliffNotificationListener listener )
    {
        this.listener = listener;
    }

    public void setSourceLocale( Locale locale )
    {
        this.sourceLocale = locale;
    }

    public void setTargetLocale( Locale target )
    {
        this.targetLocale = target;
    }

    public void setParagraphsPerPage( int paraPerPage )
    {
        paragraphsPerPage = paraPerPage;
    }
}
