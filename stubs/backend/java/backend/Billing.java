// The replacement of the app's backend, for running and testing the app here: the billing stand-in
// that card, saved-card and PayPal payments go through. It declines every payment unless test code
// sets it to paid.
package backend;

public final class Billing {
    private static volatile boolean paid = false;

    private Billing() {
    }

    /** For tests only: true makes every payment go through, false (the default) declines them. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Asks for a payment of the amount; answers whether it was paid. */
    static boolean charge(double amount) {
        return paid;
    }
}
