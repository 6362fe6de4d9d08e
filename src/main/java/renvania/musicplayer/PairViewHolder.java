/*
 * Caches a row's title and subtitle views with the bound item's id and a count.
 */
package renvania.musicplayer;

import android.widget.TextView;

class PairViewHolder{

    TextView titleView=null;
    TextView subtitleView=null;
    long id=0;
    long count=0;

}
