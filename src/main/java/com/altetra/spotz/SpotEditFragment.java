/*
 * Lets the user edit a Spot's name, description and map location and hands the result back through
 * a SpotEditListener. newInstance puts the Spot into the arguments and sets the listener on a
 * retained instance. onCreate rebuilds the Spot from those arguments, onViewCreated embeds a fresh
 * map fragment, and onStart wires the toolbar, map, text fields and map-type buttons. The Save
 * item is rebuilt each time the menu is prepared and is shown only while the name is non-empty.
 * Map taps write the location straight into the working Spot, but name and description are copied
 * into it only when Save is tapped.
 */
package com.altetra.spotz;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class SpotEditFragment extends Fragment {

    /**
     * Working copy built from the arguments bundle in onCreate, so it is a different object from
     * the Spot given to newInstance. Edits reach the caller only through onSave.
     */
    private Spot spot;
    private MenuItem saveItem;
    /**
     * Not part of the arguments, so only this instance holds it. A fragment built through the
     * empty constructor has no listener, and cancel and save then only change the local Spot.
     */
    private SpotEditListener listener;

    /**
     * Null until onMapReady runs. The map-type buttons and the guard in onMapReady test it.
     */
    private GoogleMap map;

    private Marker marker;

    private EditText nameEdit;
    private EditText descriptionEdit;

    private SupportMapFragment mapFragment;

    public SpotEditFragment() {
    }

    /**
     * The Spot travels as a bundle in the arguments, while the listener is assigned directly to
     * the field.
     */
    public static SpotEditFragment newInstance(Spot spot, SpotEditListener listener) {
        SpotEditFragment fragment = new SpotEditFragment();
        // Keeping the instance across activity recreation preserves the listener and the
        // previously found nameEdit, which onStart compares against to tell a new view from a
        // reused one.
        fragment.setRetainInstance(true);
        fragment.listener = listener;

        fragment.setArguments(spot.toBundle());

        return fragment;
    }

    /**
     * Ties both enabled and visible to a non-empty name: "" hides and disables Save, while "a"
     * shows and enables it. It returns early until onStart has found the name field and the menu
     * has been prepared, because either call order can happen.
     */
    private void updateSaveButton() {
        if (nameEdit == null || saveItem == null) {
            return;
        }

        // getText on an EditText is checked for null before toString so that the length test
        // cannot throw.
        saveItem.setEnabled(nameEdit.getText() != null && nameEdit.getText().toString().length() > 0);
        saveItem.setVisible(nameEdit.getText() != null && nameEdit.getText().toString().length() > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment came from newInstance. Otherwise spot stays null.
        if (getArguments() != null) {
            spot = new Spot(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onPrepareOptionsMenu would not be called and no Save item would appear.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_spzspot_edit_info, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The ids are collected first and removed afterwards, because removing by index while
        // walking the menu would shift later items down and skip some of them.
        ArrayList<Integer> ids = new ArrayList<>();

        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }

        for (Integer i : ids) {
            menu.removeItem(i);
        }

        // menu.add with only a title gives the item no id, so the toolbar listener recognises Save
        // by comparing object identity with the current saveItem.
        saveItem = menu.add("Save");
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The new item starts with a state that matches whatever name is already typed.
        updateSaveButton();
    }

    @Override
    public void onStart() {
        super.onStart();

        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        // getView is non-null here because onStart runs after onCreateView has returned the
        // inflated layout.
        Toolbar toolbar = getView().findViewById(R.id.spzspoteditinfo_toolbar);
        toolbar.setTitle("Edit Spot");
        // Making the toolbar the support action bar is what places the menu built in
        // onPrepareOptionsMenu on it.
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getContext().getResources().getDrawable(R.drawable.nav_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like save, a fragment created without a listener does nothing here.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == saveItem) {
                    // The location needs no copying here because map taps have already stored it
                    // in spot.
                    spot.setName(nameEdit.getText().toString());
                    spot.setDescription(descriptionEdit.getText().toString());

                    if (listener != null) {
                        listener.onSave(spot);
                    }

                    return true;
                }

                return false;
            }
        });

        // The map arrives asynchronously; until this callback runs, map and marker are null and
        // the map-type buttons below do nothing. A map already set up by an earlier onStart is
        // left as it is.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (map == googleMap) {
                    return;
                }
                map = googleMap;

                // The marker starts at the Spot's stored location and is not draggable, so map
                // taps are the only way to move it.
                marker = map.addMarker(new MarkerOptions()
                        .draggable(false)
                        .position(spot.getLocation()));

                // Zooms to level 19 around the marker over 325 milliseconds.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 19.0F), 325, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // The animation can finish after the fragment is detached, when
                        // getActivity would be null, so isAdded is checked first. An empty name,
                        // as with a new spot, gets focus and a forced keyboard.
                        if (isAdded() && nameEdit.getText().toString().length() == 0) {
                            nameEdit.requestFocus();
                            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // The marker and the Spot are updated together, so what is shown always
                        // matches what Save hands back.
                        marker.setPosition(latLng);
                        spot.setLocation(latLng);
                    }
                });
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes marker taps, so the map's default marker
                        // behaviour does not run.
                        return true;
                    }
                });
            }
        });

        // Views are looked up here rather than in onViewCreated, so updateSaveButton sees null
        // fields until onStart has run once. Only a new view is filled from the Spot, so a
        // restart keeps what the user typed and chose.
        EditText shownNameEdit = nameEdit;
        nameEdit = getView().findViewById(R.id.spzspoteditinfo_name_edit);
        descriptionEdit = getView().findViewById(R.id.spzspoteditinfo_description_edit);
        // On the first onStart the previous field is null, so this is true.
        boolean newView = nameEdit != shownNameEdit;

        if (newView) {
            nameEdit.setText(spot.getName());
            descriptionEdit.setText(spot.getDescription());
        }

        // The watcher keeps the Save item in step with every edit of the name.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButton();
            }
        });

        final RadioButton mapButton = getView().findViewById(R.id.spzspoteditinfo_map_mode_map);
        final RadioButton satButton = getView().findViewById(R.id.spzspoteditinfo_map_mode_sat);
        final RadioButton hybButton = getView().findViewById(R.id.spzspoteditinfo_map_mode_hybrid);

        if (newView) {
            // Normal mode is checked on a new view, matching the map's default type. A reused view
            // keeps its earlier choice.
            mapButton.setChecked(true);
        }

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        });
        satButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            }
        });
        hybButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map != null) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }
        });

        // Runs once more now that nameEdit is set, for the case where the menu was prepared before
        // onStart.
        updateSaveButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each new view gets its own SupportMapFragment. commitNow attaches it synchronously, so
        // it is in place before onStart calls getMapAsync on it.
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.spzspoteditinfo_map_container, mapFragment);
        transaction.commitNow();
    }
}
