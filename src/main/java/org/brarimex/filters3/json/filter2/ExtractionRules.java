/*
 * Holds the JSON extraction settings as plain fields, filled from a Commons Configuration by
 * setConfiguration and exposed through getters. Context and value regexes are compiled with
 * DOTALL. Custom-attribute paths and names are paired by their key suffix. Populate rules are
 * built only when their flags are on. Values are copied when setConfiguration runs, so keys
 * written afterwards, such as those DirectiveParserUtils sets, take effect only on a later call.
 */
package org.brarimex.filters3.json.filter2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

public class ExtractionRules {

    // Configuration variables - extraction rules
    public static final String CONFIG_EXTRACTION_MODE = "filters.json.extractionMode";
    /**
     * Key prefix for positive context regexes. DirectiveParserUtils also writes numbered keys
     * under it from globallink/translate_paths.
     */
    public static final String CONFIG_POSITIVE_CONTEXT_PATTERN = "filters.json.doExtractContext";
    public static final String CONFIG_NEGATIVE_CONTEXT_PATTERN = "filters.json.dontExtractContext";
    public static final String CONFIG_POSITIVE_VALUE_PATTERN = "filters.json.doExtractValue";
    public static final String CONFIG_NEGATIVE_VALUE_PATTERN = "filters.json.dontExtractValue";
    public static final String CONFIG_MAXLEN_PATTERN = "filters.json.maxlenPath";
    public static final String CONFIG_CUSTOM_ATTR_PATH_PATTERN = "filters.json.customAttrPath";
    public static final String CONFIG_CUSTOM_ATTR_NAME_PATTERN = "filters.json.customAttrName";
    public static final String CONFIG_CUSTOM_ATTR_PARENT_MAX_LEVEL = "filters.json.customAttr.parent.max.level";
    public static final String CONFIG_PARSE_HTML = "filters.json.parseHTML";
    public static final String CONFIG_HTML_TRANSLATBLE_ATTRIBUTES = "filters.json.html.translatable.attributes";
    public static final String CONFIG_EXTRACT_BR_ALWAYS = "filters.json.extractBrAlways";
    public static final String CONFIG_BREAK_ON_NEWLINE = "filters.json.breakOnNewline";
    public static final String CONFIG_INLINE_TAG_REGEX = "filters.json.inline-tag-regex";
    public static final String CONFIG_EXTERNAL_TAG_REGEX = "filters.json.external-tag-regex";
    public static final String CONFIG_ENCODE_UNICODE = "filters.json.encode.unicode";
    public static final String CONFIG_POPULATE_SOURCE_TO_TARGET = "filters.json.populateSourceToTarget";

    public static final String CONFIG_POPULATE_SOURCE_KEY = "filters.json.populateSourceToTarget.sourceKey";
    public static final String CONFIG_POPULATE_TARGET_KEY = "filters.json.populateSourceToTarget.targetKey";
    //populateParentKeyToChildKeyValue
    public static final String CONFIG_POPULATE_PARENT_TO_CHILDREN = "filters.json.populateParentKeyToChildKeyValue";
    public static final String CONFIG_POPULATE_PARENT_TO_CHILDREN_KEY = "filters.json.populateParentKeyToChildKeyValue.childKey";

    public static final String CONFIG_DECODE_CONTROL_CHARACTER = "filters.json.decode.controlCharacter";

    public static final String CONFIG_ICU_PLURAL_FORMAT = "filters.json.icu.plurals.format";
    public static final String CONFIG_NORMALIZE_CONTEXT_PATH = "filters.json.normalize.jsonpath";

    /**
     * Extraction mode values: only 'all' sets extractAll, and only 'directives' makes
     * DirectiveParserUtils read the globallink block.
     */
    public static final String CONFIG_VALUE_EXTRACTION_MODE_ALL = "all";
    public static final String CONFIG_VALUE_EXTRACTION_MODE_NONE = "none";
    public static final String CONFIG_VALUE_EXTRACTION_MODE_DIRECTIVES = "directives";

    /**
     * Stays true when no configuration is applied. setConfiguration sets it true only for mode
     * 'all', so 'none', 'directives' or any other value give false.
     */
    private boolean extractAll = true;

    /**
     * These lists and the sets below stay null until setConfiguration runs with a non-null
     * configuration, for example after the no-argument constructor.
     */
    private List<Pattern> positiveContexts;
    private List<Pattern> negativeContexts;

