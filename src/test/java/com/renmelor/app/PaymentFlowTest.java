/*
 * Runs the buying screens under Robolectric against the test shop server: email and WhatsApp
 * sign-in in AuthActivity, guest sign-in and method choice in PaymentActivity, links and results
 * in PayWebActivity, and verify, UTR and cancel in ProcessingActivity. Replies arrive
 * asynchronously, so each step waits with await for a visible condition before it asserts. The
 * server's records, such as shop.codes and shop.payments, supply the email codes and let the tests
 * check what the app sent. The helpers pay and processing reproduce how PaymentActivity creates a
 * payment and how PayWebActivity starts ProcessingActivity.
 */
package com.renmelor.app;

import static com.renmelor.app.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renmelor.app.data.Api;
import com.renmelor.app.data.Store;
import com.renmelor.app.ui.AuthActivity;
import com.renmelor.app.ui.PayWebActivity;
import com.renmelor.app.ui.PaymentActivity;
import com.renmelor.app.ui.ProcessingActivity;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopServer;

public class PaymentFlowTest extends ShopTest {

    /**
     * Tapping send with an empty field shows the prompt and sends nothing; a wrong code shows the
     * server's error, and the real code closes the screen with the user's name loaded into Store.
     */
    @Test public void emailSignIn() throws Exception {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        a.findViewById(R.id.send).performClick();
        assertEquals("Enter your email address", text(a, R.id.msg));
        type(a, R.id.email, "new@mail.test");
        a.findViewById(R.id.send).performClick();
        await(() -> shop.codes.containsKey("new@mail.test"));
        type(a, R.id.code, "x");
        a.findViewById(R.id.verify).performClick();
        await(() -> text(a, R.id.msg).equals("Wrong or expired code"));
        type(a, R.id.code, shop.codes.get("new@mail.test"));
        a.findViewById(R.id.verify).performClick();
        // The screen finishes only after Api.me, so Store.name is already set when this wait ends.
        await(a::isFinishing);
        assertEquals("new", Store.name());
    }

    @Test public void whatsAppSignIn() throws Exception {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(a, R.id.phone, "9876543210");
        a.findViewById(R.id.wa).performClick();
        // The first activity started is the WhatsApp link intent from the waStart reply.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        new URL(link.getDataString()).openStream().close(); // the phone opens the link
        await(a::isFinishing);
        // The user created by this route is named with "+" followed by the typed digits.
        assertEquals("+9876543210", Store.name());
    }

    /**
     * Starts signed out, so the guest panel is used; afterwards two method buttons appear, the
     * panel is gone and Store holds the guest's email.
     */
    @Test public void guestSignsInAndSeesMethods() throws Exception {
        putCart();
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // putCart's items total 1597, shown with a thousands separator.
        assertEquals("₹1,597", text(a, R.id.total));
        type(a, R.id.email, "guest@mail.test");
        a.findViewById(R.id.send).performClick();
        await(() -> shop.codes.containsKey("guest@mail.test"));
        type(a, R.id.code, shop.codes.get("guest@mail.test"));
        a.findViewById(R.id.verify).performClick();
        ViewGroup methods = a.findViewById(R.id.methods);
        await(() -> methods.getChildCount() == 2);
        assertEquals(View.GONE, a.findViewById(R.id.guest).getVisibility());
        assertEquals("guest@mail.test", Store.email());
    }

