/*
 * Lets the user collect up to six photos, either shot through the camera preview or picked from a
 * gallery, and hands their file URIs to a Spot when the menu's done item is tapped. Each photo is
 * scaled and rotated, written to a temp JPEG, listed in photoPaths and shown as a
 * PhotoPreviewFragment. That fragment's close callback deletes the file and drops it from both
 * lists. An orientation listener, active between onStart and onStop, keeps the median of the last
 * three quarter-turn readings in rotation, which sets the angle applied to camera shots. The done
 * item is rebuilt in onPrepareOptionsMenu and shown only while photoPaths is non-empty.
 */
package com.altetra.spotz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraFragment extends ActivityResultFragment {
    private boolean ready = false;

    /**
     * Temp-file URI strings in the order added. Its size enforces the six-photo limit, and it is
     * what the done item passes to the Spot.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();
    private ArrayList<Fragment> photoFragments = new ArrayList<>();

    private FrameLayout previewContainer;
    private SPZCameraPreview cameraPreview;
    private MenuItem doneItem;
    private String menuTitle;
    private SpotEditListener navigationListener = null;
    /**
     * Set only by newInstance, like navigationListener; the back button checks navigationListener
     * for null before using it.
     */
    private Spot photoReceiver = null;
    /**
     * Guards takePhoto so that a second shutter tap before the picture callback runs does not
     * start another capture.
     */
    private boolean capturing = false;

    private OrientationEventListener orientationListener = null;
    /**
     * Ring buffer of the last three quarter-turn indexes. orientationIndex is the next slot to
     * write and orientationCount the highest slot filled so far, -1 before the first reading.
     */
    private int[] orientationHistory = new int[3];
    private int orientationIndex;
    private int orientationCount = -1;
    /**
     * Median quarter index computed from orientationHistory; takePhoto turns it into a rotation of
     * rotation*90+90 degrees.
     */
    private int rotation;

    public CameraFragment() {
    }

    public static CameraFragment newInstance(String menuTitle, Spot photoReceiver, SpotEditListener navigationListener) {
        CameraFragment fragment = new CameraFragment();
        fragment.menuTitle = menuTitle;
        fragment.navigationListener = navigationListener;
        fragment.photoReceiver = photoReceiver;
        return fragment;
    }

    /**
     * Returns the file's file: URI as a string, which addPhoto and the close callback turn back
     * into a File with URI.create. Any IOException, such as a full cache directory, yields null.
     * The file lives in the external cache dir and is marked for deletion on VM exit.
     */
    private static String saveToTempFile(byte[] data, Context context) {
        String filename = null;
        try {
            File file = File.createTempFile("spzphoto", ".jpg", context.getExternalCacheDir());
            file.deleteOnExit();
            try (FileOutputStream fout = new FileOutputStream(file, false)) {
                fout.write(data);
            }
            filename = file.toURI().toString();
        } catch (IOException e) {
            // leave filename = null
        }
        return filename;
    }

    private boolean addPhoto(byte[] data, int rotateAngle, int desiredWidth, int previewWidth, boolean addToGallery) {
        // The stored file is the desiredWidth version. A second, smaller copy is encoded only for
        // the thumbnail, so the source bytes are decoded twice.
        String path = saveToTempFile(resizeAndRotate(desiredWidth, rotateAngle, data), getContext());
        if (path == null) {
            return false;
        }
        photoPaths.add(path);
        // Closing a preview undoes every step of this method except the gallery insert. The temp
        // file is deleted, and the path and fragment leave their lists before the menu is
        // refreshed.
        PhotoPreviewFragment fragment = PhotoPreviewFragment.newInstance(path, resizeAndRotate(previewWidth, rotateAngle, data), new PhotoPreviewFragment.PreviewCallback() {
                @Override
                public void onClose(String path, PhotoPreviewFragment fragment) {
                    new File(URI.create(path)).delete();
                    photoPaths.remove(path);
                    getFragmentManager().beginTransaction().remove(fragment).commit();
                    photoFragments.remove(fragment);
                    updateMenuState();
                }
            });
        getFragmentManager().beginTransaction().add(R.id.shots_container, fragment).commit();
        photoFragments.add(fragment);
        // Only camera shots pass addToGallery, so gallery picks are not inserted back. The toast
        // shows the content URL returned by insertImage.
        if (SPZMainActivity.isSaveToGallery() && addToGallery) {
            try {
                String url = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), new File(URI.create(path)).getPath(), "Photo from Snapmark", "Photo made in Snapmark application");
                Toast.makeText(getContext(), url, Toast.LENGTH_LONG).show();
            } catch (FileNotFoundException e) {
                // do nothing
            }
        }
        updateMenuState();
        return true;
    }

    /**
     * Scales to desiredWidth keeping the aspect ratio, then rotates and re-encodes as JPEG at
     * quality 80. Example: a 1920x1080 frame with desiredWidth 640 gets height 1080*640/1920 =
     * 360, and a 90-degree turn yields a 360x640 image.
     */
    private static byte[] resizeAndRotate(int desiredWidth, int rotateAngle, byte[] data) {
        Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);
        int width = original.getWidth();
        int height = original.getHeight();

        int newHeight = height * desiredWidth / width;
        Bitmap resized = Bitmap.createScaledBitmap(original, desiredWidth, newHeight, false);

        Matrix m = new Matrix();
        m.postRotate(rotateAngle);
        Bitmap rotated = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), m, true);

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        rotated.compress(Bitmap.CompressFormat.JPEG, 80, bytestream);
        return bytestream.toByteArray();
    }

    // Read everything from an InputStream and return it as byte array.
    // caller keeps responsibility to close the inputStream.
    private static byte[] readAll(InputStream inputStream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        byte[] ret = null;
        try {
            int readBytes = 0;
            // Copies up to 1024 bytes per read until read returns -1. An IOException mid-stream
            // discards what was read and returns null, which handleActivityResult reports as an
            // unreadable file.
            while ((readBytes = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, readBytes);
            }
            ret = bos.toByteArray();
        } catch (IOException e) {
            // ret stays null
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
            }
        }
        return ret;
    }

    private void updateMenuState() {
        // Enabled and visible are kept in step, so the done item is hidden rather than greyed out
        // when no photos remain.
        doneItem.setEnabled(photoPaths != null && photoPaths.size() > 0);
        doneItem.setVisible(photoPaths != null && photoPaths.size() > 0);
    }

    private boolean canAddPhoto() {
        // Counts current photos, so closing a preview frees a slot again. Both the shutter and the
        // gallery buttons check this before acting.
        return this.photoPaths.size() < 6;
    }

    private void takePhoto() {
        if (capturing) {
            return;
        }
        capturing = true;
        cameraPreview.camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The full JPEG is stored 640 wide with a 240-wide preview and turned by
                // rotation*90+90 degrees. For example, rotation 0 gives 90 and rotation 1 gives
                // 180.
                boolean saved = addPhoto(data, (rotation * 90) + 90, 640, 240, true);
                capturing = false;
                // takePicture stops the preview; it is started again for the next shot
                camera.startPreview();
                if (!saved) {
                    Toast.makeText(getContext(), "Can't make a photo. Low disk space?", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void stopOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    private void startOrientationListener() {
        orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Shifts by 45 degrees and divides by 90, so each reading snaps to the nearest
                // quarter turn. For example, 100 becomes 145 and then 1, and 350 becomes 395,
                // wraps to 35 and then gives 0.
                orientation += 45;
                if (orientation > 360) {
                    orientation -= 360;
                }
                orientation = orientation / 90;
                // track the highest filled slot of the history
                if (orientationIndex > orientationCount) {
                    orientationCount = orientationIndex;
                }
                orientationHistory[orientationIndex] = orientation;
                ++orientationIndex;
                if (orientationIndex == orientationHistory.length) {
                    orientationIndex = 0;
                }
                int oldOrientation = rotation;
                rotation = computeOrientation();
                // The step callback fires only once all three slots have been filled. The first
                // readings after start, which use a median of one or two values, never report a
                // change.
                if (orientationCount == orientationHistory.length - 1 && oldOrientation != rotation) {
                    onOrientationStepChanged(oldOrientation, rotation);
                }
            }
        };
        // If the device cannot detect orientation, the listener is dropped and rotation keeps its
        // last value, 0 if never set, so shots are turned 90 degrees.
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    private void pickFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        // Launched through the activity, so Android delivers the result to the activity's
        // onActivityResult rather than to this fragment. handleActivityResult recognises it by
        // request code 4992.
        getActivity().startActivityForResult(pickPhoto, 4992);
    }

    /**
     * Only a sorted copy of the filled slots is used, so the history keeps its arrival order for
     * the ring index. With all three slots filled, the median is index 1.
     */
    protected int computeOrientation() {
        int median = 0;
        if (orientationCount >= 0) {
            // Example: history [1, 0, 1] with all slots filled sorts to [0, 1, 1] and yields 1.
            // With only two slots filled, index 0 of the sorted pair, the lower value, is
            // returned.
            int[] sorted = Arrays.copyOf(orientationHistory, orientationCount + 1);
            Arrays.sort(sorted);
            median = sorted[orientationCount / 2];
        }
        return median;
    }

    // an overridable call on orientation step change
    protected void onOrientationStepChanged(int oldOrientation, int newOrientation) {
        Log.d(getClass().getSimpleName(), "Orientation changed to " + newOrientation + " from " + oldOrientation);
    }

    /**
     * Returns false for any other request code, so the caller can offer the result elsewhere.
     * Every 4992 result counts as handled, including a cancelled pick, which is ignored without a
     * message. Picked images keep their own orientation (angle 0) and are not reinserted into the
     * gallery.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (requestCode != 4992) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            return true;
        }
        if (returnedIntent == null) {
            Toast.makeText(getContext(), "Can't open file.", Toast.LENGTH_LONG).show();
            return true;
        }
        InputStream inputStream = null;
        try {
            // The stream is closed in the finally block on every path, since readAll leaves
            // closing to its caller.
            inputStream = getContext().getContentResolver().openInputStream(returnedIntent.getData());
            byte[] data = readAll(inputStream);
            if (data == null) {
                Toast.makeText(getContext(), "Can't read file.", Toast.LENGTH_LONG).show();
                return true;
            }
            boolean saved = addPhoto(data, 0, 640, 240, false);
            if (!saved) {
                Toast.makeText(getContext(), "Can't add file. Low disk space?", Toast.LENGTH_LONG).show();
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(getContext(), "Can't open file.", Toast.LENGTH_LONG).show();
            return true;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // do nothing
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onPrepareOptionsMenu is called and the done item gets built.
        setHasOptionsMenu(true);

        final View view = inflater.inflate(R.layout.fragment_spzcamera, container, false);

        cameraPreview = new SPZCameraPreview(getContext());
        previewContainer = view.findViewById(R.id.spzcamera_camera_preview_container);
        previewContainer.addView(cameraPreview);

        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once, so the sizing runs only for the first layout pass.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Camera.Size size = cameraPreview.camera.getParameters().getPreviewSize();
                    int containerWidth = previewContainer.getMeasuredWidth();
                    int containerHeight = previewContainer.getMeasuredHeight();
                    int scaledHeight = size.width * containerWidth / size.height;
                    // The preview size is treated as landscape, so its width and height are
                    // swapped to fit the container. For example, a 1280x720 preview in a 1080x1600
                    // container gets width 720*1600/1280 = 900 and side margins of (1080-900)/2 =
                    // 90.
                    int scaledWidth = size.height * containerHeight / size.width;
                    int margin = (containerHeight - scaledHeight) / 2;
                    int marginSides = (containerWidth - scaledWidth) / 2;
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, containerHeight);
                    params.setMargins(marginSides, 0, marginSides, 0);
                    previewContainer.setLayoutParams(params);
                }
            });
        }

        View shutter = view.findViewById(R.id.camera_capture_button);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canAddPhoto()) {
                    Toast.makeText(getContext(), "Only 6 photos per Spot, please!", Toast.LENGTH_LONG).show();
                } else {
                    takePhoto();
                }
            }
        });

        View gallery = view.findViewById(R.id.camera_gallery_button);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canAddPhoto()) {
                    Toast.makeText(getContext(), "Only 6 photos per Spot, please!", Toast.LENGTH_LONG).show();
                } else {
                    pickFromGallery();
                }
            }
        });

        AppCompatActivity activity = (AppCompatActivity)getActivity();

        Toolbar navbar = view.findViewById(R.id.spzcamera_navbar);
        navbar.setTitle("Add Photos");

        // The toolbar becomes the action bar, so its menu is the one onPrepareOptionsMenu edits.
        activity.setSupportActionBar(navbar);

        navbar.setNavigationIcon(this.getContext().getResources().getDrawable(R.drawable.nav_back));
        navbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigationListener != null) {
                    navigationListener.onCancel();
                }
            }
        });

        navbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == doneItem) {
                    // Passes the URI strings collected so far, then lets the listener leave the
                    // screen.
                    photoReceiver.setLocalFiles(photoPaths);
                    navigationListener.onSave(photoReceiver);
                }
                return true;
            }

        });

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Under the edit screen the menu is the edit screen's own; doneItem stays this screen's item.
        if (!SPZMainActivity.isTopFragment(this)) {
            return;
        }

        ArrayList<Integer> idsToRemove = new ArrayList<>();

        // Ids are gathered first, because removing items while indexing through the menu would
        // shift the remaining items and skip some.
        for (int i = 0; i < menu.size(); i++) {
            idsToRemove.add(menu.getItem(i).getItemId());
        }

        for (Integer itemIDToRemove : idsToRemove) {
            menu.removeItem(itemIDToRemove);
        }

        // doneItem is recreated every time the menu is prepared; updateMenuState relies on it
        // being non-null, and shows it again when photos are already collected.
        doneItem = menu.add(menuTitle);
        updateMenuState();
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Orientation tracking runs only while the fragment is started. stopOrientationListener
        // also handles a listener that was dropped because it could not detect orientation.
        startOrientationListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopOrientationListener();
    }
}
