// Stand-in for LibVLC's video output interface: it keeps the views and tells the layout listener the
// video size that MediaPlayer found.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }
    void setVideoView(SurfaceView view);
    void setSubtitlesView(SurfaceView view);
    void attachViews(OnNewVideoLayoutListener listener);
    void detachViews();
    void setWindowSize(int width, int height);
}
