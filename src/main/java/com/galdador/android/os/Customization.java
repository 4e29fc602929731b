/*
 * Answers whether a feature name appears in a plain-text customization file that holds one name
 * per line. The file path comes from the system property runtime.customize.path, with DEFAULT_PATH
 * as the fallback. Each answer is cached in a static map keyed by name. The map is emptied
 * whenever the property's value differs from the path used last, so cached answers always come
 * from the current file.
 */
package com.galdador.android.os;

import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class Customization {
    private static final String TAG = "Customization";
    /**
     * The path the cached answers were read from; each call compares it with the property to catch
     * a switch.
     */
    private static String path = "";
    private static final String DEFAULT_PATH = "/system/etc/customization.lst";
    private static HashMap<String, Boolean> mCache = null;

    public static boolean hasFeature(String name) {
        // The first call creates the map and records the path. Later calls check the path first,
        // then the cache.
        if(mCache != null) {
            String curPath = SystemProperties.get("runtime.customize.path", DEFAULT_PATH);
            if(!curPath.equals(path)) {
                path = SystemProperties.get("runtime.customize.path", DEFAULT_PATH);
                mCache.clear();
            }
            if(mCache.containsKey(name)) {
                return mCache.get(name).booleanValue();
            }
        }
        else {
            path = SystemProperties.get("runtime.customize.path", DEFAULT_PATH);
            mCache = new HashMap<String, Boolean>();
        }

        boolean result = false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            String line = br.readLine();
            while (line != null){
                // The whole line must match after trimming. A line "  bass " matches "bass", but
                // "bass_x" does not.
                if (line.trim().equals(name)) {
                      result = true;
                      break;
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            Log.w(TAG, "Customization io exception: " + e.toString());
        } finally {
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    Log.w(TAG, "Customization io exception: " + e.toString());
                }
            }
        }
        mCache.put(name, result);
        return result;
    }
}
