package com.britetix.androidnative.beans;

import android.net.Uri;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Bean that contains user information
*/
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/* Variables */
	public int id;
	public String name;
	public String picture;
	public String largePicture;
	public String quotation;
	
	/* id */
	private void setId(int id) {
		this.id = id;
	}
	
	/* Name */
	private void setName(String name) {
		this.name = name;
	}
	
	/* Picture */
	private void setPicture(String picture) {
		this.picture = picture;
	}
	
	private void setLargePicture(String picture) {
		this.largePicture = picture;
	}
	
	/* Quotation */
	public void setQuotation(String quotation) {
		this.quotation = quotation;
	}
	
	/**
	 * Stores userInfo on object
	 * @param mJsonObject JSONObject containing the data
	 * @return true if the operation was successful. False otherwise.
	 */
	public boolean setUserInfo(JSONObject mJsonObject) {
		try {
			JSONObject userInfo = mJsonObject;
			// A response wrapped as {"status", "data"} is unwrapped only on "success"; any other
			// status returns false, and a response without "status" is read directly.
			if (mJsonObject.has("status")) {
				String status = mJsonObject.getString("status");
				if (status.equalsIgnoreCase("success")) {
					userInfo = mJsonObject.getJSONObject("data");
				} else {
					return false;
				}
			}			
			
			/* id */
			setId(userInfo.getInt("id"));
			
			/* Name */
			setName(userInfo.getString("name"));	
			
			/* Quotation */
			if (userInfo.has("quotation")) {
				setQuotation(userInfo.getString("quotation"));
			}
			
			/* Picture */
			String urlPicture = userInfo.getString("picture").replace(" ", "%20");
			// Only a scheme-relative address ("//host/path") gets the scheme; a path with no host
			// gets the default host below.
			if (urlPicture.startsWith("//")) {
				urlPicture = "http:" + urlPicture;
			}
			// The large picture equals the normal one unless the host is a Facebook graph host.
			String urlPictureLarge = urlPicture;
			Uri imageUri = Uri.parse(urlPicture);
			//If there is no host, add the default host and re-parse Uri.
			if (imageUri.getHost() == null) {
				urlPicture = "https://m.appcatalog.example" + urlPicture;
				urlPictureLarge = urlPicture;
				imageUri = Uri.parse(urlPicture);
			}
			//Set image dimensions
			if (imageUri.getHost().contains("graph.facebook")) {
				// Both URLs are rebuilt over https from host and path only, so any incoming query
				// string is dropped. The normal URL asks for 200x200 and the large one for
				// type=large.
				Uri.Builder imageBuilder = Uri.parse("https://"+imageUri.getHost()+imageUri.getPath()).buildUpon();
				Uri.Builder imageBuilderLarge = Uri.parse("https://"+imageUri.getHost()+imageUri.getPath()).buildUpon();
				imageBuilder.appendQueryParameter("height","200");
				imageBuilder.appendQueryParameter("width", "200");
				imageBuilderLarge.appendQueryParameter("type", "large");
				urlPicture = imageBuilder.build().toString();
				urlPictureLarge = imageBuilderLarge.build().toString();
			}
			setPicture(urlPicture);
			setLargePicture(urlPictureLarge);
			
		} catch (JSONException j) {
			j.printStackTrace();
			return false;
		}
		return true;
	}
}
