// Stands in for the app's backend (login, irrigation catalogs and evaluations, aerial applications,
// field reports), for runs and tests on this machine. Data comes from backend/data.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern APPLICATION_PATH =
            Pattern.compile("/api/aplicacionesaereas/aplicaciones/aplicaciones/(\\d+)");
    private static final String[] SYNC_FIELDS = {"wind_speed", "temperature", "humidity"};

    public final List<JsonElement> evaluations = Collections.synchronizedList(new ArrayList<JsonElement>());
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final JsonArray applications;

    private final JsonArray users;
    private final JsonObject catalogs;
    private final Set<String> tokens = new HashSet<String>();
    private final HttpServer server;

    private BackendServer(HttpServer server) {
        this.server = server;
        JsonObject data = loadData();
        users = data.getAsJsonArray("users");
        catalogs = data.getAsJsonObject("catalogs");
        applications = data.getAsJsonArray("applications");
    }

    public static BackendServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            final BackendServer backend = new BackendServer(http);
            http.createContext("/", backend::handle);
            http.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(start(port).url());
    }

    private static JsonObject loadData() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = readBody(exchange);

            if (path.equals("/oauth/token") && method.equals("POST")) {
                login(exchange, parseForm(body));
                return;
            }
            if (path.startsWith("/api/") && !isAuthorized(exchange)) {
                send(exchange, 401, message("No autenticado."));
                return;
            }
            Matcher matcher = APPLICATION_PATH.matcher(path);
            if (path.equals("/api/riegos/sistemas/catalogos") && method.equals("GET")) {
                send(exchange, 200, catalogs);
            } else if (path.equals("/api/riegos/sistemas/evaluaciones") && method.equals("POST")) {
                saveEvaluations(exchange, JsonParser.parseString(body));
            } else if (path.equals("/api/aplicacionesaereas/aplicaciones/aplicaciones") && method.equals("GET")) {
                JsonObject answer = new JsonObject();
                answer.add("applications", applications);
                send(exchange, 200, answer);
            } else if (matcher.matches() && method.equals("PATCH")) {
                updateApplication(exchange, matcher.group(1), JsonParser.parseString(body).getAsJsonObject());
            } else if (path.equals("/api/indicesvegetacion/reportecampos") && method.equals("POST")) {
                addReport(exchange, parseForm(body));
            } else {
                send(exchange, 404, message("No encontrado."));
            }
        } catch (RuntimeException e) {
            // Body that is not the JSON the endpoint expects
            send(exchange, 400, message("Solicitud inválida."));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        if ("password".equals(form.get("grant_type"))) {
            for (JsonElement element : users) {
                JsonObject user = element.getAsJsonObject();
                if (user.get("email").getAsString().equals(form.get("username"))
                        && user.get("password").getAsString().equals(form.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("access_token", token);
                    answer.add("email", user.get("email"));
                    answer.add("modulos", user.get("modulos"));
                    send(exchange, 200, answer);
                    return;
                }
            }
        }
        send(exchange, 401, message("Usuario o contraseña incorrectos."));
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    private void saveEvaluations(HttpExchange exchange, JsonElement body) throws IOException {
        JsonElement data = body.isJsonObject() ? body.getAsJsonObject().get("data") : null;
        if (data == null || !data.isJsonArray() || data.getAsJsonArray().size() == 0) {
            JsonObject fields = new JsonObject();
            fields.add("data", required("data"));
            send(exchange, 422, errors(fields));
            return;
        }
        for (JsonElement evaluation : data.getAsJsonArray()) {
            evaluations.add(evaluation);
        }
        send(exchange, 200, new JsonPrimitive(data.getAsJsonArray().size() + " evaluaciones guardadas"));
    }

    private void updateApplication(HttpExchange exchange, String id, JsonObject body) throws IOException {
        for (JsonElement element : applications) {
            JsonObject application = element.getAsJsonObject();
            if (application.get("id").getAsString().equals(id)) {
                for (String side : new String[] {"initial_", "final_"}) {
                    for (String field : SYNC_FIELDS) {
                        if (body.has(side + field)) {
                            application.addProperty(side + field, body.get(side + field).getAsInt());
                        }
                    }
                    if (body.has(side + "wind_direction")) {
                        application.addProperty(side + "wind_direction_id", body.get(side + "wind_direction").getAsInt());
                    }
                }
                send(exchange, 200, new JsonPrimitive("Aplicación actualizada"));
                return;
            }
        }
        send(exchange, 404, message("Aplicación no encontrada."));
    }

    private void addReport(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject missing = new JsonObject();
        for (String field : new String[] {"lat", "lng"}) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                missing.add(field, required(field));
            }
        }
        if (missing.size() > 0) {
            send(exchange, 422, errors(missing));
            return;
        }
        reports.add(form);
        send(exchange, 200, new JsonPrimitive("Reporte guardado"));
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static JsonArray required(String field) {
        JsonArray messages = new JsonArray();
        messages.add("El campo " + field + " es requerido.");
        return messages;
    }

    private static JsonObject errors(JsonObject fields) {
        JsonObject answer = new JsonObject();
        answer.add("errors", fields);
        return answer;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
