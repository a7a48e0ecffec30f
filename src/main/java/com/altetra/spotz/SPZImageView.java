/*
 * Rounded image view that shows a placeholder while a ParseFile image is pending. It cancels the
 * pending file when a new one is set or the view leaves the window. A flag records whether a real
 * bitmap has arrived, so that setting a new placeholder never covers a loaded image.
 */
package com.altetra.spotz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.ParseFile;

/**
 * Before image is set, shows a placeholder drawable.
 */
@Deprecated
public class SPZImageView extends RoundedImageView {
    private Drawable placeholder;
    private ParseFile parseFile;
    /**
     * True only after setImageBitmap and before the next setParseFile.
     */
    private boolean hasBitmap = false;

    public SPZImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pending download so it does not finish for a view that is no longer shown.
        if (parseFile != null) parseFile.cancel();

        super.onDetachedFromWindow();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        hasBitmap = true;
    }

    /**
     * Cancel the previous parseFile, store the new one, set image to placeholder
     */
    public void setParseFile(ParseFile file) {
        if (parseFile != null) {
            parseFile.cancel();
        }
        // Resetting the flag first lets a later setPlaceholder replace the stale image.
        hasBitmap = false;
        parseFile = file;
        setImageDrawable(placeholder);
    }

    public void setPlaceholder(Drawable drawable) {
        placeholder = drawable;
        // If the bitmap has already been set, only the stored placeholder changes, and it is used
        // at the next setParseFile.
        if (!hasBitmap) {
            setImageDrawable(placeholder);
        }
    }
}
