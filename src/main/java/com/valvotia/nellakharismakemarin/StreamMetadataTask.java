package com.valvotia.nellakharismakemarin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status page (7.html on the stream's host and port). On failure the
 * callback hears onError(url, code) first: -1 the URL can't be used, -2 the server could not be
 * reached or read, -3 it answered without a status page, -4 anything else. onMetadata always
 * follows, with TrackMetadata.empty() after a failure.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    public interface ItemCallback {
        void onMetadata(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    public StreamMetadataTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first url is read.
        url = urls[0];
        URL statusPage;
        try {
            URL stream = new URL(url);
            // Only http and https can serve a status page.
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                errorCode = -1;
                return null;
            }
            statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = -1;
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // Stream servers send the page, not the audio, only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds to connect and ten for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // The size is checked before each read, so the page can reach 16384 + 4095
                    // bytes.
                    for (int n; page.size() < 16384 && (n = in.read(buffer)) > 0; ) page.write(buffer, 0, n);
                }
                TrackMetadata metadata = TrackMetadata.parse(page.toString("UTF-8"));
                // A page that answers OK but does not parse counts as no status page.
                if (metadata == null) errorCode = -3;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Timeouts and connection failures land here.
            errorCode = -2;
        } catch (RuntimeException e) {
            errorCode = -4;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread; onError comes before onMetadata.
        if (metadata == null) callback.onError(url, errorCode);
        callback.onMetadata(metadata != null ? metadata : TrackMetadata.empty());
    }
}
