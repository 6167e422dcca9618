/*
 * Builds a read-only product from one catalog JSON object, filling in defaults for any missing
 * keys. It works out whether the product is non-warranty, either from an explicit flag or from the
 * wording of its name and description. It also gives the price to charge and turns a logo path
 * into a full image URL.
 */
package com.renmelor.app.data;

import org.json.JSONObject;

/** A storefront product. */
public class Product {
    public final int id;
    public final String name;
    public final String slug;
    public final int price;
    public final int salePrice;
    public final int salePct;
    public final int secondsLeft;
    public final String saleLabel;
    public final String logo;
    public final String category;
    public final String categoryName;
    public final String delivery;
    public final String desc;
    public final boolean nonWarranty;
    public final boolean needNumber;
    public final boolean needEmail;

    public Product(JSONObject j) {
        id = j.optInt("id");
        name = j.optString("name");
        slug = j.optString("slug");
        price = j.optInt("price");
        // With no sale_price key, salePrice equals price, so a sale percentage with no sale price
        // charges the normal price.
        salePrice = j.optInt("sale_price", price);
        salePct = j.optInt("sale_pct");
        secondsLeft = j.optInt("seconds_left");
        saleLabel = j.optString("sale_label");
        logo = j.optString("logo");
        // Products without a category are grouped under "other".
        category = j.optString("category", "other");
        categoryName = j.optString("category_name");
        delivery = j.optString("delivery");
        desc = j.optString("desc");
        // explicit flag, or a non-warranty marker in the name/description
        nonWarranty = j.optBoolean("non_warranty") || detectNonWarranty(name, desc);
        needNumber = j.optBoolean("need_number");
        needEmail = j.optBoolean("need_email");
    }

    // Non-warranty detection from free text: common phrases or a standalone "nw" token.
    public static boolean detectNonWarranty(String name, String desc) {
        // Null parts become empty strings, and the text is lowercased so the checks ignore case.
        String s = ((name == null ? "" : name) + " " + (desc == null ? "" : desc)).toLowerCase();
        if (s.contains("non-warrant") || s.contains("non warrant") || s.contains("nonwarrant")
                || s.contains("no-warrant") || s.contains("no warrant") || s.contains("without warrant")
                || s.contains("as-is") || s.contains(" as is")) return true;
        // "nw" counts only when no letter comes before or after it, so "Pro NW" and "nw-2" match
        // but "snow" and "nwx" do not.
        return s.matches(".*(?:^|[^a-z])nw(?:[^a-z]|$).*");
    }

    /** Payable unit price (sale applied when salePct > 0). */
    public int payable() { return salePct > 0 ? salePrice : price; }

    public String imageUrl() {
        // With no logo, the result is an empty string rather than null.
        if (logo == null || logo.isEmpty()) return "";
        // Any value starting with "http", including "https", is treated as already absolute.
        if (logo.startsWith("http")) return logo;
        return "https://shop.example" + (logo.startsWith("/") ? logo : ("/" + logo));
    }
}
