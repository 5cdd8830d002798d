package com.bravedex.prosaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
    // Set from "folderSave" by Main and MainService; the settings screen updates it on change.
    public static String folder_path;
    public static String app_id = "ca-app-pub-0000000000000000~0000000000";
    public static String inter_id = "ca-app-pub-0000000000000000/0000000000";

    /**
     * The one preferences file that the screens, the capture service and the push listener share.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.bravedex.prosaver", Context.MODE_PRIVATE);
    }

    /**
     * Downloads and decodes an image. Returns null when it can't be fetched or decoded.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void galleryAddPic(Context context, String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * An intent that opens the saved file in a viewer.
     */
    public static Intent getShowIntent(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
