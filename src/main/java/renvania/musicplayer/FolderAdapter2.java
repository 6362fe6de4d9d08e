/*
 * Supplies folder rows showing the folder name, its path and a song count with a singular or
 * plural label. Rows are recycled through a DetailViewHolder tag, which also receives the folder
 * path.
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

public class FolderAdapter2 extends BaseAdapter {

	ArrayList<Folder> folders;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	
	
	public FolderAdapter2(Context c,ArrayList<Folder> folders){
		this.folders = folders;
		this.context = c;
		inflater = LayoutInflater.from(context);
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
	}
	
	@Override
	public int getCount() {
		return folders.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
        // Returns the folder's id, or -1 for an out-of-range position.
        if(position>=0 && position < folders.size()){
            return folders.get(position).getId();
        } 
        else {return -1;}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder viewHolder;
        // Only fresh rows inflate the layout and look up views; recycled rows reuse the holder
        // stored in the tag.
        if(convertView == null){
		convertView=inflater.inflate(R.layout.folderlayout, null);
		viewHolder = new DetailViewHolder();
		viewHolder.titleView = (TextView) convertView.findViewById(R.id.txt1);
		viewHolder.artistView = (TextView) convertView.findViewById(R.id.txt2);
		viewHolder.durationView = (TextView) convertView.findViewById(R.id.txt4);    
		convertView.setTag(viewHolder);
        } 
        
        else {
        	viewHolder = (DetailViewHolder) convertView.getTag();
        }         
        Folder cur = folders.get(position);
        
        // Exceptions in this block are swallowed, and the row is returned regardless.
        try {
        viewHolder.titleView.setText(cur.getName());
	    viewHolder.artistView.setText(cur.getPath());
	    String songCount;
        // Exactly 1 takes R.string.song; 0 or more than 1 take R.string.songs, e.g. "4 " plus the
        // plural label.
        if(cur.getSongCount() == 1){
        	songCount = Integer.toString(cur.getSongCount()) + " " + context.getResources().getString(R.string.song);
        }
        else {
            songCount = Integer.toString(cur.getSongCount()) + " " + context.getResources().getString(R.string.songs);
        }
        viewHolder.durationView.setText(songCount);
	    // Stores the path in the holder so the row's tag carries the folder it shows.
	    viewHolder.path = cur.getPath();
	    viewHolder.titleView.setTypeface(this.typeface);
	    viewHolder.artistView.setTypeface(this.typeface);
	    viewHolder.durationView.setTypeface(this.typeface);
        } catch(Exception e){}
	    	    
		return convertView;
	}


	
	
}
