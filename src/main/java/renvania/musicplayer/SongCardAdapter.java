/*
 * Binds songs to rows of songlayout that show title, artist, an m:ss duration and album art, with
 * all text in the asset font ubuntu.ttf. Each bind starts its own AlbumArtThread, which decodes
 * the art off the UI thread and posts an AlbumArtSetter back through a Handler. The SongViewHolder
 * stored in the row's tag is shared between binds. Its albumId is rewritten on every bind, so a
 * late result for a recycled row can be dropped.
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

public class SongCardAdapter extends BaseAdapter{

    ArrayList<Song> songs;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;
    Handler handler;
    public SongCardAdapter(Context c,ArrayList<Song> theSongs){

        songs=theSongs;
        context=c;
        inflater=LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }
    @Override
    public int getCount() {

        return songs.size();
    }

    @Override
    public Object getItem(int arg0) {

        return null;
    }

    @Override
    public long getItemId(int arg0) {

        // Positions outside the list yield -1 instead of throwing.
        if(arg0>=0 && arg0<songs.size()) {
            return songs.get(arg0).getId();
        }
        else{
            return -1;
        }
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        SongViewHolder songViewHolder;

        // A new row inflates the layout and caches its four views; a recycled row reuses the
        // holder from its tag.
        if(arg1==null){

            arg1 = inflater.inflate(R.layout.songlayout, null);
            songViewHolder = new SongViewHolder();
            songViewHolder.titleView = (TextView) arg1.findViewById(R.id.txt1);
            songViewHolder.artistView = (TextView) arg1.findViewById(R.id.txt2);
            songViewHolder.durationView = (TextView) arg1.findViewById(R.id.txt4);
            songViewHolder.imageView= (ImageView)arg1.findViewById(R.id.img1);
            arg1.setTag(songViewHolder);
        }
        else{
            songViewHolder = (SongViewHolder)arg1.getTag();
        }

        Song currentSong=songs.get(arg0);

        // A failure anywhere in this block is swallowed and leaves the remaining text views unset
        // for this bind.
        try {

            songViewHolder.titleView.setText(currentSong.getTitle());

            songViewHolder.artistView.setText(currentSong.getArtist());

            // Duration is in milliseconds and is truncated to whole seconds. For example, 125400
            // ms gives 125 s, which is 2 minutes and 5 seconds.
            long totalSeconds= currentSong.getDuration()/1000;
            long minutes= totalSeconds/60;
            long seconds= totalSeconds%60;

            String duration="";

            // Seconds under 10 get a leading zero, so the example shows 2:05 rather than 2:5.
            // Minutes are neither padded nor capped, so 3725 s shows 62:05.
            if(seconds<10) {
                duration=Long.toString(minutes) + ":0" + Long.toString(seconds);
            }
            else{
                duration=Long.toString(minutes)+":"+Long.toString(seconds);
            }

            songViewHolder.durationView.setText(duration);

            songViewHolder.titleView.setTypeface(typeface);
            songViewHolder.artistView.setTypeface(typeface);
            songViewHolder.durationView.setTypeface(typeface);
        }
        catch(Exception ex1){
        }

        songViewHolder.songId = currentSong.getId();
        // This is set before the art thread starts, so the setter it posts compares against the
        // album this row now shows.
        songViewHolder.albumId=currentSong.getAlbumId();

        try{

            // A Handler built here binds to the calling thread's looper, which is the UI thread
            // for getView, so the posted setter runs where views may be touched.
            handler=new Handler();
            final AlbumArtThread thread = new AlbumArtThread(context,currentSong.getAlbumId(),songViewHolder.imageView) {
                @Override
                public void run() {

                    try{
                        // The base Uri with the album id appended names this album's art. A failed
                        // open or decode leaves bitmap null, and the setter then shows albumart2.
                        uri= ContentUris.withAppendedId(albumArtBaseUri,albumId);
                        stream = resolver.openInputStream(uri);
                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                        stream.close();
                    }catch(Exception ex){
                        bitmap=null;
                    }

                    final AlbumArtSetter runnable = new AlbumArtSetter(bitmap,imageView,albumId) {
                                @Override
                                public void run() {
                                    try{
                                        // the row may have been recycled for another album meanwhile
                                        if(albumId==songViewHolder.albumId) {
                                            if (bitmap != null) {
                                                imageView.setImageBitmap(bitmap);
                                            }else{
                                                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.albumart2));
                                            }
                                        }
                                    }catch(Exception ex){
                                    }
                                }
                            };

                    handler.post(runnable);
                }
            };

            thread.start();
        }
        catch (Exception ex){
        }
        return arg1;
    }
}
