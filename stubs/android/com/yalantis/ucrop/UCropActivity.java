// Stand-in for uCrop's UCropActivity: crops at once (centred, to the asked aspect ratio and max size) with no editing UI.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the input image, cuts the largest centred rectangle of the asked aspect ratio (the whole
 * image when none was asked), scales it down to fit the max result size, and writes it to the
 * output Uri in the asked format and quality (JPEG 90 by default). RESULT_OK carries the output
 * Uri; any failure gives UCrop.RESULT_ERROR with the error.
 */
public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        Uri input = extras.getParcelable(UCrop.EXTRA_INPUT_URI);
        Uri output = extras.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap src;
            try (InputStream in = getContentResolver().openInputStream(input)) {
                src = BitmapFactory.decodeStream(in);
            }
            if (src == null) throw new IllegalArgumentException("Bitmap could not be decoded from the Uri: [" + input + "]");
            int w = src.getWidth();
            int h = src.getHeight();
            float ax = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_X, 0);
            float ay = extras.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
            int cw = w;
            int ch = h;
            if (ax > 0 && ay > 0) {
                if (w * ay > h * ax) cw = Math.round(h * ax / ay);
                else ch = Math.round(w * ay / ax);
            }
            Bitmap cropped = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
            int maxX = extras.getInt(UCrop.EXTRA_MAX_SIZE_X, 0);
            int maxY = extras.getInt(UCrop.EXTRA_MAX_SIZE_Y, 0);
            if (maxX > 0 && maxY > 0 && (cw > maxX || ch > maxY)) {
                float scale = Math.min((float) maxX / cw, (float) maxY / ch);
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cw * scale)), Math.max(1, Math.round(ch * scale)), true);
            }
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                    extras.getString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, Bitmap.CompressFormat.JPEG.name()));
            int quality = extras.getInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90);
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                if (out == null || !cropped.compress(format, quality, out)) throw new IllegalStateException("Could not write the cropped image");
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
