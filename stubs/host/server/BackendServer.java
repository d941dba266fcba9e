// Working stand-in for the app's backend, which cannot be had here; tests and the README's try start it in-process; the app never includes it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The backend API in the README's wire format, kept in memory: requests are form posts whose field
 * "data" is hex(AES/CBC(zero-padded JSON)) under the request key; answers are {"data": hex(AES(JSON))}
 * under the response key. Every answer is computed from the state below.
 */
public final class BackendServer {
    private static final List<String> PATHS = List.of("serviceb/apia", "serviceh/apia", "serviceh/apib",
            "servicea/apia", "serviceg/apia", "serviceg/apib", "servicec/apia", "serviced/apib", "servicei/apia", "servicei/apib");
    private static final String[] ADSET_IDS = {"parama", "paramaa", "paramab", "paramy", "paramx", "paramw"};

    /** Merged into every registration answer: params, paramc..paramg, paramt, paramu, dataa (ad entries), datab (notifications). */
    public final JsonObject config = new JsonObject();
    /** Version codes below this get paramh "1" (update required). */
    public int minVersion;
    /** Largest amount one redeem may take; answered as parame of the redeem info. */
    public int maxRedeem = 1000;
    /** Points the owner of a refer code earns when the code is used. */
    public double referPoints = 5;

    private final int requestedPort;
    private final String requestKey, requestIv, responseKey, responseIv;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new LinkedHashMap<>(), usersByDevice = new HashMap<>();
    private final Map<String, String> referCodes = new HashMap<>(); // code -> owner user id ("" when given at start)
    private final Set<String> usedCodes = new HashSet<>();
    private final JsonArray quotes = new JsonArray();
    private final Map<String, JsonObject> visitEntries = new LinkedHashMap<>();
    private final Map<String, Map<String, Integer>> visitsDone = new HashMap<>(); // user id -> entry id -> count
    private final Map<String, JsonArray> chats = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private HttpServer http;

