/*
 * Turns a list of SongGroup playlists into rows showing a title and a localized song count. Rows
 * reuse a PairViewHolder stored in the view tag. Each bind writes the playlist id and duration
 * into the holder for code that reads the tag, and getItemId returns the same id.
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

public class PlaylistAdapter extends BaseAdapter {

    ArrayList<SongGroup> playlists;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public PlaylistAdapter(Context ctx, ArrayList<SongGroup> playlists) {
        this.playlists = playlists;
        context = ctx;
        inflater = LayoutInflater.from(context);

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public long getItemId(int index) {

        // The id comes from the SongGroup, with -1 for an out-of-range index.
        if (index >= 0 && index < playlists.size())
            return playlists.get(index).getId();
        return -1;
    }

    @Override
    public Object getItem(int item) {
        return null;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        PairViewHolder view;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.playlistlayout, null);

            view = new PairViewHolder();

            view.titleView = convertView.findViewById(R.id.txt1);
            view.subtitleView = convertView.findViewById(R.id.txt2);

            convertView.setTag(view);
        } else {
            view = (PairViewHolder) convertView.getTag();
        }

        SongGroup playlist = playlists.get(index);
        try {
            view.titleView.setText(playlist.getTitle());
            // getCount is the number shown; exactly 1 takes the singular string and any other
            // value the plural.
            String count = Integer.toString(playlist.getCount());
            if (playlist.getCount() == 1)
                count = count + " " + context.getResources().getString(R.string.song);
            else
                count = count + " " + context.getResources().getString(R.string.songs);
            view.subtitleView.setText(count);
            view.titleView.setTypeface(typeface);
            view.subtitleView.setTypeface(typeface);
        } catch (Exception e) {
        }
        // Holder fields are set outside the try, so they stay current even if text binding fails.
        view.id = playlist.getId();
        // The holder's count field receives getDuration, not the song count shown in the row.
        view.count = playlist.getDuration();
        return convertView;
    }
}
