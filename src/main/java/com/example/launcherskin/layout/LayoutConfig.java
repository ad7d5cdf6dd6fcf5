/*
 * Holds a layout's dock pages and home pages and turns them into and out of one JSON object with
 * dock and pages arrays.
 */
package com.example.launcherskin.layout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfig {
	public ArrayList<Page> dock;
	public ArrayList<Page> pages;
	
	static public LayoutConfig fromJson(JSONObject json) {
		LayoutConfig res = new LayoutConfig();
		// A null object keeps the empty lists from the constructor; a missing key also gives an
		// empty list.
		if(json != null) {
			res.dock = Page.listFromJsonKey(json, "dock");
			res.pages = Page.listFromJsonKey(json, "pages");
		}
		return res;
	}

	public LayoutConfig() {
		this.dock = new ArrayList<Page>(1);
		this.pages = new ArrayList<Page>();
	}
	
	private JSONArray pagesToJsonArray(ArrayList<Page> list) {
		ArrayList<JSONObject> jsonObjectArrayList = new ArrayList<JSONObject>();
    	for ( int i =0; i<list.size(); i++)
    	{
    		jsonObjectArrayList.add(list.get(i).toJson());
    	}
		return new JSONArray( jsonObjectArrayList );
	}

	/**
	 * Writes the same two keys fromJson reads; both lists must be non-null.
	 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("dock", pagesToJsonArray(this.dock) );
	    	json.put("pages", pagesToJsonArray(this.pages) );
		} catch (JSONException e) {  
	    	e.printStackTrace();
	    }
    	return json.toString();
	}
}