    private List<Pattern> positiveValues;
    private List<Pattern> negativeValues;

    private List<CustomAttributeRule> customAttrContexts;
    private List<PopulateRule> populateRules;
    private List<String> populateParentChildrenKeys;

    private MaxlenRule maxlenRule;

    private Set<String> htmlTranslatableAttributes;

    private boolean populateSourceToTarget;
    private boolean populatParentKeyToChildren;

    private boolean parseHTML;
    private boolean extractBrAlways;
    private boolean breakOnNewline;
    private boolean encodeUnicode;
    private boolean decodeControlCharacter;

    private boolean normalizeContextPaths;
    private boolean icuPluralFormat;

    /**
     * Null means no inline or external tag regex was configured; an empty configured string also
     * leaves them null.
     */
    private Pattern internalTagPattern = null;
    private Pattern externalTagPattern = null;
    private int customAttributeParentMaxLevel;

    // Constructors
    public ExtractionRules() {

    }

    /**
     * A null configuration leaves every field at its default.
     */
    public ExtractionRules( final Configuration config ) {
        super();
        setConfiguration( config );
    }

    /**
     * Three alternatives are tried left to right. The first is a select expression such as
     * {gender, select, male {he} other {they}}. The second is one level of nested braces such as
     * {n{x}y}. The third is a simple placeholder such as {count}.
     */
    public static final String ICU_PLURAL_FORMAT_PATTER_TEXT;

    static {
        StringBuffer sb = new StringBuffer();
        //select pattern:
        sb.append( "((\\{[^,]+,[\\s]*select,[\\s]*)(.*)})|" );
        //sub-select pattern:
        sb.append( "(\\{([^\\{}]+)\\{([^\\{}]+)}([^\\{}]+)})|" );
        // simple placeholder pattern:
        sb.append( "(\\{[^\\{}]+})" );
        ICU_PLURAL_FORMAT_PATTER_TEXT = sb.toString();
    }

