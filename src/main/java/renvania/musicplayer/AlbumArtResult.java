package renvania.musicplayer;

import android.graphics.Bitmap;

/**
 * Runnable carrying a bitmap. Its run does nothing, so subclasses supply the work.
 */
class AlbumArtResult implements Runnable{

    Bitmap bitmap;
    public AlbumArtResult(Bitmap bitmap){
        this.bitmap=bitmap;
    }
    @Override
    public void run() {
    }
}
