package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The Class MultiOption.
 */
public class MultiOption implements Serializable{
	
	/**
	 * Reference the option otherDeal
	 */
	private boolean isRelated;
	
	/**
	 * To Hide or Show the it.
	 */
	private boolean visible=true;
	
	/**
	 * Id Padre of the object in the multioption Affects Actiongroups.
	 */
	private int idpadre=-99;
	
	
	/**
	 * Id here local id of the option.
	 */
	private int id=-99;
	
	
	/** The sort. */
	private Integer sort=0;
	
	/**
	 * @return the sort
	 */
	public Integer getSort() {
		// Defaults to 0. It is boxed, so the setter can store null.
		return sort;
	}

	/**
	 * @param sort the sort to set
	 */
	public void setSort(Integer sort) {
		this.sort = sort;
	}

	/** The isselected. */
	private boolean isselected=false;
	
	/**
	 * @return the isselected
	 */
	public boolean isIsselected() {
		return isselected;
	}

	/**
	 * @param isselected the isselected to set
	 */
	public void setIsselected(boolean isselected) {
		this.isselected = isselected;
	}

	private DefinitionMultiOption definitionMultiOptionPadre=null;
	
	/**
	 * @return the definitionMultiOptionPadre
	 */
	public DefinitionMultiOption getDefinitionMultiOptionPadre() {
		return definitionMultiOptionPadre;
	}

	/**
	 * @param definitionMultiOptionPadre the definitionMultiOptionPadre to set
	 */
	public void setDefinitionMultiOptionPadre(
			DefinitionMultiOption definitionMultiOptionPadre) {
		// The reference is stored, not a copy.
		this.definitionMultiOptionPadre = definitionMultiOptionPadre;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		// Returns -99 until setId is called.
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the idpadre
	 */
	public int getIdpadre() {
		// Returns -99 until setIdpadre is called.
		return idpadre;
	}

	/**
	 * @param idpadre the idpadre to set
	 */
	public void setIdpadre(int idpadre) {
		this.idpadre = idpadre;
	}

	/**
	 * Gets the checks if is related.
	 *
	 * @return the isRelated
	 */
	public boolean isRelated() {
		return isRelated;
	}

	/**
	 * Sets the checks if is related.
	 *
	 * @param isRelated the isRelated to set
	 */
	public void setRelated(boolean isRelated) {
		this.isRelated = isRelated;
	}

	/**
	 * Checks if is visible.
	 *
	 * @return the visible
	 */
	public boolean isVisible() {
		// Defaults to true.
		return visible;
	}

	/**
	 * Sets the visible.
	 *
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The title. */
	private String title;
	
	/** The options. */
	private ArrayList<DefinitionMultiOption> options;

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 *
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets the options.
	 *
	 * @return the options
	 */
	public ArrayList<DefinitionMultiOption> getOptions() {
		return options;
	}

	/**
	 * Sets the options.
	 *
	 * @param options the options to set
	 */
	public void setOptions(ArrayList<DefinitionMultiOption> options) {
		this.options = options;
	}
	
	@Override
    public boolean equals(Object o) {
		// Null or a non-MultiOption argument is never equal.
		if (!(o instanceof MultiOption)) return false;
		MultiOption df=(MultiOption) o;
		boolean is = false;
		// Both titles must be non-null. Equality compares only the title and the first option's
		// title, ignoring case, so options after the first do not count.
		if(this.getTitle().equalsIgnoreCase(df.getTitle())){
			// Both option lists must be non-null and non-empty, or this throws.
			is=this.getOptions().get(0).getTitle().equalsIgnoreCase(df.getOptions().get(0).getTitle());
		}
		return is;
	}

	/**
	 * From what equals compares: the title and the first option's title, ignoring case.
	 */
	@Override
	public int hashCode() {
		return (getTitle().toLowerCase(Locale.ROOT) + "\n" + getOptions().get(0).getTitle().toLowerCase(Locale.ROOT)).hashCode();
	}

}
