package org.webrtc;

/** Stand-in for WebRTC's EglBase. Nothing is drawn here, so it holds no EGL context. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
