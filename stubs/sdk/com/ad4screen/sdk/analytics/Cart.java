// Stand-in for com.ad4screen.sdk.analytics.Cart of the Ad4Screen (Accengage) SDK: an item added to
// a cart, passed to A4S.trackAddToCart.
package com.ad4screen.sdk.analytics;

public class Cart {

    public final String id;
    public final Item item;

    public Cart(String id, Item item) {
        this.id = id;
        this.item = item;
    }
}
