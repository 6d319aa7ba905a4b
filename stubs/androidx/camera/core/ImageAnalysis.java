package androidx.camera.core;

import java.util.concurrent.Executor;

/** Stand-in for CameraX (not served by any registry here): the use case that hands frames to an analyzer. */
public final class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        this.executor = null;
        this.analyzer = null;
    }

    /** The stand-in camera's part: runs the analyzer on its executor; false when there is none. */
    public synchronized boolean post(ImageProxy image) {
        if (analyzer == null) {
            return false;
        }
        final Analyzer a = analyzer;
        executor.execute(() -> a.analyze(image));
        return true;
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
