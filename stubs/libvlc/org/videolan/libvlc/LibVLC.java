// Stand-in for LibVLC (org.videolan.libvlc), whose native engine cannot load on the JVM. It holds only
// what PlayerActivity calls; see MediaPlayer for what it plays.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {}
    public void release() {}
}
