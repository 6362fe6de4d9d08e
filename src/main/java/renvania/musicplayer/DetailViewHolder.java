package renvania.musicplayer;

import android.widget.TextView;

/**
 * Cached text views of a detail row, with its id and path. Genre and folder rows use the
 * subtitle and count views.
 */
class DetailViewHolder{

    TextView titleView=null;
    TextView artistView=null;
    TextView durationView=null;
    TextView subtitleView=null;
    TextView countView=null;
    long id=0;
    String path=null;

}
