/*
 * Plain holder of a menu entry; both fields are public and mutable, and nothing enforces unique
 * ids.
 */
package com.jalvedex.view;

/**
 * One entry of an ActionsImageButton menu. The delegate tells actions apart by id; the label is
 * what the menu shows.
 */
public class Action {

	public int id;
	public CharSequence label;

	public Action(int id, CharSequence label) {
		this.id = id;
		this.label = label;
	}
}
