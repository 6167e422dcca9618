/*
 * Second step of buying: it shows the stored cart total and any coupon, then lists payment methods
 * as buttons. A signed-in user gets the methods at once. Anyone else first gets the guest panel,
 * where Api.guest sends a code, Api.verify checks it and Api.me loads the user; only then is the
 * panel hidden and loadMethods called. Tapping a method records Store.paymentCreatedAt, asks
 * Api.payCreate for a payment and opens PayWebActivity on the returned url; ProcessingActivity
 * later reads that timestamp.
 */
package com.renmelor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renmelor.app.R;
import com.renmelor.app.data.Api;
import com.renmelor.app.data.Store;
import com.renmelor.app.util.Money;
import com.renmelor.app.util.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** The step after checkout: guest sign-in when needed, then the payment methods. */
public class PaymentActivity extends AppCompatActivity {

    private TextView msg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_payment);
        Ui.bar(this, "Payment");
        msg = findViewById(R.id.msg);
        ((TextView) findViewById(R.id.total)).setText(Money.inr(Store.cartTotal()));
        // The coupon line is filled only when a coupon is set, because Store.coupon starts as ""
        // rather than null.
        if (!Store.coupon.isEmpty()) ((TextView) findViewById(R.id.couponInfo)).setText("Coupon: " + Store.coupon);

        View guest = findViewById(R.id.guest);
        // Returning here leaves the guest panel hidden and its send and verify buttons without
        // listeners.
        if (Store.loggedIn()) { loadMethods(); return; }
        guest.setVisibility(View.VISIBLE);

        findViewById(R.id.send).setOnClickListener(v -> {
            String email = text(R.id.email);
            if (email.isEmpty()) { msg.setText("Enter your email address"); return; }
            Api.guest(email, new Api.Cb() {
                public void ok(JSONObject j) { msg.setText("We sent a code to " + email); }
                public void err(String m) { msg.setText(m); }
            });
        });

        findViewById(R.id.verify).setOnClickListener(v -> {
            String email = text(R.id.email), code = text(R.id.code);
            if (email.isEmpty()) { msg.setText("Enter your email address"); return; }
            if (code.isEmpty()) { msg.setText("Enter the code"); return; }
            Api.verify(email, code, new Api.Cb() {
                public void ok(JSONObject j) {
                    // Api.me fills Store with the user, so loggedIn is true before the methods are
                    // loaded.
                    Api.me(new Api.Cb() {
                        public void ok(JSONObject me) { guest.setVisibility(View.GONE); msg.setText(""); loadMethods(); }
                        public void err(String m) { msg.setText(m); }
                    });
                }
                public void err(String m) { msg.setText(m); }
            });
        });
    }

    /**
     * Appends one button per entry of "methods" to the box; a reply without that array adds no
     * buttons.
     */
    private void loadMethods() {
        LinearLayout box = findViewById(R.id.methods);
        Api.payMethods(new Api.Cb() {
            public void ok(JSONObject j) {
                JSONArray arr = j.optJSONArray("methods");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject m = arr.optJSONObject(i);
                    Button btn = new Button(PaymentActivity.this);
                    btn.setText(m.optString("name"));
                    // Each button captures its own method object and reads the id only when
                    // tapped; a missing id gives 0.
                    btn.setOnClickListener(v -> create(m.optInt("id")));
                    box.addView(btn);
                }
            }
            public void err(String m) { msg.setText(m); }
        });
    }

    private void create(int methodId) {
        // Taken before the request is sent; ProcessingActivity passes it to Api.payVerify as its
        // since.
        Store.paymentCreatedAt = System.currentTimeMillis();
        // The amount is the cart total at tap time, and the coupon is sent as it stands, which may
        // be "".
        Api.payCreate(methodId, Store.cartTotal(), null, Store.coupon, new Api.Cb() {
            public void ok(JSONObject j) {
                // PayWebActivity reads the "url" extra; the tests show that it closes at once
                // without one.
                startActivity(new Intent(PaymentActivity.this, PayWebActivity.class).putExtra("url", j.optString("url")));
            }
            public void err(String m) { msg.setText(m); }
        });
    }

    /**
     * Trimmed, so an email or code that is only spaces is treated as missing.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
