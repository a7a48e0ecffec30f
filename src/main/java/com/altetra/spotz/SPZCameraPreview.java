/*
 * Full-screen camera preview that follows the lifecycle of its surface: the constructor opens
 * camera 0 in portrait, surfaceCreated and surfaceChanged attach the preview to the surface and
 * start it, and surfaceDestroyed releases the camera. The public camera field is shared with
 * callers and is null between a surface being destroyed and the next one being created.
 */
package com.altetra.spotz;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class SPZCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public Camera camera;
    private SurfaceHolder holder;

    public SPZCameraPreview(Context context) {
        super(context);

        // Opens the camera eagerly, so building the view fails if camera 0 cannot be opened.
        camera = Camera.open(0);
        camera.setDisplayOrientation(90);

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        // Uses the field holder rather than the callback argument; both come from this view's
        // getHolder().
        if (holder.getSurface() == null) return;

        try {
            // The preview has to be stopped before the display surface can be reassigned.
            camera.stopPreview();
        } catch (Exception e) {
            // preview may not have been running
        }

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Reopens the camera after surfaceDestroyed has released it and set the field to null.
        if (camera == null) {
            camera = Camera.open(0);
            camera.setDisplayOrientation(90);
        }

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            // Preview could not be started, ignore
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        camera.release();
        // Clearing the field tells surfaceCreated to open the camera again.
        camera = null;
    }

}
