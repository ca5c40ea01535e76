package com.alrovia.qrgun.Sqlite;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.Toast;

public class Utility {

    // Show a centered short toast with the given message
    public static void ShowMessageBox(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Return the value of given column if exists, return "" if doesn't exists
     *
     * @param cursor The cursor where is the column
     * @param key    The column name
     * @return String value
     */
    public static String GetColumnValue(Cursor cursor, String key) {
        try {
            return (cursor.getString(cursor.getColumnIndex(key)));
        } catch (Exception e) {
            // A missing column or any cursor error gives an empty string, so callers cannot tell
            // it apart from a stored empty value.
            return "";
        }
    }
}
