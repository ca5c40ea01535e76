/*
 * Stand-in for the QR Gun backend, which can't be had here: the panel's API (login.json,
 * registrations.json, export.json) and the registration script api.php, served by one small HTTP
 * server on 127.0.0.1. Users and groups with their attendees come from its data file
 * (stubs/backend/data.json); it checks credentials, keeps the users it registers and stores the
 * files uploaded to it. The app reaches it through the system property "qrgun.backend".
 */
package qrgunbackend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode data;
    private final File uploads;
    private final Map<String, String> registered = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackendStandIn(File dataFile, File uploads) throws IOException {
        this.data = MAPPER.readTree(dataFile);
        this.uploads = uploads;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/login.json", exchange -> reply(exchange, login(form(exchange))));
        server.createContext("/api/v1/registrations.json", exchange -> reply(exchange, registrations(form(exchange))));
        server.createContext("/api/v1/export.json", exchange -> reply(exchange, export(exchange)));
        server.createContext("/controlaccesoqr/qrgun-backend/qrgun-api/api.php", exchange -> reply(exchange, api(form(exchange))));
        server.start();
    }

    /** The address to give the app in "qrgun.backend". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private ObjectNode login(Map<String, String> form) {
        ObjectNode reply = MAPPER.createObjectNode();
        for (JsonNode user : data.get("users")) {
            if (user.get("username").asText().equals(form.get("username"))
                    && user.get("password").asText().equals(form.get("password"))) {
                ArrayNode groups = reply.put("status", "OK").put("user_id", user.get("id").asText())
                        .put("user_name", user.get("name").asText()).putArray("user_groups");
                for (JsonNode id : user.get("groups")) {
                    groups.addObject().put("id", id.asText()).put("name", group(id.asText()).get("name").asText());
                }
                return reply;
            }
        }
        return reply.put("status", "KO");
    }

    private ObjectNode registrations(Map<String, String> form) {
        ObjectNode reply = MAPPER.createObjectNode();
        JsonNode group = group(form.get("user_groups_id"));
        if (group == null) {
            return reply.put("status", "KO");
        }
        ArrayNode registrations = reply.put("status", "OK").putArray("registrations");
        for (JsonNode attendee : group.get("attendees")) {
            ArrayNode fields = registrations.addObject().put("qr_code", attendee.get("qr_code").asText())
                    .put("qr_image", "").putArray("fields");
            for (int i = 0; i < group.get("fields").size(); i++) {
                ObjectNode campo = fields.addObject();
                campo.set("field", group.get("fields").get(i));
                campo.putObject("value").put("value", attendee.get("values").get(i).asText());
            }
        }
        return reply;
    }

    private ObjectNode api(Map<String, String> form) {
        ObjectNode reply = MAPPER.createObjectNode().put("cmd", form.get("cmd")).put("requestID", form.get("requestID"));
        if (!"registerUser".equals(form.get("cmd"))) {
            return reply.put("code", 400);
        }
        ObjectNode extraInfo = reply.put("code", 200).putObject("extraInfo");
        String username = form.get("username");
        if (username == null || username.isEmpty() || user(username) || registered.putIfAbsent(username, form.get("pass")) != null) {
            extraInfo.put("statusCode", 1).put("statusMessage", "El usuario " + username + " ya existe");
            return reply;
        }
        extraInfo.put("statusCode", 0).put("statusMessage", "Usuario registrado").put("username", username)
                .put("mail", form.get("mail")).put("phone", form.get("phone"));
        return reply;
    }

    private ObjectNode export(HttpExchange exchange) throws IOException {
        Map<String, String> parts = multipart(exchange);
        ObjectNode reply = MAPPER.createObjectNode();
        if (parts.get("export_file") == null || parts.get("export_name") == null || group(parts.get("user_groups_id")) == null) {
            return reply.put("status", "KO");
        }
        uploads.mkdirs();
        Files.write(new File(uploads, parts.get("export_name") + ".csv").toPath(), parts.get("export_file").getBytes(StandardCharsets.ISO_8859_1));
        return reply.put("status", "OK");
    }

    private JsonNode group(String id) {
        for (JsonNode group : data.get("groups")) {
            if (group.get("id").asText().equals(id)) {
                return group;
            }
        }
        return null;
    }

    private boolean user(String username) {
        for (JsonNode user : data.get("users")) {
            if (user.get("username").asText().equals(username)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body(exchange), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        return form;
    }

    /** The parts of a multipart/form-data body by name, their bytes held one char a byte. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "");
        for (String part : new String(body(exchange), StandardCharsets.ISO_8859_1).split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            parts.put(name, part.substring(headersEnd + 4, part.length() - 2));
        }
        return parts;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, ObjectNode json) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
