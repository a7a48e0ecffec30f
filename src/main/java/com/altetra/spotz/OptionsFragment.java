/*
 * Shows an options screen whose toolbar carries a single Done item, a sign-in or sign-out button,
 * a save-to-gallery checkbox, buttons that open social pages, and three radio buttons for the map
 * type. The chosen map mode is kept in mapMode, set by newInstance and by the radio buttons, and
 * reaches the host only through OptionsCallback.onChanged, which Done, the link buttons and the
 * radio buttons call. Signing in hides the options contents and adds an embedded
 * ParseLoginFragment to the root view; while it is shown, Done removes it and restores the
 * contents instead of closing. The gallery setting is written straight to SPZMainActivity rather
 * than passed through the callback.
 */
package com.altetra.spotz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginConfig;
import com.parse.ui.ParseLoginFragment;

import java.util.ArrayList;

public class OptionsFragment extends Fragment {

  /**
   * Both callers in this fragment pass false for the gallery flag, because the checkbox stores
   * that setting itself.
   */
  public interface OptionsCallback {
    void onChanged(int mapMode, boolean isSaveToGallery);
  }

  /**
   * These three views are looked up in onStart, and updateLoginState uses them, so it can only run
   * after that lookup.
   */
  TextView loggedInText;
  TextView usernameText;
  TextView loginButton;
  /**
   * Replaced on each menu rebuild; the toolbar listener compares clicked items with it by
   * reference, so it must be the item currently in the menu.
   */
  private MenuItem doneItem;
  /**
   * Non-null only while the embedded login screen is shown; the Done handler uses this to choose
   * between closing the login screen and closing the options.
   */
  ParseLoginFragment loginFragment;
  /**
   * Not saved in instance state, so it holds only what newInstance or the last radio click set.
   */
  private int mapMode;

  /**
   * Set only by newInstance and not saved, so a fragment the framework recreates has none and
   * reports nothing.
   */
  private OptionsCallback callback;

  /**
   * The values go into plain fields rather than fragment arguments, so they last only as long as
   * this instance.
   */
  public static OptionsFragment newInstance(final int mapMode, OptionsCallback callback) {
    OptionsFragment fragment = new OptionsFragment();
    fragment.mapMode = mapMode;
    fragment.callback = callback;
    return fragment;
  }

