/*
 * Shows one JPEG, given as bytes, with a close button, and hands the given key back to the owner
 * when that button is pressed. Key, bytes and listener arrive through newInstance as plain fields,
 * and the instance is retained across activity recreation so that they are kept.
 */
package com.altetra.spotz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PhotoPreviewFragment extends Fragment {
  public interface PreviewCallback {
    /**
     * The first argument is the key given to newInstance; the fragment itself is passed so that
     * the owner can remove it.
     */
    void onClose(String photoPath, PhotoPreviewFragment fragment);
  }

  private PreviewCallback listener;
  private ImageView imageView;

  private byte[] imageBytes;
  private String key;

  public static PhotoPreviewFragment newInstance(String key, byte[] jpgData, PreviewCallback listener) {
    PhotoPreviewFragment fragment = new PhotoPreviewFragment();
    fragment.setRetainInstance(true);
    fragment.listener = listener;
    fragment.imageBytes = jpgData;
    fragment.key = key;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_spzshot_preview, container, false);
  }

  @Override
  public void onStart() {
    super.onStart();
    // With null bytes the image stays empty, but the close button still works.
    if (imageBytes != null) {
      imageView = getView().findViewById(R.id.image);
      Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
      imageView.setImageBitmap(bm);
      // The bytes are kept, so a newly created view decodes them again.
    }
    getView().findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          // Without a listener, pressing close does nothing.
          listener.onClose(key, PhotoPreviewFragment.this);
        }
      }
    });
  }
}
