/*
 * Checks the pure JSON rules of Product and CartItem, with no server or screen involved:
 * non-warranty detection, sale pricing, image url resolution, defaults for empty JSON, and a cart
 * item's round trip through toJson.
 */
package com.renmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renmelor.app.data.CartItem;
import com.renmelor.app.data.Product;

import org.json.JSONObject;
import org.junit.Test;

public class DataTest {

    @Test public void productRules() throws Exception {
        // Matches the phrase "without warranty" and an NW token standing alone or followed by a
        // hyphen, but not those letters inside a word such as "Snow" or "nwx".
        assertTrue(Product.detectNonWarranty("Canva Pro", "Sold without warranty"));
        assertTrue(Product.detectNonWarranty("Pro NW", null));
        assertTrue(Product.detectNonWarranty(null, "nw-2 seat"));
        assertFalse(Product.detectNonWarranty("Snow plan", "nwx"));
        assertTrue(new Product(new JSONObject("{non_warranty:true}")).nonWarranty);

        // The sale price applies only when sale_pct is present; without it, payable falls back to
        // the full price of 199.
        Product sale = new Product(new JSONObject("{price:199,sale_price:149,sale_pct:25,logo:'img/a.png'}"));
        assertEquals(149, sale.payable());
        // A relative logo path is joined to the shop's base url, while an absolute one is kept as
        // it is.
        assertEquals("https://shop.example/img/a.png", sale.imageUrl());
        Product plain = new Product(new JSONObject("{price:199,sale_price:149,logo:'https://cdn.test/b.png'}"));
        assertEquals(199, plain.payable());
        assertEquals("https://cdn.test/b.png", plain.imageUrl());
        assertEquals("", new Product(new JSONObject()).imageUrl());
        assertEquals("other", new Product(new JSONObject()).category);
    }

    @Test public void cartItemRules() throws Exception {
        // A quantity of 0 becomes 1, and after qty is set to 3 the JSON round trip keeps the id,
        // the resolved logo and need_email, giving 3 × 199 = 597; a negative quantity also becomes
        // 1.
        CartItem c = new CartItem(new Product(new JSONObject("{id:7,name:X,price:199,need_email:true,logo:'/x.png'}")), 0);
        assertEquals(1, c.qty);
        c.qty = 3;
        CartItem back = new CartItem(new JSONObject(c.toJson().toString()));
        assertEquals(7, back.id);
        assertEquals("https://shop.example/x.png", back.logo);
        assertTrue(back.needEmail);
        assertEquals(597, back.lineTotal());
        assertEquals(1, new CartItem(new JSONObject("{qty:-3}")).qty);
    }
}
