/*
 * Pairs a page position with its ordered AppItem entries and converts page lists to and from JSON
 * arrays of objects with position and apps keys. AppItem calls back into it for folder contents,
 * so the two recurse through nested folders.
 */
package com.example.launcherskin.layout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page {
    	public int position = 0;
    	public ArrayList<AppItem> apps;
    	
    	static public ArrayList<Page> listFromJson(JSONArray json) {
    		ArrayList<Page> pages = new ArrayList<Page>();
    		if( json != null ) {
	    		// One try covers the whole loop, so a failing element keeps the pages before it
	    		// and drops it and all after it.
	    		try {  
	    			for(int i=0; i < json.length(); i++){
		    				JSONObject item = json.getJSONObject(i);
		    				Page page = new Page();
		    				page.position = item.getInt("position");
		    				page.apps = AppItem.listFromJson(item.getJSONArray("apps"));
		    				pages.add(page);
		    		} 
			    } catch (JSONException e) {  
			    	
			    	e.printStackTrace();
			    } 
    		}
	    	
	    	return pages;
	    }

        /**
         * A missing or non-array key is logged and gives an empty list; LayoutConfig.fromJson
         * checks the object for null before calling.
         */
        public static ArrayList<Page> listFromJsonKey(JSONObject jsonObject, String key) {
            ArrayList<Page> pages;
            try {
                pages = Page.listFromJson(jsonObject.getJSONArray(key));
            } catch (JSONException e) {
                e.printStackTrace();
                pages = new ArrayList<Page>();
            }
            return pages;
        }

        /**
         * Writes the same keys listFromJson reads; a failure is logged and returns whatever was
         * put before it.
         */
        public JSONObject toJson() {
    		JSONObject json = new JSONObject();
    		try {  
				json.put("position", this.position);
				
				ArrayList<JSONObject> jsonObjectArrayList = new ArrayList<JSONObject>();
		    	for ( int i =0; i<this.apps.size(); i++)
		    	{
		    		jsonObjectArrayList.add(this.apps.get(i).toJson());
		    	}
		    	json.put("apps",new JSONArray( jsonObjectArrayList ) );
				
    		} catch (JSONException e) {  
		    	e.printStackTrace();
		    }
    	
    		return json;
	    }
    	public Page() {
    		apps = new ArrayList<AppItem>();
    	}
    }
