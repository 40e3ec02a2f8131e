/*
 * A factory that maps a JalvetixSortType to a Comparator over Deals, built from the inner classes
 * below. The inner classes are non-static, so they are created through an instance, as
 * getComparator does. Most orderings fall back to the title when their main key ties. Prices and
 * discounts are parsed from text, so a non-numeric value throws NumberFormatException during
 * sorting.
 */
package com.jalvetix.jalvetix.utils;

import android.content.Context;

import com.jalvetix.jalvetix.util.model.Deal;

import java.util.Comparator;

public class JalvetixComparator {

	Context ctx;

	/**
	 * Deal comparator based on the different required orderings.
	 */
	public Comparator<Deal> getComparator(JalvetixSortType sortType, Context ctx) {

		Comparator<Deal> comparator = null;
		// The context is stored on the factory and also passed to the comparators that take one.
		this.ctx = ctx;

		switch (sortType) {
			case DEFAULT:
				comparator = new PlanComparatorSort();
				break;
			case DEFAULT_DIRECTORY:
				comparator = new PlanDefaultComparator(ctx);
				break;
			case PRECIO_ASC:
				comparator = new PlanComparatorPrice(0);
				break;
			case DISTANCIA_ASC:
				comparator = new PlanComparatorDistance(0, ctx);
				break;
			case PRECIO_DESC:
				comparator = new PlanComparatorPrice(1);
				break;
			case DISTANCIA_DESC:
				comparator = new PlanComparatorDistance(1, ctx);
				break;
			case PRECIO_ASC_DISTANCIA_ASC:
				comparator = new PlanComparatorPriceDistance(0, 0, ctx);
				break;
			case PRECIO_ASC_DISTANCIA_DESC:
				comparator = new PlanComparatorPriceDistance(0, 1, ctx);
				break;
			case PRECIO_DESC_DISTANCIA_ASC:
				comparator = new PlanComparatorPriceDistance(1, 0, ctx);
				break;
			case PRECIO_DESC_DISTANCIA_DESC:
				comparator = new PlanComparatorPriceDistance(1, 1, ctx);
				break;
			case DESCUENTO:
				comparator = new PlanComparatorDescuento(1);
				break;
			case RANKING:
				comparator = new PlanComparatorRanking();
				break;
			case NOVEDADES:
				comparator = new PlanComparatorNovedades();
				break;
			default:
				break;
		}

		return comparator;
	}

	public enum JalvetixSortType {
		DEFAULT,
		DEFAULT_DIRECTORY,
		PRECIO_ASC,
		DISTANCIA_ASC,
		DISTANCIAPOI,
		PRECIO_DESC,
		DISTANCIA_DESC,
		PRECIO_ASC_DISTANCIA_ASC,
		PRECIO_ASC_DISTANCIA_DESC,
		PRECIO_DESC_DISTANCIA_ASC,
		PRECIO_DESC_DISTANCIA_DESC,
		DESCUENTO,
		RANKING,
		NOVEDADES
	}

	public class PlanComparatorNovedades implements Comparator<Deal> {
		@Override
		public int compare(Deal lhs, Deal rhs) {

			// Equal start texts, ignoring case, fall back to the title. Otherwise the start text
			// is compared in reverse string order, so the string that sorts last comes first.
			if (lhs.getInitialDateMin().equalsIgnoreCase(rhs.getInitialDateMin())) {
				return lhs.getTitle().compareTo(rhs.getTitle());
			}

			return -lhs.getInitialDateMin().compareTo(rhs.getInitialDateMin());

		}

	}

	public class PlanComparatorRanking implements Comparator<Deal> {
		@Override
		public int compare(Deal lhs, Deal rhs) {
			if (lhs.getRatingScore() != rhs.getRatingScore()) {
				// Negating compareTo puts higher scores first, and ties are ordered by title.
				return -lhs.getRatingScore().compareTo(rhs.getRatingScore());
			} else
				return lhs.getTitle().compareTo(rhs.getTitle());
		}

	}

	/**
	 * Orders by special price, then by distance when the prices are equal; each flag is 0 for
	 * ascending and anything else for descending.
	 */
	public class PlanComparatorPriceDistance implements Comparator<Deal> {
		// 0 = ASC, 1=DESC

		private int price = 0;
		private int distance = 0;
		private Context ctx;

		public PlanComparatorPriceDistance(int price, int distance, Context ctx) {
			this.price = price;
			this.distance = distance;
			this.ctx = ctx;
		}

