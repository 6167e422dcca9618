/*
 * Wraps the storefront's JSON endpoints for the app: each public call builds a JSON body or query,
 * then get/post hand a Request to exec, which runs it on a new thread and posts the parsed result
 * to the caller's Cb on the main thread. One OkHttpClient and one PrefCookieJar are created by
 * init and shared by every call, download and the WebView cookie sync. init must therefore run
 * before any other method. The jar keeps the login session across restarts, and
 * syncCookies/clearCookies mirror or wipe it in the WebView CookieManager.
 */
package com.renmelor.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storefront client — OkHttpClient with an in-memory + SharedPreferences cookie jar so cookies survive
 * app restarts.
 */
public class Api {

    /** JSON results, delivered on the Android main thread. */
    public interface Cb {
        void ok(JSONObject j);
        /**
         * Callers that only implement err(String) lose the HTTP status code here; exec always
         * calls this two-argument form, passing 0 for network failures.
         */
        default void err(String msg, int code) { err(msg); }
        void err(String msg);
    }

    /**
     * Every get/post path is appended to this prefix, and syncCookies uses it as the cookie URL.
     */
    public static final String BASE = System.getProperty("shop.base", "https://shop.example");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Bound to the main looper so every Cb method runs on the UI thread, whichever worker thread
     * finished the request.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Both stay null until init runs; exec, download and loadForRequest all go through these
     * shared instances.
     */
    private static OkHttpClient http;
    private static PrefCookieJar jar;

    public static void init(Context ctx) {
        // The jar is built first because the client captures it, and syncCookies/clearCookies read
        // the same object later.
        jar = new PrefCookieJar(ctx);
        http = new OkHttpClient.Builder()
                .cookieJar(jar)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }

    /* ---------------- catalog / session ---------------- */

    public static void bootstrap(Cb cb) {
        // The flag is cleared on both the ok and err paths below, so a failed request never leaves
        // Store stuck in loading.
        Store.loading = true;
        get("/app/api/bootstrap", new Cb() {
            public void ok(JSONObject j) {
                Store.loading = false; Store.lastError = "";
                // Store is updated before the caller's callback runs, so cb.ok already sees the
                // new catalog state.
                Store.applyCatalog(j); cb.ok(j);
            }
            // The error text is kept in Store.lastError, and the HTTP code that exec passes is
            // dropped because only err(String) is overridden.
            public void err(String m) { Store.loading = false; Store.lastError = m; cb.err(m); }
        });
    }

    public static void me(Cb cb) {
        get("/app/api/me", new Cb() {
            // Store.applyMe runs before the caller's callback, the same order bootstrap uses.
            public void ok(JSONObject j) { Store.applyMe(j); cb.ok(j); }
            public void err(String m) { cb.err(m); }
        });
    }

    /* ---------------- login ---------------- */

    public static void waStart(String phone, Cb cb) {
        JSONObject body = new JSONObject();
        // put on a fresh JSONObject with string values does not throw in practice, so the empty
        // catch only guards the checked signature.
        try { body.put("phone", phone); body.put("kind", "customer"); } catch (Exception ignored) {}
        post("/app/api/wa/start", body, cb);
    }
    public static void waPoll(String token, Cb cb) {
        get("/app/api/wa/poll?token=" + Uri.encode(token), cb);
    }
    public static void waConfirm(String token, Cb cb) {
        JSONObject body = new JSONObject();
        try { body.put("token", token); } catch (Exception ignored) {}
        post("/app/api/wa/confirm", body, cb);
    }
    public static void emailStart(String email, Cb cb) {
        JSONObject body = new JSONObject();
        try { body.put("email", email); body.put("kind", "customer"); } catch (Exception ignored) {}
        post("/app/api/email/start", body, cb);
    }
    public static void emailVerify(String email, String otp, Cb cb) {
        JSONObject body = new JSONObject();
        try { body.put("email", email); body.put("code", otp); body.put("kind", "customer"); } catch (Exception ignored) {}
        post("/app/api/email/verify", body, cb);
    }
    public static void emailPassword(String email, String password, Cb cb) {
        JSONObject body = new JSONObject();
        try { body.put("email", email); body.put("password", password); body.put("kind", "customer"); } catch (Exception ignored) {}
        post("/app/api/email/password", body, cb);
    }

