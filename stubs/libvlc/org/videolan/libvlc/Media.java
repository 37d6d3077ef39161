// Stand-in for LibVLC's Media: the URL a MediaPlayer reads. It decodes nothing, so decoder and
// caching options have nothing to act on.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;
    public Media(LibVLC vlc, Uri uri) { this.uri = uri; }
    public void setHWDecoderEnabled(boolean enabled, boolean force) {}
    public void addOption(String option) {}
    public void release() {}
}
