package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One choice of a deal's multi-option group (a "definition"): its title, extra price, sku and
 * type, the second-level choices it opens ("related"), and the selection state of the deal page.
 */
public class DefinitionMultiOption implements Serializable {

	private String title;
	private String price;
	private String sku;
	private String type;
	private String relatedTitle;

	/** The group title this choice is bought under, set by the deal page. */
	private String titleToCompra;

	private boolean selected = false;
	private boolean visible = true;

	private DefinitionMultiOption definitionMultiOptionPadre = null;

	/** Second-level choices; the parsers add to this list. */
	private ArrayList<DefinitionMultiOption> arraySegundoNivel = new ArrayList<DefinitionMultiOption>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRelatedTitle() {
		return relatedTitle;
	}

	public void setRelatedTitle(String relatedTitle) {
		this.relatedTitle = relatedTitle;
	}

	public String getTitleToCompra() {
		return titleToCompra;
	}

	public void setTitleToCompra(String titleToCompra) {
		this.titleToCompra = titleToCompra;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public DefinitionMultiOption getDefinitionMultiOptionPadre() {
		return definitionMultiOptionPadre;
	}

	public void setDefinitionMultiOptionPadre(DefinitionMultiOption definitionMultiOptionPadre) {
		this.definitionMultiOptionPadre = definitionMultiOptionPadre;
	}

	public ArrayList<DefinitionMultiOption> getArraySegundoNivel() {
		return arraySegundoNivel;
	}
}
