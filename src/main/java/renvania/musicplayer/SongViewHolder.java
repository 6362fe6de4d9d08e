/*
 * Caches a song row's views and bound ids; the album id lets late art for a recycled row be
 * dropped.
 */
package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.TextView;

class SongViewHolder{

    TextView titleView=null;
    TextView artistView=null;
    TextView durationView=null;
    ImageView imageView=null;
    long songId=0;
    long albumId=0;
    String extra=null;

}
