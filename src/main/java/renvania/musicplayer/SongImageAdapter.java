/*
 * Supplies song rows with title, artist, an m:ss duration and the art of the song's album. getView
 * recycles rows through a SongViewHolder tag, records the song and album ids there, then starts an
 * AlbumArtThread that decodes the art. The thread posts an AlbumArtSetter through a Handler, and
 * the setter applies the bitmap or a placeholder only if the holder still shows the same album.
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

public class SongImageAdapter extends BaseAdapter {

	ArrayList<Song> songs;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	/**
	 * Replaced on every getView call; the art thread reads it when posting, so the setter goes to
	 * the latest Handler, made on the thread calling getView.
	 */
	Handler handler;
	
	public SongImageAdapter(Context c,ArrayList<Song> songs){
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
        if(convertView == null){
		convertView=inflater.inflate(R.layout.songlayout7, null);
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
        // Duration is treated as milliseconds: 125000 becomes 125 s, min 2 and sec 5, and the sec
        // < 10 branch pads it to "2:05".
        long duration = cur.getDuration()/1000;
        long min = duration/60;
        long sec = duration%60;
        String durationString = sec < 10 ? Long.toString(min) + ":" + "0" + Long.toString(sec) : Long.toString(min) + ":" + Long.toString(sec);
	    viewHolder.durationView.setText(durationString);
	    viewHolder.titleView.setTypeface(this.typeface);
	    viewHolder.artistView.setTypeface(this.typeface);
	    viewHolder.durationView.setTypeface(this.typeface);
	    } catch(Exception e){}
	    // These ids are set outside the try, so they update even when filling the text fails; the
	    // art check below depends on albumId.
	    viewHolder.songId = cur.getId();
	    

	    viewHolder.albumId = cur.getAlbumId();
	    
        try {
        handler = new Handler();
        new AlbumArtThread(context,cur.getAlbumId(),viewHolder.imageView) {
			
        	@Override
			public void run() {
				try {
				// Opens and decodes the album art URI; any failure, including an album with no
				// art, leaves bitmap null.
				uri = ContentUris.withAppendedId(albumArtBaseUri, this.albumId);
				stream = resolver.openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close(); } catch (Exception e) { bitmap = null; }
				handler.post(new AlbumArtSetter(bitmap,imageView,this.albumId) {
					
					@Override
					public void run() {
						// do nothing if the viewHolder has been reused for another view
						
                        try {
                        	// Comparing album ids drops a result when the row was recycled for a
                        	// different album; a recycled row showing another song from the same
                        	// album still accepts it.
                        	if(this.albumId == viewHolder.albumId){
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
			else {
				// Placeholder art for a failed or missing decode.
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
