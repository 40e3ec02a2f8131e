// Stand-in for com.ad4screen.sdk.analytics.Purchase of the Ad4Screen (Accengage) SDK: a purchase
// passed to A4S.trackPurchase.
package com.ad4screen.sdk.analytics;

public class Purchase {

    public final String id;
    public final String currency;
    public final double totalPrice;

    public Purchase(String id, String currency, double totalPrice) {
        this.id = id;
        this.currency = currency;
        this.totalPrice = totalPrice;
    }
}
