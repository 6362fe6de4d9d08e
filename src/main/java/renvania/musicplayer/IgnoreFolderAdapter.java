/*
 * Supplies two-line folder rows, name above path, recycling each row through a DetailViewHolder
 * tag that also records the folder's path.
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

public class IgnoreFolderAdapter extends BaseAdapter {

	ArrayList<Folder> folders;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	
	public IgnoreFolderAdapter(Context c,ArrayList<Folder> folders){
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
        // Unlike the id lookups in the other adapters here, this returns the position itself, so
        // ids shift when the list changes; it returns -1 outside the range.
        if(position>=0 && position < folders.size()){
            return position;
        } 
        else {return -1;}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder viewHolder;
        // Only two text views are looked up for this layout, so the holder's duration view is
        // never assigned here.
        if(convertView == null){
		convertView=inflater.inflate(R.layout.chooseignorefolders_layout, null);
		viewHolder = new DetailViewHolder();
		viewHolder.titleView = (TextView) convertView.findViewById(R.id.txt1);
		viewHolder.artistView = (TextView) convertView.findViewById(R.id.txt2);
		convertView.setTag(viewHolder);
        }        
        else {
        	viewHolder = (DetailViewHolder) convertView.getTag();
        }         
        Folder cur = folders.get(position);
        
        // Failures here are swallowed; the row is returned either way.
        try {
        viewHolder.titleView.setText(cur.getName());
	    viewHolder.artistView.setText(cur.getPath());
	    // The holder's path lets code reading the row tag know which folder the row stands for.
	    viewHolder.path = cur.getPath();
	    viewHolder.titleView.setTypeface(this.typeface);
	    viewHolder.artistView.setTypeface(this.typeface);
        } catch(Exception e){}
	    	    
		return convertView;
	}


	
	
}
