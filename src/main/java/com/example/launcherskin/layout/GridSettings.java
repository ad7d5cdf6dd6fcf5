/*
 * Plain holder for grid, dock, cell, icon and label sizes of the launcher layout, with getters and
 * setters and two fixed rules for dock margin and drop zone width.
 */
package com.example.launcherskin.layout;

public class GridSettings
{
	/**
	 * All sizes start at 0 and change only through their setters; no value is derived from
	 * another, so setting the screen size leaves cell and icon sizes as they were.
	 */
	private int screenWidth;
	private int screenHeight;
	private int dockWidth;
	private int cellWidth;
	private int cellHeight;
	private int iconSize;
	private int iconPadding;
	private int labelSize;
	/**
	 * Applies only when getContainerMargin is asked about a non-dock container.
	 */
	private int containerMargin;
	
	public int getDockWidth() {
		return dockWidth;
	}
	
	/**
	 * The dock has no margin here: it always gets 0.
	 */
	public int getContainerMargin(boolean dock) {
		if (dock)
			return 0;
		else
			return containerMargin;
	}
	
	public void setDockWidth(int dockWidth) {
		this.dockWidth = dockWidth;
	}
	
	public int getCellWidth() {
		return cellWidth;
	}
	
	/**
	 * Returns 25 whether or not a folder is asked for.
	 */
	public int getDropZoneWidth(boolean folder) {
		return 25;
	}
	
	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}
	
	public int getCellHeight() {
		return cellHeight;
	}
	
	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}
	
	public int getLabelSize() {
		return labelSize;
	}
	
	public int getIconPadding() {
		return iconPadding;
	}
	
	public void setIconPadding(int iconPadding) {
		this.iconPadding = iconPadding;
	}
	
	public int getIconSize() {
		return iconSize;
	}
	
	public void setLabelSize(int labelSize) {
		this.labelSize = labelSize;
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	
	public void setContainerMargin(int containerMargin) {
		this.containerMargin = containerMargin;
	}
}
