/*
 * Stand-in for the Yalantis waves visualiser (com.yalantis.waves.util.Horizon), which no Maven
 * repository serves. It turns each FFT frame from android.media.audiofx.Visualizer into band
 * levels in dB (scaled to the sample depth, relative to the maximum volume) and draws them as bars
 * on the GLSurfaceView, over the background colour. Only the members the app calls.
 */
package com.yalantis.waves.util;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Horizon {
    private static final int BANDS = 32;

    private final GLSurfaceView view;
    private final float[] background;
    private final float fullScale;
    private final float[] levels = new float[BANDS];
    private float maxVolumeDb = 100f;

    public Horizon(GLSurfaceView view, int backgroundColor, int sampleRate, int channels, int bitsPerSample) {
        this.view = view;
        this.background = new float[]{Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
                Color.blue(backgroundColor) / 255f};
        // Visualizer FFT bytes are 8-bit; scale them up to the recording's sample depth.
        this.fullScale = (float) Math.pow(2, Math.max(0, bitsPerSample - 8));
        view.setEGLContextClientVersion(2);
        view.setRenderer(new BarRenderer());
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setMaxVolumeDb(int maxVolumeDb) {
        this.maxVolumeDb = maxVolumeDb;
    }

    /** fft is Visualizer.getFft() output: [0] DC, [1] Nyquist, then (re, im) pairs. */
    public void updateView(byte[] fft) {
        int bins = fft.length / 2 - 1;
        if (bins < 1) {
            return;
        }
        int perBand = Math.max(1, bins / BANDS);
        synchronized (levels) {
            for (int b = 0; b < BANDS; b++) {
                double sum = 0;
                int n = 0;
                for (int k = 1 + b * perBand; k <= bins && k < 1 + (b + 1) * perBand; k++, n++) {
                    sum += Math.hypot(fft[2 * k], fft[2 * k + 1]);
                }
                double db = n == 0 ? 0 : 20 * Math.log10(sum / n * fullScale + 1);
                levels[b] = (float) Math.max(0, Math.min(1, db / maxVolumeDb));
            }
        }
        view.requestRender();
    }

    private class BarRenderer implements GLSurfaceView.Renderer {
        private int width;
        private int height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            width = w;
            height = h;
            GLES20.glViewport(0, 0, w, h);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glClearColor(background[0], background[1], background[2], 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glClearColor(1f, 1f, 1f, 0.8f);
            int barWidth = Math.max(1, width / BANDS);
            synchronized (levels) {
                for (int b = 0; b < BANDS; b++) {
                    int h = (int) (levels[b] * height);
                    GLES20.glScissor(b * barWidth, 0, Math.max(1, barWidth - 2), h);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
            }
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }
}
