/*
 * Supplies artist rows built from Album2 entries: a name, a song count and an album count. Each
 * count is joined with a singular or plural label from resources. getView recycles rows through a
 * SongViewHolder tag and stores the artist name and id in that holder.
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

public class ArtistAdapter extends BaseAdapter {

	ArrayList<Album2> artists;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	
	public ArtistAdapter(Context c,ArrayList<Album2> artists){
		this.artists = artists;
		this.context = c;
		inflater = LayoutInflater.from(context);
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
	}
	
	@Override
	public int getCount() {
		return artists.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
        // Returns the artist entry's id, or -1 when the position is out of range.
        if(position>=0 && position < artists.size()){
            return artists.get(position).getId();
        } 
        else {return -1;}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SongViewHolder viewHolder;
        // New rows inflate the layout and cache their three text views in a holder; recycled rows
        // just read the holder back from the tag.
        if(convertView == null){
		convertView=inflater.inflate(R.layout.artistlayout, null);
		viewHolder = new SongViewHolder();
		viewHolder.titleView = (TextView) convertView.findViewById(R.id.txt1);
		viewHolder.artistView = (TextView) convertView.findViewById(R.id.txt2);
		viewHolder.durationView = (TextView) convertView.findViewById(R.id.txt4);
		convertView.setTag(viewHolder);
        } 
        
        else {
        	viewHolder = (SongViewHolder) convertView.getTag();
        }      
        
        Album2 cur = artists.get(position);
        
        // An exception at any step skips the rest of this block, but the row is still returned.
        try {
        viewHolder.titleView.setText(cur.getName());
        // The holder's field names are reused here: extra carries the artist name and songId
        // carries the artist id.
        viewHolder.extra = cur.getName();
        viewHolder.songId = cur.getId();
        String songCount;
        // Only a count of exactly 1 takes the singular label: 1 gives "1 " plus R.string.song,
        // while 0 or 3 use R.string.songs.
        if(cur.getSongCount() == 1){
        	songCount = Integer.toString(cur.getSongCount()) + " " + context.getResources().getString(R.string.song);
        }
        else {
            songCount = Integer.toString(cur.getSongCount()) + " " + context.getResources().getString(R.string.songs);
        }
        viewHolder.durationView.setText(songCount);
        String albumCount;
        // The same rule applies to the distinct count, which picks R.string.album only when it
        // equals 1.
        if(cur.getDistinctCount() == 1){
        	albumCount = Integer.toString(cur.getDistinctCount()) + " " + context.getResources().getString(R.string.album);
        }
        else {
            albumCount = Integer.toString(cur.getDistinctCount()) + " " + context.getResources().getString(R.string.albums);
        }
	    viewHolder.artistView.setText(albumCount);
	    viewHolder.titleView.setTypeface(this.typeface);
	    viewHolder.artistView.setTypeface(this.typeface);
	    viewHolder.durationView.setTypeface(this.typeface);
        } catch(Exception e){}
	    	    
		return convertView;
	}


	
	
}
