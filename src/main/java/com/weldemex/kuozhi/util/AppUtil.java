/*
 * Static helpers for decoding a drawable resource as a bitmap, a one-button notice dialog, turning
 * HTML into plain text, and loading a bitmap from a URL through Universal Image Loader's shared
 * ImageLoader, which must be configured before getImage is used.
 */
package com.weldemex.kuozhi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.weldemex.listener.NormalCallback;

import java.io.IOException;
import java.io.InputStream;

public class AppUtil {

    /** A drawable resource decoded as a bitmap, with little memory (RGB_565). */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes a pixel instead of 4 and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream in = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // read already
            }
        }
    }

    public static void showAlertDialog(Activity activity, String message) {
        // The button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setPositiveButton("确定", null).show();
    }

    /** The plain text of a course's HTML description. */
    public static String coverCourseAbout(String about) {
        // Null becomes "". trim drops the blank lines that block tags leave at the ends of the
        // converted text.
        return about == null ? "" : Html.fromHtml(about).toString().trim();
    }

    /** Loads the picture at url and hands it to callback. */
    public static void getImage(Context context, String url, final NormalCallback<Bitmap> callback) {
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only completion reaches the callback; failure and cancel keep
                // SimpleImageLoadingListener's empty handlers.
                callback.success(loadedImage);
            }
        });
    }

    public static void cngoGetImage(Context context, String url, NormalCallback<Bitmap> callback) {
        // Does exactly what getImage does.
        getImage(context, url, callback);
    }
}
