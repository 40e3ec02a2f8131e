/*
 * Orders Store objects by their segment label in plain String order, which is lexicographic and
 * case-sensitive.
 */
package com.jalvetix.jalvetix.utils;

import com.jalvetix.jalvetix.util.model.Store;

import java.util.Comparator;

public class CiudadComparator implements Comparator<Store> {

	@Override
	public int compare(Store lhs, Store rhs) {
		return lhs.getSegmentLabel().compareTo(rhs.getSegmentLabel());
	}
}
