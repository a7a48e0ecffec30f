/*
 * Shows one image, loaded with Picasso from the "url" argument, in either a light or a dark style,
 * and forwards taps on it to an optional listener. setDarkMode stores the mode. applyBackground
 * paints it once onStart has bound the view, and onStart also reloads the image each time the
 * fragment starts.
 */
package com.altetra.spotz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImageFragment extends Fragment {

    private boolean darkMode = false;
    private ImageView imageView;
    private ViewGroup.LayoutParams defaultLayoutParams;
    private View.OnClickListener clickListener = null;

    public static ImageFragment newInstance(String url) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        // Retaining the instance keeps darkMode, the listener and the saved default layout params
        // across configuration changes.
        fragment.setRetainInstance(true);
        fragment.setArguments(args);
        return fragment;
    }

    private void applyBackground() {
        // Does nothing until onStart has bound imageView, or once the view is gone. setDarkMode can
        // be called earlier, and onStart applies the mode again later.
        if (imageView != null && getView() != null) {
            if (darkMode) {
                getView().setBackground(getContext().getResources().getDrawable(R.color.black));
                imageView.setBackground(getContext().getResources().getDrawable(R.color.black));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The dark layout fills the parent with 12-pixel side margins. Light mode restores
                // the layout params captured in the first onStart.
                params.setMargins(12, 0, 12, 0);
                imageView.setLayoutParams(params);
            } else {
                getView().setBackground(getContext().getResources().getDrawable(R.color.spzWhite));
                    imageView.setBackground(getContext().getResources().getDrawable(R.color.spzWhite));
                imageView.setLayoutParams(defaultLayoutParams);
            }
            imageView.invalidate();
        }
    }

    public void setOnImageClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setDarkMode(boolean enabled) {
        darkMode = enabled;
        applyBackground();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_spzimage, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        imageView = getView().findViewById(R.id.image_view);
        // Captured only once, so later starts do not record the dark-mode params as the default.
        if (defaultLayoutParams == null) {
            defaultLayoutParams = imageView.getLayoutParams();
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after onStart still takes
                // effect.
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
        applyBackground();
        Bundle args = getArguments();
        Picasso.with(getContext()).load(args.getString("url")).into(imageView);
    }

}
