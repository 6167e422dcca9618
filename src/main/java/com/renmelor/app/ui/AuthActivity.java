/*
 * Signs a user in by one of two routes, and both end in signedIn, which loads the user with Api.me
 * and then closes the screen. For WhatsApp, Api.waStart returns a token and a link; the link is
 * opened in another app, and poll asks Api.waPoll every POLL_MS until the status is "confirmed",
 * then calls Api.waConfirm. For email, Api.emailStart sends a code and Api.emailVerify checks it.
 * The poller handler holds the pending poll, and onDestroy clears it.
 */
package com.renmelor.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renmelor.app.R;
import com.renmelor.app.data.Api;
import com.renmelor.app.util.Ui;

import org.json.JSONObject;

/** Sign-in with WhatsApp (confirm a link, then poll) or with an emailed code. */
public class AuthActivity extends AppCompatActivity {

    /**
     * Delay between polls in milliseconds: 3000 ms, so a confirmation is noticed within about
     * three seconds.
     */
    private static final long POLL_MS = 3000;
    /**
     * Bound to the main looper, so each delayed poll and its UI updates run on the UI thread;
     * removing its callbacks in onDestroy ends the polling chain.
     */
    private final Handler poller = new Handler(Looper.getMainLooper());
    private TextView msg;
    /**
     * Set from the waStart reply and reused by every poll and by waConfirm; a later tap on the
     * WhatsApp button replaces it.
     */
    private String waToken;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_auth);
        Ui.bar(this, "Sign in");
        msg = findViewById(R.id.msg);

        findViewById(R.id.wa).setOnClickListener(v -> {
            String phone = text(R.id.phone);
            if (phone.isEmpty()) { msg.setText("Enter your WhatsApp number"); return; }
            Api.waStart(phone, new Api.Cb() {
                public void ok(JSONObject j) {
                    // Stored before the link is opened so that the first poll already has the
                    // token.
                    waToken = j.optString("token");
                    try {
                        // If no app handles the link, the catch only shows a toast; the message
                        // and the polling below still run.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(j.optString("link"))));
                    } catch (Exception e) { Ui.toast(AuthActivity.this, "No app can open the WhatsApp link"); }
                    msg.setText("Confirm the message in WhatsApp, then come back here.");
                    poll();
                }
                public void err(String m) { msg.setText(m); }
            });
        });

        findViewById(R.id.send).setOnClickListener(v -> {
            String email = text(R.id.email);
            if (email.isEmpty()) { msg.setText("Enter your email address"); return; }
            Api.emailStart(email, new Api.Cb() {
                public void ok(JSONObject j) { msg.setText("We sent a code to " + email); }
                public void err(String m) { msg.setText(m); }
            });
        });

        findViewById(R.id.verify).setOnClickListener(v -> {
            // The email is read again at verify time, so it is the current field value and not the
            // one the code was sent to.
            String email = text(R.id.email), code = text(R.id.code);
            if (email.isEmpty()) { msg.setText("Enter your email address"); return; }
            if (code.isEmpty()) { msg.setText("Enter the code"); return; }
            Api.emailVerify(email, code, signedIn());
        });
    }

    @Override protected void onDestroy() {
        // Drops any queued poll so no request starts after the screen is gone.
        poller.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Asks every few seconds, while the screen is open, whether the WhatsApp link was confirmed. */
    private void poll() {
        // Each reply that is not "confirmed" queues the next poll, so one chain runs at a time per
        // start; an error shows its message and queues nothing, which ends the chain.
        poller.postDelayed(() -> Api.waPoll(waToken, new Api.Cb() {
            public void ok(JSONObject j) {
                // A reply that arrives after the screen started closing neither polls again nor
                // confirms.
                if (isFinishing()) return;
                if ("confirmed".equals(j.optString("status"))) Api.waConfirm(waToken, signedIn());
                else poll();
            }
            public void err(String m) { msg.setText(m); }
        }), POLL_MS);
    }

    /** Once the server has signed the user in: load the user into Store and close. */
    private Api.Cb signedIn() {
        // The screen finishes only after Api.me succeeds; if that call fails, the screen stays
        // open with the message so the user can retry.
        return new Api.Cb() {
            public void ok(JSONObject j) {
                Api.me(new Api.Cb() {
                    public void ok(JSONObject me) { finish(); }
                    public void err(String m) { msg.setText(m); }
                });
            }
            public void err(String m) { msg.setText(m); }
        };
    }

    /**
     * Trimmed, so input that is only spaces counts as empty in the checks above.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
