/*
 * Shows one image from an address passed in the arguments, loading it through Volley's ImageLoader
 * on a request queue that lives as long as the fragment's view. A spinner covers the wait. On
 * success the bitmap replaces it, either at once when the loader answers from the cache or with a
 * fade-in after a download. On failure a placeholder drawable is shown. Bitmaps are kept in an
 * LruCache that the caller may hand in with setCache; without one, nothing is cached.
 */
package uk.co.ixravio.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import uk.co.ixravio.civeng.R;

/**
 * Single Image in Image viewer
 */
public class ImageViewerImage extends Fragment {
    public static final String ARG_URL = "_url";

    /**
     * Shared bitmap cache, read at each lookup by the ImageCache below, so a cache set after the
     * view exists still serves later loads.
     */
    private LruCache<String, Bitmap> cache = null;

    private RequestQueue queue;

    private View rootView;

    private ImageView nivImage;
    private ProgressBar pbLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new request queue is created every time the view is created, and stopped when the
        // view is destroyed.
        queue = Volley.newRequestQueue(getActivity());

        rootView = inflater.inflate(R.layout.fragment_image_view_image, container, false);

        nivImage = rootView.findViewById(R.id.nivImage);
        pbLoading = rootView.findViewById(R.id.pbLoading);

        String url = "";
        if (getArguments() != null && getArguments().containsKey(ARG_URL)) {
            url = getArguments().getString(ARG_URL);
        }

        // The adapter checks cache on every call. With none, getBitmap returns null, so the loader
        // fetches over the queue, and putBitmap drops the result.
        ImageLoader loader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public void putBitmap(String key, Bitmap bitmap) {
                if (cache != null) {
                    cache.put(key, bitmap);
                }
            }

            @Override
            public Bitmap getBitmap(String key) {
                if (cache != null) {
                    return cache.get(key);
                } else {
                    return null;
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The image starts fully transparent, so nothing shows under the spinner until a
            // bitmap arrives.
            nivImage.setAlpha(0.0f);
        }

        loader.get("http://" + url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                nivImage.setImageResource(R.drawable.bg_no_image);
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An image not cached yet is first answered at once with no bitmap; the spinner
                // stays until the download answers again with it.
                if (response.getBitmap() == null) {
                    return;
                }
                nivImage.setImageBitmap(response.getBitmap());
                // A cached image shows at once; a downloaded one fades in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (isImmediate) {
                        nivImage.setAlpha(1.0f);
                    } else {
                        nivImage
                                .animate()
                                .setDuration(100)
                                .alpha(1.0f)
                                .start();
                    }
                }
                pbLoading.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue's dispatcher threads, which would otherwise outlive the view.
        queue.stop();
    }

    /**
     * Lets several images share one cache; passing null turns caching off for later loads.
     */
    public void setCache(LruCache<String, Bitmap> cache) {
        this.cache = cache;
    }
}
