// Stand-in for com.ad4screen.sdk.analytics.Item of the Ad4Screen (Accengage) SDK: a product in a
// Cart.
package com.ad4screen.sdk.analytics;

public class Item {

    public final String id;
    public final String label;
    public final String category;
    public final String currency;
    public final double price;
    public final Integer quantity;

    public Item(String id, String label, String category, String currency, double price, Integer quantity) {
        this.id = id;
        this.label = label;
        this.category = category;
        this.currency = currency;
        this.price = price;
        this.quantity = quantity;
    }
}
