/*
 * Supplies the rows of a song list, each showing a song's title, artist and m:ss duration in a
 * bundled font, plus album art loaded on a background thread. getView reuses inflated rows through
 * a SongViewHolder stored as the view's tag. Each art load posts its result back through a
 * Handler, and the image is applied only if the holder still carries the same album id, so a
 * recycled row does not show art meant for an earlier song.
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

public class SongAdapter2 extends BaseAdapter{
    ArrayList<Song> songs1;
    LayoutInflater inflater;
    Context context;
    Handler handler;
	Typeface typeface;

    public SongAdapter2(Context c,ArrayList<Song> songs){
        songs1 = songs;
        context=c;
		inflater =  LayoutInflater.from(context);
		typeface = Typeface.createFromAsset(context.getAssets(),"fonts/ubuntu.ttf"); 
	}
	
	@Override
	public int getCount() {
		return songs1.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions yield -1 instead of throwing.
		return position>=0 && position<songs1.size() ? songs1.get(position).getId() : -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
			final SongViewHolder viewHolder;
		
			// A null view means there is no recycled row, so the layout is inflated and its child
			// views are looked up once and cached in the tag.
			if (view == null)
			{
					view = inflater.inflate(R.layout.songlayout6, null);
					viewHolder = new SongViewHolder();
					viewHolder.titleView = (TextView) view.findViewById(R.id.txt1);
					viewHolder.artistView = (TextView) view.findViewById(R.id.txt2);
					viewHolder.durationView = (TextView) view.findViewById(R.id.txt4);
					viewHolder.imageView = (ImageView) view.findViewById(R.id.img1);
					view.setTag(viewHolder);
			} 
			else
			{
					viewHolder = (SongViewHolder) view.getTag();
			}
		
		
			Song currsong = songs1.get(position);
			
		
			try {
				viewHolder.titleView.setText(currsong.getTitle());
				viewHolder.artistView.setText(currsong.getArtist());
				// The duration is divided by 1000, so it arrives in milliseconds: 185000 becomes
				// 185 s, which is 3 min 5 s, shown as "3:05".
				long duration = currsong.getDuration()/1000;
				long min = duration/60;
				long sec  = duration %60;	

				String time = "";
				
				// Seconds below 10 get a leading zero so 3:5 reads as 3:05.
				if(sec < 10){
					time = Long.toString(min)+":0"+Long.toString(sec);
				}
				else {
					time = Long.toString(min)+":"+Long.toString(sec);
				}
				 
				viewHolder.durationView.setText(time);
								
				viewHolder.titleView.setTypeface(typeface);
				viewHolder.artistView.setTypeface(typeface);
				viewHolder.durationView.setTypeface(typeface);
			} catch (Exception ex) {
			}
			
			viewHolder.songId = currsong.getId();
			// This album id is what the posted setter compares against, since the holder may be
			// rebound to another song before the load finishes.
			viewHolder.albumId = currsong.getAlbumId();	
			
			try {
				handler = new Handler();
				// Load the album art off the UI thread, then post it back only if the row still shows the same album
				AlbumArtThread picthread = new AlbumArtThread(context,currsong.getAlbumId(),viewHolder.imageView) {
						@Override
						public void run() {
							try {
								// Any failure while opening or decoding leaves the bitmap null, so
								// the row falls back to the placeholder drawable.
								uri = ContentUris.withAppendedId(albumArtBaseUri, albumId);
								stream = resolver.openInputStream(uri);							
								bitmap = BitmapFactory.decodeStream(stream,null,options);
								stream.close();
							} catch (Exception ex) {
								bitmap = null;
							}
							
							handler.post(new AlbumArtSetter(bitmap, imageView, albumId) {
									@Override
									public void run() {
										try {
											// Art is applied only if the row still shows the album
											// this load was started for.
											if (albumId == viewHolder.albumId) {
												if (bitmap != null) 
												{
														imageView.setImageBitmap(bitmap);
												}
												else 
												{
													imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.albumart2));
												}
												
											}
										} catch (Exception ex) {
										}
									}
							});
						}
				};
				picthread.start();
			} catch (Exception ex) {
			}
			
			return view;
	}

}
