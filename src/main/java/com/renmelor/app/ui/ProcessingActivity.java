/*
 * Shows the outcome of a payment, based on the boolean "ok" extra. If that extra is false or
 * absent, it calls Api.payCancel and reports the cancellation. Otherwise it calls Api.payVerify
 * with Store.paymentCreatedAt: a paid reply clears the cart, and any other reply reveals the UTR
 * box, whose confirm button sends the number with Api.payConfirmUtr.
 */
package com.renmelor.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renmelor.app.R;
import com.renmelor.app.data.Api;
import com.renmelor.app.data.Store;
import com.renmelor.app.util.Ui;

import org.json.JSONObject;

/** The result of a payment: verified (cart emptied), pending with a UTR prompt, or cancelled. */
public class ProcessingActivity extends AppCompatActivity {

    private TextView status;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_processing);
        Ui.bar(this, "Payment status");
        status = findViewById(R.id.status);

        // The default is false, so a launch without the extra takes the cancel path.
        if (!getIntent().getBooleanExtra("ok", false)) {
            Api.payCancel(new Api.Cb() {
                public void ok(JSONObject j) { status.setText("Payment cancelled."); }
                public void err(String m) { status.setText(m); }
            });
            // On the cancel path the UTR confirm button never gets a listener.
            return;
        }

        status.setText("Checking your payment…");
        Api.payVerify(Store.paymentCreatedAt, new Api.Cb() {
            public void ok(JSONObject j) {
                if (j.optBoolean("paid")) {
                    // The cart is emptied only when the server reports paid, so an unconfirmed
                    // payment keeps the cart for another try.
                    Store.clearCart();
                    status.setText("Payment received. Thank you!");
                } else {
                    status.setText("Payment not confirmed yet. If you paid, enter the UTR number from your UPI app.");
                    findViewById(R.id.utrBox).setVisibility(View.VISIBLE);
                }
            }
            public void err(String m) { status.setText(m); }
        });

        // Wired at once, although the box stays hidden until verify answers not paid.
        findViewById(R.id.confirm).setOnClickListener(v -> {
            String utr = ((EditText) findViewById(R.id.utr)).getText().toString().trim();
            if (utr.isEmpty()) { status.setText("Enter the UTR number"); return; }
            Api.payConfirmUtr(utr, new Api.Cb() {
                // Uses the server's message when there is one, and "UTR submitted." otherwise.
                public void ok(JSONObject j) { status.setText(j.optString("message", "UTR submitted.")); }
                public void err(String m) { status.setText(m); }
            });
        });
    }
}
