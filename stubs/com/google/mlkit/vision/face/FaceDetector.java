package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit face detection (not served by any registry here). It has no face model: it
 * finds each connected region of the picture that clearly differs from the background, taken as the
 * most common colour of the picture's border, and reports every region whose width and height reach
 * the minimum face size as a face, with the region's bounding box. It works on a grid of about 160
 * cells across the shorter side, on its own worker thread, and answers with a Task as ML Kit does.
 */
public class FaceDetector implements Closeable {

    /** Sum of the channel differences above which a pixel counts as not background. */
    private static final int DIFF = 60;
    private static final int GRID = 160;

    private final FaceDetectorOptions options;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int nextTrackingId = 1;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        final Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            return Tasks.forException(new IllegalArgumentException("the stand-in detector reads bitmap input only"));
        }
        return Tasks.call(executor, () -> find(bitmap));
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    private List<Face> find(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int step = Math.max(1, Math.min(w, h) / GRID);
        int gw = (w + step - 1) / step;
        int gh = (h + step - 1) / step;
        int bg = borderColour(px, w, h);
        boolean[] fg = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                fg[gy * gw + gx] = distance(px[gy * step * w + gx * step], bg) > DIFF;
            }
        }
        int minSide = Math.round(options.minFaceSize * Math.min(w, h));
        List<Face> faces = new ArrayList<>();
        int[] queue = new int[gw * gh];
        for (int start = 0; start < fg.length; start++) {
            if (!fg[start]) continue;
            // Breadth-first walk over the 4-connected region, clearing each cell as it is reached.
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            fg[start] = false;
            int minX = gw, minY = gh, maxX = -1, maxY = -1;
            while (head < tail) {
                int cell = queue[head++];
                int x = cell % gw;
                int y = cell / gw;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                if (x > 0 && fg[cell - 1]) { fg[cell - 1] = false; queue[tail++] = cell - 1; }
                if (x < gw - 1 && fg[cell + 1]) { fg[cell + 1] = false; queue[tail++] = cell + 1; }
                if (y > 0 && fg[cell - gw]) { fg[cell - gw] = false; queue[tail++] = cell - gw; }
                if (y < gh - 1 && fg[cell + gw]) { fg[cell + gw] = false; queue[tail++] = cell + gw; }
            }
            Rect box = new Rect(minX * step, minY * step,
                    Math.min(w, (maxX + 1) * step), Math.min(h, (maxY + 1) * step));
            if (box.width() >= minSide && box.height() >= minSide) {
                faces.add(new Face(box, options.trackingEnabled ? nextTrackingId++ : null));
            }
        }
        return faces;
    }

    /** The mean of the border pixels that fall in the border's most common colour bin. */
    private static int borderColour(int[] px, int w, int h) {
        Map<Integer, long[]> bins = new HashMap<>();
        long[] best = null;
        for (int y = 0; y < h; y++) {
            // the whole first and last rows, the two end pixels of the rows between
            int stepX = (y == 0 || y == h - 1) ? 1 : Math.max(1, w - 1);
            for (int x = 0; x < w; x += stepX) {
                int c = px[y * w + x];
                int key = (Color.red(c) >> 4) << 8 | (Color.green(c) >> 4) << 4 | (Color.blue(c) >> 4);
                long[] bin = bins.computeIfAbsent(key, k -> new long[4]);
                bin[0] += Color.red(c);
                bin[1] += Color.green(c);
                bin[2] += Color.blue(c);
                bin[3]++;
                if (best == null || bin[3] > best[3]) best = bin;
            }
        }
        return Color.rgb((int) (best[0] / best[3]), (int) (best[1] / best[3]), (int) (best[2] / best[3]));
    }

    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b))
                + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }
}
