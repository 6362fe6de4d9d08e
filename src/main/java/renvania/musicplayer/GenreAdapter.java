/*
 * Adapts a list of Playlist objects, one per genre, into rows showing the genre name and a song
 * count with a singular or plural label. Views are recycled via a DetailViewHolder in the tag.
 * Each bind stores the genre's id in the holder for code that reads the tag, and getItemId returns
 * that same id.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class GenreAdapter extends BaseAdapter {

    ArrayList<Playlist> genres;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public GenreAdapter(Context ctx, ArrayList<Playlist> genres) {

        this.genres = genres;
        context = ctx;
        inflater = LayoutInflater.from(context);

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public long getItemId(int index) {
        // Returns the genre's own id, not its position, and -1 for an index out of range.
        if (index >= 0 && index < genres.size())
            return genres.get(index).getId();
        return -1;
    }

    @Override
    public Object getItem(int item) {
        return null;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        DetailViewHolder view;
        // Recycled rows reuse their DetailViewHolder, so every row inflated here must carry one.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.genrelayout, null);

            view = new DetailViewHolder();

            view.titleView = convertView.findViewById(R.id.txt1);
            view.countView = convertView.findViewById(R.id.txt4);

            convertView.setTag(view);
        } else
            view = (DetailViewHolder) convertView.getTag();

        // The index is taken as valid; an out-of-range position throws here, outside the try.
        Playlist playlist = genres.get(index);

        try {
            view.titleView.setText(playlist.getName());
            String count = Integer.toString(playlist.getSongCount());
            // Only a count of exactly 1 takes the singular string; 0, 2 and every other count take
            // the plural.
            if (playlist.getSongCount() == 1)
                count = count + " " + context.getResources().getString(R.string.song);
            else
                count = count + " " + context.getResources().getString(R.string.songs);
            view.countView.setText(count);
            view.titleView.setTypeface(typeface);
            view.countView.setTypeface(typeface);
        } catch (Exception e) {
        }
        // Set outside the try, so the holder's id is updated even when text binding throws.
        view.id = playlist.getId();

        return convertView;
    }
}
