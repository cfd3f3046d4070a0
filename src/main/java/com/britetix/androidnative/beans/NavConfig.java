/*
 * Holds one navigation entry (name, url, image id, type), filled either from a JSON object or from
 * explicit values. The constants 0 to 2 stand for title, row and separator, and
 * NAVIGATION_TYPES_COUNT gives their count.
 */
package com.britetix.androidnative.beans;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NavConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final int NAVIGATION_TYPES_COUNT = 3;
	public static final int NAVIGATION_TYPE_TITLE = 0;
	public static final int NAVIGATION_TYPE_ROW = 1;
	public static final int NAVIGATION_TYPE_SEPARATOR = 2;
	public String url;
	public String name;
	public String imageId;
	public int type;

	public NavConfig() {

	}
	
	private void setUrl(String url) {
		this.url = url;
	}

	private void setName(String name) {
		this.name = name;
	}
	private void setImageId(String imageId) {
		this.imageId = imageId;
	}
	private void setType(int type) {
		this.type = type;
	}
	/**
	 * Fields are read in the order name, url, image, type. A missing key stops parsing there, so
	 * on a fresh object with no "image" key, name and url are set, imageId stays null and type
	 * stays 0. NavConfigList relies on that null imageId.
	 */
	public void fillNavConfig(JSONObject mJsonObject) {
		
			try {
				setName(mJsonObject.getString("name"));
				setUrl(mJsonObject.getString("url"));
				setImageId(mJsonObject.getString("image"));
				setType(mJsonObject.getInt("type"));
			} catch (JSONException j) {
				j.printStackTrace();
			}
		


	}
	
	public void fillLocallyNavConfig(String name, String url,String imageId, int type) {
		
			setName(name);
			setUrl(url);
			setImageId(imageId);
			setType(type);

		


	}


}
