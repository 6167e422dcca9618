package com.renmelor.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

/** Small helpers shared by the screens. */
public class Ui {
    public static void bar(Activity a, String title) { a.setTitle(title); }

    public static void toast(Context c, String text) { Toast.makeText(c, text, Toast.LENGTH_SHORT).show(); }

    public static void go(Activity a, Class<?> screen) { a.startActivity(new Intent(a, screen)); }

    /** Fetches the image off the main thread and sets it on the main thread; an empty url leaves the view blank. */
    public static void load(ImageView v, String url) {
        if (url == null || url.isEmpty()) return;
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bm = BitmapFactory.decodeStream(in);
                if (bm != null) v.post(() -> v.setImageBitmap(bm));
            } catch (Exception ignored) {}
        }).start();
    }
}
