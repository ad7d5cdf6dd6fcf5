/*
 * Holds one launcher entry (an installed app, shortcut, folder or widget) and converts it to and
 * from JSON objects with lowercase keys. A folder keeps its contents as Page objects in children,
 * so toJson and fromJson recurse through Page for nested entries. launchIntent is set only by
 * createLaunchIntent and is never written to JSON.
 */
package com.example.launcherskin.layout;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppItem {
    public String title = "";
    /**
     * Holds one of the TYPE_ codes below; fromJson derives userApp from it, true only for
     * TYPE_USER_APP.
     */
    public int type = TYPE_SHORTCUT;

    /**
     * LayoutManager uses this string as a regular expression matched against an installed
     * activity's full class name to relink the entry.
     */
    public String intent = "null";
    public String packageName = "none";
    public String className = "none";

    public Intent launchIntent;
    public int page = 0;
    public String icon = null;
    public int positionInPage = 0;
    public int id = -1;
    public Boolean userApp;
    /**
     * For a folder, these are the pages of items inside it; fromJson replaces the list, with an
     * empty one when the key is absent.
     */
    public ArrayList<Page> children = new ArrayList<Page>();
    public String pastebinLink;
    /**
     * These codes are what toJson writes under type and what LayoutManager compares when deciding
     * which entries survive.
     */
    static public int TYPE_SHORTCUT = 0;
    static public int TYPE_SYSTEM_APP = 1;
    static public int TYPE_USER_APP = 2;
    static public int TYPE_FOLDER = 3;
    static public int TYPE_WIDGET = 4;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", this.title);
            json.put("type", this.type);
            json.put("intent", this.intent);
            json.put("packagename", this.packageName);
            json.put("classname", this.className);
            // org.json drops a key whose value is null, so a null icon writes no icon key at all.
            json.put("icon", this.icon);
            json.put("positioninpage", this.positionInPage);
            json.put("id",this.id);
            if( this.children!=null )
                json.put("children", childrenToJson( this.children ) );
            if( this.pastebinLink!=null && ! this.pastebinLink.equals("") ) 
                json.put("pastebinlink",this.pastebinLink);

        } catch (JSONException e) {
            e.printStackTrace();
            // Any failure discards the partly filled object, so callers get an empty object rather
            // than a partial one.
            json = new JSONObject();
        }

        return json;
    }

    private JSONArray childrenToJson( ArrayList<Page> list ) {
        ArrayList<JSONObject> jsonObjectArrayList = new ArrayList<JSONObject>();
        for ( int i =0; i<list.size(); i++)
        {
            jsonObjectArrayList.add(list.get(i).toJson());
        }
        return new JSONArray( jsonObjectArrayList );
    }

    /**
     * Fields are read in order and the first missing or mistyped key ends reading; fields read
     * before it keep their values, later ones keep the constructor defaults, since the exception
     * is only logged. pastebinlink is read last, so an object without it still yields every other
     * field.
     */
    public static AppItem fromJson(JSONObject json) {
        AppItem appItem = new AppItem();
        try {
            appItem.title = json.getString("title");
            appItem.intent = json.getString("intent");
            appItem.type = json.getInt("type");
            appItem.packageName = json.getString("packagename");;
            appItem.className = json.getString("classname");
            // The null fallback keeps icon null when the key is absent, which is how toJson leaves
            // a null icon.
            appItem.icon = json.optString("icon",null);
            appItem.positionInPage = json.getInt("positioninpage");
            appItem.id = json.getInt("id");
            appItem.userApp = appItem.type == TYPE_USER_APP;
            if(json.has("children") )
                appItem.children = Page.listFromJson( json.getJSONArray("children") );
            else
                appItem.children = new ArrayList<Page>();
            appItem.pastebinLink = json.getString("pastebinlink");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return appItem;

    }

    /**
     * Elements that are not JSON objects are logged and skipped, so the list can be shorter than
     * the array; a null array gives an empty list.
     */
    public static ArrayList<AppItem> listFromJson(JSONArray json) {
        ArrayList<AppItem> list = new ArrayList<AppItem>();
        if( json != null ) {
            for(int i=0; i < json.length(); i++){
                try {
                    list.add(fromJson( json.getJSONObject(i) ) );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    public AppItem() {

    }

    /**
     * Builds an explicit MAIN and LAUNCHER intent for the component; setFlags replaces any flags
     * set before.
     */
    public final void createLaunchIntent(ComponentName cn, int launchFlags) {
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(cn);
        launchIntent.setFlags(launchFlags);
    }
}
