/*
 * Binds a list of Song objects to rows showing title, artist and a minutes:seconds duration. A
 * SongViewHolder kept in the view tag is reused for recycled rows. Every bind records the song and
 * album ids in it, so code reading the tag knows which track a row holds. getItemId returns the
 * song id.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class SongAdapter extends BaseAdapter {

    ArrayList<Song> songs;
    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public SongAdapter(Context ctx, ArrayList<Song> songs) {
        this.songs = songs;
        context = ctx;
        inflater = LayoutInflater.from(context);

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int index) {

        if (index >= 0 && index < songs.size())
            return songs.get(index).getId();
        return -1;
    }

    @Override
    public Object getItem(int item) {
        return null;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        SongViewHolder view;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.playing_song_layout, null);
            // Inflating with a null parent drops the layout's own root params, so width
            // MATCH_PARENT and height WRAP_CONTENT are set here for the list.
            AbsListView.LayoutParams param =
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            convertView.setLayoutParams(param);

            view = new SongViewHolder();

            view.titleView = convertView.findViewById(R.id.txt1);
            view.artistView = convertView.findViewById(R.id.txt2);
            view.durationView = convertView.findViewById(R.id.txt4);
            view.imageView = convertView.findViewById(R.id.img1);

            convertView.setTag(view);
        } else {
            view = (SongViewHolder) convertView.getTag();
        }
        Song track = songs.get(index);

        try {
            view.titleView.setText(track.getTitle());
            view.artistView.setText(track.getArtist());
            // Treats getDuration as milliseconds: 185000 gives 185 seconds, so mn is 3 and sc is
            // 5.
            long duration = track.getDuration() / 1000;
            long mn = duration / 60;
            long sc = duration % 60;
            String scs = Long.toString(mn);
            // Seconds under ten get a leading zero, so the example shows 3:05 rather than 3:5.
            if (sc < 10)
                scs += ":" + "0" + Long.toString(sc);
            else
                scs += ":" + Long.toString(sc);
            view.durationView.setText(scs);

            view.titleView.setTypeface(typeface);
            view.artistView.setTypeface(typeface);
            view.durationView.setTypeface(typeface);
        } catch (Exception e) {
        }

        // Ids are stored outside the try, so a failed text bind still leaves the holder pointing
        // at this track.
        view.songId = track.getId();
        view.albumId = track.getAlbumId();
        return convertView;
    }
}
