package com.mivorio.canto.de.passaros.sibite.aa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the figures of a live stream from its server's status page: a SHOUTcast v1 server
 * answers /7.html with one line "current,status,peak,max,unique,bitrate,song title". It is
 * executed with the stream's URL.
 */
public class LiveStreamInfoTask extends MetadataTask<String, TrackInfo2> {
    /** The page was read but holds no status line. */
    private static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server did not answer. */
    private static final int ERROR_NO_ANSWER = -2;
    /** The server answered with an HTTP error, so it has no status page. */
    private static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MS = 10000;

    /**
     * Receives the lookup's end on the main thread. On a failure onError comes first, with the
     * stream's URL and a code (-1 no status line on the page, -2 no answer, -3 an HTTP error),
     * then onResult with TrackInfo2.empty().
     */
    public interface DialogCallback {
        void onResult(TrackInfo2 info);

        void onError(String url, int code);
    }

    private final DialogCallback callback;
    private String url;
    private int errorCode;

    public LiveStreamInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server gives the page only to browsers, else it sends the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            // The status line is the page's text once the tags are gone; the song title may
            // hold commas, so it takes the rest of the line
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            callback.onError(url, errorCode);
            info = TrackInfo2.empty();
        }
        callback.onResult(info);
    }
}
