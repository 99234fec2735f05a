/*
 * Keeps the last server reply as one JSON string, cached in a field and persisted in private
 * SharedPreferences under the key json. Getters read keys such as sub, pc, err and exp by plain
 * text search. setJson replaces the whole string and setPageCount edits or adds pc; both write the
 * result back at once.
 */
package com.welnovia.android.turkcellkidsplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SubscriptionStore {
	private Activity activity;
	private String prefsName;
	private String storedJson;
	
	// Naive lookup of a value by key in a flat JSON string
	private static String extractValue(String json, String searchString){
		String value = "";
		// Matches the first occurrence of the key text anywhere, then takes the text from the next
		// colon to the next comma, or to the brace if no comma follows. In {"sub":true,"pc":3}, pc
		// gives 3 and sub gives true, and surrounding quotes are stripped.
		int keyIndex = json.indexOf(searchString);
		if(keyIndex >= 0){
			int firstColonIndex = json.indexOf(":", keyIndex);
			int nextCommaIndex = json.indexOf(",", firstColonIndex);
			if(nextCommaIndex < 0){
				nextCommaIndex = json.indexOf("}", firstColonIndex);
			}
			value = json.substring(firstColonIndex + 1, nextCommaIndex);
            if(value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
		}
		return value;
	}
	
	public SubscriptionStore(Activity activity, String prefName){
		this.activity = activity;
		this.prefsName = prefName;
        SharedPreferences prefs = this.activity.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        storedJson = prefs.getString("json", "");
	}
	
	/**
	 * A missing key gives false, and parseBoolean accepts only true, ignoring case.
	 */
	public final boolean isSubscribed(){
		String value = extractValue(storedJson,"sub");
		boolean result = false;
		if(value.equals("")) result = false;
		else{
			result = Boolean.parseBoolean(value);
		}
		return result;
	}
	
	public final int getPageCount(){
		String value = extractValue(storedJson,"pc");
		int result = 0;
		if(value.equals("")) result = 0;
		else{
			// A non-numeric value throws NumberFormatException.
			result = Integer.parseInt(value);
		}
		return result;
	}
	
	public final void setPageCount(int pageCount){
		String result = storedJson;
		String jsonKey = "pc";
		String value = String.valueOf(pageCount);
		String prefix = "";
		
		// With no pc present, an empty record becomes {"pc":5} and {"sub":true} becomes
		// {"sub":true,"pc":5}. An existing value is replaced in place, so "pc":3 becomes "pc":5.
		int index = result.indexOf(jsonKey);
		if(index < 0){
			// ? "," Yoksa "" 
			if(result.contains(":")) prefix = ","; 
			int lastBracketIndex = result.lastIndexOf("}");
			String toInsert = prefix + "\"" + jsonKey + "\":" + value;
			if(lastBracketIndex < 0){
				result = "{" + toInsert + "}";
			}else{
				String firstPart = result.substring(0, lastBracketIndex);
				String secondPart = result.substring(lastBracketIndex);
				result = firstPart + toInsert + secondPart;
			}
		}else{
			int firstColonIndex = result.indexOf(":", index);
			int nextCommaIndex = result.indexOf(",", firstColonIndex);
			if(nextCommaIndex < 0){
				nextCommaIndex = result.indexOf("}", firstColonIndex);
			}
			String firstPart = result.substring(0, firstColonIndex + 1);
			String secondPart = result.substring(nextCommaIndex);
			result = firstPart + value + secondPart;
		}
		storedJson = result;
		writeToPreferences(result);
	}
	
	public final String getError(){
		return extractValue(storedJson,"err");
	}
	
	@SuppressLint("SimpleDateFormat")
	public final boolean isExpired(){
		String value = extractValue(storedJson,"exp");
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date expDate;
		try {
			expDate = dateFormatter.parse(value);
		} catch (ParseException e) {
			// A missing or unparseable exp counts as the epoch, so the record reads as expired.
			expDate = new Date(0);
		}
		Date currentDate = new Date();
		return currentDate.after(expDate);
	}
	
	public final void setJson(String json){
		storedJson = json;
		writeToPreferences(json);
	}
	
    private void writeToPreferences(String json){
        SharedPreferences prefs = this.activity.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("json", json);
	    // commit writes synchronously, so the value is stored before the method returns.
	    editor.commit();
    }
	
}
