/*
 * Shows a Spot read-only: its name, its description, an address looked up from its location and a
 * swipeable photo pager. Toolbar actions start an edit through OnEditListener or copy the share
 * link. newInstance stores the Spot as arguments and the listener on a retained instance. onCreate
 * rebuilds the Spot, and onCreateView inflates the layout and hands it to setupViews, which wires
 * the toolbar, buttons and pager and then fills the labels from the arguments. The arguments
 * bundle is the shared source of data: populate reads the labels, photo list and editable flag
 * from it, and setSpot overwrites it before repopulating. Tapping a photo toggles an expanded mode
 * that hides everything but the pager and rebuilds the pages.
 */
package com.altetra.spotz;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Locale;

public class SpotInfoFragment extends Fragment {

    ViewPager photoPager;
    FragmentStatePagerAdapter pagerAdapter;
    /**
     * Replaced by populate with the list stored in the arguments. getCount and getItem read it, so
     * notifyDataSetChanged must follow any change.
     */
    ArrayList<String> photoFiles = new ArrayList<>();
    Spot spot;
    TextView nameLabel;
    TextView descriptionLabel;
    TextView addressLabel;
    TextView viewInMapsButton;
    TextView copyAddressButton;
    LatLng location;
    MenuItem editItem;
    MenuItem shareItem;
    /**
     * The pager's original layout params, saved so that leaving expanded mode can restore its
     * size.
     */
    ViewGroup.LayoutParams pagerLayoutParams;
    /**
     * Flipped by photo taps. getItem reads it to set dark mode on each page it creates.
     */
    boolean expanded = false;

    public interface OnEditListener {
        void onEdit(SpotInfoFragment fragment, Spot spot);
    }
    private OnEditListener editListener;

    public SpotInfoFragment() {
    }

    public static SpotInfoFragment newInstance(Spot spot, OnEditListener listener) {
        SpotInfoFragment fragment = new SpotInfoFragment();
        fragment.setRetainInstance(true);
        fragment.setArguments(spot.toBundle());
        fragment.editListener = listener;
        return fragment;
    }

    /**
     * Re-reads the stored arguments, which setSpot keeps current.
     */
    private void refresh() {
        populate(getArguments());
    }

    /**
     * Expects the keys of the Spot bundle: "name", "description", "lat", "lng", "files" and
     * "editable". editItem is null until the menu is created, and onCreateOptionsMenu then applies
     * the editable flag itself.
     */
    private void populate(Bundle args) {
        nameLabel.setText(args.getString("name"));
        descriptionLabel.setText(args.getString("description"));
        location = new LatLng(args.getDouble("lat"), args.getDouble("lng"));
        photoFiles = args.getStringArrayList("files");
        boolean editable = args.getBoolean("editable");

        if(editItem !=null) {
            editItem.setVisible(editable);
        }
    }

