/* Stand-in for a Firebase Storage reference: a path under the local storage folder, read directly from disk. */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    public Task<StorageMetadata> getMetadata() {
        try {
            return new Task<StorageMetadata>(new StorageMetadata(file().length()), null);
        } catch (IOException e) {
            return new Task<StorageMetadata>(null, e);
        }
    }

    public Task<byte[]> getBytes(long maxSize) {
        try {
            File f = file();
            if (f.length() > maxSize) throw new IOException("larger than " + maxSize + " bytes");
            byte[] bytes = new byte[(int) f.length()];
            RandomAccessFile in = new RandomAccessFile(f, "r");
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            return new Task<byte[]>(bytes, null);
        } catch (IOException e) {
            return new Task<byte[]>(null, e);
        }
    }

    private File file() throws IOException {
        String dir = System.getProperty(FirebaseStorage.DIR_PROPERTY);
        if (dir == null) throw new IOException("no network");
        File f = new File(dir, path);
        if (!f.isFile()) throw new IOException("not found: " + path);
        return f;
    }
}
