/*
 * Background task that loads a journal's icon from the catalog zip and puts it into an ImageView.
 * doInBackground receives a uuid and a language, checks the shared in-memory cache, and otherwise
 * decodes "<uuid>_icon.png" from the catalog for that language. onPostExecute then shows the
 * bitmap or a placeholder, provided the view is still alive.
 */
package com.meldaro.kids.journal.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.meldaro.kids.journal.R;

import java.lang.ref.WeakReference;

public class IconLoaderTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Capacity is in kilobytes, one eighth of the maximum heap: a 64 MB heap allows 8192 KB of
     * bitmaps. The cache is static, so all tasks share it.
     */
    public static LruCache< String, Bitmap > cache = new LruCache< String, Bitmap >( (int)(Runtime.getRuntime().maxMemory() / 1024) / 8 )  {
        @Override
        protected int sizeOf( String key, Bitmap bitmap )  {
            int cacheSize;
            try {
                // getByteCount may be missing at runtime; the fallback computes the same size from
                // row bytes times height.
                cacheSize = bitmap.getByteCount() / 1024;
            } catch (NoSuchMethodError e) {
                cacheSize = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
            return cacheSize;
        }
    };

    /**
     * Weak, so a pending task does not keep a discarded view alive; onPostExecute skips a
     * collected view.
     */
    private final WeakReference<ImageView> imageViewReference;

    public IconLoaderTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Expects exactly two parameters, in order: uuid, then language.
        return downloadBitmap(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            // A cancelled task still shows the placeholder rather than the loaded image.
            bitmap = null;
        }
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageResource( R.drawable.no_image );
                }
                imageView.requestLayout();
            }
        }
    }


    private Bitmap downloadBitmap(String uuid, String lang) {
        // Keyed by uuid only, so an icon cached for one language is reused for another. Null
        // results are not cached, so a missing icon is looked up again on the next request.
        Bitmap result = cache.get(uuid);
        if (result == null) {
            result = FileUtils.getBitmapFromCatalogZip(uuid + "_icon.png", lang);
            if (result != null) {
                cache.put(uuid, result);
            }
        }
        return result;
    }

}
