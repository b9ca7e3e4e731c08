/*
 * Streams one HTTP GET response into a file, after refusing any status other than 200 and any
 * listed MIME type before the file is opened. The caller's ProgressCallback gets the length first,
 * then running byte counts; a true from onProgress ends the read loop, and the finally blocks
 * close the streams, drop the unfinished file and disconnect.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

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
 * Plain HTTP GET of a file.
 */
public class HttpFetcher {

    /**
     * Told the total size once, then the bytes received every getChunkSize() bytes and at the
     * end. onProgress returns true to cancel the download.
     */
    public interface ProgressCallback {
        int getChunkSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Downloads uri into f. A response other than 200, or one whose content type is listed in
     * illegalContentType, throws an IOException. A failed or cancelled download leaves no file.
     */
    public static void download(String uri, File f, String acceptHeader, Collection<String> illegalContentType,
                                ProgressCallback progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && illegalContentType != null) {
                // Parameters are cut off and case is folded, so "Text/HTML; charset=UTF-8" becomes
                // "text/html"; only lowercase entries in illegalContentType can match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (illegalContentType.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // An unknown length is told as 0.
            long total = Math.max(connection.getContentLength(), 0);
            // Called before any body byte is read, even when the length is unknown.
            if (progress != null) progress.setTotalBytes(total);

            File parent = f.getParentFile();
            // The mkdirs result is not checked; if the folder cannot be made, the FileOutputStream
            // below throws.
            if (parent != null) parent.mkdirs();
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(f);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean cancelled = false;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // A report comes at the first read that puts the count a full chunk past the
                    // last report. With a 65536 chunk and full 8192-byte reads, that is at 65536,
                    // 131072, and so on.
                    if (progress != null && bytes - reported >= progress.getChunkSize()) {
                        reported = bytes;
                        cancelled = progress.onProgress(bytes);
                    }
                }
                // The closing report covers an empty body (0 bytes) and any tail not yet reported.
                // For 100000 bytes in 65536 chunks it sends 100000. A body that ends exactly on a
                // reported count gets no second call.
                if (!cancelled && progress != null && (bytes == 0 || bytes != reported)) {
                    cancelled = progress.onProgress(bytes);
                }
                complete = !cancelled;
            } finally {
                out.close();
                in.close();
                // The file is deleted only after both streams are closed, so the output stream no
                // longer holds it.
                if (!complete) f.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
