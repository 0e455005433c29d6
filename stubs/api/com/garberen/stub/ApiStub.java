/*
 * Stand-in for the building's API server, which cannot be had here. A small working replacement:
 * Java's built-in HTTP server on 127.0.0.1, an in-memory store seeded from the JSON files in
 * stubs/api-data/seed/ (or one given data file), and the endpoints the app calls, each answering
 * from that store and changing it as the real server would. Every call must carry the session
 * token header. The tests and the start run it in-process on a free port; the routes of each part
 * of the app live in the *Routes classes beside this one.
 */
package com.garberen.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStub {

  /** The seed files, one for each part of the app, merged into one store. */
  private static final String[] SEEDS = {"core", "events", "messages", "reservations", "moveinreport", "home"};

  public interface Handler {
    /** Gives a JsonElement (sent with 200), a String (an HTML page, sent with 200) or a Reply. */
    Object handle(Call call);
  }

  public static final class Reply {
    final int status;
    final JsonElement body;
    final String html;

    Reply(int status, JsonElement body) {
      this(status, body, null);
    }

    Reply(int status, JsonElement body, String html) {
      this.status = status;
      this.body = body;
      this.html = html;
    }
  }

  /** One request as it reached the stand-in. */
  public static final class Call {
    public final String method;
    public final String path;
    public final Map<String, String> pathParams = new LinkedHashMap<>();
    public final Map<String, String> query = new LinkedHashMap<>();
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final byte[] rawBody;
    /** The JSON body; empty when the body is not JSON. */
    public final JsonObject body;

    Call(String method, String path, byte[] rawBody, JsonObject body) {
      this.method = method;
      this.path = path;
      this.rawBody = rawBody;
      this.body = body;
    }

    /** A path, query or body parameter, in that order; null when there is none. */
    public String param(String name) {
      if (pathParams.containsKey(name)) return pathParams.get(name);
      if (query.containsKey(name)) return query.get(name);
      JsonElement value = body.get(name);
      return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
  }

  private static final class Route {
    final String method;
    final Pattern pattern;
    final List<String> names;
    final Handler handler;

    Route(String method, Pattern pattern, List<String> names, Handler handler) {
      this.method = method;
      this.pattern = pattern;
      this.names = names;
      this.handler = handler;
    }
  }

  public final JsonObject store;
  public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
  final Map<String, Supplier<JsonElement>> userFields = new LinkedHashMap<>();
  private final List<Route> routes = new ArrayList<>();
  private final AtomicInteger ids = new AtomicInteger(1000);
  private final HttpServer server;

  private ApiStub(JsonObject store) throws IOException {
    this.store = store;
    CoreRoutes.register(this);
    EventsRoutes.register(this);
    MessagesRoutes.register(this);
    ReservationsRoutes.register(this);
    MoveInReportRoutes.register(this);
    HomeRoutes.register(this);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/", this::serve);
    server.start();
  }

  /** Starts on a free loopback port with the seed data, or with the data file when one is given. */
  public static ApiStub start(File dataFile) throws IOException {
    JsonObject store = new JsonObject();
    if (dataFile != null) {
      try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
        merge(store, new JsonParser().parse(reader).getAsJsonObject());
      }
    } else {
      for (String seed : SEEDS) {
        InputStream in = ApiStub.class.getResourceAsStream("/seed/" + seed + ".json");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
          merge(store, new JsonParser().parse(reader).getAsJsonObject());
        }
      }
    }
    return new ApiStub(store);
  }

  public static ApiStub start() throws IOException {
    return start(null);
  }

  private static void merge(JsonObject into, JsonObject from) {
    for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
      into.add(entry.getKey(), entry.getValue());
    }
  }

  public void stop() {
    server.stop(0);
  }

  /** What the app stores as its base endpoint. */
  public String baseEndpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** The session token that the stand-in accepts. */
  public String token() {
    return store.get("session_token").getAsString();
  }

  /** Adds an endpoint; path is relative to api/, with {name} for a path parameter. */
  public void route(String method, String path, Handler handler) {
    List<String> names = new ArrayList<>();
    Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
    StringBuffer regex = new StringBuffer();
    int last = 0;
    while (m.find()) {
      regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
      names.add(m.group(1));
      last = m.end();
    }
    regex.append(Pattern.quote(path.substring(last)));
    routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
  }

  /** users/current.json gets this field from the supplier, computed from the store at each call. */
  public void userField(String name, Supplier<JsonElement> supplier) {
    userFields.put(name, supplier);
  }

  public JsonArray array(String name) {
    if (!store.has(name)) store.add(name, new JsonArray());
    return store.getAsJsonArray(name);
  }

  /** The element of the store's array whose "id" is id, or null. */
  public JsonObject find(String arrayName, String id) {
    for (JsonElement element : array(arrayName)) {
      if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
    }
    return null;
  }

  public boolean remove(String arrayName, String id) {
    JsonObject found = find(arrayName, id);
    return found != null && array(arrayName).remove(found);
  }

  public String newId() {
    return String.valueOf(ids.incrementAndGet());
  }

  /** The current time the way the API writes datetimes. */
  public static String now() {
    return iso(new Date());
  }

  public static String iso(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  public static Reply reply(int status, String message) {
    JsonObject body = new JsonObject();
    body.addProperty("success", status < 400);
    body.addProperty("message", message);
    return new Reply(status, body);
  }

  /** {"success": true} plus the given name and value, when a name is given. */
  public static JsonObject success(String name, JsonElement value) {
    JsonObject body = new JsonObject();
    body.addProperty("success", true);
    if (name != null) body.add(name, value);
    return body;
  }

  private void serve(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      reply = answer(exchange);
    } catch (RuntimeException e) {
      reply = reply(500, String.valueOf(e));
    }
    byte[] bytes = (reply.html != null ? reply.html : new Gson().toJson(reply.body)).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", (reply.html != null ? "text/html" : "application/json") + "; charset=utf-8");
    exchange.sendResponseHeaders(reply.status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Reply answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/api/".length());
    byte[] raw = readAll(exchange.getRequestBody());
    JsonObject body = new JsonObject();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/json") && raw.length > 0) {
      body = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
    }
    Call call = new Call(exchange.getRequestMethod(), path, raw, body);
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        call.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      }
    }
    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
      call.headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
    }
    calls.add(call);
    if (!token().equals(call.headers.get("x-mobile-doorman-token"))) {
      return reply(401, "Please sign in again.");
    }
    for (Route route : routes) {
      Matcher m = route.pattern.matcher(path);
      if (route.method.equals(call.method) && m.matches()) {
        for (int i = 0; i < route.names.size(); i++) {
          call.pathParams.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), "UTF-8"));
        }
        Object result;
        synchronized (this) {
          result = route.handler.handle(call);
        }
        return result instanceof Reply ? (Reply) result
            : result instanceof String ? new Reply(200, null, (String) result) : new Reply(200, (JsonElement) result);
      }
    }
    return reply(404, "No such endpoint: " + call.method + " " + path);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }
}
