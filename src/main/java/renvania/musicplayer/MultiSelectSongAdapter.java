/*
 * Supplies song rows with title, artist and a checkbox whose state comes from the hosting
 * MultiSelectAlbumSongs activity's selection. Rows are recycled through a DetailViewHolder tag.
 * Each getView sets the checkbox fresh, so a recycled row does not keep the previous song's check.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class MultiSelectSongAdapter extends BaseAdapter {

	ArrayList<Song> songs;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	
	public MultiSelectSongAdapter(Context c,ArrayList<Song> songs){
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
        // Returns the song's id, or -1 outside the list.
        if(position>=0 && position < songs.size()){
            return songs.get(position).getId();
        } 
        else {return -1;}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder viewHolder;
        if(convertView == null){
		convertView=inflater.inflate(R.layout.songlayout12, null);
		viewHolder = new DetailViewHolder();
		viewHolder.titleView = (TextView) convertView.findViewById(R.id.txt1);
		viewHolder.artistView = (TextView) convertView.findViewById(R.id.txt2);
		// The duration view is looked up but never filled in this adapter.
		viewHolder.durationView = (TextView) convertView.findViewById(R.id.txt4);
		convertView.setTag(viewHolder);
        } 
        
        else {
        	viewHolder = (DetailViewHolder) convertView.getTag();
        }         
        Song cur = songs.get(position);
        try {
        viewHolder.titleView.setText(cur.getTitle());
	    viewHolder.artistView.setText(cur.getArtist());
	    viewHolder.titleView.setTypeface(this.typeface);
	    viewHolder.artistView.setTypeface(this.typeface);
        } catch(Exception e){}
        try {
	    // The checkbox is found on each call rather than cached in the holder. The context must be
	    // a MultiSelectAlbumSongs; otherwise the cast throws and the checkbox keeps its old state.
	    CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkbox);
	    MultiSelectAlbumSongs activity = (MultiSelectAlbumSongs)context;
	    cb.setChecked(activity.isSelected(cur.getId()));
        } catch(Exception e){}
	    // Set outside the try blocks, so the holder id is updated even if filling the text fails.
	    viewHolder.id = cur.getId();

		return convertView;
	}

	
	
}
