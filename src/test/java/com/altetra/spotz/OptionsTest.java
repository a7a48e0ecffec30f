/*
 * Robolectric tests that drive the real main activity through the options screen, sign-in and
 * log-out, back navigation and the image view, using AppTest's helpers (startApp, await, touch,
 * map, mapScreen, locateAt, photoFile) plus the local ones below. Most tests open the options
 * fragment with openOptions, find views by their visible text with find, tap them with click, then
 * assert on the fragments on top or on the map. click and back idle the main looper afterwards, so
 * that posted fragment transactions and listeners have run before the next assertion. handler adds
 * fake activities to the package manager, so that social can check which URL each social button
 * launches for a given set of installed apps.
 */
package com.altetra.spotz;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static com.altetra.spotz.SPZMainActivity.isTopFragment;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.model.LatLng;
import com.facebook.internal.CallbackManagerImpl;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.*;
import java.util.ArrayList;

import bolts.Task;

public class OptionsTest extends AppTest {
  @Test
  public void optionsApplyMapTypeKeepGallerySettingAndOpenPages() throws Exception {
    SPZMainActivity a = startApp();
    View o = openOptions(a);
    // Saving to the gallery starts checked (see the signed-out test), so one tap turns it off.
    click(find(o, "gallery"));
    assertFalse(SPZMainActivity.isSaveToGallery());
    // Picking a map type applies it to the map and closes the options screen, which leaves the map
    // fragment on top.
    click(find(o, "Satellite"));
    assertEquals(2, map(a).getMapType());
    assertTrue(isTopFragment(mapScreen(a)));
    o = openOptions(a);
    // Reopening shows the earlier choices still in force: Satellite checked and gallery off.
    assertTrue(checked(o, "Satellite") && !checked(o, "gallery"));
    click(find(o, "Done"));
    assertTrue(isTopFragment(mapScreen(a)));
    // Only a browser is installed.
    handler("browser", "http", "https");
    // With only the browser able to take them, every social button opens its plain web URL.
    social(a, "https://www.facebook.com/sampleapp", "http://instagram.com/sampleapp", "https://twitter.com/#!/sampleapp");
  }

