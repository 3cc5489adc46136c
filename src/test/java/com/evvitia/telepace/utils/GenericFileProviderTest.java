/*
 * Checks the FileProvider declared under the app's authority. A file in the files directory gets a
 * content URI that reads back its bytes, and a file in the cache directory is refused.
 */
package com.evvitia.telepace.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    private static final String AUTHORITY = "com.evvitia.telepace.fileprovider";

    @Test
    public void sharesAppFilesOnly() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "shared.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }

        // getUriForFile maps only paths under the roots declared for this authority.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        File outside = new File(context.getCacheDir(), "private.txt");
        // A file outside every declared root makes FileProvider throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(context, AUTHORITY, outside));
    }
}
