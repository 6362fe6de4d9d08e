/*
 * Binds Theme entries to rows of my_theme_layout that show only the theme's image resource. Rows
 * are recycled through a ThemeViewHolder kept in the view's tag, which also records the bound
 * theme's index, image resource and id.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class ThemeAdapter extends BaseAdapter{

    ArrayList<Theme> items;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;

    public ThemeAdapter(Context c,ArrayList<Theme> theItems){

        items=theItems;
        context=c;
        inflater=LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }
    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int arg0) {

        return null;
    }

    @Override
    public long getItemId(int arg0) {

        // Positions outside the list yield -1 instead of throwing.
        if(arg0>=0 && arg0<items.size()) {
            return items.get(arg0).getId();
        }
        else{
            return -1;
        }
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        ThemeViewHolder themeViewHolder=null;

        // A new row inflates the layout and caches its one image view; a recycled row reuses the
        // holder from its tag.
        if(arg1==null){

            arg1 = inflater.inflate(R.layout.my_theme_layout, null);
            themeViewHolder = new ThemeViewHolder();
            themeViewHolder.iconView=(ImageView)arg1.findViewById(R.id.img1);
            arg1.setTag(themeViewHolder);
        }
        else{
            themeViewHolder = (ThemeViewHolder)arg1.getTag();
        }

        Theme currentItem=items.get(arg0);

        // A failure while binding is swallowed, so the row keeps the image it last showed.
        try {

            themeViewHolder.index=currentItem.getIndex();
            themeViewHolder.imageResId=currentItem.getImageResId();
            themeViewHolder.count=currentItem.getId();

            themeViewHolder.iconView.setImageResource(currentItem.getImageResId());
        } catch (Exception ex1) {

        }
        return arg1;
    }
}
