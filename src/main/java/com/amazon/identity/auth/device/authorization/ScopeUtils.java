/*
 * Converts between a scope array and one scope string, joining with spaces and splitting on spaces
 * or, when none are present, on plus signs.
 */
package com.amazon.identity.auth.device.authorization;

import android.text.TextUtils;

import com.amazon.identity.auth.map.device.utils.LogUtils;

public final class ScopeUtils
{
    private static final String SCOPE_DELIMITER = " ";
    private static final String PLUS_PATTERN = "\\+";
    private static final String TAG = ScopeUtils.class.getName();

    private ScopeUtils()
    {
        // statics
    }

    public static String join(final String[] scopes)
    {
        return TextUtils.join(SCOPE_DELIMITER, scopes);
    }

    public static String[] split(final String scope)
    {
        LogUtils.d(TAG, "Extracting scope string array from " + scope);
        String[] scopeArray = null;
        // Any space selects space splitting, so pluses are kept: a+b c gives a+b and c. A null
        // scope throws NullPointerException here.
        if (scope.contains(SCOPE_DELIMITER))
        {
            scopeArray = TextUtils.split(scope, SCOPE_DELIMITER);
        } else
        {
            // Scopes without spaces are taken as plus-delimited
            scopeArray = TextUtils.split(scope, PLUS_PATTERN);
        }
        return scopeArray;
    }
}
