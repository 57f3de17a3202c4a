/*
 * Describes one purchasable item: its product key, quantity, detail and highlight. Both
 * constructors call `setPrice`, which reads the price text and numeric value from `AppPreferences`
 * under the product key. The price is therefore fixed at construction and does not change if the
 * preference later changes. The formatted getters group digits with US separators.
 */
package com.alsarel.tulip.Type;

import java.text.NumberFormat;
import java.util.Locale;

import app.util.AppPreferences;

public class StoreItem implements TulipType {
    public String product;
    public int quantity;
    public String detail;
    public String highlight;

    public String priceText;
    public long priceValue;

    public StoreItem(String p, int q, String d, String h) {
        product = p;
        quantity = q;
        detail = d;
        highlight = h;
        setPrice();
    }

    /**
     * The three-argument form sets `highlight` to an empty string instead of leaving it null.
     */
    public StoreItem(String p, int q, String d) {
        product = p;
        quantity = q;
        detail = d;
        highlight = "";
        setPrice();
    }

    /**
     * US locale grouping gives commas every three digits, so 1200000 becomes "1,200,000".
     */
    private String getFormattedNumber(long number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    /**
     * Widens to long, so int and long values format the same way.
     */
    private String getFormattedNumber(int number) {
        return getFormattedNumber((long) number);
    }

    /**
     * Both values come from the same key, so `priceText` and `priceValue` are read separately and
     * are not derived from each other.
     */
    private void setPrice() {
        priceText = AppPreferences.getStringValue(product);
        priceValue = AppPreferences.getLongValue(product);
    }

    public String getFormattedPrice() {
        return getFormattedNumber(priceValue);
    }

    public String getFormattedQuantity() {
        return getFormattedNumber(quantity);
    }
}
