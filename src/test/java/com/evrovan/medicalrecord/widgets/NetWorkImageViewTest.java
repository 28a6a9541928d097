/*
 * Checks NetWorkImageView loading from the StubServer in three cases: a plain image is shown as
 * served, a crop callback reshapes it, and an unknown URL falls back to the failed bitmap. Native
 * graphics mode is needed so getPixel and alpha return real pixel values.
 */
package com.evrovan.medicalrecord.widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.callback.NetWorkImgCroppedCallbackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetWorkImageViewTest {

    @Test
    public void showsServedImageCroppedAndFailedBitmap() throws Exception {
        // A 20 by 10 all-red PNG is served on its own test host, so the width and colour checks
        // below can tell a crop apart from the original.
        Bitmap red = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        StubServer.get().routes.put("img.test.example/red.png",
                r -> StubServer.Resp.of(200, "image/png", png.toByteArray()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final NetWorkImageView plain = new NetWorkImageView(activity);
        plain.setUrl("http://img.test.example/red.png");
        // Loading is asynchronous; the test polls until a BitmapDrawable replaces whatever the
        // view showed first.
        TestUtil.waitFor(() -> plain.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) plain.getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(0, 0));

        // the crop callback turns it into a 10x10 circle: red centre, clear corners
        final NetWorkImageView round = new NetWorkImageView(activity);
        round.setCallback(NetWorkImgCroppedCallbackImpl.getInstance());
        round.setUrl("http://img.test.example/red.png");
        TestUtil.waitFor(() -> round.getDrawable() instanceof BitmapDrawable);
        Bitmap cropped = ((BitmapDrawable) round.getDrawable()).getBitmap();
        // The cropped width of 10 equals the source's shorter side, the 10-pixel height.
        assertEquals(10, cropped.getWidth());
        assertEquals(Color.RED, cropped.getPixel(5, 5));
        // A zero alpha at the corner proves the pixels outside the circle were left transparent.
        assertEquals(0, Color.alpha(cropped.getPixel(0, 0)));

        // a url the server does not have shows the failed bitmap
        final Bitmap failed = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        final NetWorkImageView missing = new NetWorkImageView(activity);
        missing.setFailedBitmap(failed);
        missing.setUrl("http://img.test.example/none.png");
        // Compared by identity, so the view must show the very bitmap passed to setFailedBitmap
        // rather than a copy.
        TestUtil.waitFor(() -> missing.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) missing.getDrawable()).getBitmap() == failed);
    }
}
