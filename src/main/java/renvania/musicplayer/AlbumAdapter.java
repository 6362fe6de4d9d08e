/*
 * Supplies album rows to an adapter view: each row shows the album name in the bundled font and
 * album art loaded asynchronously. getView reuses rows through an ImageViewHolder tag and stores
 * the album id in it. It then starts an AlbumArtThread whose decoded bitmap is posted back through
 * a Handler and applied only while the holder still holds that id.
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

public class AlbumAdapter extends BaseAdapter {

	ArrayList<Album> albums;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	/**
	 * Reassigned on every getView call; the art thread reads this field when it posts, so it uses
	 * whichever Handler is current then.
	 */
	Handler handler; 
	
	public AlbumAdapter(Context c,ArrayList<Album> albums){
		this.albums = albums;
		this.context = c;
		inflater = LayoutInflater.from(context);
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
	}
	
	@Override
	public int getCount() {
		return this.albums.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
        // Returns the album's own id rather than the position, or -1 for a position outside the
        // list.
        if(position>=0 && position < albums.size()){
            return albums.get(position).getId();
        } 
        else {return -1;}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageViewHolder viewHolder;
        if(convertView == null){
		convertView=inflater.inflate(R.layout.albumlayout, null);
		viewHolder = new ImageViewHolder();
		viewHolder.titleView = (TextView) convertView.findViewById(R.id.txt1);
		viewHolder.iconView = (ImageView) convertView.findViewById(R.id.img1);
		convertView.setTag(viewHolder);
        } 
        
        else {
        	viewHolder = (ImageViewHolder) convertView.getTag();
        }      
        
        Album cur = albums.get(position);
        
        try {
        viewHolder.titleView.setText(cur.getName());
        // Marks which album the row now shows; the art setter checks it to ignore results meant
        // for a recycled row.
        viewHolder.id = cur.getId();
        viewHolder.titleView.setTypeface(this.typeface);	
        } catch (Exception e) {}
        //set album art
        
        try {
        // Built on the thread running getView, so the posted setter runs back on that thread and
        // may touch views.
        handler = new Handler();
        new AlbumArtThread(context,cur.getId(),viewHolder.iconView) {
			
        	@Override
			public void run() {
				try {
				// Any failure opening or decoding the art, such as an album without art, leaves
				// bitmap null.
				uri = ContentUris.withAppendedId(albumArtBaseUri, this.albumId);
				stream = resolver.openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(stream,null,options);
				stream.close(); } catch (Exception e) { bitmap = null; }
				handler.post(new AlbumArtSetter(bitmap,imageView,this.albumId) {
					
					@Override
					public void run() {
						// do nothing if the viewHolder has been reused for another view
						
                        try {
                        	// If the row was recycled for album 7 while album 3 loaded, the holder
                        	// id 7 differs from 3, so the result is dropped.
                        	if(this.albumId == viewHolder.id){
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
			else {
				// A null bitmap shows the bundled placeholder art instead.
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
