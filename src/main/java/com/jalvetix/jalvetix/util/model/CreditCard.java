package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

/**
 * The card the cart is paid with (Carro's creditCard). The code only carries it; it reads none of
 * its data.
 */
public class CreditCard implements Serializable {
}
