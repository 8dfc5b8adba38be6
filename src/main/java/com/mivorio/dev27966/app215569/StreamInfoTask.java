/*
 * Runs as an AsyncTask. doInBackground fetches and parses the status page, recording any failure
 * in error. onPostExecute, on the main thread, reports that error first and always delivers a
 * result. The uri and error fields carry state from the background call to the main-thread one, so
 * each instance serves a single execution.
 */
package com.mivorio.dev27966.app215569;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream from its SHOUTcast server's /7.html, at the scheme, host
 * and port of the stream uri.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** Gets the outcome on the main thread. */
    interface ResultListener {
        /** The statistics; after a failure, StreamMetadata.empty(). */
        void onResult(StreamMetadata metadata);

        /**
         * Comes before onResult when the fetch failed, with the stream uri and a code: -1 the server
         * answered with an error, -2 it could not be reached or read, -3 its answer is not a status line.
         */
        void onError(String uri, int code);
    }

    private final ResultListener listener;
    private String uri;
    private int error;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        // Only the first uri is used.
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast serves /7.html only to browsers; to anything else it sends the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request, and any status other than 200 counts as error
                // -1.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The whole body is read into memory before it is parsed.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    html.write(buffer, 0, n);
                }
                // <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>;
                // the song title may hold commas.
                String[] values = html.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                // The split limit of 7 keeps commas inside the title; a body with fewer than six
                // commas is error -3.
                if (values.length < 7) {
                    error = -3;
                    return null;
                }
                // StreamMetadata parses the first six fields as integers; a non-numeric one throws
                // NumberFormatException, which is caught below as -3.
                return new StreamMetadata(values);
            } finally {
                // Runs on every return or exception inside, before the catch clauses below see an
                // exception.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = -2;
        } catch (NumberFormatException e) {
            error = -3;
        }
        // Reached only after a caught exception, with error already set.
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // error stays 0 on success, so a nonzero value means doInBackground returned null. The
        // listener then gets the shared empty instance, never null.
        if (error != 0) {
            listener.onError(uri, error);
            metadata = StreamMetadata.empty();
        }
        listener.onResult(metadata);
    }
}
