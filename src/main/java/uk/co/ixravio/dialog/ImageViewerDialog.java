package uk.co.ixravio.dialog;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LruCache;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.ImageViewerImage;

/**
 * Shows the images in the "_uris" argument (an ArrayList of Uri, host and path without a scheme)
 * one page each, swiped left and right. Each page is an ImageViewerImage; all pages share one
 * bitmap cache. The pager is built in code.
 */
public class ImageViewerDialog extends DialogFragment {

    private static final String ARG_URIS = "_uris";

    private ArrayList<Uri> uris = new ArrayList<>();

    /**
     * Sized in kilobytes: an eighth of the memory the app may use.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public static ImageViewerDialog newInstance(Bundle args) {
        ImageViewerDialog dialog = new ImageViewerDialog();

        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
        dialog.setArguments(args);

        return dialog;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null && getArguments().getSerializable(ARG_URIS) != null) {
            uris = (ArrayList<Uri>) getArguments().getSerializable(ARG_URIS);
        }

        ViewPager vpImages = new ViewPager(getActivity());
        // The pages are child fragments placed by container id, so the id must stay the same when
        // the dialog is recreated. The lookup only searches this dialog's own views.
        vpImages.setId(R.id.container);
        vpImages.setAdapter(new ImagePagerAdapter());

        return vpImages;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fill the screen so each image gets as much room as possible.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        ImagePagerAdapter() {
            super(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString(ImageViewerImage.ARG_URL, uris.get(position).toString());

            ImageViewerImage image = new ImageViewerImage();
            image.setArguments(args);
            image.setCache(cache);

            return image;
        }

        @Override
        public int getCount() {
            return uris.size();
        }
    }
}
