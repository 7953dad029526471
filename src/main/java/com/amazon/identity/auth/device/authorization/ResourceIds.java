/*
 * Resource id constants; DrawableIds holds one non-final int and LayoutIds is empty.
 */
package com.amazon.identity.auth.device.authorization;

public final class ResourceIds
{
    public static final class DrawableIds
    {
        public static int dummy = 0x7f020000;
    }

    public static final class LayoutIds
    { }
}
