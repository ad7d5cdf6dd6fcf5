/*
 * Declares what a page of launcher icons offers the IconLayout views placed on it. Each IconLayout
 * reaches its page only through this type, set by setIconFragment. IconLayout.removeIcon casts it
 * to PageFragment, so any page whose icons can be removed must be a PageFragment.
 */
package com.example.launcherskin.launcher;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations a page of icons provides to its IconLayout children, covering state queries, icon
 * placement, and opening and closing folders.
 */
public interface IconFragment {

    boolean hasRoom();

    boolean isInFolder();

    boolean isOpen();

    boolean canDragIcons();

    boolean allowsFolders();

    boolean isDock();

    int indexOfIcon(IconLayout icon);

    IconLayout createFolder(ArrayList<IconLayout> apps);

    void removeIcon(IconLayout icon, Boolean layout, boolean removeView);

    void insertIcon(IconLayout icon, int position, Boolean layout, boolean addView);

    void collapseFolder(boolean removeFolder);

    void shiftIcons(int endPosition, int startPosition);

    void startIconDrag(IconLayout icon);

    void expandFolder(IconLayout folderIcon);

    int getFragmentHeight();

    int getFragmentWidth();

    int getFragmentIndex();

    int getColumnCount();

    Resources getResources();

    List<IconLayout> getApplications();
}
