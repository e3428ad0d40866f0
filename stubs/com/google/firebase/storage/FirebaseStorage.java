/* Stand-in for Firebase Storage: the bucket is the local folder named by the system property quoteunquote.storage.dir. */
package com.google.firebase.storage;

public class FirebaseStorage {
    public static final String DIR_PROPERTY = "quoteunquote.storage.dir";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** "gs://bucket/a/b" refers to a/b under the folder; the bucket name is ignored. */
    public StorageReference getReferenceFromUrl(String url) {
        String rest = url.startsWith("gs://") ? url.substring(5) : url;
        int slash = rest.indexOf('/');
        return new StorageReference(slash < 0 ? "" : rest.substring(slash + 1));
    }
}
