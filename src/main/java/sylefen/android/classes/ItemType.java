/*
 * Tells whether an Event's items are categories or single items.
 */
package sylefen.android.classes;

public enum ItemType {

	category,
	item

}
