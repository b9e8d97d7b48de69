/*
 * Downloads a JSON social feed on a background thread and turns it into a list of SocialEntry
 * objects, recording the feed's filter names and tags along the way. doInBackground takes the
 * first URL argument, downloadUrl opens an HTTP GET stream, loadJsonFromNetwork reads it into a
 * JSONObject, and parseJson builds the entries. parseJson also rebuilds mSocialFilterList, the one
 * piece of state kept on the task, and it runs both inside loadJsonFromNetwork and again in
 * doInBackground, so the list left behind is from the later call.
 */
package com.dalmevik.android.vampirediaries.util;

import android.os.AsyncTask;

import com.dalmevik.android.vampirediaries.model.SocialEntry;
import com.dalmevik.android.vampirediaries.model.SosialFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSocialFeedTask extends AsyncTask<String, Void, ArrayList<SocialEntry>>{

/**
 * Null until a response with success true is parsed; then holds, per filter name, one item with an
 * empty tag followed by one item per tag of that name.
 */
protected ArrayList<SosialFilter> mSocialFilterList;
	
	/**
	 * Load the feed from the given url and parse it into social entries
	 */
	@Override
	protected ArrayList<SocialEntry> doInBackground(final String... socialUrl) {
		// Stays null if the download or the JSON parse throws, so the task result is then null
		// rather than an empty list.
		ArrayList<SocialEntry> returnedEntries = null;
		
		try {
			// Only the first URL passed to execute is used; executing with no arguments throws
			// ArrayIndexOutOfBoundsException here, which is not caught.
			String feedUrl = socialUrl[0];
			JSONObject jObj = loadJsonFromNetwork(feedUrl);

			returnedEntries = parseJson(jObj);
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException ej){
			ej.printStackTrace();
		}
		return returnedEntries;
	}
	
	/**
	 * Read social feed from JSONObject
	 * Save social entries and tags to ArrayList
	 */
	private ArrayList<SocialEntry> parseJson(JSONObject jsonObject){

		// Social Feed Itemss
		ArrayList<SocialEntry> list = new ArrayList<SocialEntry>();

		int jsonEntriesCount;

		try {
			// A false success flag leaves the list empty and mSocialFilterList unchanged; a
			// missing flag throws JSONException, caught below, with the same result.
			if (jsonObject.getBoolean("success")){

				mSocialFilterList = new ArrayList<SosialFilter>();

				JSONObject jsonFiltersArray = jsonObject.getJSONObject("filters");
				JSONArray allFiltersName = jsonFiltersArray.names();

				// names() is null when there are no filters
				for (int j=0; allFiltersName != null && j<allFiltersName.length(); j++){
					String oneFiterName = allFiltersName.getString(j);
					JSONArray filtersByName = jsonFiltersArray.getJSONArray(oneFiterName);

					// For filters {"twitter":["a","b"]} this adds (twitter, ""), then (twitter, a)
					// and (twitter, b) in the inner loop.
					SosialFilter oneFilterItem = new SosialFilter();
					oneFilterItem.setSosialName(oneFiterName);
					oneFilterItem.setTagName("");
					mSocialFilterList.add(oneFilterItem);
					for (int k=0; k<filtersByName.length();k++){
						String oneTag = filtersByName.getString(k);

						SosialFilter oneFilterItem1 = new SosialFilter();
						oneFilterItem1.setSosialName(oneFiterName);
						oneFilterItem1.setTagName(oneTag);
						mSocialFilterList.add(oneFilterItem1);
					}
				}

				jsonEntriesCount = jsonObject.getInt("count");
				JSONArray jsonEntriesArray = jsonObject.getJSONArray("entries");

				// Entries are parsed only when count equals the array length, otherwise the list
				// stays empty; a JSONException on any entry ends the loop but keeps the entries
				// already added.
				if (jsonEntriesCount == jsonEntriesArray.length()){
					for (int i=0; i<jsonEntriesArray.length(); i++) {
						JSONObject  oneObject = jsonEntriesArray.getJSONObject(i);	                    
						JSONObject  sourceObject = oneObject.getJSONObject("source");
						String sourceName = sourceObject.getString("name");
						String displayname = oneObject.getString("displayname");
						String username = oneObject.getString("username");
						String profile_image_url = oneObject.getString("profile_image_url");
						String content = oneObject.getString("content");
						String permalink = oneObject.getString("permalink");
						String published = oneObject.getString("published");
						JSONArray mediaJsonArray = oneObject.getJSONArray("media");
						JSONArray tagsJsonArray = oneObject.getJSONArray("tags");			           
						SocialEntry oneEntrie = new SocialEntry();
						oneEntrie.setSocialName(sourceName);
						oneEntrie.setDisplayname(displayname);
						oneEntrie.setUsername(username);
						oneEntrie.setProfileImageUrl(profile_image_url);
						if (content.length() > 0){
							oneEntrie.setContent(content);
						}else{
							oneEntrie.setContent("");
						}
						String mediaUrl = "";
						// Only the first media URL is kept: ["u1","u2"] gives "u1", and an empty
						// array gives the empty string.
						if (mediaJsonArray.length() > 0){
							mediaUrl = mediaJsonArray.getString(0);
							oneEntrie.setMedia(mediaUrl);
						}else{
							oneEntrie.setMedia(mediaUrl);
						}

						for (int k=0; k<tagsJsonArray.length();k++){
							String oneTag = tagsJsonArray.getString(k);
							oneEntrie.addToTags(oneTag);
						}

						oneEntrie.setPermalink(permalink);
						oneEntrie.setPublished(published);
						list.add(oneEntrie);	
					}	
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;		
	}
	
	/**
	 * Read social feed from the network into a JSONObject
	 * @throws IOException
	 * @throws JSONException
	 */
	private JSONObject loadJsonFromNetwork(final String socialUrl) throws IOException, JSONException {
		InputStream stream = null;
		try {
			stream = downloadUrl(socialUrl);
			// Decodes as UTF-8 with an 8-char buffer; readLine strips line breaks, so each line is
			// rejoined with a newline.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			String socialJsonData = sb.toString();

			JSONObject jsonObjects = new JSONObject(socialJsonData);
			parseJson(jsonObjects);

			return jsonObjects;
		} finally {
			// Runs on success and on exceptions alike, so the stream is closed even when reading
			// or parsing fails.
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Create connection to url and read data from url 
	 * @throws IOException
	 */
	private InputStream downloadUrl(final String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// A stalled read gives up after 10 s and connecting after 15 s, each surfacing as an
		// IOException that doInBackground catches.
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		// For an HTTP error status getInputStream throws an IOException instead of returning the
		// error body.
		return conn.getInputStream();
	}
	
}
