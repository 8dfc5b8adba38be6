package com.mivorio.dev27966.app215569;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URI over HTTP into a file, reporting progress as it goes.
 */
public class FileFetcher {
    public interface ProgressListener {
        /**
         * Asked once the total is known; each read fills at most this many bytes.
         */
        int getBufferSize();

        /**
         * Called after each read with the bytes written so far; returns true to cancel.
         */
        boolean onProgress(long progressBytes);

        /**
         * The answer's length, 0 when the server does not give it.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Sends acceptHeader as the Accept header and refuses an answer that is not 2xx or whose
     * content type is one of unacceptableMimeTypes, by throwing before anything is written. A
     * cancelled or failed download leaves no file behind.
     */
    public static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are not part of the type.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    cancelled = listener.onProgress(progressBytes);
                }
                complete = !cancelled;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
