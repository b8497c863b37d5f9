// Stand-in for the zxing scanner library's CaptureActivity
// (com.yzq.zxinglibrary.android.CaptureActivity), a library no registry here serves.
// The camera is a device: this activity's camera is the picture given to setFrame(Bitmap).
// On start it decodes the QR code in that picture with com.google.zxing:core and finishes with
// RESULT_OK and the text in the extra "codedContent"; with no picture, or no QR code in it, it
// finishes with RESULT_CANCELED.
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
    private static volatile Bitmap frame;

    /** The stand-in's camera: the picture every scan from now on sees (null: nothing in view). */
    public static void setFrame(Bitmap picture) {
        frame = picture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        setContentView(status);
        Bitmap picture = frame;
        String text = picture == null ? null : decode(picture);
        if (text == null) {
            status.setText("No QR code in view");
            setResult(RESULT_CANCELED);
        } else {
            status.setText(text);
            Intent data = new Intent();
            data.putExtra("codedContent", text);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