    public BackendServer(int port, String requestKey, String requestIv, String responseKey, String responseIv) {
        this.requestedPort = port;
        this.requestKey = requestKey;
        this.requestIv = requestIv;
        this.responseKey = responseKey;
        this.responseIv = responseIv;
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public synchronized void addQuote(String id, String text, String imageUrl) {
        quotes.add(row(id, text, imageUrl == null ? "" : imageUrl, null));
    }

    public synchronized void addReferCode(String code) {
        referCodes.put(code, "");
    }

    /** entry: parama kind, paramb id, parami rows per pass, paramj, paraml, paramk, paramm; paramd, paramg and paramh are computed. */
    public synchronized void addVisitEntry(JsonObject entry) {
        visitEntries.put(entry.get("paramb").getAsString(), entry.deepCopy());
    }

    public synchronized void addReply(String userId, String text, String link) {
        if (!users.containsKey(userId)) throw new IllegalArgumentException("Unknown user " + userId);
        chats.computeIfAbsent(userId, k -> new JsonArray()).add(row(text, link == null ? "" : link, "1", now()));
    }

    /** Registers a device as serviceb/apia does and returns its adset answer. */
    public synchronized JsonObject register(String deviceId, String token, int versionCode) {
        JsonObject u = usersByDevice.get(deviceId);
        boolean isNew = u == null;
        if (isNew) {
            u = new JsonObject();
            String id = String.valueOf(1001 + users.size()), code;
            u.addProperty("parama", id);
            for (String k : new String[]{"paramaa", "paramab", "paramy"}) u.addProperty(k, randomHex());
            do code = String.valueOf(100000 + random.nextInt(900000)); while (referCodes.containsKey(code));
            u.addProperty("paramx", code);
            u.addProperty("paramw", "0");
            u.addProperty("device", deviceId);
            u.addProperty("visits", 0);
            referCodes.put(code, id);
            users.put(id, u);
            usersByDevice.put(deviceId, u);
        }
        u.addProperty("token", token);
        JsonObject a = config.deepCopy();
        for (String k : ADSET_IDS) a.add(k, u.get(k));
        a.addProperty("parami", isNew ? "1" : "0");
        a.addProperty("paramh", versionCode < minVersion ? "1" : "0");
        return ok(a, "Success");
    }

    /** A copy of the user's record (adset ids, paramw balance, device, token, visits, referredBy), or null. */
    public synchronized JsonObject user(String userId) {
        JsonObject u = users.get(userId);
        return u == null ? null : u.deepCopy();
    }

    /** The decrypted request JSONs posted to a path such as "serviceb/apia", oldest first. */
    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path.replaceFirst("^/+", ""), List.of()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (!PATHS.contains(path)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String form = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            JsonObject answer;
            synchronized (this) {
                answer = answer(path, form);
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("data", encrypt(answer.toString()));
            byte[] body = envelope.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(String path, String form) {
        JsonObject req;
        try {
            req = JsonParser.parseString(decrypt(formField(form, "data"))).getAsJsonObject();
        } catch (RuntimeException e) {
            return refuse("Invalid data");
        }
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(req);
        try {
            JsonObject a = new JsonObject();
            switch (path) {
                case "serviceb/apia": {
                    String device = str(req, "parama"), token = str(req, "paramb");
                    if (device.isEmpty() || token.isEmpty()) throw new Refused("Missing device id or token");
                    try {
                        return register(device, token, Integer.parseInt(str(req, "paramc").trim()));
                    } catch (NumberFormatException e) {
                        throw new Refused("Invalid version");
                    }
                }
                case "serviceh/apib":
                case "serviceh/apia": {
                    JsonObject u = auth(req, "parama", "parama", "paramb", "paramab", "paramc", "token");
                    String code = req.has("paramd") ? str(req, "paramd").trim() : "";
                    if (code.isEmpty()) return ok(a, "Success");
                    String owner = referCodes.get(code);
                    if (owner == null || usedCodes.contains(code) || owner.equals(str(u, "parama")) || u.has("referredBy"))
                        throw new Refused("Invalid refer code");
                    if (path.equals("serviceh/apia")) {
                        usedCodes.add(code);
                        u.addProperty("referredBy", code);
                        if (users.containsKey(owner)) credit(users.get(owner), referPoints);
                    }
                    return ok(a, "Refer code accepted");
                }
                case "servicea/apia":
                    auth(req, "parama", "parama", "paramb", "paramab", "paramc", "token");
                    a.add("dataa", quotes.deepCopy());
                    return ok(a, "Success");
                case "serviceg/apia": {
                    JsonObject u = auth(req, "paramd", "parama", "parama", "paramy", "paramb", "paramab", "parame", "paramaa", "paramc", "token");
                    Map<String, Integer> done = visitsDone.getOrDefault(str(u, "parama"), Map.of());
                    JsonArray list = new JsonArray();
                    for (JsonObject e : visitEntries.values()) list.add(progress(e, done.getOrDefault(str(e, "paramb"), 0)));
                    JsonObject inner = new JsonObject();
                    inner.add("dataa", list);
                    a.addProperty("data", encrypt(inner.toString()));
                    return ok(a, "Success");
                }
                case "serviceg/apib": {
                    JsonObject u = auth(req, "parama", "parama", "paramb", "paramab", "paramc", "token");
                    JsonObject entry = visitEntries.get(str(req, "paramd"));
                    if (entry == null) throw new Refused("Unknown visit entry");
                    String quoteId = str(req, "parame");
                    boolean knownQuote = false;
                    for (JsonElement q : quotes) knownQuote |= quoteId.equals(str(q.getAsJsonObject(), "parama"));
                    if (!knownQuote) throw new Refused("Unknown quote");
                    Map<String, Integer> done = visitsDone.computeIfAbsent(str(u, "parama"), k -> new HashMap<>());
                    int count = done.getOrDefault(str(entry, "paramb"), 0);
                    if (count >= reports(entry)) throw new Refused("Visit already complete");
                    done.put(str(entry, "paramb"), count + 1);
                    u.addProperty("visits", u.get("visits").getAsInt() + 1);
                    credit(u, 1);
                    a.add("paramw", u.get("paramw"));
                    return ok(a, "Visit counted");
                }
                case "servicec/apia": {
                    JsonObject u = auth(req, "paramc", "parama", "paramb", "paramy", "parama", "paramab", "parame", "paramaa", "paramd", "token");
                    a.addProperty("parama", u.get("visits").getAsString());
                    a.add("paramb", u.get("paramw"));
                    a.addProperty("paramc", "0");
                    a.addProperty("paramd", config.has("paramt") ? str(config, "paramt") : "1");
                    a.addProperty("parame", String.valueOf(maxRedeem));
                    return ok(a, "Success");
                }
                case "serviced/apib": {
                    JsonObject u = auth(req, "paramc", "parama", "paramb", "paramy", "parame", "paramab", "paramf", "token");
                    if (str(req, "paramd").isEmpty() || str(req, "paramg").isEmpty()) throw new Refused("Missing redeem details");
                    double amount;
                    try {
                        amount = Double.parseDouble(str(req, "parama"));
                    } catch (NumberFormatException e) {
                        throw new Refused("Invalid amount");
                    }
                    if (!(amount > 0)) throw new Refused("Invalid amount");
                    if (amount > Double.parseDouble(str(u, "paramw"))) throw new Refused("Insufficient balance");
                    if (amount > maxRedeem) throw new Refused("Above the maximum redeem");
                    credit(u, -amount);
                    a.add("paramw", u.get("paramw"));
                    return ok(a, "Redeem request received");
                }
                default: { // servicei/apia sends a message, servicei/apib lists them
                    JsonObject u = auth(req, "paramb", "parama", "parama", "device", "parame", "token");
                    JsonArray chat = chats.computeIfAbsent(str(u, "parama"), k -> new JsonArray());
                    if (path.equals("servicei/apia")) {
                        String text = str(req, "paramc");
                        if (text.trim().isEmpty()) throw new Refused("Empty message");
                        chat.add(row(text, "", "0", now()));
                    }
                    a.add("dataa", chat.deepCopy());
                    return ok(a, "Success");
                }
            }
        } catch (Refused r) {
            return refuse(r.getMessage());
        }
    }

    /** pairs: request key, user field; the first pair's key carries the user id. */
    private JsonObject auth(JsonObject req, String... pairs) {
        JsonObject u = users.get(str(req, pairs[0]));
        if (u == null) throw new Refused("Unknown user");
        for (int i = 2; i < pairs.length; i += 2)
            if (!str(req, pairs[i]).equals(str(u, pairs[i + 1])))
                throw new Refused(pairs[i + 1].equals("token") ? "Invalid token" : "Unknown id " + pairs[i]);
        return u;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) throw new Refused("Missing " + key);
        return e.getAsString();
    }

    private static int num(JsonObject entry, String key) {
        return entry.has(key) ? Integer.parseInt(str(entry, key)) : 0;
    }

    /** The reports an entry counts: a pass is parami reads and then the marker's; without passes, parami reads. */
    private static int reports(JsonObject entry) {
        int reads = num(entry, "parami"), passes = num(entry, "paramj") + num(entry, "paramk");
        return passes == 0 ? reads : passes * (reads + 1);
    }

    /** The entry after count reports: paramg passes done of the paramj block, then paramh of the paramk block; paramd reads in the current pass. */
    private static JsonObject progress(JsonObject entry, int count) {
        JsonObject c = entry.deepCopy();
        int reads = num(entry, "parami"), first = num(entry, "paramj"), passes = first + num(entry, "paramk");
        int done = passes == 0 ? 0 : Math.min(count / (reads + 1), passes);
        c.addProperty("paramg", String.valueOf(Math.min(done, first)));
        c.addProperty("paramh", String.valueOf(done - Math.min(done, first)));
        c.addProperty("paramd", String.valueOf(passes == 0 ? Math.min(count, reads) : done == passes ? reads : count % (reads + 1)));
        return c;
    }

    private static void credit(JsonObject u, double points) {
        double balance = Double.parseDouble(str(u, "paramw")) + points;
        u.addProperty("paramw", BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString());
    }

    private static JsonObject row(String a, String b, String c, String d) {
        JsonObject r = new JsonObject();
        r.addProperty("parama", a);
        r.addProperty("paramb", b);
        r.addProperty("paramc", c);
        if (d != null) r.addProperty("paramd", d);
        return r;
    }

    private static JsonObject ok(JsonObject a, String msg) {
        a.addProperty("flag", true);
        a.addProperty("msg", msg);
        return a;
    }

    private static JsonObject refuse(String msg) {
        JsonObject a = new JsonObject();
        a.addProperty("flag", false);
        a.addProperty("msg", msg);
        return a;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private String randomHex() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), UTF_8).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), UTF_8);
        }
        throw new IllegalArgumentException("No field " + name);
    }

    /** Zero padding of 1..16 bytes, as the client's padWithNulls does. */
    private String encrypt(String json) {
        byte[] plain = json.getBytes(UTF_8);
        return HexFormat.of().formatHex(run(Cipher.ENCRYPT_MODE, responseKey, responseIv, Arrays.copyOf(plain, (plain.length / 16 + 1) * 16)));
    }

    private String decrypt(String hex) {
        byte[] plain = run(Cipher.DECRYPT_MODE, requestKey, requestIv, HexFormat.of().parseHex(hex));
        int n = plain.length;
        while (n > 0 && plain[n - 1] == 0) n--;
        return new String(plain, 0, n, UTF_8);
    }

    private static byte[] run(int mode, String key, String iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key.getBytes(US_ASCII), "AES"), new IvParameterSpec(iv.getBytes(US_ASCII)));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Refused extends RuntimeException {
        Refused(String msg) {
            super(msg, null, false, false);
        }
    }
}
