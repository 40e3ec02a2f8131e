// Stand-in for com.ad4screen.sdk.analytics.Lead of the Ad4Screen (Accengage) SDK: a lead (label and
// value) passed to A4S.trackLead.
package com.ad4screen.sdk.analytics;

public class Lead {

    public final String label;
    public final String value;

    public Lead(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
