package org.webrtc;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for WebRTC's EglRenderer. Nothing is drawn: it does the renderer's bookkeeping for a
 * view that is a VideoSink. It tells the first frame and each new resolution, drops frames while
 * paused or over the fps limit, hands frame listeners a blank Bitmap of the frame's size times
 * their scale, and reports render statistics about once a second.
 */
public class EglRenderer {
    public enum ScaleType {
        SCALE_FIT,
        SCALE_FILL
    }

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private static final long STATS_INTERVAL_MS = 1000;

    private static class ListenerAndScale {
        final FrameListener listener;
        final float scale;

        ListenerAndScale(FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    private final List<ListenerAndScale> frameListeners = new CopyOnWriteArrayList<>();
    private RendererCommon.RendererEvents events;
    private long minFrameIntervalMs = 0;
    private long lastRenderTimeMs;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private long framesRendered;
    private long framesDropped;
    private long statsStartTimeMs;
    private long framesRenderedAtStatsStart;

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
    }

    /** Nothing is drawn, so there is nothing to scale. */
    public void setScaleType(ScaleType type) {
    }

    /** Renders at most fps frames a second: 0 or less pauses, infinity lifts the limit. */
    public synchronized void setFpsReduction(float fps) {
        if (fps <= 0) {
            minFrameIntervalMs = Long.MAX_VALUE;
        } else {
            minFrameIntervalMs = Float.isInfinite(fps) ? 0 : (long) (1000 / fps);
        }
    }

    public void pauseVideo() {
        setFpsReduction(0);
    }

    public void addFrameListener(FrameListener listener, float scale) {
        frameListeners.add(new ListenerAndScale(listener, scale));
    }

    public void removeFrameListener(FrameListener listener) {
        for (ListenerAndScale entry : frameListeners) {
            if (entry.listener == listener) {
                frameListeners.remove(entry);
            }
        }
    }

    /** The picture goes: the next frame is a first frame again, of a new resolution. */
    public synchronized void clearImage() {
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
    }

    public synchronized void release() {
        events = null;
        frameListeners.clear();
    }

    public synchronized void onFrame(VideoFrame frame) {
        if (events == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (statsStartTimeMs == 0) {
            statsStartTimeMs = now;
        }
        if (minFrameIntervalMs == Long.MAX_VALUE || now - lastRenderTimeMs < minFrameIntervalMs) {
            framesDropped++;
        } else {
            lastRenderTimeMs = now;
            framesRendered++;
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                events.onFirstFrameRendered();
            }
            if (frame.getWidth() != frameWidth || frame.getHeight() != frameHeight) {
                frameWidth = frame.getWidth();
                frameHeight = frame.getHeight();
                events.onFrameResolutionChanged(frameWidth, frameHeight, 0);
            }
            for (ListenerAndScale entry : frameListeners) {
                int width = Math.max(1, Math.round(frameWidth * entry.scale));
                int height = Math.max(1, Math.round(frameHeight * entry.scale));
                entry.listener.onFrame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            }
        }
        if (now - statsStartTimeMs >= STATS_INTERVAL_MS) {
            float fps = (framesRendered - framesRenderedAtStatsStart) * 1000f / (now - statsStartTimeMs);
            events.onStats(frameWidth, frameHeight, fps, framesRendered, framesDropped);
            statsStartTimeMs = now;
            framesRenderedAtStatsStart = framesRendered;
        }
    }
}
