/*
 * Holds the package's custom permission name as a string constant.
 */
package com.rendavex.quoteunquote2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.rendavex.quoteunquote2.permission.C2D_MESSAGE";
    }
}
