/*
 * Drives the camera-based create flow against the backend. Two shadows replace device behavior: a
 * camera whose shutter stops the preview and posts a 3264x2448 JPEG to the picture callback on the
 * main looper, and an image-decoder file source that decodes the file's bytes. openCamera sets up
 * the camera feature, the location, a sensor and media output streams, starts the app and taps the
 * new-spot button. shoot, save and pick then act on that camera screen, and idle runs posted
 * callbacks before each assertion.
 */
package com.altetra.spotz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.hardware.*;
import android.hardware.Camera;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;

/**
 * Both shadows apply to every test in this class, so each shot and each gallery decode goes
 * through them.
 */
@Config(shadows = {CreateSpotTest.DeviceCamera.class, CreateSpotTest.DeviceFile.class})
public class CreateSpotTest extends AppTest {
  // the camera: the shutter gives the picture callback a real JPEG
  @Implements(Camera.class)
  public static class DeviceCamera extends ShadowCamera {
    @RealObject Camera device;

    @Implementation
    protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      stopPreview(); // as a camera does until the app starts it again
      // The callback is posted rather than called, so it runs only when the main looper is idled,
      // as shoot does.
      new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(jpeg(3264, 2448), device));
    }
  }

  // decodes the file a gallery copy reads (Robolectric's native decoder cannot)
  @Implements(className = "android.graphics.ImageDecoder$FileSource")
  public static class DeviceFile {
    @RealObject Object source;

    @Implementation
    protected ImageDecoder createImageDecoder(boolean animated) throws IOException {
      // The file is read through the source's private mFile field and decoded from a ByteBuffer
      // source instead.
      ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(((File) getField(source, "mFile")).toPath()));
      return callInstanceMethod(ImageDecoder.createSource(bytes), "createImageDecoder", ClassParameter.from(boolean.class, animated));
    }
  }

  private SPZMainActivity activity;
  private CameraFragment camera;
  private List<String> photos;
  // Collects whatever the app writes to the first registered media URI, which is where the test
  // expects the gallery copy.
  private final ByteArrayOutputStream gallery = new ByteArrayOutputStream();

  // the device's part, then the map's new-spot button
  private View openCamera(LatLng at) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Declaring the camera feature and adding a sensor of type 1 happen before startApp, so they
    // are already in place when the screens start.
    shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
    locateAt(at, true);
    shadowOf((SensorManager) app.getSystemService("sensor")).addSensor(ShadowSensor.newInstance(1));
    for (int i = 1; i < 9; i++) {
      // Eight media URIs are registered; the first writes into gallery and the other seven into
      // buffers nobody reads.
      shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/" + i), i > 1 ? new ByteArrayOutputStream() : gallery);
    }
    activity = startApp();
    touch(activity.findViewById(R.id.create_spot));
    // Assumes the camera screen is the second fragment in the manager after the tap.
    camera = (CameraFragment) activity.getSupportFragmentManager().getFragments().get(1);
    // Read once here; later assertions use this same reference to count and read the saved photos.
    photos = (List<String>) field(camera, "photoPaths");
    return camera.getView();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // a shown view by text (how = 1) or description (2: a marker)
  private static View find(View root, String text, int how) {
    var found = new ArrayList<View>();
    root.findViewsWithText(found, text, how);
    // Only the first match is returned, and null means nothing with that text or description was
    // found.
    return found.isEmpty() ? null : found.get(0);
  }

  private static String size(byte[] jpeg) {
    Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    return b.getWidth() + "x" + b.getHeight();
  }

  private String photo(int i) throws IOException {
    return size(Files.readAllBytes(Paths.get(URI.create(photos.get(i)))));
  }

  private void shoot() {
    camera.getView().findViewById(R.id.camera_capture_button).performClick();
    idle();
  }

  // Next; the edit screen's name, description (Save shows with a name); Save
  private void save(String name) {
    find(camera.getView(), "Next", 1).performClick();
    idle();
    View bar = activity.findViewById(R.id.spzspoteditinfo_toolbar);
    // Save must be absent while the name is empty; it is searched for again after the name is set.
    assertNull(find(bar, "Save", 1));
    ((EditText) activity.findViewById(R.id.spzspoteditinfo_name_edit)).setText(name);
    ((EditText) activity.findViewById(R.id.spzspoteditinfo_description_edit)).setText("Windy TOP");
    idle();
    find(bar, "Save", 1).performClick();
  }

  @Test
  public void createsASpotFromTheMapScreen() throws Exception {
    LatLng at = somewhere();
    String name = "Lone peak" + RANDOM.nextInt(1000000);
    View screen = openCamera(at).getRootView();
    shoot();
    find(screen, "Next", 1).performClick();
    idle();
    // Cancelling the edit screen must return to the camera screen, since save clicks Next there
    // again.
    activity.onBackPressed(); // cancel the edit screen
    // Saving needs a logged-in user, so the test waits until the current user has an object id.
    await(() -> com.parse.ParseUser.getCurrentUser().getObjectId() != null); // log-in
    save(name);
    Dialog hud = ShadowDialog.getLatestDialog();
    assertNotNull(find(hud.getWindow().getDecorView(), "Saving", 1));
    // The Saving dialog must be gone and the camera screen removed once the map is on top again.
    await(() -> SPZMainActivity.isTopFragment(mapScreen(activity)));
    assertFalse(hud.isShowing() || camera.isAdded());
    View marker = find(screen, name, 2);
    assertNotNull(marker);
    assertNotNull(find(screen, name, 1)); // callout
    assertEquals(19, map(activity).getCameraPosition().zoom, 0);

    // A box of 0.01 degrees each way around the spot's position finds the saved spot.
    Spot spot = fetch(offset(at, -0.01), offset(at, 0.01), "").get(0);
    assertEquals(name + "/Windy TOP", spot.getName() + "/" + spot.getDescription());
    // The 640x480 photo is expected on the backend as 480x640, which is the turned size.
    assertEquals("480x640", size(new URL(spot.getFirstPhotoUrl()).openStream().readAllBytes()));

    EditText search = activity.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
    search.requestFocus();
    // For a name like Lone peak123, substring(5) gives peak123 and upper case gives PEAK123, so
    // the search is expected to match part of the name regardless of case.
    search.setText(name.substring(5).toUpperCase());
    search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    // The marker must be a new view, so the search result replaced the earlier marker rather than
    // leaving it in place.
    await(() -> find(screen, name, 2) != marker && find(screen, name, 2) != null);
  }

  private String pick(Intent request, int result, String data) {
    // Toasts are reset first, so a null result means the pick showed no toast.
    ShadowToast.reset();
    shadowOf(activity).receiveResult(request, result, data == null ? null : new Intent().setData(Uri.parse(data)));
    idle();
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void cameraScreenRules() throws Exception {
    View screen = openCamera(somewhere());
    ViewGroup shots = screen.findViewById(R.id.shots_container);
    shoot(); // no reading yet: 3264x2448 to 640x480, turned 90 degrees; a gallery copy
    assertEquals("480x640 480x640", photo(0) + " " + size(gallery.toByteArray()));
    assertEquals(180, ((ImageView) shots.findViewById(R.id.image)).getDrawable().getIntrinsicWidth()); // 240, turned
    assertTrue(shadowOf(((SPZCameraPreview) field(camera, "cameraPreview")).camera).isPreviewing());
    activity.supportInvalidateOptionsMenu();
    idle();
    assertNotNull(find(screen, "Next", 1));

    // gravity at 270, 275, 90, 95 degrees: the median of the last three
    var sensors = (SensorManager) activity.getSystemService("sensor");
    String rotations = "";
    // Each reading is sent in turn and the rotation field is appended after it, building one digit
    // per reading.
    for (float[] g : new float[][]{{9.8f, 0, 0}, {9.76f, .85f, 0}, {-9.8f, 0, 0}, {-9.76f, -.85f, 0}}) {
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(1), g).build());
      rotations += field(camera, "rotation");
    }
    // Per the comment above, the medians are 270, 270 after two readings, 270 and then 95, which
    // give 3, 3, 3 and 1 as rotation digits.
    assertEquals("3331", rotations);
    for (int i = 0; i < 6; i++) {
      // One photo plus six more shots is seven attempts, so the last shot is refused with the
      // limit toast.
      shoot();
    }
    assertEquals("640x480", photo(1)); // 180 degrees
    assertEquals("Only 6 photos per Spot, please!", ShadowToast.getTextOfLatestToast());

    // Six removals of the first thumbnail, each checking that the photo file was deleted and that
    // list and container sizes stay equal.
    for (int left = 5; left >= 0; left--) {
      File file = new File(URI.create(photos.get(0)));
      shots.getChildAt(0).findViewById(R.id.close_button).performClick();
      idle();
      assertFalse(file.exists());
      assertEquals(left + " " + left, photos.size() + " " + shots.getChildCount());
    }
    assertNull(find(screen, "Next", 1));

    // gallery picks: cancelled, failed, added
    screen.findViewById(R.id.camera_gallery_button).performClick();
    Intent get = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
    String image = "content://gallery/1";
    shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(image), new ByteArrayInputStream(jpeg(1280, 960)));
    // A cancelled result is expected to add nothing and show no toast.
    assertNull(pick(get, Activity.RESULT_CANCELED, image));
    // Both a missing data URI and an unreadable file URI show the same toast.
    assertEquals("Can't open file.", pick(get, Activity.RESULT_OK, null));
    assertEquals("Can't open file.", pick(get, Activity.RESULT_OK, "file:///nowhere.jpg"));
    assertNull(pick(get, Activity.RESULT_OK, image)); // not rotated, no gallery copy
    // After all the deletions, the gallery pick is the only photo, at 640x480.
    assertEquals("640x480 1", photo(0) + " " + photos.size());
  }

  @Test
  public void aFailedUploadKeepsBothScreens() throws Exception {
    openCamera(somewhere());
    shoot();
    // Truncating the photo file to zero bytes is what makes the upload fail.
    new FileOutputStream(new File(URI.create(photos.get(0)))).close(); // emptied: the backend refuses it
    save("Lost");
    await(() -> "Can't save the Spot! Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    // After the failure the saving dialog is hidden and the edit screen is still present, so the
    // user can retry.
    assertFalse(ShadowDialog.getLatestDialog().isShowing() || activity.findViewById(R.id.spzspoteditinfo_name_edit) == null);
  }
}