  @Test
  public void signInWithUsernameAndPasswordThenLogOut() throws Exception {
    SPZMainActivity a = startApp();
    await(() -> ParseUser.getCurrentUser().getObjectId() != null);
    // The nanoTime suffix keeps the username unique from run to run, so that creating the account
    // never collides with an existing one.
    String name = "u" + System.nanoTime() + "@example.com";
    // The account is created through the backend's REST users endpoint, outside the app, so the UI
    // part of the test only covers logging in; 201 is the HTTP "created" status.
    HttpURLConnection c = (HttpURLConnection) new URL(a.getString(R.string.SPZ_API_URL) + "users").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("X-Parse-Application-Id", a.getString(R.string.SPZ_APP_ID));
    c.setRequestProperty("X-Parse-Client-Key", a.getString(R.string.SPZ_APP_SECRET));
    c.setRequestProperty("Content-Type", "application/json");
    c.getOutputStream().write(("{\"username\":\"" + name + "\",\"password\":\"pw\"}").getBytes());
    assertEquals(201, c.getResponseCode());
    View o = openOptions(a), contents = o.findViewById(R.id.spzmenu_contents);
    // Sign In hides the menu contents and shows the login form inside the same options view; Done
    // goes back to the menu, and the login fragment is no longer visible.
    click(find(o, "Sign In"));
    assertTrue(!contents.isShown() && find(o, "Login") != null);
    click(find(o, "Done"));
    assertTrue(contents.isShown() && find(o, "Options") != null && fragment(a, ParseLoginFragment.class) == null);
    click(find(o, "Sign In"));
    ViewGroup login = (ViewGroup) fragment(a, ParseLoginFragment.class).getView();
    // The activity starts Facebook, so its answer reaches SPZMainActivity.onActivityResult.
    shadowOf(getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    click(find(login, "with Facebook"));
    // The button hands off to the Facebook SDK by starting an activity for result with the SDK's
    // login request code; no result is ever delivered back.
    assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), shadowOf(a).getNextStartedActivityForResult().requestCode);
    ((EditText) login.getChildAt(0)).setText(name);
    ((EditText) login.getChildAt(1)).setText("pw");
    // A successful login replaces the map fragment, so a new instance with a ready map signals
    // that login has finished.
    SpotMapFragment before = mapScreen(a);
    click(find(login, "Log In"));
    await(() -> mapScreen(a) != before && map(a) != null);
    View p = openOptions(a);
    await(() -> find(p, name) != null);
    // The visibleName read back from the server for the logged-in user equals the username.
    assertEquals(name, ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId()).getString("visibleName"));
    assertTrue(p.findViewById(R.id.spzmenu_loggedin_text).isShown());
    click(find(p, "Log Out"));
    // Log Out brings back Sign In and hides the logged-in text.
    assertTrue(find(p, "Sign In") != null && !p.findViewById(R.id.spzmenu_loggedin_text).isShown());
  }

  @Test
  public void backPopsPushedScreensOneAtATimeThenCloses() throws Exception {
    // Sets the device location before the app starts.
    locateAt(new LatLng(0, 0), true);
    SPZMainActivity a = startApp();
    touch(a.findViewById(R.id.create_spot));
    CameraFragment camera = fragment(a, CameraFragment.class);
    touch(camera.getView().findViewById(R.id.camera_gallery_button));
    // Answers the gallery picker the camera screen launched, as though the user had picked the
    // test photo.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse(photoFile())));
    click(find(camera.getView(), "Next"));
    SpotEditFragment edit = fragment(a, SpotEditFragment.class);
    // Each back press pops one pushed screen; once only the map is left, the next press finishes
    // the activity.
    back(a);
    assertTrue(!edit.isAdded() && isTopFragment(camera));
    back(a);
    assertTrue(!camera.isAdded() && isTopFragment(mapScreen(a)) && !a.isFinishing());
    back(a);
    assertTrue(a.isFinishing());
  }

  @Test
  public void imageViewPlaceholderAndCancelAndAdapterDefaults() throws Exception {
    // A plain Activity gives the view a context and a window without starting the app's main
    // screen.
    Activity a = Robolectric.setupActivity(Activity.class);
    SPZImageView v = new SPZImageView(a, null, 0);
    Bitmap first = bitmap(), photo = bitmap(), second = bitmap();
    v.setPlaceholder(new BitmapDrawable(first));
    assertSame(first, shown(v));
    v.setImageBitmap(photo);
    // A placeholder set after a real bitmap doesn't replace it; only the earlier call, made when
    // no image was set, was shown.
    v.setPlaceholder(new BitmapDrawable(second));
    assertSame(photo, shown(v));
    // The server never answers.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Parcel p = Parcel.obtain();
      p.writeString("http://127.0.0.1:" + silent.getLocalPort() + "/f");
      p.writeString("f");
      p.writeByte((byte) 0);
      p.setDataPosition(0);
      // The ParseFile is built through its Parcelable creator, so it points at the silent server
      // without any upload; the writes above must follow the order in which CREATOR reads them.
      ParseFile file = ParseFile.CREATOR.createFromParcel(p);
      v.setParseFile(file);
      // While the file is still loading, the most recent placeholder is the one shown.
      assertSame(second, shown(v));
      Task<byte[]> load = file.getDataInBackground();
      a.setContentView(v);
      ((ViewGroup) v.getParent()).removeView(v);
      silent.close();
      await(load::isCompleted);
      assertTrue(load.isCancelled());
    }
    // The adapters' default methods return false, so they never consume the touch.
    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    assertFalse(new GestureDetector(a, new com.arlib.floatingsearchview.util.adapter.GestureDetectorListenerAdapter() {}).onTouchEvent(down));
    assertFalse(new com.arlib.floatingsearchview.util.adapter.OnItemTouchListenerAdapter() {}.onInterceptTouchEvent(new RecyclerView(a), down));
  }

  @Test
  public void signedOutNameMapTypeGalleryDefaultAndInstalledApps() throws Exception {
    SPZMainActivity a = startApp();
    await(() -> ParseUser.getCurrentUser().getObjectId() != null);
    // A current user with no stored name displays as "...".
    assertEquals("...", UserAccount.getCurrent().getDisplayName());
    View o = openOptions(a);
    assertTrue(find(o, "Sign In") != null && !o.findViewById(R.id.spzmenu_loggedin_text).isShown());
    assertTrue(checked(o, "gallery") && SPZMainActivity.isSaveToGallery());
    assertTrue(checked(o, "Map") && !checked(o, "Hybrid"));
    click(find(o, "Hybrid"));
    assertEquals(4, map(a).getMapType());
    // A stored name is kept.
    UserAccount.getCurrent().put("visibleName", "Kim");
    String[] loaded = {null};
    UserAccount.loadCurrentUser(u -> loaded[0] = u.getDisplayName());
    assertEquals("Kim", loaded[0]);
    handler("com.facebook.katana", "fb");
    handler("com.instagram.android", "http");
    handler("com.twitter.android", "twitter");
    // Once the three apps are registered for their schemes, the buttons use app-specific URIs
    // instead of the web pages.
    social(a, "fb://page/1234567890123456", "http://instagram.com/_u/sampleapp", "twitter://user?screen_name=sampleapp");
    o = openOptions(a);
    // The Hybrid choice is still selected when the screen opens again.
    assertTrue(checked(o, "Hybrid") && !checked(o, "Map"));
  }

  private static View openOptions(SPZMainActivity a) {
    // Opens the screen from the map's menu button and fails unless the options fragment is now on
    // top.
    touch(a.findViewById(R.id.menu));
    OptionsFragment f = fragment(a, OptionsFragment.class);
    assertTrue(isTopFragment(f));
    return f.getView();
  }

  /** Unresolved intents fail as on a device. */
  private static void social(SPZMainActivity a, String... pages) {
    shadowOf(getApplication()).checkActivities(true);
    String[] buttons = {"Facebook", "Instagram", "Twitter"};
    // Every button closes the options screen, so the loop reopens it before each tap.
    for (int i = 0; i < 3; i++) {
      click(find(openOptions(a), buttons[i]));
      assertEquals(pages[i], shadowOf(a).getNextStartedActivity().getDataString());
      assertTrue(isTopFragment(mapScreen(a)));
    }
  }

  /**
   * Returns the first visible fragment of the type, or null; the visibility check skips fragments
   * that are popped or hidden.
   */
  private static <T extends Fragment> T fragment(SPZMainActivity a, Class<T> type) {
    for (Fragment f : a.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(f) && f.isVisible()) return type.cast(f);
    }
    return null;
  }

  /**
   * Registers an activity named pkg + ".View" for VIEW intents in the given schemes;
   * addActivityIfNotPresent lets a package be registered more than once.
   */
  private static void handler(String pkg, String... schemes) {
    ComponentName c = new ComponentName(pkg, pkg + ".View");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String s : schemes) filter.addDataScheme(s);
    ShadowPackageManager pm = shadowOf(getApplication().getPackageManager());
    pm.addActivityIfNotPresent(c);
    pm.addIntentFilterForActivity(c, filter);
  }

  private static View find(View v, String text) {
    ArrayList<View> found = new ArrayList<>();
    // FIND_VIEWS_WITH_TEXT matches a case-insensitive substring, so "gallery" finds a longer
    // label, and the first match in tree order wins; returns null when nothing matches.
    v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found.isEmpty() ? null : found.get(0);
  }

  private static boolean checked(View o, String text) {
    // Throws if the view is missing or isn't a CompoundButton.
    return ((CompoundButton) find(o, text)).isChecked();
  }

  private static void click(View v) {
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void back(Activity a) {
    // Sends both key down and key up, because Activity only acts on BACK at key up after it has
    // tracked the down.
    for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Bitmap bitmap() {
    // Returns a new 4x4 bitmap on every call, so assertSame can tell them apart.
    return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
  }

  private static Bitmap shown(SPZImageView v) {
    // The image view wraps whatever it shows in a RoundedDrawable; this unwraps it so identity
    // checks compare the original bitmaps.
    return ((RoundedDrawable) v.getDrawable()).getSourceBitmap();
  }
}
