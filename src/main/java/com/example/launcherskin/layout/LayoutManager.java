/*
 * Keeps the home screen layout in step with the installed apps and stores it as JSON in
 * app-private storage. The constructor makes sure the config file exists, parses it into a
 * LayoutConfig, then starts LoadTask, which runs reconcileApps on a background thread: launcher
 * activities not yet placed are appended to the last page or to new pages, and entries whose
 * package is gone are removed from pages, folders and the dock. addedItem, removedItem,
 * removedFolder and removedFromDock carry the outcome of one pass to onPostExecute, which on the
 * UI thread adds or removes a single icon, or on the first pass after construction builds the
 * whole pager.
 */
package com.example.launcherskin.layout;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.launcher.PageFragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutManager {
    /**
     * Replaced by loadLayoutFromFile, and by reloadLayout when it has no pages; reconcileApps
     * edits its page lists in place.
     */
    private LayoutConfig layout;
    /**
     * Set by reconcileApps and read by LoadTask.onPostExecute; each holds only the last entry
     * added or removed in a pass, so several changes in one pass reach the UI as one.
     */
    AppItem addedItem = null;
    AppItem removedItem = null;
    AppItem removedFolder = null;
    public String configFileName = "appllicalauncher.json";
    private String initialContent = "[]";
    /**
     * Filled by queryLauncherApps, keyed by package name; a package with several launcher
     * activities keeps the icon of the last one in sorted order.
     */
    public Map<String,Drawable> iconCache;
    static public String defaultConfigFile = "default_config.json";
    /**
     * True while the next LoadTask result should rebuild the pager through setupPager instead of
     * adding or removing one icon.
     */
    private boolean waitingForUi = false;
    boolean removedFromDock = false;

    /**
     * Reads the file in 1024-byte chunks; a missing or unreadable file is logged and gives what
     * was read so far, the empty string when nothing was, which the callers' JSONObject parse then
     * rejects.
     */
    private String readFile(String name) {
        StringBuffer result = new StringBuffer("");

        try {
            FileInputStream fIn = MyApplication.getInstance().openFileInput(name);
            int readed;
            byte[] bytes = new byte[1024];
            while ((readed = fIn.read(bytes)) != -1) {
                result.append(new String(bytes, 0, readed));
            }
            fIn.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result == null ? "nofileyet" : result.toString();
    }

    private boolean isSystemApp(ApplicationInfo ai) {
        boolean isSysApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        return isSysApp;
    }

    /**
     * Needs at least one page in pages and one in dock, since it indexes the last page and dock
     * page 0.
     */
    private void reconcileApps(boolean async) {
        ArrayList<AppItem> installedApps = queryLauncherApps();
        ArrayList<AppItem> pendingApps = new ArrayList<AppItem>();
        int currentPageNum = this.layout.pages.size() - 1;
        // With more than one page, the app count of the last page is the next free slot: 15 apps
        // there means the first new app takes slot 15 and the second opens a new page.
        int currentPosition = 0;
        // with a single page, new apps always start a fresh page
        currentPosition = this.layout.pages.size() == 1 ? 17 : this.layout.pages.get(this.layout.pages.size() - 1).apps.size();

        for (int i = 0; i < installedApps.size(); i++) {
            AppItem app = installedApps.get(i);
            // With no component the class name stays empty, so only patterns that match the empty
            // string can relink here.
            ComponentName cn = app.launchIntent.getComponent();
            String className = "";
            if (cn != null) {
                className = cn.getClassName();
            }
            Boolean found = false;
            for (int j = 0; j < this.layout.pages.size(); j++) {
                Page page = this.layout.pages.get(j);
                for (int k = 0; k < page.apps.size(); k++) {
                    // A stored entry with the same package counts as placed, whatever its class.
                    if (page.apps.get(k).packageName.equals(app.packageName)) {
                        found = true;
                        // The break leaves only the loop over this page's entries; later pages are
                        // still scanned and found stays true.
                        break;
                    }
                    // The stored intent is a regular expression over the full class name; a match
                    // rebinds the stored entry to this installed app's package and class.
                    if (className.matches(page.apps.get(k).intent)) {
                        page.apps.get(k).packageName = app.packageName;
                        page.apps.get(k).className = app.className;
                        found = true;
                        break;
                    }
                    //find apps inside folders
                    if (page.apps.get(k).children != null && page.apps.get(k).children.size() > 0) {
                        for (int l = 0; l < page.apps.get(k).children.size(); l++) {
                            Page p = page.apps.get(k).children.get(l);
                            for (int m = 0; m < p.apps.size(); m++) {
                                if (p.apps.get(m).packageName.equals(app.packageName)) {
                                    found = true;
                                    break;
                                }
                                if (className.matches(p.apps.get(m).intent)) {
                                    p.apps.get(m).packageName = app.packageName;
                                    p.apps.get(m).className = app.className;
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The dock page is checked the same way, but its folders are not searched.
            for (int j2 = 0; j2 < this.layout.dock.get(0).apps.size(); j2++) {
                if (this.layout.dock.get(0).apps.get(j2).packageName.equals(app.packageName)) {
                    found = true;
                    break;
                }
                if (className.matches(this.layout.dock.get(0).apps.get(j2).intent)) {
                    //the entry's intent pattern matches: point it at the installed app
                    this.layout.dock.get(0).apps.get(j2).packageName = app.packageName;
                    this.layout.dock.get(0).apps.get(j2).className = app.className;
                    found = true;
                    break;
                }
            }

            if (!found) {
                pendingApps.add(app);
            }
        }

        // Unplaced apps go in sorted label order; e.g. with 14 apps on the last page and 3 new
        // ones, they take slots 14 and 15, the third starts a new page at slot 0, and
        // currentPosition ends at 1.
        for (int i = 0; i < pendingApps.size(); i++) {
            // a page holds 16 apps
            if (currentPosition >= 16) {
                currentPageNum++;
                Page page = new Page();
                // currentPageNum starts at the last index and rises with each added page, so the
                // new page's position equals its list index.
                page.position = currentPageNum;
                this.layout.pages.add(page);
                AppItem app = pendingApps.get(i);
                app.page = currentPageNum;
                app.positionInPage = 0;
                page.apps.add(app);
                currentPosition = 1;
            } else {
                AppItem app = pendingApps.get(i);
                app.page = currentPageNum;
                app.positionInPage = currentPosition;
                // The last page in the list is the one currentPageNum names.
                this.layout.pages.get(this.layout.pages.size() - 1).apps.add(app);
                currentPosition++;
            }
            addedItem = pendingApps.get(i);
        }
        // Reset each pass so onPostExecute sees true only when this pass removed from the dock.
        removedFromDock = false;
        for (int i = 0; i < this.layout.pages.size(); i++) {
            Page page = this.layout.pages.get(i);
            for (int j = 0; j < page.apps.size(); j++) {
                int found = 0;
                for (int j2 = 0; j2 < installedApps.size(); j2++) {
                    // Shortcuts and folders are kept whatever is installed, other entries only
                    // while their package is installed; both checks sit inside the loop, so with
                    // no installed apps at all every entry is removed.
                    if (page.apps.get(j).type == AppItem.TYPE_SHORTCUT || page.apps.get(j).type == AppItem.TYPE_FOLDER)
                        found = 1;
                    if (page.apps.get(j).packageName.equals(installedApps.get(j2).packageName))
                        found = 1;
                }
                if (found == 0) {
                    // Only the most recently removed entry is kept in removedItem. The next entry
                    // now stands at j, so j is checked again.
                    removedItem = page.apps.remove(j);
                    j--;
                }
            }
        }
        for (int i = 0; i < this.layout.pages.size(); i++) {
            Page page = this.layout.pages.get(i);
            for (int j = 0; j < page.apps.size(); j++) {
                if (page.apps.get(j).type == AppItem.TYPE_FOLDER) {
                    // Inside folders only TYPE_SHORTCUT is kept without a package check, unlike
                    // the page pass, which also keeps folders.
                    for (int b = 0; b < page.apps.get(j).children.size(); b++) {
                        for (int c = 0; c < page.apps.get(j).children.get(b).apps.size(); c++) {
                            int found = 0;
                            for (int j2 = 0; j2 < installedApps.size(); j2++) {
                                if (page.apps.get(j).children.get(b).apps.get(c).type == AppItem.TYPE_SHORTCUT)
                                    found = 1;
                                if (page.apps.get(j).children.get(b).apps.get(c).packageName.equals(installedApps.get(j2).packageName))
                                    found = 1;
                            }
                            if (found == 0) {
                                removedItem = page.apps.get(j).children.get(b).apps.remove(c);
                                // Records the folder that lost the item so onPostExecute can move
                                // it out of that folder; like removedItem it keeps only the last.
                                removedFolder = page.apps.get(j);
                                // Step back so the entry that shifted into slot c is checked too.
                                c--;
                            }
                        }
                    }
                }

            }
        }
        // Same rule for the dock page; removedFromDock tells onPostExecute to animate the dock
        // rather than a page.
        Page dockPage = this.layout.dock.get(0);
        for (int j = 0; j < dockPage.apps.size(); j++) {
            int found = 0;
            for (int j2 = 0; j2 < installedApps.size(); j2++) {
                if (dockPage.apps.get(j).type == AppItem.TYPE_SHORTCUT || dockPage.apps.get(j).type == AppItem.TYPE_FOLDER)
                    found = 1;
                if (dockPage.apps.get(j).packageName.equals(installedApps.get(j2).packageName))
                    found = 1;
            }
            if (found == 0) {
                removedFromDock = true;
                removedItem = dockPage.apps.remove(j);
                j--;
            }
        }
    }

    /**
     * Runs reconcileApps off the UI thread, then applies its outcome on the UI thread in
     * onPostExecute.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        public LoadTask(Context ctx) {
            super();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared before each pass so onPostExecute reacts only to changes found in this one.
            addedItem = null;
            removedItem = null;
            removedFolder = null;
            reconcileApps(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The first result after construction, or after a retry, builds the whole pager; if
            // the home screen is not set yet it tries once more after 150 ms and, failing that,
            // sets the flag and starts another reload, repeating until the home screen exists.
            if (waitingForUi) {
                waitingForUi = false;
                if (MyApplication.getInstance().homeScreen != null) {
                    MyApplication.getInstance().homeScreen.setupPager();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MyApplication.getInstance().homeScreen != null) {
                                MyApplication.getInstance().homeScreen.setupPager();
                            } else {
                                waitingForUi = true;
                                // reloadLayout rereads the file only when the layout has no pages,
                                // then starts a new LoadTask whose result comes back here.
                                reloadLayout(true);
                            }
                        }
                    }, 150);

                }
                return;
            }
            if (addedItem != null) {
                // add to the last page while it has room, else to a new page
                PageFragment pageFragment;
                // The last fragment is reused while it shows 15 or fewer apps, i.e. has a free
                // slot out of 16; otherwise getOrCreateItem is asked for the index one past the
                // last page.
                if (MyApplication.getInstance().pagerAdapter.pages.get(MyApplication.getInstance().pagerAdapter.pages.size() - 1).getApplications().size() <= 15)
                    pageFragment = MyApplication.getInstance().pagerAdapter.pages.get(MyApplication.getInstance().pagerAdapter.pages.size() - 1);
                else
                    pageFragment = MyApplication.getInstance().pagerAdapter.getOrCreateItem(MyApplication.getInstance().pagerAdapter.pages.size());
                pageFragment.addAppIcon(addedItem);
            }
            if (removedItem != null) {
                // An item taken from a folder goes to moveAppToFolder with that folder, an item
                // taken from a page goes with null, and a dock item is animated out of the dock.
                if (removedFolder == null) {
                    if (!removedFromDock)
                        MyApplication.getInstance().pagerAdapter.getOrCreateItem(removedItem.page).moveAppToFolder(removedItem, null);
                    else
                        MyApplication.getInstance().homeScreen.dock.animateRemove(removedItem);
                } else {
                    MyApplication.getInstance().pagerAdapter.getOrCreateItem(removedFolder.page).moveAppToFolder(removedItem, removedFolder);
                }

            }
        }

    }

    ;

    /**
     * Order matters: the file must exist before it is read, and waitingForUi must be set before
     * the async reload so that the first result goes to setupPager.
     */
    public LayoutManager(String defaultContent) {
        this.iconCache = new HashMap<String, Drawable>();
        this.initialContent = defaultContent;
        ensureConfigFile();
        loadLayoutFromFile();
        waitingForUi = true;
        reloadLayout(true);

    }

    public LayoutConfig getLayout() {
        return layout;
    }

    /**
     * Overwrites the named private file with content in the platform default charset; errors are
     * only logged, so callers can't tell a write failed.
     */
    public void writeFile(String name, String content) {
        try {
            FileOutputStream fout = MyApplication.getInstance().openFileOutput(name,
                    Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(fout);
            writer.write(content);
            writer.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Rereads the file only when there is no layout or it has no pages, so an in-memory layout
     * with pages wins over the file. async runs the reconcile in LoadTask with UI updates;
     * otherwise it runs on the calling thread and nothing is pushed to the UI.
     */
    public void reloadLayout(boolean async) {
        if (this.layout == null || this.layout.pages == null || this.layout.pages.size() == 0) {
            JSONObject json = null;
            try {
                final String content = readFile(this.configFileName);
                json = new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.layout = LayoutConfig.fromJson(json);
        }
        if (async)
            new LoadTask(MyApplication.getInstance().getApplicationContext()).execute();
        else
            reconcileApps(false);
    }

    /**
     * Always replaces the layout and returns true; an unreadable file gives an empty string, the
     * parse fails, and fromJson(null) yields empty dock and pages lists.
     */
    public Boolean loadLayoutFromFile() {
        JSONObject json = null;
        try {
            final String content = readFile(this.configFileName);
            json = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.layout = LayoutConfig.fromJson(json);
        return true;
    }

    /**
     * Opening and closing the file is only an existence test; a missing file is created with
     * initialContent, and other I/O errors are ignored.
     */
    public void ensureConfigFile() {
        MyApplication app = MyApplication.getInstance();
        try {
            FileInputStream fIn = app.openFileInput(this.configFileName);
            fIn.close();
        } catch (FileNotFoundException nf) {
            writeFile(this.configFileName, this.initialContent);
        } catch (IOException e) {
        }
    }

    public static ArrayList<AppItem> cachedApps;

    /**
     * Lists every activity that answers MAIN with LAUNCHER, sorted by display label, skipping this
     * app's own package; each becomes an AppItem with an explicit launch intent, its icon goes to
     * iconCache, and the list is also stored in cachedApps unless the query returned null.
     */
    protected ArrayList<AppItem> queryLauncherApps() {

        PackageManager manager = MyApplication.getInstance().getPackageManager();
        ArrayList<AppItem> applications = new ArrayList<AppItem>();

        final Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appList = manager.queryIntentActivities(launchIntent, 0);

        if (appList == null) {
            applications = new ArrayList<AppItem>();
        } else {
            Collections.sort(appList, new ResolveInfo.DisplayNameComparator(
                    manager));

            for (int i = 0; i < appList.size(); i++) {
                ResolveInfo info = appList.get(i);
                if (!info.activityInfo.applicationInfo.packageName.equals(MyApplication.getInstance().getApplicationContext().getPackageName())) {

                    AppItem application = new AppItem();
                    application.title = info.loadLabel(manager).toString();
                    application.packageName = info.activityInfo.applicationInfo.packageName;
                    application.className = info.activityInfo.name;
                    // FLAG_SYSTEM on the owning application decides system versus user type, which
                    // fromJson later maps to userApp.
                    application.type = isSystemApp(info.activityInfo.applicationInfo) ? AppItem.TYPE_SYSTEM_APP : AppItem.TYPE_USER_APP;
                    application.icon = null;
                    application.id = -1;

                    Drawable mainIcon = info.activityInfo.loadIcon(manager);
                    this.iconCache.put(application.packageName, mainIcon);

                    application.createLaunchIntent(new ComponentName(info.activityInfo.applicationInfo.packageName,
                            info.activityInfo.name), Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    applications.add(application);
                }
            }
            LayoutManager.cachedApps = applications;
        }
        return applications;
    }

}
