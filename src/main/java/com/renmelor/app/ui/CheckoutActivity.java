/*
 * Shows the cart as rows with a total, stores a coupon code, and collects a phone number and/or
 * email for each cart item that needs activation. Each activation input is kept in
 * activationInputs by product id and written to Store on every edit, so values typed earlier come
 * back when the screen is rebuilt. Pressing pay goes straight to PaymentActivity when no item
 * needs activation. Otherwise it validates the inputs, sends them with Api.activationStage, and
 * moves on only when the reply or the error code allows it.
 */
package com.renmelor.app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renmelor.app.R;
import com.renmelor.app.data.Api;
import com.renmelor.app.data.CartItem;
import com.renmelor.app.data.Store;
import com.renmelor.app.util.Money;
import com.renmelor.app.util.Ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Order summary, coupon entry, activation details and the pay button. */
public class CheckoutActivity extends AppCompatActivity {

    private static final Pattern EMAIL_RE = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * Keyed by CartItem id and filled only by buildActivationFields for items that need a number
     * or email, so a lookup for any other item returns null.
     */
    private final Map<Integer, ActivationFields> activationInputs = new HashMap<>();

    /**
     * A field stays null when the item does not ask for it; textOf turns a null field into an
     * empty string.
     */
    private static class ActivationFields {
        EditText number;
        EditText email;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_checkout);
        Ui.bar(this, "Checkout");
        List<CartItem> items = Store.cart();
        // An empty cart closes the screen before anything is filled in, so no listener is wired
        // and pay can never run.
        if (items.isEmpty()) { finish(); return; }

        ((TextView) findViewById(R.id.who)).setText(Store.loggedIn()
                ? Store.name() + "\n" + Store.email() : "Guest — sign in on the next step");

        // build item rows programmatically (simple, no adapter needed)
        LinearLayout box = findViewById(R.id.items);
        // 16dp in pixels for this screen, e.g. 48 px at density 3.0.
        int gap = Math.round(16 * getResources().getDisplayMetrics().density);
        for (CartItem c : items) {
            View row = getLayoutInflater().inflate(R.layout.item_checkout, box, false);
            Ui.load(row.findViewById(R.id.thumb), c.logo);
            ((TextView) row.findViewById(R.id.name)).setText(c.name);
            ((TextView) row.findViewById(R.id.meta)).setText("Qty " + c.qty);
            ((TextView) row.findViewById(R.id.price)).setText(Money.inr(c.lineTotal()));
            // Only rows after the first get the top gap, so the list starts flush with its
            // container.
            if (box.getChildCount() > 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = gap; row.setLayoutParams(lp);
            }
            box.addView(row);
        }

        // Runs before the listeners are set, so activationInputs is filled before pay can read it.
        buildActivationFields(items);
        ((TextView) findViewById(R.id.total)).setText(Money.inr(Store.cartTotal()));

        findViewById(R.id.apply).setOnClickListener(v -> {
            String code = ((EditText) findViewById(R.id.coupon)).getText().toString().trim();
            // Stored even when empty, so applying a blank field replaces any earlier code with an
            // empty one.
            Store.coupon = code;
            TextView msg = findViewById(R.id.couponMsg);
            if (code.isEmpty()) { msg.setText("Enter a code"); return; }
            // The code is only stored here; it is checked on the payment page.
            msg.setText("We'll apply \"" + code + "\" on the payment page if it's valid.");
        });

