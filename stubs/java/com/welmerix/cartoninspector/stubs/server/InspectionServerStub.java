/*
 * STAND-IN for the PC-side inspection server, which cannot be had here. A small HTTP server on
 * 127.0.0.1 with only what the app calls:
 *   GET  /api/health                 200
 *   GET  /api/skus                   {"skus":[...]} built from <data>/skus.json: each entry's
 *                                    "design" file is served as design_url with its SHA-256 as
 *                                    design_sha256; an uploaded golden adds golden_url and
 *                                    golden_updated_at (seconds)
 *   GET  /files/designs/<file>       a design image from <data>/designs
 *   GET  /files/goldens/<id>.jpg     an uploaded golden sample
 *   POST /api/records                stores the JSON record as <state>/records/rec_<n>.json
 *   POST /api/skus/<id>/golden       stores the JPEG body as <state>/goldens/<id>.jpg
 * On start it writes its own address as a QR code, <state>/server-qr.png, as the PC client shows
 * one for the phone to scan. Run: InspectionServerStub <port> <data folder> [<state folder>].
 */
package com.welmerix.cartoninspector.stubs.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InspectionServerStub {
    private final HttpServer http;
    private final File dataDir;
    private final File recordsDir;
    private final File goldensDir;
    private int recordCount;

    public InspectionServerStub(int port, File dataDir, File stateDir) throws IOException {
        this.dataDir = dataDir;
        this.recordsDir = new File(stateDir, "records");
        this.goldensDir = new File(stateDir, "goldens");
        recordsDir.mkdirs();
        goldensDir.mkdirs();
        recordCount = recordsDir.list().length;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() throws IOException, WriterException {
        http.start();
        writeQrCode(qrCode());
    }

    public void stop() { http.stop(0); }

    public String address() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public File recordsDir() { return recordsDir; }

    public File qrCode() { return new File(recordsDir.getParentFile(), "server-qr.png"); }

    private void writeQrCode(File png) throws IOException, WriterException {
        BitMatrix m = new QRCodeWriter().encode(address(), BarcodeFormat.QR_CODE, 300, 300,
                Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M, EncodeHintType.MARGIN, 4));
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ImageIO.write(img, "png", png);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean get = "GET".equals(ex.getRequestMethod());
        boolean post = "POST".equals(ex.getRequestMethod());
        try {
            if (get && path.equals("/api/health")) {
                send(ex, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (get && path.equals("/api/skus")) {
                send(ex, 200, "application/json; charset=utf-8", catalogue().toString().getBytes(StandardCharsets.UTF_8));
            } else if (get && path.startsWith("/files/designs/")) {
                sendFile(ex, new File(new File(dataDir, "designs"), path.substring("/files/designs/".length())));
            } else if (get && path.startsWith("/files/goldens/")) {
                sendFile(ex, new File(goldensDir, path.substring("/files/goldens/".length())));
            } else if (post && path.equals("/api/records")) {
                JSONObject record = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    store(new File(recordsDir, "rec_" + (++recordCount) + ".json"), record.toString().getBytes(StandardCharsets.UTF_8));
                }
                send(ex, 201, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (post && path.matches("/api/skus/\\d+/golden")) {
                int id = Integer.parseInt(path.split("/")[3]);
                byte[] jpeg = ex.getRequestBody().readAllBytes();
                if (findSku(id) == null) send(ex, 404, "text/plain", "unknown sku".getBytes(StandardCharsets.UTF_8));
                else if (jpeg.length == 0) send(ex, 400, "text/plain", "empty body".getBytes(StandardCharsets.UTF_8));
                else {
                    store(new File(goldensDir, id + ".jpg"), jpeg);
                    send(ex, 201, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", ("bad json: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes beside the state folders first, so a file appears only once it is whole. */
    private void store(File f, byte[] data) throws IOException {
        File part = File.createTempFile("upload", ".part", recordsDir.getParentFile());
        Files.write(part.toPath(), data);
        Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private JSONObject findSku(int id) throws IOException, JSONException {
        JSONArray skus = readSkus();
        for (int i = 0; i < skus.length(); i++) if (skus.getJSONObject(i).getInt("id") == id) return skus.getJSONObject(i);
        return null;
    }

    private JSONArray readSkus() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, "skus.json").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("skus");
    }

    private JSONObject catalogue() throws IOException, JSONException {
        JSONArray skus = readSkus();
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            String design = (String) sku.remove("design");
            sku.put("design_url", "/files/designs/" + design);
            sku.put("design_sha256", sha256(new File(new File(dataDir, "designs"), design)));
            File golden = new File(goldensDir, sku.getInt("id") + ".jpg");
            if (golden.exists()) {
                sku.put("golden_url", "/files/goldens/" + golden.getName());
                sku.put("golden_updated_at", golden.lastModified() / 1000);
            }
        }
        return new JSONObject().put("skus", skus);
    }

    private static String sha256(File f) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File state = args.length > 2 ? new File(args[2]) : new File("target/server-state");
        InspectionServerStub server = new InspectionServerStub(port, new File(args[1]), state);
        server.start();
        System.out.println("Inspection server stand-in on " + server.address() + "; QR code: "
                + server.qrCode().getAbsolutePath() + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }
}
