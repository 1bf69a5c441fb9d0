// Stand-in for the node type of the JSON reader the module is built on (not published); written
// for this module from its callers.
package com.org.json;

import java.util.ArrayList;
import java.util.List;

/**
 * One value of a JSON document with where it stands: its key, its context (/key/[0]/key) and its
 * xpath context. The root node has the context "" and the xpath context "$".
 */
public class JSONNode implements Cloneable {

    private String key;

    private String xpathContext;

    private Object value;

    private String context;

    private JSONNode parentNode;

    private final List<JSONNode> siblingNodes = new ArrayList<>();

    private boolean embeddedJSONInString;

    private boolean singleQuote;

    private boolean cdataContent;

    private String cDataPrefix;

    private String cDataSuffix;

    public JSONNode() {
        this(null, "$", null, "");
    }

    public JSONNode(String key, String xpathContext, Object value, String context) {
        this.key = key;
        this.xpathContext = xpathContext;
        this.value = value;
        this.context = context;
    }

    /** A copy that shares the parent and the sibling list, so it sees siblings set later. */
    @Override
    public JSONNode clone() {
        try {
            return (JSONNode) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String getKey() {
        return key;
    }

    public String getXpathContext() {
        return xpathContext;
    }

    public void setXpathContext(String xpathContext) {
        this.xpathContext = xpathContext;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The value as it is written in JSON, strings without quotes. */
    public String getValueString() {
        return String.valueOf(value);
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public JSONNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(JSONNode parentNode) {
        this.parentNode = parentNode;
    }

    public List<JSONNode> getSiblingNodes() {
        return siblingNodes;
    }

    /** Fills this node's sibling list, which its clones share. */
    public void setSiblingNodes(List<JSONNode> siblingNodes) {
        this.siblingNodes.clear();
        this.siblingNodes.addAll(siblingNodes);
    }

    public boolean isEmbeddedJSONInString() {
        return embeddedJSONInString;
    }

    public void setEmbeddedJSONInString(boolean embeddedJSONInString) {
        this.embeddedJSONInString = embeddedJSONInString;
    }

    public void setSingleQuote(boolean singleQuote) {
        this.singleQuote = singleQuote;
    }

    public char getQuoteType() {
        return singleQuote ? '\'' : '"';
    }

    public boolean isCDataContent() {
        return cdataContent;
    }

    public void setCdataContent(boolean cdataContent) {
        this.cdataContent = cdataContent;
    }

    public String getcDataPrefix() {
        return cDataPrefix;
    }

    public void setcDataPrefix(String cDataPrefix) {
        this.cDataPrefix = cDataPrefix;
    }

    public String getcDataSuffix() {
        return cDataSuffix;
    }

    public void setcDataSuffix(String cDataSuffix) {
        this.cDataSuffix = cDataSuffix;
    }
}
