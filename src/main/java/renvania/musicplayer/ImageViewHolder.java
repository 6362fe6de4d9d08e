/*
 * Caches a row's icon and title views with the id of the item bound to it.
 */
package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.TextView;

class ImageViewHolder{

    ImageView iconView=null;
    long id=0;
    TextView titleView=null;

}
