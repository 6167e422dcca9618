/*
 * Checks the app's wiring and the remaining screens under Robolectric: the manifest and launch
 * path, onboarding leading to sign-in, the settings stored in prefs, and CheckoutActivity showing
 * the cart, validating and keeping activation details, staging them and moving on to
 * PaymentActivity. prefs opens the same "store" file that Store uses, so tests can seed values
 * before a screen opens and inspect what it saved afterwards. The static text helpers are shared
 * with PaymentFlowTest.
 */
package com.renmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renmelor.app.data.Store;
import com.renmelor.app.ui.AuthActivity;
import com.renmelor.app.ui.CheckoutActivity;
import com.renmelor.app.ui.OnboardingActivity;
import com.renmelor.app.ui.PaymentActivity;
import com.renmelor.app.ui.SettingsActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends ShopTest {

    @Test public void startsFromTheManifest() throws Exception {
        assertTrue(app() instanceof App);
        PackageManager pm = app().getPackageManager();
        PackageInfo info = pm.getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        // Counts every activity declared in the manifest, so adding or removing a screen changes
        // this number.
        assertEquals(7, info.activities.length);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET));
        Intent launch = pm.getLaunchIntentForPackage(app().getPackageName());
        // The launcher opens onboarding, and building that activity from the launch intent must
        // not fail.
        assertEquals(OnboardingActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(OnboardingActivity.class, launch).setup();
        // Api was initialised by App: a call reaches the stand-in.
        assertEquals("auth", call(com.renmelor.app.data.Api::me).err);
    }

    @Test public void onboardingLeadsToSignIn() {
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        TextView btn = a.findViewById(R.id.btn);
        // Two taps reach the last of three pages, where the button changes its label; the third
        // tap saves the onboarded flag, opens AuthActivity and closes onboarding.
        btn.performClick();
        btn.performClick();
        assertEquals("Get Started", btn.getText().toString());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.dots)).getChildCount());
        btn.performClick();
        assertTrue(prefs().getBoolean("onboarded", false));
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void settingsKeepAlertsAndClearRecents() {
        // commit writes synchronously, so the value is in place before the screen reads it.
        prefs().edit().putString("recents", "[\"vpn\"]").commit();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat sw = a.findViewById(R.id.alerts);
        assertTrue(sw.isChecked());
        sw.performClick();
        // Re-reads the same prefs file, showing that the switch saved its value rather than only
        // changing the view; a new settings screen also shows it off.
        Store.init(app());
        assertFalse(Store.alerts());
        assertFalse(Robolectric.buildActivity(SettingsActivity.class).setup().get().<SwitchCompat>findViewById(R.id.alerts).isChecked());
        // Clearing removes the recents key entirely and confirms with a toast.
        a.findViewById(R.id.clear).performClick();
        assertFalse(prefs().contains("recents"));
        assertEquals("Recent searches cleared", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.pw).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Accounts use email login codes"));
        assertEquals("Version 3.2.16 (26)", text(a, R.id.ver));
    }

    @Test public void checkoutShowsTheCartAndKeepsActivationDetails() throws Exception {
        putCart();
        CheckoutActivity a = open();
        ViewGroup items = a.findViewById(R.id.items);
        assertEquals(2, items.getChildCount());
        // The first row has quantity 2 at 149 each, shown as ₹298; together with the other line
        // the total is ₹1,597.
        assertEquals("Streaming", text(items.getChildAt(0), R.id.name));
        assertEquals("Qty 2", text(items.getChildAt(0), R.id.meta));
        assertEquals("₹298", text(items.getChildAt(0), R.id.price));
        assertEquals("₹1,597", text(a, R.id.total));
        // Without a session, the header tells the buyer that sign-in happens on the next step.
        assertEquals("Guest — sign in on the next step", text(a, R.id.who));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activationCard).getVisibility());
        List<EditText> in = inputs(a);
        in.get(0).setText("buyer@mail.test");
        in.get(1).setText("98765 43210");
        a.findViewById(R.id.apply).performClick();
        // Apply with an empty coupon field shows a prompt and changes nothing else.
        assertEquals("Enter a code", text(a, R.id.couponMsg));

        signIn("checkout@mail.test");
        a = open();
        // After sign-in the header shows the name and email on two lines, and a new checkout
        // screen still has the details typed earlier.
        assertEquals("checkout\ncheckout@mail.test", text(a, R.id.who));
        assertEquals("buyer@mail.test", inputs(a).get(0).getText().toString());
        assertEquals("98765 43210", inputs(a).get(1).getText().toString());
    }

    @Test public void checkoutValidatesThenStagesAndGoesToPayment() throws Exception {
        putCart();
        signIn("stage@mail.test");
        CheckoutActivity a = open();
        List<EditText> in = inputs(a);
        in.get(0).setText("buyer@mail.test");
        in.get(1).setText("987654321");
        a.findViewById(R.id.pay).performClick();
        // Nine digits fall short of the 10–15 digit rule, and an email with no dot after the @ is
        // refused; neither attempt starts a screen or stages anything on the server.
        assertEquals("Enter a valid customer number with 10–15 digits.", text(a, R.id.activationError));
        in.get(1).setText("9876543210");
        in.get(0).setText("buyer@mail");
        a.findViewById(R.id.pay).performClick();
        assertEquals("Enter a valid customer email address.", text(a, R.id.activationError));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shop.activations.get("stage@mail.test"));

        in.get(0).setText("buyer@mail.test");
        a.findViewById(R.id.pay).performClick();
        CheckoutActivity done = a;
        await(() -> shadowOf(done).peekNextStartedActivity() != null);
        assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Staged under the signed-in email; entry 1 belongs to product 2, the one that needs a
        // number.
        List<?> staged = (List<?>) shop.activations.get("stage@mail.test");
        assertEquals("9876543210", ((Map<?, ?>) staged.get(1)).get("number"));
    }

    @Test public void checkoutWithoutSessionStillGoesToPayment() throws Exception {
        putCart();
        // Each product gets only the field it needs (an email for product 1, a number for product
        // 2), so validation passes without typing; even with no session, pay still opens
        // PaymentActivity.
        prefs().edit().putString("act_1", "{\"number\":\"\",\"email\":\"a@b.co\"}")
                .putString("act_2", "{\"number\":\"9876543210\",\"email\":\"\"}").commit();
        CheckoutActivity a = open();
        a.findViewById(R.id.pay).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void emptyCartClosesCheckout() {
        // Without putCart the cart is empty, so checkout closes right away.
        assertTrue(Robolectric.buildActivity(CheckoutActivity.class).setup().get().isFinishing());
    }

    private static CheckoutActivity open() {
        return Robolectric.buildActivity(CheckoutActivity.class).setup().get();
    }

    /** The activation inputs in order: product 1's email, product 2's number. */
    private static List<EditText> inputs(CheckoutActivity a) {
        // Relies on each field row being a group whose second child is the EditText.
        ViewGroup box = a.findViewById(R.id.activationFields);
        return Arrays.asList((EditText) ((ViewGroup) box.getChildAt(0)).getChildAt(1),
                (EditText) ((ViewGroup) box.getChildAt(1)).getChildAt(1));
    }

    /**
     * Package-private and static so that PaymentFlowTest can import it.
     */
    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static android.content.SharedPreferences prefs() {
        // Same file name and mode as Store.init, so these are exactly the prefs that Store reads
        // and writes.
        return app().getSharedPreferences("store", Context.MODE_PRIVATE);
    }
}
