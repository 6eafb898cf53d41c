/*
 * Serves four endpoints under PATH from the JDK HTTP server: handle strips PATH from the request
 * path to pick login, guarda, update_table or upload_file. Every reply, including an error or an
 * unknown endpoint, goes out as status 200 with a JSON body holding result and msg. Form bodies
 * are URL-decoded by form, and users and catalog rows are read again from the data folder by rows
 * on each request. guarda numbers rows from one shared counter and keeps them in stored, and
 * upload_file keeps the first file part it finds in uploads.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cyroto.mobile.satcacao.MCrypt.MCrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's backend server (API.BASE_URL), which can't be had here: the JDK's HTTP
 * server on 127.0.0.1 with the four endpoints that CyrotoAPIService declares and APICalls calls.
 * Users and catalogs come from the files in stubs/server/data: users.txt
 * (id|username|password|name|full_name) and one <table>.txt per catalog, in the same "|" format as
 * the app's assets/db files.
 */
public class BackendServer {
    public static final String PATH = "/app-git/mobile.php/satcacaonew/";

    private final Path data;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final AtomicInteger nextRemoteId = new AtomicInteger(1);
    /** Rows received through guarda: table, then remote id, then the row as sent. */
    public final Map<String, Map<Integer, Map<String, String>>> stored = new ConcurrentHashMap<>();
    /** Files received through upload_file, by name. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public BackendServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = new BackendServer(Paths.get(args.length > 1 ? args[1] : "stubs/server/data"), port);
        System.out.println("Stand-in backend at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> res;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String endpoint = ex.getRequestURI().getPath().substring(PATH.length());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            switch (endpoint) {
                case "login":
                    res = login(form(body));
                    break;
                case "guarda":
                    res = guarda(form(body));
                    break;
                case "update_table":
                    res = updateTable(form(body));
                    break;
                case "upload_file":
                    res = uploadFile(type, body);
                    break;
                default:
                    res = answer(false, "Servicio desconocido: " + endpoint);
            }
        } catch (Exception e) {
            res = answer(false, "Error del servidor: " + e);
        }
        byte[] out = gson.toJson(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> login(Map<String, String> f) throws Exception {
        for (String[] user : rows("users")) {
            if (user[1].equals(f.get("username"))) {
                if (!MCrypt.bytesToHex(new MCrypt().encrypt(user[2])).equals(f.get("password"))) {
                    return answer(false, "Contraseña incorrecta");
                }
                Map<String, String> u = new LinkedHashMap<>();
                u.put("user_id", user[0]);
                u.put("name", user[3]);
                u.put("username", user[1]);
                u.put("full_name", user[4]);
                // A field left empty in users.txt is not sent, as for a user the server holds no name for.
                u.values().removeIf(String::isEmpty);
                Map<String, Object> res = answer(true, "Bienvenido " + user[3]);
                res.put("json_returned", gson.toJson(u));
                return res;
            }
        }
        return answer(false, "Usuario no encontrado");
    }

    private Map<String, Object> guarda(Map<String, String> f) {
        Map<String, Map<String, Map<String, String>>> tables = gson.fromJson(f.get("JSON"),
                new TypeToken<Map<String, Map<String, Map<String, String>>>>() {}.getType());
        if (tables == null) {
            return answer(false, "Sin datos");
        }
        Map<String, List<Map<String, String>>> ids = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> table : tables.entrySet()) {
            List<Map<String, String>> list = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> row : table.getValue().entrySet()) {
                int remote = nextRemoteId.getAndIncrement();
                stored.computeIfAbsent(table.getKey(), k -> new ConcurrentHashMap<>()).put(remote, row.getValue());
                Map<String, String> pair = new LinkedHashMap<>();
                pair.put("local_id", row.getKey());
                pair.put("remote_id", String.valueOf(remote));
                list.add(pair);
            }
            ids.put(table.getKey(), list);
        }
        Map<String, Object> res = answer(true, "Registro guardado");
        res.put("json_returned", gson.toJson(ids));
        return res;
    }

    private Map<String, Object> updateTable(Map<String, String> f) throws IOException {
        String table = f.getOrDefault("tabla", "");
        if (!table.matches("\\w+") || !Files.exists(data.resolve(table + ".txt"))) {
            return answer(false, "Tabla desconocida: " + table);
        }
        List<String> sent = Arrays.asList(f.getOrDefault("columns", "").split("\\s*,\\s*"));
        List<String[]> rows = rows(table);
        String[] header = rows.remove(0);
        List<Integer> cols = new ArrayList<>();
        for (int i = 0; i < header.length; i++) {
            if (sent.contains(header[i])) cols.add(i);
        }
        List<String> queries = new ArrayList<>();
        for (String[] row : rows) {
            StringBuilder names = new StringBuilder();
            StringBuilder values = new StringBuilder();
            for (int i : cols) {
                names.append(names.length() > 0 ? ", " : "").append(header[i]);
                values.append(values.length() > 0 ? ", " : "").append('\'')
                        .append(i < row.length ? row[i].replace("'", "''") : "").append('\'');
            }
            queries.add(URLEncoder.encode("INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")",
                    StandardCharsets.UTF_8));
        }
        Map<String, Object> res = answer(true, rows.size() + " registros");
        res.put("query", String.join("||", queries));
        return res;
    }

    private Map<String, Object> uploadFile(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.contains("filename=\"")) continue;
            String headers = part.substring(0, split);
            String name = headers.substring(headers.indexOf("filename=\"") + 10);
            name = name.substring(0, name.indexOf('"'));
            String content = part.substring(split + 4, part.length() - 2);
            byte[] file = content.getBytes(StandardCharsets.ISO_8859_1);
            uploads.put(name, file);
            return answer(true, "Archivo " + name + " recibido: " + file.length + " bytes");
        }
        return answer(false, "No se recibió ningún archivo");
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file + ".txt"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) rows.add(line.split("\\|", -1));
        }
        return rows;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static Map<String, Object> answer(boolean result, String msg) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("result", result);
        res.put("msg", msg);
        return res;
    }
}