        // pay gets the same list the rows were built from.
        findViewById(R.id.pay).setOnClickListener(v -> pay(items));
    }

    /**
     * Adds one labelled block per item that needs activation details, holding a number field, an
     * email field or both. The card is made visible only if at least one block was added;
     * otherwise it keeps the visibility the layout gives it.
     */
    private void buildActivationFields(List<CartItem> items) {
        LinearLayout card = findViewById(R.id.activationCard);
        LinearLayout box = findViewById(R.id.activationFields);
        int gap = dp(14);
        boolean any = false;
        for (CartItem c : items) {
            // The same filter as in activationItems, so the inputs built here and the items sent
            // later line up.
            if (!c.needNumber && !c.needEmail) continue;
            any = true;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = gap;
            row.setLayoutParams(lp);

            TextView name = new TextView(this);
            name.setText(c.name);
            name.setTextColor(getColor(R.color.text));
            name.setTextSize(14);
            name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
            row.addView(name);

            // Restore previously saved per-product details.
            Store.ActivationDetails saved = Store.activationDetails(c.id);
            // No saved details gives empty fields rather than null text.
            String savedNumber = saved == null ? "" : saved.number;
            String savedEmail = saved == null ? "" : saved.email;

            ActivationFields fields = new ActivationFields();
            if (c.needNumber) {
                fields.number = createInput("Phone number", InputType.TYPE_CLASS_PHONE, savedNumber);
                row.addView(fields.number, inputLayoutParams());
            }
            if (c.needEmail) {
                fields.email = createInput("Email address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, savedEmail);
                row.addView(fields.email, inputLayoutParams());
            }
            activationInputs.put(c.id, fields);
            // One watcher serves both inputs of the item and saves both values together, so
            // editing either field stores the pair; a field the item lacks is saved as an empty
            // string.
            TextWatcher onChange = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    Store.setActivationDetails(c.id, textOf(fields.number), textOf(fields.email));
                }
            };
            if (fields.number != null) fields.number.addTextChangedListener(onChange);
            if (fields.email != null) fields.email.addTextChangedListener(onChange);
            box.addView(row);
        }
        // any is true once a single block was added.
        if (any) card.setVisibility(View.VISIBLE);
    }

    /**
     * The saved value is set before any watcher is attached, so restoring it does not write back
     * to Store.
     */
    private EditText createInput(String hint, int inputType, String value) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setHint(hint);
        input.setText(value);
        input.setTextColor(getColor(R.color.text));
        input.setHintTextColor(getColor(R.color.faint));
        input.setTextSize(14);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setBackgroundResource(R.drawable.bg_input);
        return input;
    }

    /**
     * Full width, 50dp tall with 9dp above; a new object is built on each call so no two inputs
     * share one.
     */
    private LinearLayout.LayoutParams inputLayoutParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        lp.topMargin = dp(9);
        return lp;
    }

    private void pay(List<CartItem> items) {
        boolean activationNeeded = false;
        // The OR keeps the flag true once any item needs a number or email.
        for (CartItem c : items) activationNeeded |= (c.needNumber || c.needEmail);

        if (!activationNeeded) {
            Ui.go(this, PaymentActivity.class);
            return;
        }

        // Validation stops at the first bad field and shows its message, and nothing is sent in
        // that case.
        if (!validateActivation(items)) return;

        View payButton = findViewById(R.id.pay);
        // Disabled while the request is pending so a second tap cannot send the details again; the
        // success path and every error path turn it back on.
        payButton.setEnabled(false);
        Api.activationStage(activationItems(items), new Api.Cb() {
            @Override public void ok(JSONObject r) {
                payButton.setEnabled(true);
                // A reply without ok set to true counts as a failure even though the request came
                // back; its error text, or a default, is shown.
                if (!r.optBoolean("ok", false)) {
                    showActivationError(r.optString("error", "Could not save activation details."));
                    return;
                }
                Ui.go(CheckoutActivity.this, PaymentActivity.class);
            }
            @Override public void err(String m) {
                handleStageError(m, -1);
            }
            @Override public void err(String m, int code) {
                handleStageError(m, code);
            }
            private void handleStageError(String m, int code) {
                payButton.setEnabled(true);
                // The one-argument err passes -1, so for it only the message "auth" can lead on to
                // payment.
                if (code == 0 || code == 401 || "auth".equalsIgnoreCase(m)) {
                    // Auth or connection failure: continue to payment instead of blocking here.
                    Ui.go(CheckoutActivity.this, PaymentActivity.class);
                    return;
                }
                // Any other failure shows the message, or a default when it is null or blank, and
                // stays on this screen.
                showActivationError(m == null || m.trim().isEmpty() ? "Could not save activation details. Please try again." : m);
            }
        });
    }

    /**
     * Walks the items in cart order against the current text of their inputs and reports only the
     * first failure.
     */
    private boolean validateActivation(List<CartItem> items) {
        for (CartItem c : items) {
            ActivationFields fields = activationInputs.get(c.id);
            if (c.needNumber) {
                // Non-digits are removed before counting, so "(555) 123-4567" becomes 5551234567,
                // which has 10 digits and passes.
                String value = textOf(fields == null ? null : fields.number).trim().replaceAll("[^0-9]", "");
                if (value.length() < 10 || value.length() > 15) {
                    showActivationError("Enter a valid customer number with 10–15 digits.");
                    return false;
                }
            }
            if (c.needEmail) {
                // Only surrounding whitespace is removed before the pattern is applied.
                String value = textOf(fields == null ? null : fields.email).trim();
                if (!EMAIL_RE.matcher(value).matches()) {
                    showActivationError("Enter a valid customer email address.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends the trimmed raw text, not the digits-only form used in validation, and an empty string
     * for any field the item does not use.
     */
    private JSONArray activationItems(List<CartItem> items) {
        JSONArray arr = new JSONArray();
        for (CartItem c : items) {
            if (!c.needNumber && !c.needEmail) continue;
            ActivationFields fields = activationInputs.get(c.id);
            JSONObject o = new JSONObject();
            // JSONObject.put declares a checked exception; if it is thrown, only that item is left
            // out of the array.
            try {
                o.put("product_id", c.id);
                o.put("number", textOf(fields == null ? null : fields.number).trim());
                o.put("email", textOf(fields == null ? null : fields.email).trim());
                arr.put(o);
            } catch (Exception ignored) {}
        }
        return arr;
    }

    /**
     * The error view is shown but never hidden again here, so an old message stays until a new one
     * replaces it.
     */
    private void showActivationError(String message) {
        TextView error = findViewById(R.id.activationError);
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private String textOf(EditText input) {
        // A missing field reads as empty text, so callers can trim it without a null check.
        return input == null ? "" : input.getText().toString();
    }

    private int dp(int value) {
        // Converts dp to whole pixels by rounding, e.g. 14dp at density 2.5 is 35 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
