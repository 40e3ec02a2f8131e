/*
 * Declares a class with no members.
 */
package com.jalvetix.jalvetix.utils;

public class MyCustomInfoWindow {

}
