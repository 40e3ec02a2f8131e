/*
 * Model for a category that holds its deals, its subcategories, display flags, a last-click time
 * and a position given by the web service. Equality goes by id, ignoring case. The nested
 * comparator sorts in one of two ways: by web-service position alone, or with pinned categories
 * first, then the most recent click, then position.
 */
package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class Category implements Serializable
{
	public static final String lastClickDateFormat = "dd-MM-yyyy HH:mm:ss";
	
	private ArrayList<Deal> deals;
	private String id;
	private String name;
	private String localizable;
	
	public String getLocalizable() {
		return localizable;
	}

	public void setLocalizable(String localizable) {
		this.localizable = localizable;
	}



	private ArrayList<Category> subCategories;

    private boolean checked = false;
    
    private int numDeals;

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked( boolean checked )
    {
        this.checked = checked;
    }

    public int getNumDeals()
    {
        return numDeals;
    }

    public void setNumDeals( int numDeals )
    {
        this.numDeals = numDeals;
    }

    public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ArrayList<Category> getSubCategories()
	{
		return subCategories;
	}

	public void setSubCategories(ArrayList<Category> subCategories)
	{
		this.subCategories = subCategories;
	}

	public ArrayList<Deal> getDeals()
	{
		return deals;
	}

	public void setDeals(ArrayList<Deal> deals)
	{
		this.deals = deals;
	}
	
	@Override
	public boolean equals(Object o) {
		Category c=(Category) o;
		// Compares ids ignoring case, so ids "A1" and "a1" are equal. The argument must be a
		// Category, and both ids must be non-null.
		return this.getId().equalsIgnoreCase(c.getId());
	}
	
	private Category openSubcategoryPush = null;

	public Category getOpenSubcategoryPush() {
		return openSubcategoryPush;
	}

	public void setOpenSubcategoryPush(Category openSubcategoryPush) {
		this.openSubcategoryPush = openSubcategoryPush;
	}
	
	/** Never clicked: the epoch, as a category read from the database without a click has. */
	private Date lastClick = new Date(0);

	public Date getLastClick() {
		return lastClick;
	}

	public void setLastClick(Date lastClick) {
		this.lastClick = lastClick;
	}
	
	/**
	 * Stays null until it is set. Both sort orders fall back to compareTo on this value, so every
	 * category that is sorted needs it set.
	 */
	private Integer wsPosition;
	
	/**
	 * Indica que esta categoría está pinchada por el usuario.
	 */
	private boolean pinned = false;
	
	/**
	 * @return the wsPosition
	 */
	public Integer getWsPosition() {
		return wsPosition;
	}

	/**
	 * @param wsPosition the wsPosition to set
	 */
	public void setWsPosition(int wsPosition) {
		this.wsPosition = wsPosition;
	}

	
	/**
	 * Returns the boxed Boolean so that the comparator can call equals and compareTo on it.
	 */
	public Boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean getPinned() {
		return pinned;
	}
	
	/**
	 * Clase estática para ordenar las categorías según el método de ordenación.
	 *
	 */
	public static class CategoriesComparator implements Comparator<Category>
	{
		
		/**
		 * Método de ordenación para las categorías.
		 *
		 */
		public enum CategoryOrder {
			kDefault,
			kLastClick
	    }
		
		// Metodo de ordenación para las categorías, *bydefault* se usa kDefault.
		private CategoryOrder categoryOrder = CategoryOrder.kDefault;
		
		/**
		 * Constructor de la clase.
		 */
		public CategoriesComparator (CategoryOrder category) 
		{
			this.categoryOrder=category;
		}
		
		

		@Override
		public int compare(Category category, Category other) {
			
			switch(categoryOrder) {
				case kDefault:

				// kDefault falls through to here and sorts ascending by position, so positions 3,
				// 1, 2 come out as 1, 2, 3.
				default:
						return category.getWsPosition().compareTo(other.getWsPosition());
				case kLastClick:
							
					if (!category.isPinned().equals(other.isPinned()))
					{
						// Boolean.compareTo puts false before true, so negating it puts pinned
						// categories ahead of unpinned ones.
						return -category.isPinned().compareTo(other.isPinned());
					}
					
					// Equal timestamps fall through to wsPosition.
					if (
							(category.getLastClick().before(other.getLastClick()))
							|| (category.getLastClick().after(other.getLastClick()))							
					)
					{
						// Negating puts the later click first. A category that was never clicked
						// keeps the epoch date, so it sorts after every clicked category in its
						// pinned group.
						return -category.getLastClick().compareTo(other.getLastClick());
					}
					
					// Both are pinned or both unpinned and their clicks are equal, so their
					// web-service positions decide the order.
					return category.getWsPosition().compareTo(other.getWsPosition());
			
			}
		}
	}
	
}