    /**
     * Sets configuration options
     */
    public void setConfiguration( Configuration config ) {
        if( config == null ) {
            return;
        }
        // extraction mode
        String temp = config.getString( ExtractionRules.CONFIG_EXTRACTION_MODE,
                ExtractionRules.CONFIG_VALUE_EXTRACTION_MODE_ALL );
        this.extractAll = ExtractionRules.CONFIG_VALUE_EXTRACTION_MODE_ALL.equals( temp );

        // maxlen
        temp = config.getString( ExtractionRules.CONFIG_MAXLEN_PATTERN, null );
        // Blank or missing maxlen text leaves maxlenRule unchanged, which is null on a fresh
        // instance.
        if( StringUtils.isNotBlank( temp ) ) {
            this.maxlenRule = new MaxlenRule( temp );
        }

        this.parseHTML = config.getBoolean( ExtractionRules.CONFIG_PARSE_HTML, false );

        this.extractBrAlways = config.getBoolean( ExtractionRules.CONFIG_EXTRACT_BR_ALWAYS, false );

        this.breakOnNewline = config.getBoolean( ExtractionRules.CONFIG_BREAK_ON_NEWLINE, false );

        this.encodeUnicode = config.getBoolean( ExtractionRules.CONFIG_ENCODE_UNICODE, true );

        this.decodeControlCharacter = config.getBoolean( ExtractionRules.CONFIG_DECODE_CONTROL_CHARACTER, true );

        this.normalizeContextPaths = config.getBoolean( ExtractionRules.CONFIG_NORMALIZE_CONTEXT_PATH, false );

        // positive + negative contexts, values
        this.positiveContexts = new ArrayList<Pattern>();
        this.negativeContexts = new ArrayList<Pattern>();
        this.positiveValues = new ArrayList<Pattern>();
        this.negativeValues = new ArrayList<Pattern>();
        this.customAttrContexts = new ArrayList<CustomAttributeRule>();
        this.populateRules = new ArrayList<PopulateRule>();
        this.populateParentChildrenKeys = new ArrayList<>();
        // The LinkedHashSet drops duplicate attribute names and keeps first-seen order. It is
        // filled near the end from getStringArray. A comma-joined value such as alt,title from
        // DirectiveParserUtils becomes two names when the configuration splits lists on commas.
        this.htmlTranslatableAttributes = new LinkedHashSet<String>();

        String key;
        String regexp;
        Iterator<String> keys;

        // getKeys(prefix) returns the prefix key and its sub-keys, e.g.
        // filters.json.doExtractContext.0. DOTALL lets . match line breaks. An invalid regex
        // throws PatternSyntaxException out of setConfiguration.
        keys = config.getKeys( ExtractionRules.CONFIG_POSITIVE_CONTEXT_PATTERN );
        while( keys.hasNext() ) {
            key = keys.next();
            regexp = config.getString( key );
            this.positiveContexts.add( Pattern.compile(regexp, Pattern.DOTALL));
        }

        keys = config.getKeys( ExtractionRules.CONFIG_NEGATIVE_CONTEXT_PATTERN );
        while( keys.hasNext() ) {
            key = keys.next();
            regexp = config.getString( key );
            this.negativeContexts.add( Pattern.compile(regexp, Pattern.DOTALL) );
        }

        keys = config.getKeys( ExtractionRules.CONFIG_POSITIVE_VALUE_PATTERN );
        while( keys.hasNext() ) {
            key = keys.next();
            regexp = config.getString( key );
            this.positiveValues.add( Pattern.compile(regexp, Pattern.DOTALL) );
        }

        keys = config.getKeys( ExtractionRules.CONFIG_NEGATIVE_VALUE_PATTERN );
        while( keys.hasNext() ) {
            key = keys.next();
            regexp = config.getString( key );
            this.negativeValues.add( Pattern.compile(regexp, Pattern.DOTALL) );
        }

        // Path keys and name keys are walked in parallel, and a rule is kept only when their
        // suffixes agree. For example, customAttrPath.1 with customAttrName.1 gives .1 on both. A
        // misaligned pair is dropped, and the walk stops when either key list runs out.
        keys = config.getKeys( ExtractionRules.CONFIG_CUSTOM_ATTR_PATH_PATTERN );
        Iterator<String> customAttrNameKeys = config.getKeys( ExtractionRules.CONFIG_CUSTOM_ATTR_NAME_PATTERN );
        while( keys.hasNext() && customAttrNameKeys.hasNext() ) {
            String customAttrPathKey = keys.next();
            String customAttrPathValue = config.getString( customAttrPathKey );
            String customPathValueNum = getNumberExtension( customAttrPathKey, ExtractionRules.CONFIG_CUSTOM_ATTR_PATH_PATTERN );

            String customAttrNameKey = customAttrNameKeys.next();
            String customAttrNameValue = config.getString( customAttrNameKey );
            String customAttrNameNum = getNumberExtension( customAttrNameKey, ExtractionRules.CONFIG_CUSTOM_ATTR_NAME_PATTERN );
            if( StringUtils.equals( customPathValueNum, customAttrNameNum ) ) {
                this.customAttrContexts.add( new CustomAttributeRule( customAttrNameValue, customAttrPathValue ) );
            }
        }

        String inlineTagRegexp = config.getString( ExtractionRules.CONFIG_INLINE_TAG_REGEX, null );
        String externalTagRegexp = config.getString( ExtractionRules.CONFIG_EXTERNAL_TAG_REGEX, null );
        if( StringUtils.isNotEmpty(inlineTagRegexp) ) {
            this.internalTagPattern = Pattern.compile(inlineTagRegexp, Pattern.DOTALL);
        }

        if( StringUtils.isNotEmpty(externalTagRegexp) ) {
            this.externalTagPattern = Pattern.compile(externalTagRegexp, Pattern.DOTALL);
        }

        this.populateSourceToTarget = config.getBoolean( CONFIG_POPULATE_SOURCE_TO_TARGET, false );

        // Rules need both the flag and a non-empty source key. Each non-empty target value pairs
        // with that one source key, so source title with targets a and b gives two rules.
        if( this.populateSourceToTarget ) {
            String sourceKey = config.getString( CONFIG_POPULATE_SOURCE_KEY, "" );
            keys = config.getKeys( CONFIG_POPULATE_TARGET_KEY );
            while( StringUtils.isNotEmpty( sourceKey ) && keys.hasNext() ) {
                key = keys.next();
                String targetKey = config.getString( key );
                if( StringUtils.isNotEmpty( targetKey ) ) {
                    this.populateRules.add( new PopulateRule( sourceKey, targetKey ) );
                }
            }
        }

        // Populate parent key's children with key's value
        this.populatParentKeyToChildren = config.getBoolean( CONFIG_POPULATE_PARENT_TO_CHILDREN, false );
        // Only non-empty child keys are kept. With none, isPopulatParentKeyToChildren reports
        // false even when the flag is on.
        if( this.populatParentKeyToChildren ) {
            keys = config.getKeys( CONFIG_POPULATE_PARENT_TO_CHILDREN_KEY );
            while( keys.hasNext() ) {
                key = keys.next();
                String childrenKey = config.getString( key );
                if( StringUtils.isNotEmpty( childrenKey ) ) {
                    this.populateParentChildrenKeys.add( childrenKey );
                }
            }
        }

        //html translatable attributes
        this.htmlTranslatableAttributes.addAll(Arrays.stream(config.getStringArray(CONFIG_HTML_TRANSLATBLE_ATTRIBUTES)).collect(Collectors.toList()));
        // The custom attribute parent level defaults to 0 and ICU plural parsing to false when
        // unset.
        this.customAttributeParentMaxLevel = config.getInt( ExtractionRules.CONFIG_CUSTOM_ATTR_PARENT_MAX_LEVEL, 0 );
        this.icuPluralFormat = config.getBoolean( ExtractionRules.CONFIG_ICU_PLURAL_FORMAT, false );
    }

