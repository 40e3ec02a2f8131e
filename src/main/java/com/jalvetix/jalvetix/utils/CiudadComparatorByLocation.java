/*
 * Orders Store objects by distance, nearest first; if comparing throws, the stack trace is printed
 * and the pair counts as equal.
 */
package com.jalvetix.jalvetix.utils;

import com.jalvetix.jalvetix.util.model.Store;

import java.util.Comparator;

public class CiudadComparatorByLocation implements Comparator<Store> {

	@Override
	public int compare(Store lhs, Store rhs) {
		// Stays 0 when compareTo throws, so a failing pair keeps its relative order.
		int result=0;
		try
		{
		result=lhs.getDistance().compareTo(rhs.getDistance());
		}
		catch (Exception eio)
		{
			eio.printStackTrace();

		}

		return result;
	}
}
