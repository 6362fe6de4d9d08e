/*
 * Caches a row's name and icon views with the bound item's id and path.
 */
package renvania.musicplayer;

import android.widget.ImageView;
import android.widget.TextView;

class AppViewHolder{

    TextView nameView=null;
    ImageView iconView=null;
    long id=0;
    String path=null;
}