    // Public access methods

    public boolean isNormalizeContextPaths() {
        return normalizeContextPaths;
    }

    public MaxlenRule getMaxlenRule() {
        return maxlenRule;
    }

    public boolean isExtractAll() {
        return extractAll;
    }

    /**
     * These getters return the internal lists themselves, not copies, so a caller's changes alter
     * these rules.
     */
    public List<Pattern> getPositiveContexts() {
        return positiveContexts;
    }

    public List<Pattern> getNegativeContexts() {
        return negativeContexts;
    }

    public List<Pattern> getPositiveValues() {
        return positiveValues;
    }

    public List<Pattern> getNegativeValues() {
        return negativeValues;
    }

    public List<CustomAttributeRule> getCustomAttContext() {
        return customAttrContexts;
    }

    public boolean isParseHTML() {
        return this.parseHTML;
    }

    public boolean isBreakOnNewline() {
        return breakOnNewline;
    }

    public boolean isEncodeUnicode() {
        return encodeUnicode;
    }

    public Pattern getInternalTagPattern() {
        return internalTagPattern;
    }

    public Pattern getExternalTagPattern() {
        return externalTagPattern;
    }

    public boolean isPopulateSourceToTarget() {
        return this.populateSourceToTarget;
    }

    public List<PopulateRule> getPopulateRules() {
        return this.populateRules;
    }

    public boolean isPopulatParentKeyToChildren() {
        return this.populatParentKeyToChildren && !this.populateParentChildrenKeys.isEmpty();
    }

    public List<String> getPopulateParentChildrenKeys() {
        return this.populateParentChildrenKeys;
    }

    //private methods
    private String getNumberExtension(final String key, final String prefix ) {
        // Returns the text after the prefix with the dot included, e.g. .1 for
        // filters.json.customAttrPath.1. The prefix key itself gives an empty string.
        return key.substring( prefix.length() );
    }

    public boolean isDecodedControlCharacter() {
        return decodeControlCharacter;
    }

    /**
     * Overrides the value read from the configuration until the next setConfiguration call.
     */
    public void setDecodeControlCharacter( boolean decodeControlCharacter ) {
        this.decodeControlCharacter = decodeControlCharacter;
    }

    public boolean isExtractBrAlways() {
        return extractBrAlways;
    }

    public Set<String> getHtmlTranslatableAttributes() {
        return htmlTranslatableAttributes;
    }

    /**
     * An exact, case-sensitive lookup. It requires setConfiguration to have run with a
     * configuration, since the set is null before that.
     */
    public boolean isTranslatableHtmlAttribute( final String attrName ) {
        return htmlTranslatableAttributes.contains( attrName );
    }

    /**
     * True once at least one attribute name has been configured.
     */
    public boolean definedHtmlTranslatableAttributes() {
        return !htmlTranslatableAttributes.isEmpty();
    }

    public int getCustomAttributeParentMaxLevel() {
        return customAttributeParentMaxLevel;
    }

    public boolean isIcuPluralFormat() {
        return icuPluralFormat;
    }

}
