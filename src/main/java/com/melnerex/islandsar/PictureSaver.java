/*
 * Creates a new media-store image entry named from a prefix and the current time in milliseconds,
 * then writes the bytes into it through the content resolver.
 */
package com.melnerex.islandsar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a captured JPEG among the device's pictures.
 */
public class PictureSaver {

    public static void save(Context context, byte[] jpeg) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IslandsAR_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // insert gives null when no entry was made; then nothing is written.
        if (uri == null) return;
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // An IOException while opening or writing ends the save without reaching the caller.
            if (out != null) out.write(jpeg);
        } catch (IOException ignored) {
        }
    }
}