  /**
   * Rebuilds the menu so it holds only the Done item. With a null menu it uses the toolbar's own
   * menu, which needs the view to exist. Ids are collected first and removed afterwards, because
   * removing by position while counting up would skip items as the menu shrinks.
   */
  private void updateMenu(Menu menu) {
    if (menu == null) {
      Toolbar toolbar = getView().findViewById(R.id.spzmenuinfo_toolbar);
      menu = toolbar.getMenu();
    }
    // Remove existing items
    ArrayList<Integer> ids = new ArrayList<Integer>();
    for (int i = 0; i < menu.size(); i++) {
      ids.add(menu.getItem(i).getItemId());
    }
    for (Integer id : ids) {
      menu.removeItem(id);
    }

    // Added with only a title, the item has id 0, so the click listener recognises it by
    // reference.
    doneItem = menu.add("Done");
    doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * The animated flag is ignored. Like the Done handler, a fragment with no callback does nothing
   * here.
   */
  private void dismiss(boolean animated) {
    if (callback != null) callback.onChanged(mapMode, false);
  }

  /**
   * Anonymous Parse users count as logged out, so only a user with a real account sees the Log Out
   * state.
   */
  private boolean isLoggedIn() {
    ParseUser currentUser = ParseUser.getCurrentUser();
    return currentUser != null && !ParseAnonymousUtils.isLinked(currentUser);
  }

  /**
   * When logged in, the cached display name is shown at once and then replaced when the fresh user
   * load finishes.
   */
  private void updateLoginState() {
    if (isLoggedIn()) {
      usernameText.setText(UserAccount.getCurrent().getDisplayName());
      UserAccount.loadCurrentUser(new UserAccount.UserLoadListener() {
        @Override
        public void onUserLoaded(UserAccount user) {
          usernameText.setText(user.getDisplayName());
        }
      });
      loggedInText.setVisibility(View.VISIBLE);
      loginButton.setText("Log Out");
    } else {
      usernameText.setText(" ");
      loggedInText.setVisibility(View.INVISIBLE);
      loginButton.setText("Sign In / Register");
    }
  }

  /**
   * Called from both onStart and onResume; each call installs the toolbar as the action bar again
   * and replaces its click listener.
   */
  private void setupToolbar() {
    final Toolbar toolbar = getView().findViewById(R.id.spzmenuinfo_toolbar);
    toolbar.setTitle("Options");

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    // With the toolbar as the action bar and the options menu enabled in onCreateView,
    // onPrepareOptionsMenu receives this toolbar's menu.
    activity.setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(null);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item == doneItem) {
          // While the login screen is up, Done only closes it: the login fragment is removed with
          // a fade, the hidden contents return, the title resets, and the button label is
          // refreshed in case a sign-in happened.
          if (loginFragment != null) {
            getFragmentManager().beginTransaction()
                            .remove(loginFragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
            getView().findViewById(R.id.spzmenu_contents).setVisibility(View.VISIBLE);
            loginFragment = null;
            toolbar.setTitle("Options");
            updateLoginState();
            return true;
          }
          if (callback != null) callback.onChanged(mapMode, false);
          return true;
        }
        // Returning false leaves other items to the other handlers.
        return false;
      }
    });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Enabling the options menu makes the framework call onPrepareOptionsMenu, which swaps in the
    // Done item.
    setHasOptionsMenu(true);
    return inflater.inflate(R.layout.fragment_spzmenu, container, false);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    updateMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs after onStart, so the toolbar is set up a second time, and Done is rebuilt on the
    // toolbar's menu directly rather than waiting for onPrepareOptionsMenu.
    setupToolbar();
    updateMenu(null);
  }

  @Override
  public void onStart() {
    super.onStart();

    // All view wiring is done here, where getView() is already available, and it is redone on
    // every start.
    setupToolbar();

    loggedInText = getView().findViewById(R.id.spzmenu_loggedin_text);
    usernameText = getView().findViewById(R.id.spzmenu_username_text);
    loginButton = getView().findViewById(R.id.spzmenu_login_button);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isLoggedIn()) {
          // Logging out only refreshes the labels; it does not report to the callback.
          ParseUser.logOut();
          updateLoginState();
        } else {
          ParseLoginConfig config = new ParseLoginConfig();
          config.setParseLoginEnabled(true);
          config.setFacebookLoginEnabled(true);
          config.setTwitterLoginEnabled(false);
          config.setParseLoginEmailAsUsername(true);
          loginFragment = ParseLoginFragment.newInstance(config.toBundle());
          // GONE hides the options so that the login fragment added to the root container takes
          // their place; the Done handler reverses both steps.
          getView().findViewById(R.id.spzmenu_contents).setVisibility(View.GONE);
          getFragmentManager()
              .beginTransaction()
              .add(R.id.spzmenu_root, loginFragment)
              .commit();
          Toolbar toolbar = getView().findViewById(R.id.spzmenuinfo_toolbar);
          toolbar.setTitle("Login");

        }
      }
    });
    updateLoginState();

    CheckBox checkbox = getView().findViewById(R.id.spzmenu_gallery_checkbox);
    // The checkbox reads and writes the setting held by SPZMainActivity, so a change takes effect
    // at once, without waiting for Done.
    checkbox.setChecked(SPZMainActivity.isSaveToGallery());
    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SPZMainActivity.setSaveToGallery(isChecked);
      }
    });

    getView().findViewById(R.id.spzmenu_facebook_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each link button first reports the current map mode through dismiss, then opens its
        // page.
        dismiss(false);
        try {
          // getPackageInfo throws when that package is not installed, which sends control to the
          // web address instead.
          getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1234567890123456")));
        } catch (final Exception e) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp")));
        }
      }
    });

    getView().findViewById(R.id.spzmenu_instagram_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss(false);
        Uri uri = Uri.parse("http://instagram.com/_u/sampleapp");
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

        // Limiting the intent to one package makes startActivity throw ActivityNotFoundException
        // when that app is missing, and the browser link is opened instead.
        instagramIntent.setPackage("com.instagram.android");

        try {
          startActivity(instagramIntent);
        } catch (ActivityNotFoundException e) {
          Uri webUri = Uri.parse("http://instagram.com/sampleapp");
          startActivity(new Intent(Intent.ACTION_VIEW, webUri));
        }
      }
    });

    getView().findViewById(R.id.spzmenu_twitter_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss(false);
        try {
          // If no app handles this URI scheme, startActivity throws and the web address is opened
          // instead.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=sampleapp"));
          startActivity(intent);
        } catch (Exception e) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/sampleapp")));
        }

      }
    });

    final RadioButton normalButton = getView().findViewById(R.id.spzmenu_map_mode_map);
    final RadioButton satButton = getView().findViewById(R.id.spzmenu_map_mode_sat);
    final RadioButton hybridButton = getView().findViewById(R.id.spzmenu_map_mode_hybrid);
    normalButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Choosing a mode reports it at once; there is no separate confirm step.
        mapMode = GoogleMap.MAP_TYPE_NORMAL;
        dismiss(false);
      }
    });
    satButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mapMode = GoogleMap.MAP_TYPE_SATELLITE;
        dismiss(false);
      }
    });
    hybridButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mapMode = GoogleMap.MAP_TYPE_HYBRID;
        dismiss(false);
      }
    });

    // The modes match the ones the buttons assign. Any other value, including 0 from a rebuilt
    // fragment, selects the normal map.
    switch (mapMode) {
      case GoogleMap.MAP_TYPE_SATELLITE:
        normalButton.setChecked(false);
        satButton.setChecked(true);
        hybridButton.setChecked(false);
        break;
      case GoogleMap.MAP_TYPE_HYBRID:
        normalButton.setChecked(false);
        satButton.setChecked(false);
        hybridButton.setChecked(true);
        break;
      default:
        normalButton.setChecked(true);
        satButton.setChecked(false);
        hybridButton.setChecked(false);
        break;

    }
  }

}
