/*
 * Keeps string and long values in one private SharedPreferences file, reached through a lazily
 * built singleton that getInstance binds to the first Context it gets. Keys starting with "zxy."
 * are not read directly but searched across language packages: the entry "languageKey" holds a
 * JSON array of entry names, each naming a JSON object, and the first non-empty value for the key
 * wins. Other keys read and write the file directly. Reads and writes are synchronized on the one
 * instance.
 */
package com.zxy.studentapp.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class  LightCache{

    /**
     * Name of the preferences file that holds every entry, language packages included.
     */
    private static final String CACHA = "ZXYCACHE";

    private SharedPreferences sharedPreferences;

    /**
     * Holder class: the instance is built when getInstance first touches it, so creating it needs
     * no locking.
     */
    private static class SingleTon{
        private static LightCache lightCache = new LightCache();
    }




    private LightCache(){

    }

    public static LightCache getInstance(Context context){
        SingleTon.lightCache.init(context);
        return SingleTon.lightCache;
    }

    /**
     * Only the first Context is used; later calls keep the existing SharedPreferences.
     */
    private void init(Context context){
        if(sharedPreferences == null){
            sharedPreferences = context.getSharedPreferences(CACHA, Context.MODE_PRIVATE);
        }
    }

    public synchronized String get(String key){
        // Example: languageKey is ["zh","en"], "zh" holds {"zxy.ok":""} and "en" holds
        // {"zxy.ok":"OK"}; "zh" gives an empty value, so the loop moves on and returns "OK". If no
        // package has the key, the result is "". A package that is not valid JSON throws.
        if(key.startsWith("zxy.")){
            Type t = new TypeToken<List<String>>() {}.getType();
            String json = sharedPreferences.getString("languageKey","");
            // An absent languageKey reads as "", which Gson turns into null, handled next.
            List<String> languages = new Gson().fromJson(json, t);
            if (languages == null) {
                return "";
            }
            for (int i = 0; i < languages.size(); i++) {
                String languagePackagejson = sharedPreferences.getString(languages.get(i), "");
                if (!TextUtils.isEmpty(languagePackagejson)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(languagePackagejson);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    String content = jsonObject.optString(key);
                    if (!TextUtils.isEmpty(content)) {
                        return content;
                    }
                }
            }
            return  "";
        }else{
            return sharedPreferences.getString(key, "");
        }
    }

    public synchronized  String get(String key,String defaultStr){
        if(key.startsWith("zxy.")){
            Type t = new TypeToken<List<String>>() {}.getType();
            String json = sharedPreferences.getString("languageKey","");
            List<String> languages = new Gson().fromJson(json, t);
            if (languages == null) {
                return defaultStr;
            }
            for (int i = 0; i < languages.size(); i++) {
                String languagePackagejson = sharedPreferences.getString(languages.get(i), "");
                if (!TextUtils.isEmpty(languagePackagejson)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(languagePackagejson);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    String content = jsonObject.optString(key);
                    if (!TextUtils.isEmpty(content)) {
                        return content;
                    }
                }
            }
            return  defaultStr;
        }else{
            return sharedPreferences.getString(key, defaultStr);
        }
    }

    public synchronized void set(String key ,String value ){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public synchronized void setLong(String key ,long value ){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public synchronized long getLong(String key){

        return sharedPreferences.getLong(key,-1);
    }

}
