/*
 * Reads and writes string notes in a private SharedPreferences file named by fileName, so a note
 * is found again only with the same file name and key.
 */
package com.briviro.privacy.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small notes, such as the user's consent, in SharedPreferences.
 */
public class SaveData {

    //读取保存的记录，没有时返回null
    public static String getSettingNote(Context context, String fileName, String key) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    //保存记录
    public static void saveSettingNote(Context context, String fileName, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply returns before the write reaches disk, but a getSettingNote made right after
        // already sees the new value.
        editor.apply();
    }
}
