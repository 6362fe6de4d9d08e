/*
 * Carries what a background album art load needs: the base content Uri for album art, the
 * resolver, decode options, and slots for the stream, Uri and bitmap. Its own run is empty; the
 * song adapters subclass it with the actual load.
 */
package renvania.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;

class AlbumArtThread extends Thread{

    Uri albumArtBaseUri=null;
    ContentResolver resolver=null;
    BitmapFactory.Options options=null;
    Bitmap bitmap=null;
    InputStream stream=null;
    Uri uri=null;
    Context context=null;
    long albumId=0;
    ImageView imageView=null;

    public AlbumArtThread(Context c,long albumId,ImageView imageView){
        context=c;
        this.albumId=albumId;
        this.imageView=imageView;
        albumArtBaseUri=Uri.parse("content://media/external/audio/albumart");
        resolver=context.getContentResolver();
        options = new BitmapFactory.Options();
        // Decodes at half width and half height.
        options.inSampleSize = 2;
    }

    @Override
    public void run() {
    }
}
