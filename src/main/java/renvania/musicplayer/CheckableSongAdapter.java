/*
 * Binds songs to rows of songlayout11 that show title, artist, a checkbox and album art. The
 * checkbox state is read from the Context, which must implement MultiSelect. Each bind loads album
 * art on a new AlbumArtThread, which decodes the image off the UI thread and posts the result back
 * through a Handler. The SongViewHolder's albumId is rewritten on every bind, so a late result for
 * a recycled row can be dropped.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class CheckableSongAdapter extends BaseAdapter{

    ArrayList<Song> songs;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;
    Handler handler;

    public CheckableSongAdapter(Context c,ArrayList<Song> theSongs){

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

        // A new row inflates the layout and caches its views in a SongViewHolder in the tag; a
        // recycled row reuses that holder.
        if(arg1==null){

            arg1 = inflater.inflate(R.layout.songlayout11, null);
            songViewHolder = new SongViewHolder();
            songViewHolder.titleView = (TextView) arg1.findViewById(R.id.txt1);
            songViewHolder.artistView = (TextView) arg1.findViewById(R.id.txt2);
            songViewHolder.imageView= (ImageView)arg1.findViewById(R.id.img1);
            arg1.setTag(songViewHolder);
        }
        else{
            songViewHolder = (SongViewHolder)arg1.getTag();
        }

        Song currentSong=songs.get(arg0);

        try {

            songViewHolder.titleView.setText(currentSong.getTitle());

            songViewHolder.artistView.setText(currentSong.getArtist());

            songViewHolder.titleView.setTypeface(typeface);
            songViewHolder.artistView.setTypeface(typeface);
        }
        catch(Exception ex1){
        }


        try{

            // The checkbox is looked up on each bind rather than cached. If the Context is not a
            // MultiSelect, the cast fails and the box keeps its previous state.
            CheckBox box=(CheckBox)arg1.findViewById(R.id.checkbox);
            box.setChecked(((MultiSelect)context).isSelected(currentSong.getId()));
        }catch(Exception ex){
        }

        // This is set before the art thread starts, so the setter it posts compares against the
        // album this row now shows.
        songViewHolder.songId = currentSong.getId();
        songViewHolder.albumId=currentSong.getAlbumId();

        try{

            // A Handler built here binds to the calling thread's looper, which is the UI thread
            // for getView, so posted work runs where views may be touched.
            handler=new Handler();
            final AlbumArtThread thread = new AlbumArtThread(context,currentSong.getAlbumId(),songViewHolder.imageView) {
                @Override
                public void run() {

                    try{
                        // The art Uri is the base with the album id appended. Any failure to open
                        // or decode leaves bitmap null, and the setter then shows the albumart2
                        // drawable.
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
