/*
 * Drives each Api call against the test shop server through call, then checks the returned err,
 * code or json and the static state in Store. The tests cover catalog loading and its failure
 * path, the sign-in calls, checkout, payment and wallet errors, a download that needs the session,
 * and the session cookie surviving Api.init and syncing to the WebView CookieManager. Several
 * calls are made first without a session and then again after signIn.
 */
package com.renmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.renmelor.app.data.Api;
import com.renmelor.app.data.CartItem;
import com.renmelor.app.data.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends ShopTest {

    /**
     * With the server up, bootstrap loads three products, and the third is flagged non-warranty.
     * Once the server is stopped, bootstrap must report an error, copy it into Store.lastError and
     * still clear loading.
     */
    @Test public void bootstrapFillsTheCatalogOrKeepsTheError() throws Exception {
        call(Api::bootstrap);
        assertFalse(Store.loading);
        assertEquals(3, Store.products.size());
        assertTrue(Store.products.get(2).nonWarranty);
        shop.stop();
        try {
            Res r = call(Api::bootstrap);
            assertFalse(r.err.isEmpty());
            assertEquals(r.err, Store.lastError);
            assertFalse(Store.loading);
        } finally {
            shop = null;
            startShop();
        }
    }

    @Test public void signInCalls() throws Exception {
        // With no session yet, me fails with the error "auth".
        assertEquals("auth", call(Api::me).err);
        // A wrong password comes back as HTTP status 400.
        assertEquals(400, call(cb -> Api.emailPassword("demo@renmelor.test", "wrong", cb)).code);
        call(cb -> Api.emailPassword("demo@renmelor.test", "demo1234", cb));
        assertEquals("Demo Customer", call(Api::me).json.getJSONObject("user").getString("name"));

        // The link is never opened, so the poll reports pending and the confirm is refused; a
        // number of two digits is rejected outright.
        String token = call(cb -> Api.waStart("+91 98765 00000", cb)).json.getString("token");
        assertEquals("pending", call(cb -> Api.waPoll(token, cb)).json.getString("status"));
        assertEquals("Sign-in not confirmed yet", call(cb -> Api.waConfirm(token, cb)).err);
        assertEquals("Enter a valid WhatsApp number", call(cb -> Api.waStart("12", cb)).err);
    }

    @Test public void shopCalls() throws Exception {
        putCart();
        // The cart from putCart totals 1597, and the checkout url lies under BASE.
        JSONObject cart = call(cb -> Api.checkoutUrl(Store.cart(), cb)).json;
        assertEquals(1597, cart.getInt("total"));
        assertTrue(cart.getString("url").startsWith(Api.BASE));
        // An item whose only field is id 99 names that id in the error.
        List<CartItem> unknown = List.of(new CartItem(new JSONObject("{id:99}")));
        assertEquals("Unknown product 99", call(cb -> Api.checkoutUrl(unknown, cb)).err);
        JSONArray details = new JSONArray().put(new JSONObject().put("product_id", 2).put("number", "9876543210"));
        Res staged = call(cb -> Api.activationStage(details, cb));
        // Staging without a session fails with HTTP 401, which is reported as the same "auth"
        // error that me gives.
        assertEquals(401, staged.code);
        assertEquals("auth", staged.err);

        signIn("shop@mail.test");
        // Method 9 is unknown, and no payment exists yet for a UTR to attach to.
        assertEquals("Unknown payment method", call(cb -> Api.payCreate(9, 100, null, null, cb)).err);
        assertEquals("No pending payment", call(cb -> Api.payConfirmUtr("4123", cb)).err);
        String token = cart.getString("cart_token");
        // Reuses the cart_token from the checkout above; a new account's wallet holds ₹0, so the
        // 1597 purchase is refused.
        assertEquals("Not enough wallet balance: ₹0 available, ₹1597 needed", call(cb -> Api.buyCart(token, null, cb)).err);
    }

    @Test public void downloadNeedsTheSession() throws Exception {
        File dest = File.createTempFile("download", ".txt");
        // The file is deleted first so that the exists check below proves a failed download writes
        // nothing.
        dest.delete();
        String url = "http" + Api.BASE.substring(5) + "/download/guide.txt";
        assertEquals("Download failed", call(cb -> Api.download(url, dest, cb)).err);
        assertFalse(dest.exists());
        signIn("dl@mail.test");
        call(cb -> Api.download(url, dest, cb));
        // The contents name the signed-in user, which shows the request carried the session.
        assertEquals("RenmeLor file guide.txt for dl\n", Files.readString(dest.toPath()));
    }

    @Test public void sessionSurvivesRestartAndSyncsToWebView() throws Exception {
        signIn("cookie@mail.test");
        // A fresh init must still find the session saved by signIn.
        Api.init(app());
        assertEquals("cookie@mail.test", call(Api::me).json.getJSONObject("user").getString("email"));
        Api.syncCookies();
        assertTrue(CookieManager.getInstance().getCookie(Api.BASE).startsWith("sid="));
        Api.clearCookies();
        assertNull(CookieManager.getInstance().getCookie(Api.BASE));
        assertEquals("auth", call(Api::me).err);
        // After clearCookies, even a new init cannot restore the session, so the clear also
        // reached the saved copy.
        Api.init(app());
        assertEquals("auth", call(Api::me).err);
    }
}
