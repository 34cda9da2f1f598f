/*
 * Downloads a URL into a file in one blocking call, after passing the URL through
 * HttpClient.applyHost. The body is streamed in 8 KB chunks to a temporary sibling file and its
 * length is checked against Content-Length. Only a complete body replaces the destination file.
 */
package com.lorsalix.mamamia2.core;

import com.lorsalix.mamamia2.core.net.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking download of one URL into a file.
 */
public class Downloader {

    /**
     * Progress listener of the signature; the only caller passes null, so none is called.
     */
    public interface Callback {
    }

    /**
     * Fetches url into destPath and returns true when the whole body arrived (HTTP 200). The body
     * goes to destPath + ".tmp" first, so a failed download leaves no file at destPath. The four
     * leading strings, the flag and cb are not used (the only caller passes "", false and null).
     */
    public static boolean download(String s1, String s2, String s3, String s4, String url, boolean flag,
                                   String destPath, Callback cb) {
        HttpURLConnection conn = null;
        File tmp = new File(destPath + ".tmp");
        try {
            conn = (HttpURLConnection) new URL(HttpClient.applyHost(url)).openConnection();
            // 15 s to connect and 15 s between reads. A timeout throws into the catch, which
            // removes the temporary file.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setUseCaches(false);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // -1 when the server sends no length, in which case any length is accepted.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(tmp);
            long done = 0;
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                }
            } finally {
                out.close();
                in.close();
            }
            // A short body, for example 5000 of 8192 announced bytes, deletes the temporary file
            // and fails.
            if (total >= 0 && done != total) {
                tmp.delete();
                return false;
            }
            File dest = new File(destPath);
            // The old destination is removed before the rename. The result of renameTo is the
            // method's result, so a failed rename reports false.
            dest.delete();
            return tmp.renameTo(dest);
        } catch (Exception e) {
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                // Disconnects on every path, including the early return for a response other than
                // 200.
                conn.disconnect();
            }
        }
    }
}
