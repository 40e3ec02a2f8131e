/*
 * One item in events and recommendations. quantity is boxed, so it may be null.
 */
package sylefen.android.classes;

public class Item {

	public String itemId;

	public Integer quantity;

}
