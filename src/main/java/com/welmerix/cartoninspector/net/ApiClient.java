/*
 * Plain HTTP calls from the phone to the PC-side inspection server, over HttpURLConnection like
 * ConnectionDiagnostics. Every call blocks, so callers run it on a worker thread. A non-2xx status
 * or an I/O error throws, and callers treat any exception as "server not reached".
 */
package com.welmerix.cartoninspector.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 与 PC 端检验服务的 HTTP 接口：目录、文件下载、记录上报、标准样上传。
 */
public final class ApiClient {

    /**
     * Only static calls are offered, so the constructor is hidden.
     */
    private ApiClient() {}

    /** GET，返回 UTF-8 文本（如 /api/skus） */
    public static String getText(String url) throws IOException {
        // The whole body is buffered by request before being decoded as UTF-8.
        return new String(request("GET", url, null, null), StandardCharsets.UTF_8);
    }

    /**
     * GET 下载到文件。先写入同目录的 .part 临时文件，完整收到后再改名，失败时不留半截文件。
     */
    public static void downloadToFile(String url, File dest) throws IOException {
        // The .part file sits next to dest, so the rename stays within one directory.
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection conn = open("GET", url);
        // responseStream runs before the file is opened, so a non-2xx status throws before any
        // .part file is created.
        try (InputStream in = responseStream(conn); OutputStream out = new FileOutputStream(part)) {
            copy(in, out);
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        // When the rename fails, the temporary copy is deleted and dest is left as it was before
        // the call.
        if (!part.renameTo(dest)) {
            part.delete();
            throw new IOException("无法保存文件 " + dest.getName());
        }
    }

    /** POST JSON 正文（如 /api/records） */
    public static void postJson(String url, String body) throws IOException {
        // The declared charset matches the UTF-8 encoding of the bytes sent.
        request("POST", url, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** 上传本批标准实拍样 JPEG：POST {server}/api/skus/{id}/golden */
    public static void uploadGoldenPhoto(String serverUrl, int skuId, byte[] jpeg) throws IOException {
        // serverUrl is joined as given, so a trailing slash would produce a double slash in the
        // path.
        request("POST", serverUrl + "/api/skus/" + skuId + "/golden", "image/jpeg", jpeg);
    }

    /**
     * A null body sends no request body and leaves contentType unused. The response is read in
     * full into memory and returned.
     */
    private static byte[] request(String method, String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = open(method, url);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends a Content-Length header and streams the body instead of
                // buffering it a second time.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            }
            try (InputStream in = responseStream(conn)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                copy(in, bos);
                return bos.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Timeouts are in milliseconds: 5 s to connect and 20 s for each blocking read, not for
        // the whole transfer.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(20000);
        return conn;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** 非 2xx 状态码抛出异常 */
    private static InputStream responseStream(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if it has not gone yet. Only the path is put into the
        // exception message, not the host.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + conn.getURL().getPath());
        return conn.getInputStream();
    }
}
