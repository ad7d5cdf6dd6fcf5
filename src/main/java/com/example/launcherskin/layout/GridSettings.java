package com.example.launcherskin.layout;

/**
 * Holds grid dimensions only. The setters do no range checks.
 */
public class GridSettings
{
	private int columns;
	private int rows;
	private int dockCount;
	private int cellWidth;
	private int cellHeight;
	private int iconSize;
	private int iconPadding;
	private int labelSize;
	private int maxHeight;
	
	public int getDockCount() {
		return dockCount;
	}
	
	/**
	 * The dock never has a height limit here: it always gets 0.
	 */
	public int getMaxHeight(boolean dock) {
		if (dock)
			return 0;
		else
			return maxHeight;
	}
	
	public void setDockCount(int dockCount) {
		this.dockCount = dockCount;
	}
	
	public int getCellWidth() {
		return cellWidth;
	}
	
	/**
	 * Returns 25 whether or not dock is asked for, and ignores rows and columns.
	 */
	public int getAppsPerPage(boolean dock) {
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
	
	public int getColumns() {
		return columns;
	}
	
	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}
	
	public int getRows() {
		return rows;
	}
	
	public void setColumns(int columns) {
		this.columns = columns;
	}
	
	public void setRows(int rows) {
		this.rows = rows;
	}
	
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
}
