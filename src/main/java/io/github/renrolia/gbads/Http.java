package io.github.renrolia.gbads;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Minimal shared HTTP client (HttpURLConnection). */
final class Http {
  private static final String TAG = "GBADS";
  /** Set true to abort any in-flight download to a file. */
  static volatile boolean cancelDownloads = false;

  private Http() {}

  /**
   * Fetches {@code url}. POST when {@code postBody != null} (content type from
   * {@code postContentType}, default urlencoded).
   *
   * <p>Without {@code destPath}: the response body (success or error stream)
   * is returned as bytes, and {@code status[0]} is the HTTP status code.
   *
   * <p>With {@code destPath}: a 2xx body is streamed to a sibling {@code .part}
   * file and renamed to {@code destPath} afterwards (if the rename fails, the
   * part file is deleted and {@code status[0]} is -1). Returns null in that
   * case. Supports cancellation mid-stream via {@link #cancelDownloads}.
   *
   * <p>On network failure: returns null, {@code status[0] == -1}.
   */
  static byte[] request(String url, String postContentType, byte[] postBody,
      String userAgent, String destPath, int[] status) {
    // Set first so that any exception before the response arrives reports -1.
    status[0] = -1;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(15_000);
      conn.setReadTimeout(30_000);
      conn.setInstanceFollowRedirects(true);
      conn.setUseCaches(false);
      if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
      if (postBody != null) {
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type",
            postContentType != null ? postContentType
                                    : "application/x-www-form-urlencoded");
        // Sends a Content-Length header and streams the body without buffering it.
        conn.setFixedLengthStreamingMode(postBody.length);
        try (OutputStream out = conn.getOutputStream()) {
          out.write(postBody);
        }
      }
      int code = conn.getResponseCode();
      status[0] = code;
      // 4xx/5xx bodies are read from the error stream.
      InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();

      if (destPath == null) {
        // An error response may carry no body; the caller then gets an empty array, with the code
        // in status[0].
        if (in == null) return new byte[0];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream body = in) {
          copy(body, buffer);
        }
        return buffer.toByteArray();
      }

      // For file downloads, a non-2xx status writes nothing, while status[0] still holds the code.
      if (code / 100 != 2 || in == null) return null;
      File part = new File(destPath + ".part");
      try (FileOutputStream out = new FileOutputStream(part)) {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0;) {
          // Cancelling goes through the catch below, so status[0] becomes -1 as for a network
          // failure.
          if (cancelDownloads) throw new IOException("cancelled");
          out.write(buf, 0, n);
        }
      } finally {
        in.close();
      }
      // The body is only ever written to the .part file, never directly to destPath.
      if (!part.renameTo(new File(destPath))) { part.delete(); status[0] = -1; }
      return null;
    } catch (IOException | RuntimeException err) {
      // Only the host is logged, keeping paths and query strings out of the log.
      Log.w(TAG, "http: no answer from " + hostOf(url) + ": " + err);
      status[0] = -1;
      return null;
    } finally {
      // Runs on every path, including the early returns.
      if (conn != null) conn.disconnect();
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[16384];
    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
  }

  /** Host-only form of {@code url} for log text. */
  private static String hostOf(String url) {
    try {
      return new URL(url).getHost();
    } catch (IOException e) {
      return "?";
    }
  }
}