    @Test public void methodOpensPayWebForTheVoucherAmount() throws Exception {
        putCart();
        signIn("pay@mail.test");
        // Set before the screen opens, because PaymentActivity reads the coupon both in onCreate
        // and when it creates the payment.
        Store.coupon = "SAVE10";
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        ViewGroup methods = a.findViewById(R.id.methods);
        await(() -> methods.getChildCount() == 2);
        methods.getChildAt(0).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(PayWebActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        // The payment id is the last path segment of the returned url; the server recorded 1438
        // for it, not the 1597 cart total that PaymentActivity passes, while SAVE10 is set.
        assertEquals(1438, shop.payments.get(url.substring(url.lastIndexOf('/') + 1)).amount);
    }

    @Test public void payWebHandsOnLinksAndResults() throws Exception {
        // Opened without a "url" extra, the screen closes at once.
        assertTrue(Robolectric.buildActivity(PayWebActivity.class).setup().get().isFinishing());
        signIn("web@mail.test");
        String url = Api.BASE + "/pay/1";
        PayWebActivity a = Robolectric.buildActivity(PayWebActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView web = a.findViewById(R.id.web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Opening the pay page copied the session cookie into the WebView.
        assertTrue(CookieManager.getInstance().getCookie(Api.BASE).contains("sid="));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A upi: link is not loaded in the WebView but handed to another app as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "upi://pay?pa=shop@upi&am=1"));
        assertEquals("upi://pay?pa=shop@upi&am=1", shadowOf(a).getNextStartedActivity().getDataString());
        client.onPageFinished(web, Api.BASE + "/pay/1?result=unsuccessful");
        // Neither a page that finishes with result=unsuccessful nor a link with status=unpaid
        // closes the screen or starts another one; returning false lets the WebView load the link
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(web, Api.BASE + "/pay/1?status=unpaid"));
        assertFalse(a.isFinishing());
        // Only the payment-success page leads to ProcessingActivity with ok true.
        client.onPageFinished(web, Api.BASE + "/payment-success");
        assertProcessing(a, true);

        a = Robolectric.buildActivity(PayWebActivity.class, new Intent().putExtra("url", url)).setup().get();
        // Back shows a dialog, and its negative button ends with ProcessingActivity opened with ok
        // false; that start is awaited because it follows an asynchronous step.
        a.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // An unchanging copy for the lambda, because a was reassigned above.
        PayWebActivity asked = a;
        await(() -> shadowOf(asked).peekNextStartedActivity() != null);
        assertProcessing(a, false);
    }

    @Test public void processingOffersUtrUntilPaid() throws Exception {
        putCart();
        ShopServer.Payment p = pay("utr@mail.test");
        // The new payment is not paid yet, so verify reveals the UTR box.
        ProcessingActivity a = processing(true);
        await(() -> a.findViewById(R.id.utrBox).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.confirm).performClick();
        // An empty UTR is refused locally, before any request is made.
        assertEquals("Enter the UTR number", text(a, R.id.status));
        type(a, R.id.utr, "412345678901");
        a.findViewById(R.id.confirm).performClick();
        await(() -> text(a, R.id.status).startsWith("UTR 412345678901 received"));
        assertEquals("412345678901", p.utr);

        // Marking the server's record as paid directly lets a second screen take the paid path,
        // which also empties the cart.
        p.status = "paid";
        ProcessingActivity b = processing(true);
        await(() -> text(b, R.id.status).equals("Payment received. Thank you!"));
        assertTrue(Store.cart().isEmpty());
    }

    @Test public void processingCancels() throws Exception {
        ShopServer.Payment p = pay("cancel@mail.test");
        ProcessingActivity a = processing(false);
        await(() -> text(a, R.id.status).equals("Payment cancelled."));
        // Cancelling in the app changed the payment's status on the server.
        assertEquals("cancelled", p.status);
    }

    /** Signs in and creates a payment as PaymentActivity does. */
    private static ShopServer.Payment pay(String email) throws Exception {
        // Sets paymentCreatedAt just as PaymentActivity.create does, so ProcessingActivity's
        // verify sends the same since.
        signIn(email);
        Store.paymentCreatedAt = System.currentTimeMillis();
        // Method 1 for 100 with no coupon; the returned id is used to fetch the server's own
        // record of the payment.
        String id = call(cb -> Api.payCreate(1, 100, null, "", cb)).json.getString("id");
        return shop.payments.get(id);
    }

    private static ProcessingActivity processing(boolean ok) {
        return Robolectric.buildActivity(ProcessingActivity.class, new Intent().putExtra("ok", ok)).setup().get();
    }

    private static void assertProcessing(Activity from, boolean ok) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ProcessingActivity.class.getName(), next.getComponent().getClassName());
        // The default passed here is the opposite of ok, so a missing extra fails the check either
        // way.
        assertEquals(ok, next.getBooleanExtra("ok", !ok));
    }

    private static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }
}
