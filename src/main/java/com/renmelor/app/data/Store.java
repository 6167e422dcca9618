/*
 * The app's local state, shared as statics: the catalog and signed-in user from the server (in
 * memory), and the cart, onboarding flag, settings, recent searches and per-product activation
 * details kept in the "store" SharedPreferences. init must run before anything else is read.
 */
package com.renmelor.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and shared across screens, and the SharedPreferences-backed calls use sp,
 * which stays null until init runs.
 */
public class Store {
    public static boolean loading;
    /**
     * Starts as "" rather than null, so callers can test isEmpty; the tests expect it to hold a
     * failed bootstrap's error.
     */
    public static String lastError = "";
    /**
     * Empty means no coupon: PaymentActivity shows a coupon line only when this is non-empty, and
     * it sends the value to payCreate either way.
     */
    public static String coupon = "";
    public static List<Product> products = new ArrayList<>();
    /** When the pending payment was created (ms), the since of Api.payVerify. */
    public static long paymentCreatedAt;
    /**
     * Null means signed out; applyMe replaces it, and a reply without a "user" object signs the
     * user out.
     */
    private static JSONObject user;
    private static SharedPreferences sp;

    /** Per-product customer number and email, as typed at checkout. */
    public static class ActivationDetails {
        public final String number;
        public final String email;
        ActivationDetails(String number, String email) { this.number = number; this.email = email; }
    }

    public static void init(Context ctx) {
        // The same file name and mode the tests open directly to seed or inspect values.
        sp = ctx.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new list and then swaps the reference, so readers never see a half-filled catalog;
     * a missing "products" array gives an empty catalog.
     */
    public static void applyCatalog(JSONObject j) {
        List<Product> list = new ArrayList<>();
        JSONArray arr = j.optJSONArray("products");
        for (int i = 0; arr != null && i < arr.length(); i++) list.add(new Product(arr.optJSONObject(i)));
        products = list;
    }

    public static void applyMe(JSONObject j) { user = j.optJSONObject("user"); }
    public static boolean loggedIn() { return user != null; }
    public static String name() { return user == null ? "" : user.optString("name"); }
    public static String email() { return user == null ? "" : user.optString("email"); }

    /**
     * Parsed fresh from prefs on every call, with "[]" when nothing is saved; if an element fails
     * to parse, the items read before it are still returned.
     */
    public static List<CartItem> cart() {
        List<CartItem> items = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(sp.getString("cart", "[]"));
            for (int i = 0; i < arr.length(); i++) items.add(new CartItem(arr.getJSONObject(i)));
        } catch (Exception ignored) {}
        return items;
    }

    /**
     * Sums lineTotal over a fresh read of the cart: for example, 2 × 149 = 298 plus 1299 gives
     * 1597.
     */
    public static int cartTotal() {
        int sum = 0;
        for (CartItem c : cart()) sum += c.lineTotal();
        return sum;
    }

    /**
     * Once the key is removed, cart() falls back to "[]" and returns an empty list.
     */
    public static void clearCart() { sp.edit().remove("cart").apply(); }

    /**
     * Stored under "act_" plus the id, for example act_2; returns null when nothing is saved or
     * the JSON does not parse, and a missing field reads as "".
     */
    public static ActivationDetails activationDetails(int productId) {
        String s = sp.getString("act_" + productId, null);
        if (s == null) return null;
        try {
            JSONObject j = new JSONObject(s);
            return new ActivationDetails(j.optString("number"), j.optString("email"));
        } catch (Exception e) { return null; }
    }

    public static void setActivationDetails(int productId, String number, String email) {
        JSONObject j = new JSONObject();
        try { j.put("number", number); j.put("email", email); } catch (Exception ignored) {}
        // Overwrites any earlier details for the same product.
        sp.edit().putString("act_" + productId, j.toString()).apply();
    }

    /**
     * Defaults to true until the user turns alerts off.
     */
    public static boolean alerts() { return sp.getBoolean("alerts", true); }
    public static void setAlerts(boolean on) { sp.edit().putBoolean("alerts", on).apply(); }
    public static void clearRecents() { sp.edit().remove("recents").apply(); }
    public static void setOnboarded() { sp.edit().putBoolean("onboarded", true).apply(); }
}
