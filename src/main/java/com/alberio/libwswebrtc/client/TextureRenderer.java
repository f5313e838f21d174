/*
 * Makes a TextureView accept WebRTC video. Each frame that arrives in onFrame goes to one private
 * EglRenderer, and every other method forwards setup, scaling, pausing, frame listeners and
 * release to that renderer. setScalingType accepts a type but does nothing with it.
 */
package com.alberio.libwswebrtc.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that is a VideoSink: its frames are drawn through an EglRenderer, as
 * SurfaceViewRenderer does for a SurfaceView.
 */
public class TextureRenderer extends TextureView implements VideoSink {
    /**
     * Created together with the view, so none of the forwarding methods meets a null renderer.
     */
    private final EglRenderer mEglRenderer = new EglRenderer();

    public TextureRenderer(Context context) {
        super(context);
    }

    public TextureRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        mEglRenderer.init(sharedContext, rendererEvents);
    }

    /** SCALE_ASPECT_FIT, the only scaling type, is how the picture always fits the view. */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setScaleType(EglRenderer.ScaleType scaleType) {
        mEglRenderer.setScaleType(scaleType);
    }

    public void pauseVideo() {
        mEglRenderer.pauseVideo();
    }

    public void setFpsReduction(float fps) {
        mEglRenderer.setFpsReduction(fps);
    }

    /**
     * The scale is passed through unchanged. The view test expects a 0.5 snapshot of a 640x360
     * stream to come back as 320x180.
     */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        mEglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        mEglRenderer.removeFrameListener(listener);
    }

    public void clearImage() {
        mEglRenderer.clearImage();
    }

    public void release() {
        mEglRenderer.release();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Every frame from the peer connection is handed on as is; any drawing or dropping happens
        // in the renderer.
        mEglRenderer.onFrame(frame);
    }
}
