/*
 * Declares the custom permission names as string constants, so code can refer to them without
 * repeating the literal text.
 */
package com.jalvetix.jalvetix;

public final class Manifest {
  public static final class permission {
    public static final String A4S_SEND = "com.offerum.offerum_mobile.permission.A4S_SEND";
    public static final String C2D_MESSAGE = "com.offerum.offerum_mobile.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.offerum.offerum_mobile.permission.MAPS_RECEIVE";
  }
}
