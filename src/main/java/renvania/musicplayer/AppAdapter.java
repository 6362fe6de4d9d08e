/*
 * Binds a list of AppItem entries to rows of my_app_layout, each showing the item's name in the
 * asset font ubuntu.ttf beside an icon. Rows are recycled through an AppViewHolder kept in the
 * view's tag. Each item's id serves both as the list id and as the icon's drawable resource.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class AppAdapter extends BaseAdapter{

    ArrayList<AppItem> items;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;

    public AppAdapter(Context c,ArrayList<AppItem> theItems){

        items=theItems;
        context=c;
        inflater=LayoutInflater.from(context);
        // The font is read from assets once per adapter and reused for every row.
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

        AppViewHolder appViewHolder=null;

        // Only a new row inflates the layout and looks up its views; a recycled row reuses the
        // holder stored in its tag.
        if(arg1==null){

            arg1 = inflater.inflate(R.layout.my_app_layout, null);
            appViewHolder = new AppViewHolder();
            appViewHolder.nameView = (TextView) arg1.findViewById(R.id.txt1);
            appViewHolder.iconView=(ImageView)arg1.findViewById(R.id.img1);
            arg1.setTag(appViewHolder);
        }
        else{
            appViewHolder = (AppViewHolder)arg1.getTag();
        }

        AppItem currentItem=items.get(arg0);

        // Any exception while binding is swallowed, so the row keeps whatever it showed before.
        try {

            appViewHolder.nameView.setText(currentItem.getName());
            appViewHolder.id=currentItem.getId();
            appViewHolder.path=currentItem.getPath();

            appViewHolder.nameView.setTypeface(typeface);
            appViewHolder.iconView.setImageResource(currentItem.getId());
        } catch (Exception ex1) {

        }
        return arg1;
    }
}
