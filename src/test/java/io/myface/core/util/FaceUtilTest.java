/*
 * Checks FaceCropUtil's padded square crop, FaceImageStore's thumbnail files and avatar paths, and
 * FaceJsonUtil's Base64 and JSON conversions. The crop tests use a ramp picture whose colour
 * encodes position. Reading a crop's top-left pixel therefore gives where the cut started, and
 * assertCrop checks origin and size in one go.
 */
package io.myface.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.myface.core.model.FaceBox;
import io.myface.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The square crop, the thumbnail store and the Base64 pictures that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FaceUtilTest {

    /** A picture whose pixel at (x, y) is rgb(x, y, 0), so a crop tells where it was cut. */
    private static Bitmap ramp(int w, int h) {
        // Pixel i sits at x = i % w, y = i / w. Each coordinate must stay below 256 to fit its
        // channel, which the widths and heights of 100 and 200 used here do.
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) px[i] = Color.rgb(i % w, i / w, 0);
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void assertCrop(Bitmap crop, int x, int y, int side) {
        assertEquals(side, crop.getWidth());
        assertEquals(side, crop.getHeight());
        // The top-left colour rgb(x, y, 0) proves the crop began at column x, row y of the ramp.
        assertEquals(Color.rgb(x, y, 0), crop.getPixel(0, 0));
    }

    /**
     * First crop: box (80,30)-(120,70) is 40 square with its centre at (100,50). Padding of 0.2 on
     * each side gives side 40 × 1.4 = 56 and origin 100 − 28 = 72, 50 − 28 = 22.
     */
    @Test
    public void cropIsSquareAndStaysInsideThePicture() {
        // Second crop: box (180,60)-(200,100) has its centre at (190,80), and its longer side 40
        // sets the square to 170..210. That passes width 200, so it shifts to start at 160. Third
        // crop: with no box, a 100×200 picture gives side 100 and origin (0, (200−100)/2 = 50).
        Bitmap src = ramp(200, 100);
        // padded by 20% and squared around the box's centre
        assertCrop(FaceCropUtil.cropSquareWithPadding(src, new FaceBox(80, 30, 120, 70, 1f), 0.2f), 72, 22, 56);
        // at the right edge the square moves left instead of shrinking
        assertCrop(FaceCropUtil.cropSquareWithPadding(src, new FaceBox(180, 60, 200, 100, 1f), 0f), 160, 60, 40);
        // taller than the picture: cut to the shorter side, centred
        assertCrop(FaceCropUtil.cropSquareWithPadding(ramp(100, 200), null, 0f), 0, 50, 100);
        // A box lying wholly right of the 200-wide picture yields null rather than a crop.
        assertNull(FaceCropUtil.cropSquareWithPadding(src, new FaceBox(300, 0, 320, 20, 1f), 0f));
    }

    @Test
    public void thumbnailIsSavedUnderASafeNameAndDeleted() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The id " a/b " is trimmed and its slash replaced, giving the file name a_b.jpg under
        // myface/faces.
        String path = FaceImageStore.save(ctx, " a/b ", Host.person(0));
        assertTrue(path.endsWith("/myface/faces/a_b.jpg"));
        assertTrue(FaceImageStore.hasValidImage(path));
        assertEquals("file://" + path, FaceImageStore.toAvatarSrc("file://" + path));
        // An id of only spaces saves nothing and returns null.
        assertNull(FaceImageStore.save(ctx, "  ", Host.person(0)));
        // Deleting by "a/b" reaches the same file that was saved under " a/b ".
        FaceImageStore.delete(ctx, "a/b", null);
        assertFalse(new File(path).exists());
        // Once the file is gone, the bare path maps to an empty avatar source.
        assertEquals("", FaceImageStore.toAvatarSrc(path));
    }

    @Test
    public void remoteOrPlaceholderPathsAreNoLocalImage() {
        // A remote URL, a plain word and null all count as having no local image.
        assertFalse(FaceImageStore.hasValidImage("https://example.invalid/a.jpg"));
        assertFalse(FaceImageStore.hasValidImage("server"));
        assertFalse(FaceImageStore.hasValidImage(null));
        assertEquals("", FaceImageStore.toAvatarSrc("REMOTE"));
    }

    @Test
    public void clearAllEmptiesTheThumbnailFolder() {
        Context ctx = RuntimeEnvironment.getApplication();
        String a = FaceImageStore.save(ctx, "a", Host.person(0));
        String b = FaceImageStore.save(ctx, "b", Host.person(1));
        FaceImageStore.clearAll(ctx);
        // Both thumbnails saved just before are removed by the one clearAll call.
        assertFalse(new File(a).exists() || new File(b).exists());
    }

    @Test
    public void base64PicturesDecodeWithOrWithoutDataUri() {
        String b64 = Host.base64(Host.person(0));
        // Host.person draws a 480-wide picture, so the width proves a full decode.
        assertEquals(480, FaceJsonUtil.decodeBase64Bitmap(b64).getWidth());
        // The data URI prefix is accepted in front of the Base64 text.
        assertNotNull(FaceJsonUtil.decodeBase64Bitmap("data:image/png;base64," + b64));
        assertNull(FaceJsonUtil.decodeBase64Bitmap("@@not base64@@"));
        // Both text that is not Base64 and an empty string decode to null.
        assertNull(FaceJsonUtil.decodeBase64Bitmap(""));
    }

    @Test
    public void embeddingJsonRoundTripKeepsNullAsNull() {
        float[] e = {0.25f, -1f};
        // A delta of 0 demands that −1 survive the JSON round trip exactly.
        assertEquals(-1f, FaceJsonUtil.jsonToEmbedding(FaceJsonUtil.embeddingToJson(e))[1], 0f);
        assertNull(FaceJsonUtil.jsonToEmbedding(FaceJsonUtil.embeddingToJson(null)));
        // A null box becomes an empty JSON object, not null.
        assertEquals(0, FaceJsonUtil.boxToJson(null).size());
    }
}