		@Override
		public int compare(Deal lhs, Deal rhs) {

			Double _lhsPrice = Double.parseDouble(lhs.getPrices().getSpecialPrice());
			Double _rhsPrice = Double.parseDouble(rhs.getPrices().getSpecialPrice());

			// Unlike PlanComparatorPrice, a zero price is kept as zero here, so it sorts first in
			// ascending order.
			if (!_lhsPrice.equals(_rhsPrice)) {

				if (price == 0) {

					return _lhsPrice.compareTo(_rhsPrice);
				} else {
					return _rhsPrice.compareTo(_lhsPrice);
				}
			} else {// if prices are equals, check distance

				if (distance == 0) {
					return lhs.getDistance(false).compareTo(rhs.getDistance(false));
				} else {
					// The negation reverses the distance order, so the farthest deal comes first.
					return -lhs.getDistance(false).compareTo(rhs.getDistance(false));
				}
			}
		}
	}

	/**
	 * Backs DEFAULT, which getFlashDealsFromStore uses: lower order-sort numbers come first, and
	 * equal numbers are ordered by title.
	 */
	public class PlanComparatorSort implements Comparator<Deal> {
		@Override
		public int compare(Deal lhs, Deal rhs) {

			if (!lhs.getOrderSortNumber().equals(rhs.getOrderSortNumber())) {
				return lhs.getOrderSortNumber().compareTo(rhs.getOrderSortNumber());
			} else {

				return lhs.getTitle().compareTo(rhs.getTitle());
			}

		}
	}

	/**
	 * Backs DEFAULT_DIRECTORY, using the same order-sort number and title ordering as
	 * PlanComparatorSort.
	 */
	public class PlanDefaultComparator implements Comparator<Deal> {

		private Context ctx;

		public PlanDefaultComparator(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int compare(Deal lhs, Deal rhs) {

			if (!lhs.getOrderSortNumber().equals(rhs.getOrderSortNumber())) {
				return lhs.getOrderSortNumber().compareTo(rhs.getOrderSortNumber());
			} else {

				return lhs.getTitle().compareTo(rhs.getTitle());
			}

		}
	}

	public class PlanComparatorDistance implements Comparator<Deal> {

		private int ascDesc = 0; // 0 asc 1 desc

		private Context ctx;

		public PlanComparatorDistance(int ascDesc, Context ctx) {
			this.ascDesc = ascDesc;
			this.ctx = ctx;
		}

		@Override
		public int compare(Deal lhs, Deal rhs) {
			Integer _lhsDistance = lhs.getDistance(false);
			Integer _rhsDistance = rhs.getDistance(false);

			// Only 0 gives ascending order; any other value descends.
			if (ascDesc == 0) {// ascending

				return _lhsDistance.compareTo(_rhsDistance);

			} else {// descending

				return _rhsDistance.compareTo(_lhsDistance);
			}
		}

	}

	public class PlanComparatorDescuento implements Comparator<Deal> {

		private int ascDesc = 0; // 0 asc 1 desc

		public PlanComparatorDescuento(int ascDesc) {
			this.ascDesc = ascDesc;
		}

		@Override
		public int compare(Deal lhs, Deal rhs) {
			// The discount is parsed from text on every comparison.
			Double _lhsDiscount = Double.parseDouble(lhs.getPrices().getDiscount());
			Double _rhsDiscount = Double.parseDouble(rhs.getPrices().getDiscount());

			if (ascDesc == 0) {// ascending

				return _lhsDiscount.compareTo(_rhsDiscount);

			} else {// descending

				return _rhsDiscount.compareTo(_lhsDiscount);
			}
		}

	}

	public class PlanComparatorPrice implements Comparator<Deal> {

		private int ascDesc = 0;

		public PlanComparatorPrice(int ascDesc) {
			this.ascDesc = ascDesc;
		}

		@Override
		public int compare(Deal lhs, Deal rhs) {
			Double _lhsPrice = Double.parseDouble(lhs.getPrices().getSpecialPrice());
			Double _rhsPrice = Double.parseDouble(rhs.getPrices().getSpecialPrice());

			// Zero prices go last
			if (_lhsPrice == 0) {
				_lhsPrice = Double.MAX_VALUE;
			}
			if (_rhsPrice == 0) {
				_rhsPrice = Double.MAX_VALUE;
			}

			if (!_lhsPrice.equals(_rhsPrice)) {

				if (ascDesc == 0) {// ascending

					return _lhsPrice.compareTo(_rhsPrice);

				} else {// descending

					return _rhsPrice.compareTo(_lhsPrice);
				}
			} else {
				// Equal prices, including two zeros, are ordered by title.
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		}

	}
}
