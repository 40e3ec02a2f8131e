package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

/**
 * A home banner ("home.banners") or a drawer option ("menu.options") of the Tag Manager
 * container: its name, its image and its action. The action's prefix tells what a tap does:
 * "url:" opens a web address, "search:" runs a search, "attr:" opens a category and "cms:" shows
 * a CMS page.
 */
public class SpecialSelection implements Serializable {

	/** What a tap on the selection does, from the prefix of its action. */
	public enum ActionType {
		kUrl,
		kSearch,
		kAttribute,
		kCms
	}

	private String name;
	private String img;
	private String action;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * The type named by the action's prefix, e.g. kSearch for "search:zapatos". Null for an
	 * action with none of the four prefixes.
	 */
	public ActionType getActionType() {
		if (action == null) {
			return null;
		}
		if (action.startsWith("url:")) {
			return ActionType.kUrl;
		}
		if (action.startsWith("search:")) {
			return ActionType.kSearch;
		}
		if (action.startsWith("attr:")) {
			return ActionType.kAttribute;
		}
		if (action.startsWith("cms:")) {
			return ActionType.kCms;
		}
		return null;
	}
}
