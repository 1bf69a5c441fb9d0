package org.brarimex.filters3.json.filter2;

/**
 * Populates the value of the source key to the target key.
 */
public class PopulateRule
{
    private String sourceKey;

    private String targetKey;

    /**
     * Both keys are stored as given, with no null or equality check.
     */
    public PopulateRule( String sourceKey, String targetKey )
    {
        this.sourceKey = sourceKey;
        this.targetKey = targetKey;
    }

    public String getSourceKey()
    {
        return sourceKey;
    }

    public String getTargetKey()
    {
        return targetKey;
    }
}
