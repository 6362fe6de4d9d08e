/*
 * Supplies text-only song rows with title, artist and an m:ss duration, reusing row views through
 * a DetailViewHolder tag that also records the song id.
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

public class SongListAdapter2 extends BaseAdapter {

	ArrayList<Song> songs;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	
	public SongListAdapter2(Context c,ArrayList<Song> songs){
		this.songs = songs;
		this.context = c;
		inflater = LayoutInflater.from(context);
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
	}
	
	@Override
	public int getCount() {
		return songs.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
        // Returns the song's id, or -1 for positions outside the list.
        if(position>=0 && position < songs.size()){
            return songs.get(position).getId();
        } 
        else {return -1;}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder viewHolder;
        // Views are looked up only when a row is first inflated; recycled rows read the cached
        // holder from the tag.
        if(convertView == null){
		convertView=inflater.inflate(R.layout.songlayout2, null);
		viewHolder = new DetailViewHolder();
		viewHolder.titleView = (TextView) convertView.findViewById(R.id.txt1);
		viewHolder.artistView = (TextView) convertView.findViewById(R.id.txt2);
		viewHolder.durationView = (TextView) convertView.findViewById(R.id.txt4);        
		convertView.setTag(viewHolder);
        } 
        
        else {
        	viewHolder = (DetailViewHolder) convertView.getTag();
        }      
        
        Song cur = songs.get(position);
        // An exception anywhere here is swallowed, and the rest of the block is skipped.
        try {
        viewHolder.titleView.setText(cur.getTitle());
	    viewHolder.artistView.setText(cur.getArtist());
        // Duration is divided by 1000 as milliseconds: 59000 gives "0:59", and 305000 gives "5:05"
        // after zero-padding seconds under 10.
        long duration = cur.getDuration()/1000;
        long min = duration/60;
        long sec = duration%60;
        String durationString = sec < 10 ? Long.toString(min) + ":" + "0" + Long.toString(sec) : Long.toString(min) + ":" + Long.toString(sec);
	    viewHolder.durationView.setText(durationString);
	    viewHolder.titleView.setTypeface(this.typeface);
	    viewHolder.artistView.setTypeface(this.typeface);
	    viewHolder.durationView.setTypeface(this.typeface);
        } catch(Exception e){}
	    // Set outside the try, so the holder id tracks this song even if the text fails to fill.
	    viewHolder.id = cur.getId();

	    
		return convertView;
	}

	
	
}
