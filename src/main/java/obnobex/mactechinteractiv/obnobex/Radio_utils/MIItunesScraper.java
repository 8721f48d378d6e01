/*
 * All the work starts in the constructor. A cache hit is answered at once with inCache true. A
 * miss starts a thread that queries SearchURL, downloads the first result's artworkUrl100 image,
 * blurs a copy and caches the pair before answering with inCache false. The cache is static, so
 * every instance shares it, and results are keyed by entity and term together. The callback only
 * ever runs through mainHandler, and it is never called when there are no results, when the image
 * won't decode or when a request fails.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import obnobex.mactechinteractiv.obnobex.Utils.JsonParser;

/**
 * Looks a term up in the iTunes Search API, loads the first result's artwork and hands it, with a
 * blurred copy, to ItuneCover.onSuccess on the main thread. Covers found are kept in a cache.
 */
public class MIItunesScraper {
    private static final String TAG = "MIItunesScraper";
    /**
     * The search address; a run can point it at the stand-in in stubs/.
     */
    public static String SearchURL = "https://itunes.apple.com/search";
    /**
     * Holds at most 20 pairs, evicting the least recently used first.
     */
    private static final LruCache<String, Pair<Bitmap, Bitmap>> cache = new LruCache<>(20);

    public interface ItuneCover {
        void onSuccess(Pair<Bitmap, Bitmap> image, boolean inCache);
    }

    public MIItunesScraper(Context context, final String term, final String entity, final ItuneCover callback) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        // Entity comes first, so entity "song" and term "A B" give the key "song/A B".
        final String key = entity + "/" + term;
        final Pair<Bitmap, Bitmap> cached = cache.get(key);
        if (cached != null) {
            // Posted even on a hit, so the callback never runs inside the constructor itself.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(cached, true);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the term is URL-encoded; entity goes into the query as given.
                    JSONArray results = JsonParser.readJsonFromUrl(SearchURL + "?term="
                            + URLEncoder.encode(term, "UTF-8") + "&entity=" + entity).getJSONArray("results");
                    if (results.length() == 0) {
                        Log.d(TAG, "No cover for " + term);
                        return;
                    }
                    Bitmap cover;
                    try (InputStream in = new URL(results.getJSONObject(0).getString("artworkUrl100")).openStream()) {
                        cover = BitmapFactory.decodeStream(in);
                    }
                    if (cover == null) {
                        return;
                    }
                    // doBlur with false blurs a copy, so cover itself stays sharp as the pair's
                    // first bitmap.
                    final Pair<Bitmap, Bitmap> image = new Pair<>(cover, MIFastBlur.doBlur(cover, 10, false));
                    cache.put(key, image);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(image, false);
                        }
                    });
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Cover lookup failed for " + term, e);
                }
            }
        }).start();
    }
}
