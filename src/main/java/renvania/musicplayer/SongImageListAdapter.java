/*
 * Supplies song rows on the songlayout4 row layout with title, artist, duration and album art.
 * getView caches views in a SongViewHolder tag, stores the song and album ids in it, then starts
 * an AlbumArtThread. Once decoding finishes, an AlbumArtSetter is posted through a Handler and
 * shows the art or a placeholder only if the holder's album id still matches.
 */
package renvania.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class SongImageListAdapter extends BaseAdapter {

	ArrayList<Song> songs;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	/**
	 * Each getView replaces this Handler; the posted setter goes to whichever one is current when
	 * the art thread finishes.
	 */
	Handler handler;
	
	public SongImageListAdapter(Context c,ArrayList<Song> songs){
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
        if(position>=0 && position < songs.size()){
            return songs.get(position).getId();
        } 
        else {return -1;}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SongViewHolder viewHolder;
        // Fresh rows inflate the layout and cache four views; recycled rows fetch the holder from
        // the tag.
        if(convertView == null){
		convertView=inflater.inflate(R.layout.songlayout4, null);
		viewHolder = new SongViewHolder();
		viewHolder.titleView = (TextView) convertView.findViewById(R.id.txt1);
		viewHolder.artistView = (TextView) convertView.findViewById(R.id.txt2);
		viewHolder.durationView = (TextView) convertView.findViewById(R.id.txt4);
		viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img1);
		convertView.setTag(viewHolder);
        } 
        
        else {
        	viewHolder = (SongViewHolder) convertView.getTag();
        }         
        Song cur = songs.get(position);
        try {
            viewHolder.titleView.setText(cur.getTitle());
    	    viewHolder.artistView.setText(cur.getArtist());
	    
        // Converts milliseconds to m:ss: 61000 gives 61 s, min 1, sec 1, padded to "1:01"; 600000
        // gives "10:00".
        long duration = cur.getDuration()/1000;
        long min = duration/60;
        long sec = duration%60;
        String durationString = sec < 10 ? Long.toString(min) + ":" + "0" + Long.toString(sec) : Long.toString(min) + ":" + Long.toString(sec);
	    viewHolder.durationView.setText(durationString);

        
        
	    viewHolder.titleView.setTypeface(this.typeface);
	    viewHolder.artistView.setTypeface(this.typeface);
	    viewHolder.durationView.setTypeface(this.typeface);
	    } catch(Exception e){}
	    
	    
	    viewHolder.songId = cur.getId();
	    
	    // albumId must be written before the art thread starts, since the setter compares its own
	    // album id with this field.
	    viewHolder.albumId = cur.getAlbumId();
	    
        try {
        handler = new Handler();
        new AlbumArtThread(context,cur.getAlbumId(),viewHolder.imageView) {
			
        	@Override
			public void run() {
				try {
				// Unqualified albumId resolves to the thread's inherited field, set from the
				// song's album id when the thread was built.
				uri = ContentUris.withAppendedId(albumArtBaseUri, albumId);
				stream = resolver.openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close(); } catch (Exception e) { bitmap = null; }
				handler.post(new AlbumArtSetter(bitmap,imageView,albumId) {
					
					@Override
					public void run() {
						// do nothing if the viewHolder has been reused for another view
						
                        try {
                        	// Here albumId is the setter's own copy; a mismatch with the holder
                        	// means the row now shows another album, and the result is ignored.
                        	if(albumId == viewHolder.albumId){
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
			else {
				// A null bitmap falls back to the bundled placeholder art.
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.albumart2));
            }
                        	}
                        } catch(Exception e){}
                        
                        }
                        
				});
			}
        }.start();
        
        } catch (Exception e){}
	    
		return convertView;
	}

	
	
}
