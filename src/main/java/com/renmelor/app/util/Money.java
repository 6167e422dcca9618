package com.renmelor.app.util;

import java.util.Locale;

/** Rupee amounts for display. */
public class Money {
    /** For example 597 gives "₹597" and 1299 gives "₹1,299". */
    public static String inr(int amount) {
        return "₹" + String.format(Locale.US, "%,d", amount);
    }
}
