package renvania.musicplayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Runnable carrying a bitmap, the view to show it in and its album id. Its run does nothing, so
 * subclasses supply the work.
 */
class AlbumArtSetter implements Runnable{

    Bitmap bitmap;
    ImageView imageView;
    long albumId;
    public AlbumArtSetter(Bitmap bitmap, ImageView imageView, long albumId){
        this.bitmap=bitmap;
        this.imageView=imageView;
        this.albumId=albumId;
    }
    @Override
    public void run() {
    }
}
