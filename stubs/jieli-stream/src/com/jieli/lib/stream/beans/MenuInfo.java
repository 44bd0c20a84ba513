// Stand-in for the camera maker's stream SDK: one row of the device menu, either a category (its
// own command number) or an option inside one (command number "-404", the option id, and the
// category's number as parent).
package com.jieli.lib.stream.beans;

import android.graphics.Bitmap;

import java.io.Serializable;

public class MenuInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	// "" rather than null, so rows built by hand compare safely
	private String cmdNumber = "";
	// option id; negative for anything that is not an option (the settings list reads a
	// non-negative id in its first row as "a submenu is showing")
	private int id = -1;
	private String parentNum = "";
	private String text;
	// drawable names
	private String image;
	private String stateImage;
	private transient Bitmap stateBitmap;
	private boolean selected;
	private String menuType;
	private String mode;

	public String getCmdNumber() {
		return cmdNumber;
	}

	public void setCmdNumber(String cmdNumber) {
		this.cmdNumber = cmdNumber;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getParentNum() {
		return parentNum;
	}

	public void setParentNum(String parentNum) {
		this.parentNum = parentNum;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getStateImage() {
		return stateImage;
	}

	public void setStateImage(String stateImage) {
		this.stateImage = stateImage;
	}

	public Bitmap getStateBitmap() {
		return stateBitmap;
	}

	public void setStateBitmap(Bitmap stateBitmap) {
		this.stateBitmap = stateBitmap;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getMenuType() {
		return menuType;
	}

	public void setMenuType(String menuType) {
		this.menuType = menuType;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
