// Stand-in for the placeable model of the foundation library (not published); written for this
// module from its callers.
package org.brarimex.foundation3.placeables;

import java.util.ArrayList;
import java.util.List;

/**
 * A standalone tag with a type, written as an XLIFF ph element; its content is text and sub elements.
 */
public class TypedPlaceable implements Placeable {

    private final List<TextHolder> content;

    private final PlaceableTypeHolder type;

    private final String id;

    private String equivText;

    private String displayText;

    public TypedPlaceable(PlaceableClosingType closingType, String content, PlaceableTypeHolder type, String id) {
        this(closingType, new ArrayList<>(List.of(() -> content)), type, id);
    }

    public TypedPlaceable(PlaceableClosingType closingType, List<TextHolder> content, PlaceableTypeHolder type,
            String id) {
        this.content = content;
        this.type = type;
        this.id = id;
    }

    /** The text of the tag; sub elements give none. */
    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (TextHolder holder : content) {
            sb.append(holder.getText());
        }
        return sb.toString();
    }

    public List<TextHolder> getTextHolderIterator() {
        return content;
    }

    public String getTagName() {
        return PlaceableTagName.PH.getTagName();
    }

    public PlaceableTypeHolder getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getEquivText() {
        return equivText;
    }

    public void setEquivText(String equivText) {
        this.equivText = equivText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }
}
