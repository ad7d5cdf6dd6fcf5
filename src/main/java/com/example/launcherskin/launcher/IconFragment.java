package com.example.launcherskin.launcher;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations a page of icons provides to its IconLayout children, covering state queries, icon
 * placement, and edit mode.
 */
public interface IconFragment {

    boolean isLocked();

    boolean isEditing();

    boolean isDragging();

    boolean isAnimating();

    boolean allowsFolders();

    boolean isReady();

    int indexOfIcon(IconLayout icon);

    IconLayout findByPackage(ArrayList<IconLayout> apps);

    void setIconState(IconLayout view, Boolean enabled, boolean animate);

    void moveIcon(IconLayout icon, int position, Boolean animate, boolean instant);

    void setEditMode(boolean enabled);

    void setFragmentSize(int width, int height);

    void addIcon(IconLayout icon);

    void removeIconAt(IconLayout icon);

    int getFragmentHeight();

    int getFragmentWidth();

    int getFragmentIndex();

    int getFragmentSize();

    Resources getResources();

    List<IconLayout> getApplications();
}
