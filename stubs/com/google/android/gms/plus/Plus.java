/* Stand-in for Google+'s API and login scope tokens: plain objects. */
package com.google.android.gms.plus;

public class Plus {
    public static final Object API = new Object();
    public static final Object SCOPE_PLUS_LOGIN = new Object();
}
