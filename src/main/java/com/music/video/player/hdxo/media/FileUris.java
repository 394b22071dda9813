package com.music.video.player.hdxo.media;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * content:// uris for sharing files with other apps; the FileProvider is declared in the manifest
 * under the authority "<package>.provider".
 */
public class FileUris {
    private FileUris() {
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority must match the manifest. getUriForFile throws IllegalArgumentException for
        // a file outside the provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
