package com.garbenor.sholawat_nabi_terbaik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over the platform's URL connection.
 */
final class Downloader {

    interface ProgressCallback {
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Fails with an IOException on an answer other than 2xx or a content type in
     * unacceptableMimeTypes. A download stopped by the callback, or one that fails, leaves no file.
     */
    static void download(String url, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage()
                        + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytesDownloaded = 0;
                boolean stopped = false;
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytesDownloaded += read;
                    stopped = callback.onProgress(bytesDownloaded);
                }
                complete = !stopped;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
