/*
 * Keeps one OkHttpClient for the whole process, created when the application starts, and maps
 * result type codes to game names.
 */
package com.melvinix.loteria;

import androidx.multidex.MultiDexApplication;

import okhttp3.OkHttpClient;

public class MyApplication extends MultiDexApplication {
    public static OkHttpClient httpClient;

    /**
     * Codes 1 to 6 match the types set in LoadResultsTask. Any other code returns an empty string.
     */
    public static String getGameName(int type) {
        switch (type) {
            case 1:
                return "loto";
            case 2:
                return "revancha";
            case 3:
                return "powerball";
            case 4:
                return "pega/2";
            case 5:
                return "pega/3";
            case 6:
                return "pega/4";
            default:
                return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        httpClient = new OkHttpClient();
    }
}
