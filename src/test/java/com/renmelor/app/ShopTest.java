package com.renmelor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renmelor.app.data.Api;
import com.renmelor.app.data.CartItem;
import com.renmelor.app.data.Product;
import com.renmelor.app.data.Store;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShopServer;

/** Runs each test in the app as the manifest starts it, against the storefront stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    protected static ShopServer shop;

    @Before public void startShop() throws Exception {
        try {
            if (shop == null) shop = ShopServer.start(Integer.parseInt(Api.BASE.replaceAll(".*:", "")));
        } catch (BindException e) {
            // A stand-in started by hand (README) already serves shop.base.
        }
        Store.applyMe(new JSONObject());
        Store.coupon = "";
    }

    protected static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Runs the main looper (and its clock) until cond holds, while Api's threads talk to the stand-in. */
    protected static void await(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.nanoTime() + 15_000_000_000L; !cond.getAsBoolean() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** One Api call's answer. */
    protected static class Res implements Api.Cb {
        public JSONObject json;
        public String err;
        public int code = -1;
        public void ok(JSONObject j) { json = j; }
        public void err(String m, int c) { err = m; code = c; }
        public void err(String m) { err(m, -1); }
    }

    protected static Res call(Consumer<Api.Cb> c) throws InterruptedException {
        Res r = new Res();
        c.accept(r);
        await(() -> r.json != null || r.err != null);
        return r;
    }

    /** Signs in by email code as AuthActivity does, and loads the user into Store. */
    protected static void signIn(String email) throws InterruptedException {
        call(cb -> Api.emailStart(email, cb));
        call(cb -> Api.emailVerify(email, shop.codes.get(email), cb));
        call(Api::me);
    }

    /** Stores a cart of 2 x product 1 (sale 149, needs an email) and 1 x product 2 (1299, needs a number). */
    protected static void putCart() throws Exception {
        JSONArray cart = new JSONArray()
                .put(new CartItem(new Product(new JSONObject("{id:1,name:Streaming,price:199,sale_price:149,sale_pct:25,need_email:true}")), 2).toJson())
                .put(new CartItem(new Product(new JSONObject("{id:2,name:Assistant,price:1299,need_number:true}")), 1).toJson());
        app().getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("cart", cart.toString()).commit();
    }
}