    /**
     * Called from onCreateView before the view is returned, so getView is still null here and
     * everything is found through the view parameter. The click handlers call getView later, once
     * the view exists.
     */
    public void setupViews(View view) {
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final Toolbar toolbar = view.findViewById(R.id.nav_toolbar);
        toolbar.setTitle("Spot");
        // The toolbar becomes the action bar so that the items inflated in onCreateOptionsMenu
        // appear on it.
        activity.setSupportActionBar(toolbar);

        super.onStart();
        toolbar.setNavigationIcon(getContext().getResources().getDrawable(R.drawable.nav_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Both ids come from menu_spzspot_info. Any other item is left unhandled by
                // returning false.
                if(item.getItemId() == R.id.nav_edit_button) {
                    if (editListener != null) {
                        editListener.onEdit(SpotInfoFragment.this, spot);
                    }
                    return true;
                }else if(item.getItemId() == R.id.nav_share_button) {
                    ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The share item is visible only when getShareUrl is non-null, so this runs
                    // with a URL, which is used as both the clip label and its text.
                    ClipData clip = ClipData.newPlainText(spot.getShareUrl(), spot.getShareUrl());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(),"Spot Link is copied to the Clipboard.",Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
        });

        photoPager = view.findViewById(R.id.images_pager);
        pagerLayoutParams = photoPager.getLayoutParams();

        nameLabel = view.findViewById(R.id.name_label);
        descriptionLabel = view.findViewById(R.id.description_label);
        addressLabel = view.findViewById(R.id.address_label);
        // The address is fetched asynchronously for the location the Spot has at setup, and the
        // label stays empty until the callback fills it. Only setupViews starts this lookup,
        // because populate and setSpot never touch addressLabel.
        FetchAddressIntentService.startFetch(getContext(), spot.getLocation(), new FetchAddressIntentService.CB(new Handler(), new FunctionCallback<String>() {
            public void setAddress(String address, ParseException e) {
                addressLabel.setText(address);
            }

            @Override
            public void done(String object, ParseException e) {
                setAddress(object, e);
            }

        }));
        copyAddressButton = view.findViewById(R.id.copy_address_button);
        copyAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the label shows at that moment, which may still be empty if the
                // lookup has not finished.
                ClipData clip = ClipData.newPlainText(addressLabel.getText().toString(), addressLabel.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(),"Address is copied to the Clipboard.",Toast.LENGTH_LONG).show();
            }
        });
        viewInMapsButton = view.findViewById(R.id.view_in_maps_button);
        viewInMapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double lat = spot.getLocation().latitude;
                double lng = spot.getLocation().longitude;
                // Locale.ENGLISH keeps a dot as the decimal separator on every device, so a
                // latitude of 48.1 becomes "48.100000" rather than "48,100000". The name is
                // URI-encoded so that spaces or parentheses in it cannot break the query.
                String loc = String.format(Locale.ENGLISH, "http://maps.google.com/maps?&daddr=%f,%f (%s)", lat, lng, Uri.encode(spot.getName()));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loc));
                // The Google Maps app is targeted first. If it is absent, startActivity throws
                // ActivityNotFoundException and the same URL is offered to any ACTION_VIEW
                // handler, with a toast if there is none either.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loc));
                        startActivity(unrestrictedIntent);
                    } catch (ActivityNotFoundException innerEx) {
                        Toast.makeText(getContext(), "Please install a maps application", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        pagerAdapter = new FragmentStatePagerAdapter(getActivity().getSupportFragmentManager()) {
            @Override
            public int getItemPosition(Object object) {
                // always recreate pages on data change
                return POSITION_NONE;
            }

            @Override
            public Fragment getItem(int position) {
                ImageFragment fragment = null;
                // Positions outside the photo list yield no page.
                if (position >= 0 && position < photoFiles.size()) {
                    fragment = ImageFragment.newInstance(photoFiles.get(position));
                    // Dark mode is fixed when the page is created. Because getItemPosition returns
                    // POSITION_NONE, each notifyDataSetChanged in the toggle rebuilds every page
                    // with the new mode.
                    fragment.setDarkMode(expanded);
                    fragment.setOnImageClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Expanding blackens the background, hides the labels, buttons and
                            // toolbar, and lets the pager fill its parent. Collapsing reverses
                            // each of these steps.
                            expanded = !expanded;
                            if (expanded) {
                                getView().setBackground(getResources().getDrawable(R.color.black));
                                nameLabel.setVisibility(View.GONE);
                                descriptionLabel.setVisibility(View.GONE);
                                addressLabel.setVisibility(View.GONE);
                                viewInMapsButton.setVisibility(View.GONE);
                                copyAddressButton.setVisibility(View.GONE);

                                Toolbar toolbar = getView().findViewById(R.id.nav_toolbar);
                                toolbar.setVisibility(View.GONE);
                                pagerAdapter.notifyDataSetChanged();
                                photoPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            } else {
                                getView().setBackground(getResources().getDrawable(R.color.spzWhite));
                                nameLabel.setVisibility(View.VISIBLE);
                                descriptionLabel.setVisibility(View.VISIBLE);
                                addressLabel.setVisibility(View.VISIBLE);
                                viewInMapsButton.setVisibility(View.VISIBLE);
                                copyAddressButton.setVisibility(View.VISIBLE);

                                Toolbar toolbar = getView().findViewById(R.id.nav_toolbar);
                                toolbar.setVisibility(View.VISIBLE);
                                pagerAdapter.notifyDataSetChanged();
                                // Restores the params captured in setupViews, so the pager returns
                                // to its layout size.
                                photoPager.setLayoutParams(pagerLayoutParams);
                            }
                        }
                    });
                }

                return fragment;
            }

            @Override
            public int getCount() {
                return photoFiles.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles count from zero: position 0 gives "Photo 0".
                return String.format("Photo %d", position);
            }
        };

        refresh();

        photoPager.setAdapter(pagerAdapter);
    }

    /**
     * Replaces the shown Spot and the arguments, so refresh and the menu's editable check read the
     * new Spot too.
     */
    public void setSpot(Spot spot) {
        this.spot = spot;
        // Bundle.putAll overwrites the keys that the new bundle contains, while any key it lacks
        // keeps its old value.
        getArguments().putAll(spot.toBundle());
        populate(spot.toBundle());
        // Needs setupViews to have run, since the adapter and labels are created there. With
        // POSITION_NONE, this rebuilds every page from the new photo list.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // onCreate runs before onCreateView, so setupViews and its handlers find spot already
            // set.
            spot = new Spot(getArguments());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_spzspot_info, menu);
        editItem = menu.findItem(R.id.nav_edit_button);
        shareItem = menu.findItem(R.id.nav_share_button);
        if (shareItem != null) {
            // The share action is offered only when the Spot has a share URL.
            shareItem.setVisible(spot.getShareUrl() != null);
        }
        // Read from the arguments, which setSpot keeps up to date.
        boolean editable = getArguments().getBoolean("editable");

        if(editItem !=null) {
            editItem.setVisible(editable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu would not be called and the edit and share items would
        // not appear.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_spzspot_info, container, false);

        setupViews(view);
        return view;
    }

}
