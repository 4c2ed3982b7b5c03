/*
 * Saves and reloads single serializable objects in app-private files named "obj_cache_" plus a
 * key, using Java object streams. writeObject replaces any earlier entry and removes the file if
 * writing fails, readObject returns what was stored, and deleteObject removes the entry.
 */
package com.galvibex.helper;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class InternalStorage {
    public static void writeObject(Context context, String key, Object object) throws IOException {
        FileOutputStream fos = context.openFileOutput("obj_cache_" + key, Context.MODE_PRIVATE);
        // Set only after the object stream has closed, so a failure while serializing or flushing
        // deletes the file rather than leaving a truncated entry.
        boolean written = false;
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
            written = true;
        } finally {
            fos.close();
            if (!written) {
                context.deleteFile("obj_cache_" + key);
            }
        }
    }

    public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput("obj_cache_" + key);
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            return ois.readObject();
        } finally {
            fis.close();
        }
    }

    public static void deleteObject(Context context, String key) throws IOException, ClassNotFoundException {
        context.deleteFile("obj_cache_" + key);
    }

    private InternalStorage() {

    }
}
