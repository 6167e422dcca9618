/*
 * Stand-in for the shop's server, for runs and tests on this machine: answers the endpoints that
 * com.renmelor.app.data.Api calls, over HTTPS with stubs/shop.p12, state in memory, catalog,
 * accounts, vouchers and payment methods from stubs/shop.json. JDK only:
 *     java stubs/ShopServer.java [port]     (default 8443, from the project's root)
 * Sign-in is a plain stand-in: email and guest codes are printed here instead of being mailed, and
 * a WhatsApp link served here confirms its token instead of a WhatsApp message. Billing is a plain
 * stand-in too: payments stay unpaid and the wallet is empty.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

    /** One payment made through pay/create. */
    public static class Payment {
        public final String id, user;
        public final long amount, created;
        public volatile String status = "pending";
        public volatile String utr;
        Payment(String id, String user, long amount) {
            this.id = id; this.user = user; this.amount = amount; this.created = System.currentTimeMillis();
        }
    }

    private final Map<String, Object> data;
    private final SecureRandom rnd = new SecureRandom();
    private final HttpsServer server;
    /** Users by key (email, or phone for WhatsApp sign-ins), and the user key of each session. */
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The last sign-in code sent to each email. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> waPhones = new ConcurrentHashMap<>();
    private final Set<String> waConfirmed = ConcurrentHashMap.newKeySet();
    /** Activation details staged by each user. */
    public final Map<String, Object> activations = new ConcurrentHashMap<>();
    private final Map<String, Long> carts = new ConcurrentHashMap<>();
    public final Map<String, Payment> payments = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port);
        System.out.println("Shop stand-in on https://127.0.0.1:" + port);
    }

    public static ShopServer start(int port) throws Exception {
        return new ShopServer(port);
    }

    private ShopServer(int port) throws Exception {
        data = obj(parse(Files.readString(Path.of("stubs/shop.json"))));
        for (Object a : list(data.get("accounts"))) {
            Map<String, Object> acc = obj(a);
            users.put((String) acc.get("email"), acc);
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/shop.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() { server.stop(0); }

    /** An answer with its HTTP status and body. */
    private static final class Reply extends Exception {
        final int status; final String type, body;
        Reply(int status, String type, String body) { super(null, null, false, false); this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            r = route(ex);
        } catch (Reply e) {
            r = e;
        } catch (Exception e) {
            r = fail(400, "Bad request");
        }
        try {
            byte[] b = r.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, b.length);
            ex.getResponseBody().write(b);
        } catch (Exception ignored) {
        } finally { ex.close(); }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String base = "https://" + ex.getRequestHeaders().getFirst("Host");
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> in = text.isBlank() ? new LinkedHashMap<>() : obj(parse(text));
        String email = str(in, "email");
        switch (ex.getRequestMethod() + " " + path) {
            case "GET /app/api/bootstrap":
                return ok("products", data.get("products"));
            case "GET /app/api/me": {
                Map<String, Object> u = users.get(user(ex));
                return ok("user", map("name", u.get("name"), "email", u.getOrDefault("email", ""), "phone", u.getOrDefault("phone", "")));
            }
            case "POST /app/api/email/start":
            case "POST /account/guest": {
                if (!email.contains("@")) throw fail(400, "Enter a valid email address");
                String code = String.format("%06d", rnd.nextInt(1_000_000));
                codes.put(email, code);
                System.out.println("Sign-in code for " + email + ": " + code);
                return ok();
            }
            case "POST /app/api/email/verify":
            case "POST /account/guest/verify": {
                if (!str(in, "code").equals(codes.get(email))) throw fail(400, "Wrong or expired code");
                codes.remove(email);
                users.computeIfAbsent(email, k -> map("name", k.substring(0, k.indexOf('@')), "email", k, "phone", ""));
                return signIn(ex, email);
            }
            case "POST /app/api/email/password": {
                Map<String, Object> u = users.get(email);
                if (u == null || !str(in, "password").equals(u.get("password"))) throw fail(400, "Wrong email or password");
                return signIn(ex, email);
            }
            case "POST /app/api/wa/start": {
                String phone = str(in, "phone").replaceAll("[^0-9]", "");
                if (phone.length() < 10) throw fail(400, "Enter a valid WhatsApp number");
                String token = id();
                waPhones.put(token, phone);
                return ok("token", token, "link", base + "/wa/" + token);
            }
            case "GET /app/api/wa/poll": {
                String q = ex.getRequestURI().getQuery(), token = q == null ? "" : q.replaceFirst("^token=", "");
                if (!waPhones.containsKey(token)) throw fail(404, "Unknown or expired sign-in");
                return ok("status", waConfirmed.contains(token) ? "confirmed" : "pending");
            }
            case "POST /app/api/wa/confirm": {
                String token = str(in, "token");
                if (!waConfirmed.remove(token)) throw fail(400, "Sign-in not confirmed yet");
                String phone = waPhones.remove(token);
                users.computeIfAbsent(phone, k -> map("name", "+" + k, "email", "", "phone", k));
                return signIn(ex, phone);
            }
            case "POST /api/web-checkout": {
                long total = 0;
                for (Object o : list(in.get("items"))) {
                    Map<String, Object> it = obj(o);
                    total += payable(product(num(it, "id"))) * Math.max(1, num(it, "qty"));
                }
                if (total <= 0) throw fail(400, "Your cart is empty");
                String token = id();
                carts.put(token, total);
                return ok("url", base + "/pay/" + token, "cart_token", token, "total", total);
            }
            case "POST /webapp/api/activation/stage": {
                String u = user(ex);
                for (Object o : list(in.get("items"))) product(num(obj(o), "product_id"));
                activations.put(u, in.get("items"));
                return ok();
            }
            case "POST /webapp/api/pay/methods":
                user(ex);
                return ok("methods", data.get("methods"));
            case "POST /webapp/api/pay/create": {
                String u = user(ex);
                long method = num(in, "method_id");
                if (list(data.get("methods")).stream().noneMatch(m -> num(obj(m), "id") == method)) throw fail(400, "Unknown payment method");
                long amount = in.containsKey("cart_token") ? cart(str(in, "cart_token")) : num(in, "amount");
                Object pct = obj(data.get("vouchers")).get(str(in, "voucher_code").toUpperCase());
                if (pct != null) amount -= amount * ((Number) pct).longValue() / 100;
                if (amount <= 0) throw fail(400, "Nothing to pay");
                Payment p = new Payment(id(), u, amount);
                payments.put(p.id, p);
                return ok("id", p.id, "amount", amount, "url", base + "/pay/" + p.id);
            }
            case "POST /webapp/api/pay/verify": {
                String u = user(ex);
                long since = num(in, "since");
                boolean paid = payments.values().stream().anyMatch(p -> p.user.equals(u) && p.created >= since && "paid".equals(p.status));
                return ok("paid", paid);
            }
            case "POST /webapp/api/pay/confirm-utr": {
                Payment p = pending(user(ex));
                String utr = str(in, "utr").trim();
                if (utr.isEmpty()) throw fail(400, "Enter the UTR number");
                p.utr = utr;
                return ok("paid", false, "message", "UTR " + utr + " received. We'll confirm the payment once it is checked.");
            }
            case "POST /webapp/api/pay/cancel":
                pending(user(ex)).status = "cancelled";
                return ok();
            case "POST /webapp/api/buy": {
                user(ex);
                long amount = cart(str(in, "cart_token"));
                throw fail(400, "Not enough wallet balance: ₹0 available, ₹" + amount + " needed");
            }
            default:
        }
        if (path.startsWith("/wa/") && waPhones.containsKey(path.substring(4))) {
            waConfirmed.add(path.substring(4));
            return new Reply(200, "text/html; charset=utf-8", "<html><body>Signed in. Go back to the app.</body></html>");
        }
        if (path.startsWith("/pay/")) {
            String ref = path.substring(5);
            Payment p = payments.get(ref);
            long amount = p != null ? p.amount : cart(ref);
            return new Reply(200, "text/html; charset=utf-8", "<html><body><p>Pay ₹" + amount + "</p>"
                    + "<a href=\"upi://pay?pa=renmelor@upi&pn=RenmeLor&am=" + amount + "&tr=" + ref + "&cu=INR\">Pay with UPI</a></body></html>");
        }
        if (path.startsWith("/download/")) {
            Map<String, Object> u = users.get(user(ex));
            return new Reply(200, "application/octet-stream", "RenmeLor file " + path.substring(10) + " for " + u.get("name") + "\n");
        }
        throw fail(404, "Not found");
    }

    /* ---------------- sessions, catalog and payments ---------------- */

    private Reply signIn(HttpExchange ex, String userKey) {
        String sid = id();
        sessions.put(sid, userKey);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; Secure; HttpOnly");
        return ok();
    }

    /** The signed-in user's key, or 401 "auth". */
    private String user(HttpExchange ex) throws Reply {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                String u = c.startsWith("sid=") ? sessions.get(c.substring(4)) : null;
                if (u != null) return u;
            }
        }
        throw fail(401, "auth");
    }

    private Map<String, Object> product(long id) throws Reply {
        for (Object o : list(data.get("products"))) if (num(obj(o), "id") == id) return obj(o);
        throw fail(400, "Unknown product " + id);
    }

    private static long payable(Map<String, Object> p) {
        return num(p, "sale_pct") > 0 ? num(p, "sale_price") : num(p, "price");
    }

    private long cart(String token) throws Reply {
        Long total = carts.get(token);
        if (total == null) throw fail(404, "Unknown cart");
        return total;
    }

    private Payment pending(String user) throws Reply {
        Payment last = null;
        for (Payment p : payments.values()) {
            if (p.user.equals(user) && "pending".equals(p.status) && (last == null || p.created >= last.created)) last = p;
        }
        if (last == null) throw fail(400, "No pending payment");
        return last;
    }

    private String id() { return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE); }

    /* ---------------- JSON ---------------- */

    private static Reply ok(Object... kv) {
        Map<String, Object> m = map(kv);
        m.put("ok", true);
        return new Reply(200, "application/json", json(m));
    }

    private static Reply fail(int status, String error) {
        return new Reply(status, "application/json", json(map("ok", false, "error", error)));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    private static List<?> list(Object o) { return o instanceof List ? (List<?>) o : new ArrayList<>(); }

    private static String str(Map<String, Object> m, String k) { return m.get(k) == null ? "" : m.get(k).toString(); }

    private static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(e.getKey().toString()) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : (Collection<?>) o) j.add(json(v));
            return j.toString();
        }
        if (!(o instanceof String)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static Object parse(String s) {
        int[] at = {0};
        Object v = value(s, at);
        if (s.substring(at[0]).isBlank()) return v;
        throw new IllegalArgumentException("Trailing characters");
    }

    private static Object value(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean isObj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
                char d = s.charAt(at[0]);
                if (d == (isObj ? '}' : ']')) { at[0]++; return isObj ? m : l; }
                if (d == ',') { at[0]++; continue; }
                if (!isObj) { l.add(value(s, at)); continue; }
                String k = (String) value(s, at);
                while (s.charAt(at[0]) != ':') at[0]++;
                at[0]++;
                m.put(k, value(s, at));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; (c = s.charAt(at[0]++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(at[0]++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u': c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16); at[0] += 4; break;
                        default:
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String w = s.substring(start, at[0]);
        switch (w) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
            default: return w.matches("-?\\d+") ? (Object) Long.parseLong(w) : (Object) Double.parseDouble(w);
        }
    }
}