    public static void guest(String email, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("email", email); } catch (Exception ignored) {}
        post("/account/guest", b, cb);
    }

    public static void verify(String email, String code, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("email", email); b.put("code", code); } catch (Exception ignored) {}
        post("/account/guest/verify", b, cb);
    }

    /* ---------------- checkout / buy ---------------- */

    /** POST /api/web-checkout with body {items:[{id,qty}]}. */
    public static void checkoutUrl(List<CartItem> items, Cb cb) {
        JSONObject b = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            for (CartItem c : items) {
                JSONObject o = new JSONObject();
                o.put("id", c.id); o.put("qty", c.qty);
                arr.put(o);
            }
            b.put("items", arr);
        } catch (Exception ignored) {}
        post("/api/web-checkout", b, cb);
    }

    /* ---------------- payments ---------------- */

    public static void payMethods(Cb cb) {
        post("/webapp/api/pay/methods", new JSONObject(), cb);
    }

    public static void activationStage(JSONArray items, Cb cb) {
        JSONObject body = new JSONObject();
        // A null array is sent as items:[] rather than leaving the key out.
        try { body.put("items", items == null ? new JSONArray() : items); } catch (Exception ignored) {}
        post("/webapp/api/activation/stage", body, cb);
    }

    /** Cart token and voucher code are only sent when non-empty. */
    public static void payCreate(int methodId, int amount, String cartToken, String voucherCode, Cb cb) {
        JSONObject b = new JSONObject();
        try {
            b.put("method_id", methodId);
            b.put("amount", amount);
            // Empty or null values leave the key out altogether, so the server never receives
            // cart_token:"".
            if (cartToken != null && !cartToken.isEmpty()) b.put("cart_token", cartToken);
            if (voucherCode != null && !voucherCode.isEmpty()) b.put("voucher_code", voucherCode);
        } catch (Exception ignored) {}
        post("/webapp/api/pay/create", b, cb);
    }

    public static void payVerify(long since, Cb cb) {
        JSONObject b = new JSONObject();
        try { b.put("since", since); } catch (Exception ignored) {}
        post("/webapp/api/pay/verify", b, cb);
    }

    public static void payConfirmUtr(String utr, Cb cb) {
        JSONObject b = new JSONObject();
        // A null UTR is sent as an empty string, so the key is always present.
        try { b.put("utr", utr == null ? "" : utr); } catch (Exception ignored) {}
        post("/webapp/api/pay/confirm-utr", b, cb);
    }

    public static void payCancel(Cb cb) {
        post("/webapp/api/pay/cancel", new JSONObject(), cb);
    }

    public static void buyCart(String cartToken, String voucherCode, Cb cb) {
        JSONObject b = new JSONObject();
        try {
            if (cartToken != null && !cartToken.isEmpty()) b.put("cart_token", cartToken);
            if (voucherCode != null && !voucherCode.isEmpty()) b.put("voucher_code", voucherCode);
        } catch (Exception ignored) {}
        post("/webapp/api/buy", b, cb);
    }

    /* ---------------- download ---------------- */

    /** Download a file via the same cookie-jar session; plain http URLs are upgraded to https. */
    public static void download(String url, File dest, Cb cb) {
        String target = url != null && url.startsWith("http://") ? "https://" + url.substring(7) : url;
        new Thread(() -> {
            // The shared client is used, so the jar's session cookies go with the download
            // request.
            try (Response r = http.newCall(new Request.Builder().url(target).build()).execute()) {
                // Any non-2xx status ends the download before dest is opened.
                if (!r.isSuccessful() || r.body() == null) { UI.post(() -> cb.err("Download failed")); return; }
                try (InputStream in = r.body().byteStream(); FileOutputStream fos = new FileOutputStream(dest)) {
                    // The body is streamed in 8 KB chunks, so the whole file is never held in
                    // memory.
                    byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
                }
                // Success is reported as {ok:true}; the catch only covers the checked exception
                // from put.
                UI.post(() -> { try { cb.ok(new JSONObject().put("ok", true)); } catch (Exception e) { cb.ok(new JSONObject()); } });
            } catch (Exception e) { UI.post(() -> cb.err(e.getMessage() == null ? "Download failed" : e.getMessage())); }
        }).start();
    }

    /* ---------------- HTTP helpers ---------------- */

    public static void get(String path, Cb cb) {
        // The Accept header asks for JSON, but exec still copes with a non-JSON body.
        exec(new Request.Builder().url(BASE + path).header("Accept", "application/json").get().build(), cb);
    }

    public static void post(String path, JSONObject body, Cb cb) {
        // A null body is sent as "{}", so every POST carries a JSON object.
        RequestBody rb = RequestBody.create(body == null ? "{}" : body.toString(), JSON);
        exec(new Request.Builder().url(BASE + path).header("Accept", "application/json").post(rb).build(), cb);
    }

    /** Copy the OkHttp cookie-jar into WebView's CookieManager so WebViews share the login session. */
    public static void syncCookies() {
        // Before init there are no session cookies to copy, so the method returns at once.
        if (jar == null) return;
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            HttpUrl u = HttpUrl.parse(BASE + "/");
            if (u != null) {
                // Only cookies that match the site root are copied, so cookies scoped to a deeper
                // path are skipped.
                for (Cookie c : jar.loadForRequest(u)) {
                    String path = c.path() == null ? "/" : c.path();
                    // No Domain attribute is written, so the WebView stores each cookie for the
                    // BASE host only, with its path kept and Secure always added.
                    cm.setCookie(BASE, c.name() + "=" + c.value() + "; Path=" + path + "; Secure");
                }
                // flush writes the cookies out now rather than waiting for CookieManager's own
                // timing.
                cm.flush();
            }
        } catch (Exception ignored) {}
    }


    /** Wipe the stored app and WebView cookies. */
    public static void clearCookies() {
        if (jar != null) jar.clear();
        try {
            CookieManager cm = CookieManager.getInstance();
            // The null callback means nobody is told when removal finishes, and it clears WebView
            // cookies for every site, not only BASE.
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Exception ignored) {}
    }

    private static void exec(Request req, Cb cb) {
        new Thread(() -> {
            try (Response r = http.newCall(req).execute()) {
                // string() reads the whole body into memory; a missing body is treated as an empty
                // JSON object.
                String txt = r.body() != null ? r.body().string() : "{}";
                JSONObject j;
                try { j = new JSONObject(txt); } catch (Exception e) {
                    // A body that is not JSON becomes {ok:<HTTP success>, raw:<text>}; for example
                    // an HTML 404 page gives ok:false and is then reported as an error.
                    j = new JSONObject(); j.put("ok", r.isSuccessful()); j.put("raw", txt);
                }
                // A call fails only when the status is non-2xx and the body does not say ok:true,
                // so a 400 with {"ok":true} still reaches cb.ok.
                if (!r.isSuccessful() && !j.optBoolean("ok", false)) {
                    // The server's "error" field is used when present; otherwise the message is,
                    // for example, "Request failed (502)".
                    String m = j.optString("error", "Request failed (" + r.code() + ")");
                    int code = r.code();
                    UI.post(() -> cb.err(m, code));
                } else {
                    // The result is copied to a final local because the lambda cannot capture j,
                    // which is reassigned.
                    JSONObject result = j;
                    UI.post(() -> cb.ok(result));
                }
            } catch (Exception e) {
                String m = e.getMessage() == null ? "Network error" : e.getMessage();
                // Code 0 marks a failure with no HTTP response, such as a timeout or DNS error.
                UI.post(() -> cb.err(m, 0));
            }
        }).start();
    }

    /** CookieJar that keeps cookies by name and persists them in SharedPreferences across app restarts. */
    static class PrefCookieJar implements CookieJar {
        private final SharedPreferences sp;
        /**
         * mem is always replaced by a new list and never changed in place, so a reader that took
         * the old list keeps a consistent snapshot.
         */
        private volatile List<Cookie> mem = new ArrayList<>();
        PrefCookieJar(Context ctx) {
            sp = ctx.getSharedPreferences("ott_cookies", Context.MODE_PRIVATE);
            try {
                // Cookies are stored as one JSON array of Set-Cookie strings under key "c"; a
                // corrupt value leaves the jar empty.
                JSONArray arr = new JSONArray(sp.getString("c", "[]"));
                for (int i = 0; i < arr.length(); i++) {
                    // Each string is parsed against the site root, so domain rules are applied
                    // again on load; strings that fail to parse are dropped.
                    Cookie c = Cookie.parse(HttpUrl.parse(BASE + "/"), arr.getString(i));
                    if (c != null) mem.add(c);
                }
            } catch (Exception ignored) {}
        }
        synchronized void clear() {
            // mem is replaced rather than cleared, keeping the rule that an existing list is never
            // changed.
            mem = new ArrayList<>();
            sp.edit().remove("c").apply();
        }
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            Map<String, Cookie> map = new LinkedHashMap<>();
            // Cookies are keyed by name alone, so a new cookie replaces any stored one with the
            // same name whatever its domain or path; LinkedHashMap keeps the replaced entry in its
            // old place and adds new names at the end.
            // Expired cookies, and those the server expires now, are dropped.
            long now = System.currentTimeMillis();
            for (Cookie c : mem) if (c.expiresAt() > now) map.put(c.name(), c);
            for (Cookie c : cookies) if (c.expiresAt() > now) map.put(c.name(), c); else map.remove(c.name());
            mem = new ArrayList<>(map.values());
            JSONArray arr = new JSONArray();
            for (Cookie c : mem) arr.put(c.toString());
            // The whole merged set is rewritten on every response, and apply() saves it in the
            // background.
            sp.edit().putString("c", arr.toString()).apply();
        }
        public List<Cookie> loadForRequest(HttpUrl url) {
            // The field is read once, so a concurrent saveFromResponse cannot swap the list while
            // it is being looped over.
            List<Cookie> current = mem;
            if (current == null) return Collections.emptyList();
            List<Cookie> out = new ArrayList<>();
            // Cookie.matches filters by domain, path and the Secure flag against the request URL;
            // expired cookies are left out.
            long now = System.currentTimeMillis();
            for (Cookie c : current) if (c.matches(url) && c.expiresAt() > now) out.add(c);
            return out;
        }
    }
}
