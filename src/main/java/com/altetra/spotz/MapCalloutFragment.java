/*
 * Shows a Spot's first photo and name in a small clickable card. spot is read in onStart, so it
 * must be set before the fragment starts. The click listener is read at click time and can be set
 * at any point.
 */
package com.altetra.spotz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class MapCalloutFragment extends Fragment {
    View.OnClickListener clickListener;
    Spot spot;

    ImageView previewImage;
    TextView  label;

    public MapCalloutFragment() {
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_spzmapcallout,
                container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The listener receives null instead of the clicked view.
                    clickListener.onClick(null);
                }
            }
        });

        previewImage = getView().findViewById(R.id.spot_preview_image);
        label        = getView().findViewById(R.id.spot_preview_label);

        if (spot != null) {
            String imgUrl = spot.getFirstPhotoUrl();
            Picasso.with(getActivity().getApplicationContext())
                    .load(imgUrl)
                    .into(previewImage);

            String title = spot.getName();
            label.setText(title);
        } else {
            // Placeholder label used when no spot was set.
            label.setText("o_O");
        }
    }
}
