// Stand-in for LibVLC's Media: the URL a MediaPlayer reads, with the options it was given.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hardware = true;
    public Media(LibVLC vlc, Uri uri) { this.uri = uri; }
    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardware = enabled; }
    public void addOption(String option) { options.add(option); }
    public void release() {}
}
