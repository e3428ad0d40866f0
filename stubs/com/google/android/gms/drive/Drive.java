/* Stand-in for Google Drive's API and app-folder scope tokens: plain objects. */
package com.google.android.gms.drive;

public class Drive {
    public static final Object API = new Object();
    public static final Object SCOPE_APPFOLDER = new Object();
}
