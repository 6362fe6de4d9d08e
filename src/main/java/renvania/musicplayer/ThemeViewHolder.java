/*
 * Caches a theme row's image view with the bound theme's index, image resource and id.
 */
package renvania.musicplayer;

import android.widget.ImageView;

class ThemeViewHolder{

    ImageView iconView=null;
    int index=0;
    int imageResId=0;
    int count=0;
}
