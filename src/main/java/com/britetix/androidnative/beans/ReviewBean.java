/*
 * Holds one app review parsed from the "review" object of a JSON record, with the body kept
 * compressed and decompressed on each getBody call. fill reads the fields in a fixed order inside
 * one try, so a missing key stops parsing at that point and leaves the remaining fields at their
 * defaults. Pros and cons are appended, so calling fill twice on one bean duplicates them.
 */
package com.britetix.androidnative.beans;

import android.text.Html;

import com.britetix.androidnative.extras.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public String title;
	private byte[] body;
	public List<String> cons = new ArrayList<String>(5);
	public List<String> pros = new ArrayList<String>(5);
	public float rating;
	public String reviewer;
	public String reviewerPic;
	public long releaseDate;
	public String teaser;

	public ReviewBean() {

	}

	private void setBody(String body) {
		// Html.fromHtml turns the markup into plain text before compression, so getBody returns
		// text without HTML tags.
		this.body = Utilities.compress(Html.fromHtml(body).toString());
	}

	public final String getBody() {
		return Utilities.decompress(this.body);
	}

	private void setCon(String cons) {
		this.cons.add(cons);
	}

	private void setPro(String pros) {
		this.pros.add(pros);
	}

	public void fill(JSONObject mJsonObject) {
		try {
			JSONObject jsonReview = mJsonObject.getJSONObject("review");
			title = jsonReview.getString("title");
			teaser = jsonReview.getString("teaser");
			// The JSON double is narrowed to float.
			rating = (float) jsonReview.getDouble("rating");
			setBody(jsonReview.getString("text"));
			reviewer = jsonReview.getString("reviewer");
			reviewerPic = jsonReview.getString("reviewer_pic");
			// Both arrays are required: if either is missing, no pros or cons are added and
			// releaseDate is not set.
			JSONArray pros = jsonReview.getJSONArray("pros");
			JSONArray cons = jsonReview.getJSONArray("cons");
			int consLength = cons.length();
			int prosLength = pros.length();
			for (int i = 0; i < prosLength; i++) {
				setPro(pros.getString(i));
			}
			for (int i = 0; i < consLength; i++) {
				setCon(cons.getString(i));
			}
			// Zero means the payload had no release date.
			if (jsonReview.has("releasedate"))
				releaseDate = jsonReview.getLong("releasedate");
			else
				releaseDate = 0;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
