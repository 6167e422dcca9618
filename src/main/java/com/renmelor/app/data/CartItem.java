/*
 * Holds one cart line: a snapshot of a product's id, display fields, payable price and contact
 * flags at the moment it was added, plus a quantity the caller may change later. It can be built
 * from a Product or restored from the JSON that toJson writes, since both use the same keys.
 */
package com.renmelor.app.data;

import org.json.JSONException;
import org.json.JSONObject;

/** Cart line. */
public class CartItem {
    public final int id;
    public final String name;
    public final String logo;
    public final int price;       // payable unit price
    public final boolean needNumber;
    public final boolean needEmail;
    public int qty;

    public CartItem(Product p, int qty) {
        this.id = p.id; this.name = p.name; this.logo = p.imageUrl();
        // The price is the sale-aware payable() value taken when the line is created, so later
        // changes to the product do not change this line.
        this.price = p.payable(); this.needNumber = p.needNumber; this.needEmail = p.needEmail;
        // Quantities below one are raised to one, so qty 0 or -3 becomes 1.
        this.qty = Math.max(1, qty);
    }

    public CartItem(JSONObject j) {
        this.id = j.optInt("id");
        this.name = j.optString("name");
        this.logo = j.optString("logo");
        this.price = j.optInt("price");
        this.needNumber = j.optBoolean("need_number");
        this.needEmail = j.optBoolean("need_email");
        // Missing fields fall back to 0, "" or false, and a missing qty defaults to 1.
        this.qty = Math.max(1, j.optInt("qty", 1));
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("id", id); j.put("name", name); j.put("logo", logo); j.put("price", price);
            j.put("need_number", needNumber); j.put("need_email", needEmail); j.put("qty", qty);
        } catch (JSONException ignored) {}
        return j;
    }

    /**
     * For example, price 199 and qty 3 give 597.
     */
    public int lineTotal() { return price * qty; }
}
