package renvania.musicplayer;

import android.widget.TextView;

/**
 * Cached text views of a detail row, with its id and path.
 */
class DetailViewHolder{

    TextView titleView=null;
    TextView artistView=null;
    TextView durationView=null;
    long id=0;
    String path=null;

}
