package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the image-cropper library's CropImageView (not on Maven Central): an ImageView with
 * a crop window over its image, the whole image to begin with.
 */
public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private final Rect cropWindow = new Rect();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        // Always the whole image, unlike the library's movable window.
        if (bm != null) cropWindow.set(0, 0, bm.getWidth(), bm.getHeight());
    }

    /** A new bitmap of the part of the image inside the crop window. */
    public Bitmap getCroppedImage() {
        return Bitmap.createBitmap(bitmap, cropWindow.left, cropWindow.top, cropWindow.width(), cropWindow.height());
    }
}
