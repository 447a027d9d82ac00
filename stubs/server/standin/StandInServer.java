/*
 * Stand-in for the service behind Urls and for the stats server, which can't be reached here.
 * One HTTP server (the JDK's) that the app reaches as a proxy: the JVM's http.proxyHost and
 * http.proxyPort point at it, so it sees the code's fixed host names in absolute URLs and routes
 * by host and path. It works from a folder of files:
 *   scripts/             scripts that get_script names and that are downloaded
 *   driver/, dependent/  flash files that get_flash_files describes
 *   roms/                ROMs that get_rom, rom_info and get_android_romlist describe
 *   uploads/             where upload_flash_log keeps the files it receives
 * Hashes (MD5) and sizes are computed from those files. The api endpoints read and answer RC4
 * bodies with RC4Wrapper's HTTP key, as HttpDataClient writes and reads them; the report endpoint
 * and the uploads are plain. Run by hand: see README.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    /** RC4Wrapper's HTTP key, the service protocol's own. */
    private static final String HTTP_KEY = "RC4_HTTP_KEY_PLACEHOLDER";
    private static final String DOWNLOAD_HOST = "http://dl.flashhub.example/";

    private final File root;
    private HttpServer server;
    /** The logs that report received, one JSON object each. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** When false, report answers FAIL, as a stats server that is down. */
    public volatile boolean acceptReports = true;

    public StandInServer(File root) {
        this.root = root;
    }

    /** Starts on port (0 for any free one) of the loopback address and gives the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            System.out.println("stand-in received: " + ex.getRequestMethod() + " " + uri);
            if (host != null && host.startsWith("stats.")) {
                report(ex, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/upload_flash_log")) {
                upload(ex, body);
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring("/api/".length()), uri.getQuery(), body);
            } else {
                download(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Body "iVersion=1&logs=[...]": OK when the logs parse. */
    private void report(HttpExchange ex, String body) throws IOException {
        String prefix = "iVersion=1&logs=";
        boolean ok = false;
        if (acceptReports && body.startsWith(prefix)) {
            try {
                JSONArray logs = new JSONArray(body.substring(prefix.length()));
                for (int i = 0; i < logs.length(); i++) {
                    reports.add(logs.getJSONObject(i).toString());
                    System.out.println("stand-in report: " + logs.getJSONObject(i));
                }
                ok = true;
            } catch (JSONException e) {
                System.out.println("stand-in report unreadable: " + body);
            }
        }
        send(ex, 200, (ok ? "OK" : "FAIL").getBytes(StandardCharsets.UTF_8));
    }

    private void api(HttpExchange ex, String name, String query, byte[] body) throws Exception {
        JSONObject request = new JSONObject(new String(rc4(body), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject();
        answer.put("error", "NONE");
        String bufkey = param(query, "bufkey");
        if (bufkey != null && !bufkey.equals(md5(body))) {
            answer.put("error", "BAD_BUFKEY");
        } else if (name.equals("get_script")) {
            File script = new File(root, "scripts/" + new File(request.getString("script_name")).getName());
            if (script.isFile()) {
                answer.put("script_url", DOWNLOAD_HOST + "scripts/" + script.getName());
            }
        } else if (name.equals("get_flash_files")) {
            String folder = "driver".equals(request.optString("file_type")) ? "driver" : "dependent";
            JSONArray names = request.getJSONArray("filenames");
            JSONArray files = new JSONArray();
            for (int i = 0; i < names.length(); i++) {
                File file = new File(root, folder + "/" + new File(names.getString(i)).getName());
                JSONObject info = new JSONObject();
                info.put("filename", names.getString(i));
                info.put("exist", file.isFile());
                if (file.isFile()) {
                    info.put("file_url", DOWNLOAD_HOST + "big-dl/" + folder + "/" + file.getName());
                    info.put("file_hash", md5(Files.readAllBytes(file.toPath())));
                    info.put("size", file.length());
                }
                files.put(info);
            }
            answer.put("files", files);
        } else if (name.equals("get_rom") || name.equals("rom_info")) {
            File rom = findRom(request.optString("rom_hash"));
            if (rom == null) {
                answer.put("error", "ROM_NOT_FOUND");
            } else if (name.equals("get_rom")) {
                answer.put("rom_url", DOWNLOAD_HOST + "big-dl/roms/" + rom.getName());
            } else {
                answer.put("rom_hash", request.optString("rom_hash"));
                answer.put("rom_name", rom.getName());
                answer.put("size", rom.length());
            }
        } else if (name.equals("get_android_romlist")) {
            JSONArray roms = new JSONArray();
            for (File rom : listRoms()) {
                JSONObject info = new JSONObject();
                info.put("rom_name", rom.getName());
                info.put("rom_hash", md5(Files.readAllBytes(rom.toPath())));
                info.put("size", rom.length());
                roms.put(info);
            }
            answer.put("roms", roms);
        } else {
            send(ex, 404, new byte[0]);
            return;
        }
        System.out.println("stand-in " + name + ": " + request + " -> " + answer);
        send(ex, 200, rc4(answer.toString(1).getBytes(StandardCharsets.UTF_8)));
    }

    /** HttpDataClient.postFile's multipart body: keeps the file part in uploads/. */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
        MultipartStream parts = new MultipartStream(new ByteArrayInputStream(body),
                boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
        for (boolean next = parts.skipPreamble(); next; next = parts.readBoundary()) {
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(parts.readHeaders());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            parts.readBodyData(data);
            if (name.find()) {
                File uploads = new File(root, "uploads");
                uploads.mkdirs();
                String fileName = new File(name.group(1)).getName();
                Files.write(new File(uploads, fileName).toPath(), data.toByteArray());
                System.out.println("stand-in upload: " + fileName + " (" + data.size() + " bytes)");
            }
        }
        send(ex, 200, "{\"error\": \"NONE\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** A file of the folder, with Range; the big-dl and android-big-dl prefixes name the same files. */
    private void download(HttpExchange ex, String path) throws IOException {
        String relative = path.replaceFirst("^/(android-big-dl|big-dl)/", "/");
        File file = new File(root, relative);
        if (relative.contains("..") || !file.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        long length = file.length();
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (start >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        byte[] data = new byte[(int) (length - start)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(data);
        }
        send(ex, range != null ? 206 : 200, data);
    }

    private List<File> listRoms() {
        File[] files = new File(root, "roms").listFiles(File::isFile);
        return files == null ? new ArrayList<File>() : List.of(files);
    }

    private File findRom(String hash) throws Exception {
        for (File rom : listRoms()) {
            if (md5(Files.readAllBytes(rom.toPath())).equals(hash)) {
                return rom;
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /** RC4 with the HTTP key; the same call encrypts and decrypts. */
    public static byte[] rc4(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HTTP_KEY.getBytes(StandardCharsets.US_ASCII), "ARCFOUR"));
        return cipher.doFinal(data);
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Arguments: the folder of files, and the port (0 or none for any free one). */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."));
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("stand-in serving " + server.root.getAbsolutePath() + " on 127.0.0.1:" + port
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
    }
}
