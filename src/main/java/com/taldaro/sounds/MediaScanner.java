/*
 * Asks the system media scanner to index one file as soon as it is constructed. The constructor
 * connects a MediaScannerConnection with itself as client. Once connected, the file's absolute
 * path is scanned, and the connection is dropped when the scan completes. If connecting throws, a
 * scan-file broadcast carrying the file's URI is sent instead.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final File file;
    private final MediaScannerConnection scanner;
    private Context context;

    MediaScanner(final Context context, final File file) {
        this.file = file;
        this.context = context;
        this.scanner = new MediaScannerConnection(context, this);

        try {
            this.scanner.connect();
        } catch (Exception ex) {
            ex.printStackTrace();
            // fall back to the scan broadcast when the scanner cannot connect
            sendScanBroadcast(file);
        }
    }

    private void sendScanBroadcast(final File file) {
        try {
            Uri uri = Uri.fromFile(file);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(uri);
            context.sendBroadcast(scanFileIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        scanner.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        scanner.disconnect();
    }

}
