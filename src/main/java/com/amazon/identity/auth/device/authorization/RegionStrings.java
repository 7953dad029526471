/*
 * Converts the exact strings AUTO, NA, EU and FE into Region values and rejects anything else.
 */
package com.amazon.identity.auth.device.authorization;

import com.amazon.identity.auth.device.api.authorization.Region;

public final class RegionStrings
{
    public final static String REGION_AUTO = "AUTO";
    public final static String REGION_NA = "NA";
    public final static String REGION_EU = "EU";
    public final static String REGION_FE = "FE";

    public static Region parseRegion(final String regionString)
    {
        // Null and empty input are rejected before matching, so callers get
        // IllegalArgumentException rather than a null Region.
        if ((regionString == null) || (regionString.length() == 0))
        {
            throw new IllegalArgumentException("regionString cannot be null or empty");
        }

        Region rval;

        // Matching uses equals, so it is case-sensitive: lowercase na, or NA with surrounding
        // spaces, reaches the final branch and throws.
        if (REGION_AUTO.equals(regionString))
        {
            rval = Region.AUTO;
        } else if (REGION_NA.equals(regionString))
        {
            rval = Region.NA;
        } else if (REGION_EU.equals(regionString))
        {
            rval = Region.EU;
        } else if (REGION_FE.equals(regionString))
        {
            rval = Region.FE;
        } else
        {
            throw new IllegalArgumentException("Undefined region for string: " + regionString);
        }
        
        return rval;
    }

}
