/*
 * Drives the now-playing screen by talking to MainService through a local binder. The service is
 * started and bound in onStart and unbound in onStop. Every 100 ms a Timer posts a runnable to the
 * UI thread. That runnable polls the service and brings the play, queue, title, album art, seek,
 * repeat, shuffle and equaliser views up to date. When the track changes, its art is loaded, shown
 * framed, and later blurred on a worker thread. The blur is used as the art view's background and
 * written to a PNG, which onResume reloads. Button, swipe and seek-bar handlers call the service
 * only once the binding is up.
 */
package renvania.musicplayer;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

public class PlayerActivity extends AppCompatActivity
{
    Intent serviceIntent;
    /**
     * Stays null until onServiceConnected assigns it. Most uses are guarded by serviceBound, and
     * the rest run inside try blocks that swallow the NullPointerException.
     */
    MainService service;
    /**
     * Gates every call into the service. It becomes true only after the first seek display in
     * onServiceConnected. It becomes false on disconnect or in onStop, so refresh ticks do nothing
     * while the activity is stopped.
     */
    boolean serviceBound=false;
    SharedPreferences themePrefs;
    SharedPreferences.Editor settingsEditor;
    SharedPreferences settingsPrefs;
    /**
     * Fires refreshTask on its own background thread. For that reason the task only posts work to
     * uiHandler and never touches views itself.
     */
    Timer refreshTimer;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run where views may be
     * changed.
     */
    Handler uiHandler;
    TimerTask refreshTask;
    Typeface typeface;
    /**
     * Created inside startBlur on whichever thread calls it. The call comes from a uiHandler
     * runnable, so the blur result is posted back to the main thread.
     */
    Handler blurHandler;
    TextView artistNameView;
    TextView songNameView;
    ImageView albumArtView;
    ImageView sleepTimerIcon;
    TextView playingQueueView;
    SeekBar seekBar;
    TextView elapsedTimeView;
    TextView totalTimeView;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    ImageView repeatButton;
    ImageView shuffleButton;
    ImageView eqButton;
    Intent intent;
    ImageView dotsButton;
    LinearLayout transparentLayer;
    ImageView albumButton;
    ImageView artistButton;
    ImageView folderButton;
    ImageView favButton;
    Thread blurThread;
    /**
     * Holds the last decoded, unframed art of the current track, or null when there is none.
     * startBlur takes its input from here, while the image view shows the framed copy.
     */
    Bitmap albumArtBitmap;
    ImageView addToPlayButton;
    LinearLayout rootLayout;
    LinearLayout bottomLayout;
    /**
     * Local mirror of the service's play state. The play/pause button flips it immediately, and
     * each refresh tick overwrites it with service.isPlaying().
     */
    boolean isPlaying=false;
    /**
     * Cycles 0, 1, 2, with one repeat icon per value. The value is pushed to the service on a
     * click and pulled back from it on each tick.
     */
    int repeatMode=0;
    boolean shuffleOn=false;
    boolean eqOn=false;
    boolean isLocalTrack=false;
    Uri currentUri;
    /**
     * Compared with service.getCurrentSongId() on each tick. Together with the URI, a mismatch
     * triggers reloading the title, art and controls.
     */
    long currentSongId=-1;
    /**
     * Both start empty and are compared with the service's queue name and album text; a mismatch
     * rebuilds the "playing queue" label.
     */
    String currentQueueName="";
    String currentQueueSubtitle="";
    int userType=0;
    int appStartCount=0;
    int themeIndex=0;
    /**
     * False means the current art still has to be blurred. It is reset when the track changes and
     * set again once startBlur is launched, so each track is blurred once.
     */
    boolean blurDone=false;
    /**
     * Counts refresh ticks 0, 1, 2 and wraps. The blur is started only on a tick where this
     * reaches 2.
     */
    int tickCount=0;
    /**
     * Read from the "mysettings" preferences in onCreate; when true, the window keeps the screen
     * on.
     */
    boolean keepScreenOn=false;
    /**
     * The x positions of the finger at ACTION_DOWN and ACTION_UP on the album art; their
     * difference decides a swipe.
     */
    float touchDownX=0;
    float touchUpX=0;
    /**
     * Called on the main thread once bindService succeeds. Besides storing the service, it fills
     * in the seek bar and both time labels right away, instead of waiting for a tick where the
     * track is playing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            try
            {
                // The cast works only when the binder comes from MainService in this process. On
                // failure, service keeps its earlier value, and the display step below fails into
                // its catch.
                MainService.LocalBinder serviceBinder = (MainService.LocalBinder) binder;
                service = serviceBinder.getService();
            }
            catch(Exception e){}

            try
            {
                // Divides milliseconds by 1000 to get whole seconds for the elapsed and total
                // labels.
                long seconds=service.getSeekPosition()/1000;
                long totalSeconds=service.getDuration()/1000;
                // A zero duration would divide by zero below, so the bar is put at the start
                // instead.
                if(service.getDuration()==0)
                {
                    seekBar.setProgress(0);
                }
                else
                {

                    // Maps the position onto the 0–1000 scale that the refresh tick and the seek
                    // listener also use. Example: 45,000 of 180,000 gives 45,000,000 / 180,000 =
                    // 250. The product is computed in long before the cast, so it does not
                    // overflow int.
                    int seekprogress=(int) (service.getSeekPosition()*1000/service.getDuration());
                    // Clamps to 0–1000 in case the reported position is negative or past the
                    // duration.
                    if(seekprogress<0)
                    {
                        seekprogress=0;
                    }
                    if(seekprogress>1000)
                    {
                        seekprogress=1000;

                    }
                    seekBar.setProgress(seekprogress);
                }
                // Despite the names, these hold the elapsed minutes and seconds here. Example: 125
                // seconds gives 2 and 5.
                long total_mins=seconds/60;
                long total_secs=seconds%60;
                String mins_secs;
                // Pads single-digit seconds, so 2 and 5 become "2:05" rather than "2:5".
                if (total_secs<10)
                {
                    mins_secs=Long.toString(total_mins)+":0"+Long.toString(total_secs);
                }
                else
                {
                    mins_secs=Long.toString(total_mins)+":"+Long.toString(total_secs);
                }

                elapsedTimeView.setText(mins_secs);

                // The same m:ss formatting, reused for the track length.
                total_mins=totalSeconds/60;
                total_secs=totalSeconds%60;
                if (total_secs<10)
                {
                    mins_secs=Long.toString(total_mins)+":0"+Long.toString(total_secs);
                }
                else
                {
                    mins_secs=Long.toString(total_mins)+":"+Long.toString(total_secs);
                }

                totalTimeView.setText(mins_secs);
            }catch(Exception e){}

            // Set last, so refresh ticks stay idle until the initial display above has run.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called only when the connection is lost. An ordinary unbindService does not call it,
            // so onStop clears the flag itself.
            serviceBound = false;
        }
    };

    /**
     * Indexed by themeIndex. applyTheme keeps the index inside 0–2 and falls back to the first
     * entry otherwise.
     */
    int[] themeBackgrounds={R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3};
    int[] themeHighlights={R.drawable.z_h_1,R.drawable.z_h_2,R.drawable.z_h_3};

    /**
     * Returns the art drawn over the image_bk drawable, with a margin of one twenty-second of its
     * size on each side. Example: 440×440 art gives addx = addy = 20 and a 480×480 frame, with the
     * art drawn at (20, 20). On any failure, such as a missing resource, the art is returned
     * unframed.
     */
    public Bitmap frameAlbumArt(Bitmap albumart)
    {
        try
        {
            int addx=albumart.getWidth()/22;
            int addy=albumart.getHeight()/22;
            Bitmap newbitmap=BitmapFactory.decodeResource(getResources(),R.drawable.image_bk);
            // Scaled without filtering. The result has to be mutable for the Canvas below; that
            // holds when the size changes, because a new bitmap is then created.
            newbitmap=Bitmap.createScaledBitmap(newbitmap,albumart.getWidth()+(2*addx),albumart.getHeight()+(2*addy),false);

            Canvas canvas = new Canvas(newbitmap);
            canvas.drawBitmap(albumart, addx,addy, null);
            return newbitmap;
        }catch(Exception e){}

        return albumart;
    }

    /**
     * Joins two labels with a spaced bullet, cutting each one longer than 20 characters to 20 plus
     * an ellipsis. A null label counts as empty.
     */
    public String combineLabels(String string1,String string2)
    {
        String part1;
        String part2;
        if(string1==null) string1="";
        if(string2==null) string2="";
        if(string1.length()>20)
        {
            part1=string1.substring(0,20)+"…";
        }
        else
        {
            part1=string1;
        }

        if(string2.length()>20)
        {
            part2=string2.substring(0,20)+"…";
        }
        else
        {
            part2=string2;
        }

        // Two spaces on each side of the bullet. Example: "Artist" with an empty second label
        // gives "Artist  •  ", with the trailing spaces kept.
        return part1+"  "+"\u2022"+"  "+part2;
    }

    /**
     * Opens a text prompt for a new playlist that will hold just songid.
     */
    public void showCreatePlaylistDialog(long songid)
    {
        try
        {
            // Single-element list, because createPlaylistWithSongs takes a list of ids.
            final ArrayList<Long> list=new ArrayList<>();
            list.add(songid);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setTitle(getResources().getString(R.string.create_playlist));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    final String newplaylistname=input.getText().toString();
                    // Does nothing when the binding is down or the name is empty. The name is not
                    // trimmed, so a name of only spaces is still used.
                    if(serviceBound&&!newplaylistname.equals(""))
                    {
                        service.createPlaylistWithSongs(list,newplaylistname);
                    }
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        }catch (Exception e){}
    }

    /**
     * Shows a popup from popupmenu7 at view, then adds one "Add to <title>" item per playlist the
     * service reports. Items are added only while bound, and a failure while listing leaves just
     * the inflated items.
     */
    public void showSongMenu(final long songid,View view)
    {
        try
        {
            PopupMenu popup=new PopupMenu(this,view);
            MenuInflater inflater=getMenuInflater();
            inflater.inflate(R.menu.popupmenu7,popup.getMenu());
            try
            {
                if(serviceBound)
                {
                    for(int i=0;i<service.getPlaylists().size();i++)
                    {
                        // Group 1, item id i and order i + 1. The item id is the playlist's
                        // position, which the click handler passes back to addToPlaylist(long,
                        // int).
                        popup.getMenu().add(1,i,i+1,getResources().getString(R.string.add_to)+" "+service.getPlaylists().get(i).getTitle());
                    }
                }
            }catch(Exception e){}
            popup.show();
            // The listener is attached after show(). This still works, because clicks arrive only
            // on later main-thread events.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        // Any item other than makeplaylist is assumed to be one of the added
                        // playlist items, so its id is used as the playlist index.
                        if(item.getItemId()==R.id.makeplaylist)
                        {
                            showCreatePlaylistDialog(songid);
                        }
                        else
                        {
                            addToPlaylist(songid,item.getItemId());
                        }
                    }
                    catch(Exception e){}
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        }catch(Exception e){}
    }

    /**
     * Shrinks image by scale, then runs a stack blur with the given radius on a new thread. The
     * refresh tick calls it with 16 and 16. Example: 512×512 art is reduced to 32×32 before
     * blurring, which keeps the pixel loops small. The result, or the default background when the
     * input is null or scaling fails, is posted back through blurHandler.
     */
    public void startBlur(final Bitmap image, final float scale, final int radius)
    {
        blurHandler = new Handler();
        blurThread = new Thread()
        {

            @Override
            public void run()
            {
                final Bitmap finalBitmap;
                if(image!=null)
                {
                    Bitmap retBitmap=null;
                    try
                    {
                        // Math.round on the division. Example: 500 / 16 = 31.25, which rounds to
                        // 31 pixels.
                        int width = Math.round(image.getWidth() / scale);
                        int height = Math.round(image.getHeight() / scale);
                        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
                        // stack blur on a mutable copy of the scaled bitmap
                        try
                        {
                            Bitmap bitmap=inputBitmap;
                            // The copy is made mutable so that setPixels can write the blurred
                            // pixels back into it.
                            retBitmap = bitmap.copy(bitmap.getConfig(), true);

                            int w = retBitmap.getWidth();
                            int h = retBitmap.getHeight();
                            // Packed ARGB pixels in row order. The horizontal pass reads them, and
                            // the vertical pass overwrites them with the result.
                            int[] pix = new int[w * h];
                            retBitmap.getPixels(pix, 0, w, 0, 0, w, h);
                            int wm = w - 1;
                            int hm = h - 1;
                            int wh = w * h;
                            // Window width: radius pixels each side plus the centre, 33 for radius
                            // 16.
                            int div = radius + radius + 1;
                            int r[] = new int[wh];
                            int g[] = new int[wh];
                            int b[] = new int[wh];
                            int a[] = new int[wh];
                            int rsum, gsum, bsum, asum, x, y, i, p, yp, yi, yw;
                            int vmin[] = new int[Math.max(w, h)];
                            // Becomes (radius + 1)², the total of the triangular weights
                            // 1..radius+1..1. That is 289 for radius 16.
                            int divsum = (div + 1) >> 1;
                            divsum *= divsum;
                            // Lookup table that turns a weighted channel sum into an average,
                            // dv[i] = i / divsum. The largest possible sum is 255 × divsum, which
                            // is below 256 × divsum, so every index fits.
                            int dv[] = new int[256 * divsum];
                            for (i = 0; i < 256 * divsum; i++)
                            {
                                dv[i] = (i / divsum);
                            }

                            // Ring buffer of the div pixels currently in the window, one RGBA row
                            // each. stackpointer marks the centre.
                            int[][] stack = new int[div][4];
                            int radiusPlus = radius + 1;
                            int routsum, goutsum, boutsum, aoutsum, rinsum, ginsum, binsum, ainsum;

                            yi = 0;
                            yw = 0;

                            // Horizontal pass: blurs each row into the r, g, b, a arrays, without
                            // touching pix.
                            for (y = 0; y < h; y++)
                            {
                                int[] s;
                                // All running sums restart at zero for each row.
                                routsum = goutsum = boutsum = aoutsum = rinsum = ginsum = binsum = ainsum = rsum = gsum = bsum = asum = 0;
                                // Primes the window for x = 0. Offsets below 0 are clamped to the
                                // first pixel and above wm to the last, so the edge pixel is
                                // repeated.
                                for (i = -radius; i <= radius; i++)
                                {
                                    p = pix[yi + Math.min(wm, Math.max(i, 0))];
                                    s = stack[i + radius];
                                    s[0] = (p & 0xff0000) >> 16;
                                    s[1] = (p & 0x00ff00) >> 8;
                                    s[2] = (p & 0x0000ff);
                                    s[3] = (p >> 24) & 0xff;
                                    // Triangular weight: radius + 1 at the centre, falling by one
                                    // per step out to 1 at the ends.
                                    int rbs = radiusPlus - Math.abs(i);
                                    rsum += s[0] * rbs;
                                    gsum += s[1] * rbs;
                                    bsum += s[2] * rbs;
                                    asum += s[3] * rbs;
                                    // "in" sums collect the right half of the window, and "out"
                                    // sums the left half including the centre. Sliding right moves
                                    // the centre pixel from the in sums to the out sums.
                                    if (i > 0)
                                    {
                                        rinsum += s[0];
                                        ginsum += s[1];
                                        binsum += s[2];
                                        ainsum += s[3];
                                    }
                                    else
                                    {
                                        routsum += s[0];
                                        goutsum += s[1];
                                        boutsum += s[2];
                                        aoutsum += s[3];
                                    }
                                }
                                int stackpointer = radius;

                                for (x = 0; x < w; x++)
                                {
                                    // Writes the averaged channels for this pixel. The sums then
                                    // slide one pixel to the right.
                                    r[yi] = dv[rsum];
                                    g[yi] = dv[gsum];
                                    b[yi] = dv[bsum];
                                    a[yi] = dv[asum];

                                    // Removing the out sum lowers every left-side weight by one.
                                    rsum -= routsum;
                                    gsum -= goutsum;
                                    bsum -= boutsum;
                                    asum -= aoutsum;

                                    // The oldest window entry leaves the out sums, and its slot is
                                    // reused for the incoming pixel.
                                    s = stack[(stackpointer - radius + div) % div];
                                    routsum -= s[0];
                                    goutsum -= s[1];
                                    boutsum -= s[2];
                                    aoutsum -= s[3];

                                    // Incoming column offsets, clamped to the last column, depend
                                    // only on x. They are computed on the first row and reused for
                                    // the rest.
                                    if (y == 0)
                                    {
                                        vmin[x] = Math.min(x + radius + 1, wm);
                                    }
                                    p = pix[yw + vmin[x]];
                                    s[0] = (p & 0xff0000) >> 16;
                                    s[1] = (p & 0x00ff00) >> 8;
                                    s[2] = (p & 0x0000ff);
                                    s[3] = (p >> 24) & 0xff;

                                    rinsum += s[0];
                                    ginsum += s[1];
                                    binsum += s[2];
                                    ainsum += s[3];

                                    // Adding the in sum, which now includes the incoming pixel,
                                    // raises every right-side weight by one.
                                    rsum += rinsum;
                                    gsum += ginsum;
                                    bsum += binsum;
                                    asum += ainsum;

                                    // Advancing the centre moves the new centre pixel from the in
                                    // sums to the out sums, keeping both halves correct for the
                                    // next x.
                                    stackpointer = (stackpointer + 1) % div;
                                    s = stack[(stackpointer) % div];

                                    routsum += s[0];
                                    goutsum += s[1];
                                    boutsum += s[2];
                                    aoutsum += s[3];

                                    rinsum -= s[0];
                                    ginsum -= s[1];
                                    binsum -= s[2];
                                    ainsum -= s[3];
                                    yi++;
                                }
                                // yw is the index of the first pixel of the next row.
                                yw += w;
                            }
                            // Vertical pass: the same sliding window runs down each column of the
                            // horizontal result and writes final pixels into pix.
                            for (x = 0; x < w; x++)
                            {
                                int[] s;
                                rinsum = ginsum = binsum = ainsum = routsum = goutsum = boutsum = aoutsum = rsum = gsum = bsum = asum = 0;
                                // yp starts radius rows above the top. Math.max(0, yp) below
                                // clamps those rows to row 0.
                                yp = -radius * w;
                                for (i = -radius; i <= radius; i++)
                                {
                                    yi = Math.max(0, yp) + x;

                                    s = stack[i + radius];

                                    s[0] = r[yi];
                                    s[1] = g[yi];
                                    s[2] = b[yi];
                                    s[3] = a[yi];

                                    int rbs = radiusPlus - Math.abs(i);

                                    rsum += r[yi] * rbs;
                                    gsum += g[yi] * rbs;
                                    bsum += b[yi] * rbs;
                                    asum += a[yi] * rbs;

                                    if (i > 0)
                                    {
                                        rinsum += s[0];
                                        ginsum += s[1];
                                        binsum += s[2];
                                        ainsum += s[3];
                                    }
                                    else
                                    {
                                        routsum += s[0];
                                        goutsum += s[1];
                                        boutsum += s[2];
                                        aoutsum += s[3];
                                    }

                                    // yp stops growing once i reaches hm, so window rows below the
                                    // image repeat the last row. Example: h = 5 and radius 16
                                    // leave yp at 4 × w.
                                    if (i < hm)
                                    {
                                        yp += w;
                                    }
                                }
                                yi = x;
                                int stackpointer = radius;
                                for (y = 0; y < h; y++)
                                {
                                    // Reassembles ARGB from the four averaged channels; alpha is
                                    // blurred as well.
                                    pix[yi] = (dv[asum] << 24) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

                                    rsum -= routsum;
                                    gsum -= goutsum;
                                    bsum -= boutsum;
                                    asum -= aoutsum;

                                    s = stack[((stackpointer - radius + div) % div)];
                                    routsum -= s[0];
                                    goutsum -= s[1];
                                    boutsum -= s[2];
                                    aoutsum -= s[3];

                                    if (x == 0)
                                    {
                                        // Reuses vmin, now free after the horizontal pass, to hold
                                        // the row offset of the incoming pixel. It is clamped to
                                        // the last row and filled in only for column 0.
                                        vmin[y] = Math.min(y + radiusPlus, hm) * w;
                                    }
                                    p = x + vmin[y];

                                    s[0] = r[p];
                                    s[1] = g[p];
                                    s[2] = b[p];
                                    s[3] = a[p];

                                    rinsum += s[0];
                                    ginsum += s[1];
                                    binsum += s[2];
                                    ainsum += s[3];

                                    rsum += rinsum;
                                    gsum += ginsum;
                                    bsum += binsum;
                                    asum += ainsum;

                                    stackpointer = (stackpointer + 1) % div;
                                    s = stack[stackpointer];

                                    routsum += s[0];
                                    goutsum += s[1];
                                    boutsum += s[2];
                                    aoutsum += s[3];

                                    rinsum -= s[0];
                                    ginsum -= s[1];
                                    binsum -= s[2];
                                    ainsum -= s[3];
                                    yi += w;
                                }
                            }
                            // Writes the blurred pixels into the mutable copy. If anything above
                            // fails, retBitmap is left as the unblurred copy, or null if the copy
                            // was never made.
                            retBitmap.setPixels(pix, 0, w, 0, 0, w, h);
                        }catch(Exception e){}
                    }
                    catch (Exception e){}

                    finalBitmap=retBitmap;
                }
                else
                {
                    finalBitmap=null;
                }

                // Posted to the main thread, because views and getResources-backed drawables are
                // changed here.
                blurHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            if(finalBitmap!=null)
                            {
                                // The blur is used as the art view's background, behind the framed
                                // art set as its image.
                                albumArtView.setBackground(new BitmapDrawable(finalBitmap));
                            }
                            else
                            {
                                albumArtView.setBackground(getResources().getDrawable(R.drawable.backgroundimage));
                            }
                        }catch(Exception e){}

                        //Save temporarily
                        try
                        {
                            (new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio")).mkdirs();
                        }catch(Exception e){}
                        // Stores the blurred image, or the default background, as tmp.png in the
                        // .poweraudio folder. It replaces the previous file, and onResume reloads
                        // it. The quality argument is ignored for PNG, which is lossless.
                        try
                        {
                            File file = new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio", "tmp.png");
                            OutputStream fout = new FileOutputStream(file);
                            Bitmap bitmapToSave;
                            if(finalBitmap!=null)
                                bitmapToSave=finalBitmap;
                            else
                                bitmapToSave=BitmapFactory.decodeResource(getResources(), R.drawable.backgroundimage);
                            bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, fout);
                            fout.flush();
                            fout.close();
                        }catch(Exception e){}
                    }
                });
            }
        };
        blurThread.start();
    }


    public void addToFav(View view)
    {
        try
        {
            if(serviceBound)
            {
                if(currentUri.toString().equals("one://one"))
                {
                    if(service.isFavourite(currentSongId))
                    {
                        service.removeFromFav(currentSongId);
                    }
                    else
                    {
                        service.addToFav(currentSongId);
                    }
                }

                updateFavIcon();
            }
        }
        catch(Exception e){}
    }

    /**
     * itemid is the playlist's position in service.getPlaylists(), as assigned in showSongMenu. An
     * index out of range throws and is swallowed.
     */
    public void addToPlaylist(long songid,int itemid)
    {
        try
        {
            if(serviceBound)
            {
                service.addToPlaylist(songid,service.getPlaylists().get(itemid).getId());
            }
        }catch(Exception e){}
    }

    /**
     * Opens the add-to-playlist menu for the current track, anchored to the tapped view.
     */
    public void addToPlaylist(View view)
    {
        showSongMenu(currentSongId,view);
    }

    public void backClicked(View view)
    {
        finish();
    }

    /**
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one, and
     * NO_ANIMATION suppresses the transition. Without a bound service, the null service throws and
     * nothing opens.
     */
    public void goToAlbum(View view)
    {
        try
        {
            intent = new Intent(getApplicationContext(), AlbumSongs.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){}
            intent.putExtra("albumid", service.getCurrentAlbumId());
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Opens the Albums screen filtered by artist, passing the service's current artist text.
     */
    public void goToArtist(View view)
    {
        try
        {
            intent = new Intent(getApplicationContext(), Albums.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){}
            intent.putExtra("intentextra","artist");
            intent.putExtra("artist", service.getArtistText());
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * Finds the folder of the current track and opens FolderSongs on it. For a file URI the path
     * comes from the URI. Otherwise it comes from the service's song record for currentSongId.
     * Example: a track at /x/Music/a.mp3 passes /x/Music.
     */
    public void goToFolder(View view)
    {
        try
        {
            String dirname;
            if(currentUri.toString().equals("one://one"))
            {
                dirname = service.findSong(currentSongId).getPath();
            }
            else if(currentUri.getScheme().equals("file"))
            {
                dirname= currentUri.getPath();
            }
            else
            {
                dirname=service.findSong(currentSongId).getPath();
            }
            File file=new File(dirname);
            String parent=file.getParent();

            intent = new Intent(getApplicationContext(), FolderSongs.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){}
            intent.putExtra("folderpath",parent);
            startActivity(intent);
        }
        catch(Exception e){}
    }

    /**
     * If a timer is already running, a dialog shows the remaining whole minutes first. ms/60000
     * truncates, so 89,999 ms shows as 1. Choosing yes cancels the timer and opens the minutes
     * prompt, which starts a new one only if a valid value is then entered.
     */
    public void toggleSleepTimer()
    {
        try
        {
            if(serviceBound)
            {
                // A nonzero delay is treated as a running timer. Its value, divided by 60,000, is
                // shown as whole minutes in the message.
                if(service.getTimerDelay()!=0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.timer_already_set));
                    builder.setMessage(getResources().getString(R.string.timer_is_running_for)+" "+Long.toString(service.getTimerDelay() / 60000) + " " + getResources().getString(R.string.minutes)+", "+getResources().getString(R.string.do_you_want_to_cancel_timer));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            // The old timer is cancelled before the prompt appears. Backing out of
                            // the prompt therefore leaves no timer at all.
                            service.cancelSleepTimer();
                            showSleepTimerInput();
                            dialog.cancel();
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
                else
                {
                    showSleepTimerInput();
                }
            }

        }catch(Exception e){}
    }

    /**
     * Prompts for a number of minutes and starts the sleep timer in the service with that length
     * converted to milliseconds.
     */
    public void showSleepTimerInput()
    {
        try
        {
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            try
            {
                // Numeric keypad only. Text that still does not parse, such as an empty field,
                // leaves minutes at 0.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }catch(Exception e) {}
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.sleep_timer_2));
            builder.setView(input);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Stays 0 when parsing fails, so an empty or non-numeric entry closes the
                    // dialog with no timer and no message.
                    long minutes = 0;
                    try {
                        minutes = Long.parseLong(input.getText().toString());
                        // Warns about values outside 1–600. Example: "0" parses but shows this
                        // toast and starts nothing.
                        if (minutes < 1 || minutes > 600) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_between_1_600_minutes), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }

                    // Only 1–600 minutes start a timer. Example: 45 becomes 45 × 60,000 =
                    // 2,700,000 ms.
                    if (minutes > 0 && minutes <= 600) {
                        if(serviceBound)
                        {
                            service.startSleepTimer(minutes * 60000);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.music_will_stop_after) + " " + Long.toString(minutes) + " " + getResources().getString(R.string.minutes), Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        catch(Exception e){}
    }

    public void updateFavIcon()
    {
        try
        {
            if(!currentUri.toString().equals("one://one"))
            {
                favButton.setImageResource(R.drawable.fav_selector);
            }
            else
            {
                if(service.isFavourite(currentSongId))
                {
                    favButton.setImageResource(R.drawable.fav_selector2);
                }
                else
                {
                    favButton.setImageResource(R.drawable.fav_selector);
                }
            }
        }catch(Exception e){}
    }

    public void updateControlVisibility()
    {
        try
        {
            if(!currentUri.toString().equals("one://one"))
            {
                albumButton.setVisibility(View.GONE);
                artistButton.setVisibility(View.GONE);
                folderButton.setVisibility(View.GONE);
                favButton.setVisibility(View.GONE);
                addToPlayButton.setVisibility(View.GONE);
            }
            else
            {
                albumButton.setVisibility(View.VISIBLE);
                artistButton.setVisibility(View.VISIBLE);
                folderButton.setVisibility(View.VISIBLE);
                favButton.setVisibility(View.VISIBLE);
                addToPlayButton.setVisibility(View.VISIBLE);
            }

        }catch(Exception e){}
    }

    /**
     * Reads the theme index from the "themesettings" preferences on each resume, so a choice made
     * in another screen shows when the user comes back.
     */
    public void applyTheme()
    {
        try
        {
            themeIndex=themePrefs.getInt("theme",0);

            // Indexes 0–2 pick their own background. -1 and any other value fall back to the first
            // background.
            if(themeIndex>=0&&themeIndex<=2)
            {
                rootLayout.setBackgroundResource(themeBackgrounds[themeIndex]);
            }
            else if(themeIndex==-1)
            {
                rootLayout.setBackgroundResource(themeBackgrounds[0]);
            }
            else
            {
                rootLayout.setBackgroundResource(themeBackgrounds[0]);
            }
        }catch(Exception e){}
    }


    /**
     * If the first call throws, it is made a second time from the catch. An exception from that
     * second call is not caught.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
        }catch(Exception e)
        {
            super.onBackPressed();
        }
    }

    /**
     * Builds the screen and then starts the 100 ms refresh timer. The service is not bound yet, so
     * every tick before onServiceConnected returns without doing anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        try
        {
            currentUri=Uri.parse("one://one");
        }catch(Exception e){}
        rootLayout=findViewById(R.id.root);
        bottomLayout=findViewById(R.id.bottom);
        transparentLayer=findViewById(R.id.transparentlayer);
        albumButton=findViewById(R.id.album_button);
        artistButton=findViewById(R.id.artist_button);
        folderButton=findViewById(R.id.folder_button);
        favButton=findViewById(R.id.fav_button);
        addToPlayButton=findViewById(R.id.add_to_play__button);

        try
        {
            // Theme preferences are kept separate from the general settings read below.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
        }catch(Exception e){}

        try
        {
            // General settings. Only keepscreenon affects this screen.
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor=settingsPrefs.edit();
            keepScreenOn=settingsPrefs.getBoolean("keepscreenon",false);
            userType=settingsPrefs.getInt("usertype",0);
            appStartCount=settingsPrefs.getInt("appstartcount",0);
        }catch(Exception e){}
        try
        {
            if(keepScreenOn)
            {
                // Keeps the display awake while this window is visible, as set in the preferences.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch(Exception e){}


        prevButton=findViewById(R.id.prev);
        playPauseButton=findViewById(R.id.playpause);
        nextButton=findViewById(R.id.next);
        // Previous, play/pause and next act only while bound; taps before the connection are
        // ignored.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    if(serviceBound)
                    {
                        service.playPrevious();
                    }
                }catch(Exception e){}
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    if(serviceBound)
                    {
                        // The icon and local flag change at once, before the service call. The
                        // next refresh tick reconciles them with service.isPlaying() if the
                        // service ends up in another state.
                        if(isPlaying)
                        {
                            isPlaying=false;
                            playPauseButton.setImageResource(R.drawable.playselector);
                            service.pausePlayback();
                        }
                        else
                        {
                            isPlaying=true;
                            playPauseButton.setImageResource(R.drawable.pauseselector);
                            service.resumePlayback();
                        }
                    }
                }catch(Exception e){}
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    if(serviceBound)
                    {
                        service.playNext();
                    }
                }catch(Exception e){}
            }
        });

        repeatButton=findViewById(R.id.repeat);
        shuffleButton=findViewById(R.id.shuffle);
        eqButton=findViewById(R.id.eq);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    if(serviceBound)
                    {
                        // Cycles 0 → 1 → 2 → 0 and changes the icon to match. The value is then
                        // sent to the service. A value outside 0–2 taken from the service is sent
                        // back unchanged.
                        if(repeatMode==0)
                        {
                            repeatMode=1;
                            repeatButton.setImageResource(R.drawable.repeatselector2);
                        }
                        else if(repeatMode==1)
                        {
                            repeatMode=2;
                            repeatButton.setImageResource(R.drawable.repeatselector3);
                        }
                        else if(repeatMode==2)
                        {
                            repeatMode=0;
                            repeatButton.setImageResource(R.drawable.repeatselector);
                        }
                        service.setRepeatMode(repeatMode);
                    }
                }catch(Exception e){}
            }
        });


        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    if(serviceBound)
                    {
                        // Flips the local shuffle flag and icon, then tells the service the new
                        // state.
                        if(shuffleOn)
                        {
                            shuffleOn=false;
                            shuffleButton.setImageResource(R.drawable.shuffleselector);
                            service.setShuffle(false);
                        }
                        else
                        {
                            shuffleOn=true;
                            shuffleButton.setImageResource(R.drawable.shuffleselector2);
                            service.setShuffle(true);
                        }
                    }
                }catch(Exception e){}
            }
        });

        eqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Equaliser choice 2 opens the platform's audio-effect panel, if any activity
                    // can handle it, and otherwise shows a toast. Every other choice opens the
                    // in-app Equalizer screen. There is no serviceBound check here; an unbound tap
                    // fails into the catch.
                    if(service.getEqToUse()==2)
                    {
                        intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                        try
                        {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        }catch(Exception e){}
                        // resolveActivity returns null when no installed app handles the panel
                        // intent, which avoids an ActivityNotFoundException.
                        if ((intent.resolveActivity(getPackageManager()) != null))
                        {
                            startActivity(intent);
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.system_equalizer_not_found),Toast.LENGTH_SHORT).show();
                        }

                    }
                    else
                    {
                        intent = new Intent(getApplicationContext(), Equalizer.class);
                        try
                        {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        }catch(Exception e){}
                        startActivity(intent);
                    }

                }catch(Exception e){}
            }
        });


        dotsButton=findViewById(R.id.dots);
        // Overflow menu from popupmenu16 with sleep timer, equaliser, settings and about. Its
        // equaliser entry follows the same choice as the equaliser button.
        dotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    PopupMenu popup=new PopupMenu(PlayerActivity.this,v);
                    MenuInflater inflater=getMenuInflater();
                    inflater.inflate(R.menu.popupmenu16,popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            try
                            {
                                if(item.getItemId()==R.id.sleeptimer)
                                {
                                    toggleSleepTimer();
                                }
                                else if(item.getItemId()==R.id.equalizer)
                                {
                                    try
                                    {
                                        if(service.getEqToUse()==2)
                                        {
                                            intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                                            try
                                            {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }catch(Exception e){}
                                            if ((intent.resolveActivity(getPackageManager()) != null))
                                            {
                                                startActivity(intent);
                                            }
                                            else
                                            {
                                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.system_equalizer_not_found),Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                        else
                                        {
                                            intent = new Intent(getApplicationContext(), Equalizer.class);
                                            try
                                            {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            }catch(Exception e){}
                                            startActivity(intent);
                                        }

                                    }catch(Exception e){}
                                }
                                else if(item.getItemId()==R.id.settings)
                                {
                                    try
                                    {
                                        intent = new Intent(getApplicationContext(), Settings.class);
                                        try
                                        {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch(Exception e){}
                                        startActivity(intent);
                                    }catch(Exception e){}
                                }
                                else if(item.getItemId()==R.id.about)
                                {
                                    try
                                    {
                                        intent = new Intent(getApplicationContext(), About.class);
                                        try
                                        {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }catch(Exception e){}
                                        startActivity(intent);
                                    }catch(Exception e){}
                                }

                            }catch(Exception e){}
                            return false;
                        }
                    });
                }catch(Exception e){}
            }
        });


        artistNameView=findViewById(R.id.artistname);
        songNameView=findViewById(R.id.songname);
        albumArtView=findViewById(R.id.albumart);
        sleepTimerIcon=findViewById(R.id.sleeptimer);
        playingQueueView=findViewById(R.id.playingqueue);

        seekBar=findViewById(R.id.seekbar);
        elapsedTimeView=findViewById(R.id.elapsedtime);
        totalTimeView=findViewById(R.id.totaltime);

        try
        {
            // Loaded from the app's assets. If loading fails, the views keep their default font.
            typeface=Typeface.createFromAsset(getAssets(),"fonts/ubuntu.ttf");
            songNameView.setTypeface(typeface);
            artistNameView.setTypeface(typeface);
            elapsedTimeView.setTypeface(typeface);
            totalTimeView.setTypeface(typeface);
            playingQueueView.setTypeface(typeface);
        }catch(Exception e){}

        // Minimum horizontal finger travel, in pixels, that counts as a swipe on the album art.
        final int SWIPE_THRESHOLD=150;
        albumArtView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    // Only the start position is stored here. The swipe is judged when the finger
                    // lifts.
                    case MotionEvent.ACTION_DOWN:
                        touchDownX=event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Before the service connects there is nothing to skip.
                        if(!serviceBound) break;
                        touchUpX=event.getX();
                        float difference=touchUpX-touchDownX;
                        // Right swipe plays the previous track and left swipe the next. Example:
                        // down at 300 and up at 100 gives -200, below -150, so next plays. A
                        // travel of 150 or less does nothing.
                        if(difference>SWIPE_THRESHOLD)
                        {
                            service.playPrevious();
                        }
                        else if(difference<(-SWIPE_THRESHOLD))
                        {
                            service.playNext();
                        }
                        break;
                    default:break;
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                try
                {
                    // Acts only on user drags, not on the refresh tick's setProgress calls.
                    // Progress is converted from the 0–1000 scale to milliseconds. Example: 500 of
                    // a 240,000 ms track seeks to 120,000.
                    if(serviceBound&&(fromUser)&&(isPlaying))
                    {
                        service.seekTo((int) (progress * service.getDuration() / 1000));
                    }
                    else if(serviceBound&&(fromUser)&&(!isPlaying))
                    {
                        service.seekTo((int) (progress*service.getDuration()/1000));
                        // Divides the duration by 1000 first, so it is truncated to whole seconds.
                        // Example: 240,000 ms at 500 gives 240 × 500 / 1000 = 120 s, shown as
                        // "2:00".
                        long seconds=service.getDuration()/1000*progress/1000;
                        long total_mins=seconds/60;
                        long total_secs=seconds%60;
                        String mins_secs;
                        if (total_secs<10)
                        {
                            mins_secs=Long.toString(total_mins)+":0"+Long.toString(total_secs);
                        }
                        else
                        {
                            mins_secs=Long.toString(total_mins)+":"+Long.toString(total_secs);
                        }

                        elapsedTimeView.setText(mins_secs);
                    }
                }
                catch (Exception e) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        refreshTimer=new Timer();
        uiHandler = new Handler();
        // Each tick posts its work to uiHandler, so every view update runs on the main thread. The
        // steps sit in separate try blocks, so one failure does not stop the rest.
        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(serviceBound)
                        {
                            try
                            {
                                // Counts 0, 1, 2, 0, … so that tickCount equals 2 on every third
                                // tick.
                                if(tickCount>=2)
                                {
                                    tickCount=0;
                                }
                                else
                                {
                                    tickCount++;
                                }

                                // This check runs before the track-change block in the same
                                // runnable. A blur therefore uses art loaded on an earlier tick,
                                // starting within about three ticks (around 300 ms) of a change.
                                if(!blurDone)
                                {
                                    if(tickCount==2)
                                    {
                                        startBlur(albumArtBitmap,16,16);
                                        blurDone=true;
                                    }
                                }

                            }catch(Exception e){}

                            try
                            {
                                // Brings the local play flag and button icon in line with the
                                // service, including changes made from elsewhere, such as a
                                // notification.
                                if(isPlaying!=service.isPlaying())
                                {
                                    isPlaying=service.isPlaying();
                                    if(isPlaying)
                                    {
                                        playPauseButton.setImageResource(R.drawable.pauseselector);
                                    }
                                    else
                                    {
                                        playPauseButton.setImageResource(R.drawable.playselector);
                                    }
                                }
                            }catch(Exception e){}


                            try
                            {

                                // The queue label is rebuilt when the queue name, the URI or the
                                // album text changes.
                                if((!currentQueueName.equals(service.getQueueName()))||(!currentUri.toString().equals(service.getCurrentUri().toString()))||(!currentQueueSubtitle.equals(service.getAlbumText())))
                                {
                                    currentQueueName=service.getQueueName();
                                    currentQueueSubtitle=service.getAlbumText();
                                    if(!service.getCurrentUri().toString().equals("one://one"))
                                    {
                                        playingQueueView.setText(getResources().getString(R.string.playing_queue)+" : "+getResources().getString(R.string.file));
                                    }
                                    else
                                    {
                                        // Folder queues are named "<path> (<folder word>)". Three
                                        // characters, the space and both brackets, plus the word
                                        // are cut off, and only the last path segment is kept.
                                        // Example: with the word "Folder", "/x/Music (Folder)"
                                        // becomes "Music (Folder)".
                                        if(currentQueueName.endsWith(" ("+getString(R.string.folder)+")"))
                                        {
                                            int extranum=3+getString(R.string.folder).length();
                                            File file=new File(currentQueueName.substring(0,currentQueueName.length()-extranum));
                                            String newname=file.getName();
                                            playingQueueView.setText(getResources().getString(R.string.playing_queue)+" : "+newname+" ("+getResources().getString(R.string.folder)+")");
                                        }
                                        else
                                        {
                                            playingQueueView.setText(getResources().getString(R.string.playing_queue)+" : "+currentQueueName);
                                        }
                                    }
                                }
                            }catch(Exception e){}

                            try
                            {
                                // A different song id or URI counts as a new track. The title,
                                // labels, favourite icon, control visibility and art are then
                                // reloaded, and blurDone is cleared so the new art gets blurred.
                                if((currentSongId!=service.getCurrentSongId())||(!currentUri.toString().equals(service.getCurrentUri().toString())))
                                {
                                    blurDone=false;
                                    currentSongId=service.getCurrentSongId();
                                    currentUri=service.getCurrentUri();
                                    isLocalTrack=!service.isPlayingFromUri();
                                    // A null artist or album name shows as empty.
                                    artistNameView.setText(combineLabels(service.getArtistText(),service.getAlbumText()));
                                    songNameView.setText(service.getTitleText());
                                    updateFavIcon();
                                    updateControlVisibility();

                                    if(!currentUri.toString().equals("one://one"))
                                     {
                                         if(currentUri.getScheme().equals("content"))
                                         {
                                             Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                             ContentResolver musicResolver = getContentResolver();
                                             InputStream inputStream;
                                             BitmapFactory.Options options;
                                             options = new BitmapFactory.Options();
                                             // A sample size of 1 decodes the art at full
                                             // resolution.
                                             options.inSampleSize = 1;
                                             Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getAlbumId());
                                             try
                                             {
                                                 inputStream = musicResolver.openInputStream(albumArtUri);
                                                 // When the store has no art for the album, opening
                                                 // or decoding fails or gives null, and the
                                                 // placeholder is shown.
                                                 albumArtBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                                 inputStream.close();
                                             }
                                             catch (Exception e)
                                             {
                                                 albumArtBitmap=null;
                                             }
                                             if (albumArtBitmap == null)
                                             {
                                                 albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart3));
                                             }
                                             else
                                             {
                                                 // The image view gets the framed copy, while
                                                 // albumArtBitmap keeps the unframed art for the
                                                 // blur.
                                                 albumArtView.setImageBitmap(frameAlbumArt(albumArtBitmap));
                                             }
                                         }
                                         else if(currentUri.getScheme().equals("file"))
                                         {
                                             BitmapFactory.Options options;
                                             options = new BitmapFactory.Options();
                                             options.inSampleSize = 1;
                                             MediaMetadataRetriever retriever=new MediaMetadataRetriever();
                                             try
                                             {
                                                 // If the path cannot be read, the retriever has no
                                                 // source. The picture lookup then gives nothing and
                                                 // the placeholder is used.
                                                 retriever.setDataSource(currentUri.getPath());
                                             }
                                             catch(Exception e){}
                                             byte[] rawArt;
                                             rawArt = retriever.getEmbeddedPicture();
                                             try { retriever.release(); } catch (Exception e) { }
                                             try
                                             {
                                                 // A file without an embedded picture makes rawArt
                                                 // null. rawArt.length then throws, which is caught
                                                 // and leads to the placeholder.
                                                 albumArtBitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length,options);
                                             }catch(Exception e){
                                                 albumArtBitmap=null;
                                             }
                                             if (albumArtBitmap == null)
                                             {
                                                 albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart3));
                                             }
                                             else
                                             {
                                                 albumArtView.setImageBitmap(frameAlbumArt(albumArtBitmap));
                                             }
                                         }
                                         else
                                         {
                                             // Other schemes always get the placeholder art,
                                             // and no art for the blurred background.
                                             albumArtBitmap=null;
                                             albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart3));
                                         }
                                     }
                                     else
                                     {
                                         // Same media store lookup as the content branch, but
                                         // keyed by the album id of the current library song.
                                         Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                         ContentResolver musicResolver = getContentResolver();
                                         InputStream inputStream;
                                         BitmapFactory.Options options;
                                         options = new BitmapFactory.Options();
                                         options.inSampleSize = 1;
                                         Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, service.getCurrentAlbumId());
                                         try
                                         {
                                             inputStream = musicResolver.openInputStream(albumArtUri);
                                             albumArtBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                             inputStream.close();
                                         }
                                         catch (Exception e)
                                         {
                                             albumArtBitmap=null;
                                         }
                                         if (albumArtBitmap == null)
                                         {
                                             albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart3));
                                         }
                                         else
                                         {
                                             albumArtView.setImageBitmap(frameAlbumArt(albumArtBitmap));
                                         }
                                     }

                                }
                            }
                            catch (Exception e){}

                            try
                            {
                                // The bar and times advance only while playing. When paused, they
                                // stay where they were or follow the user's drag through the seek
                                // listener.
                                if (isPlaying)
                                {
                                    // A zero duration skips the bar to avoid dividing by zero, but
                                    // both time labels are still written.
                                    if (service.getDuration() != 0)
                                    {
                                        // Same 0–1000 mapping and clamping as on connect. Example:
                                        // 60,000 of 240,000 gives 250.
                                        int seekprogress = (int) (service.getCurrentPosition() * 1000 / service.getDuration());
                                        if (seekprogress < 0)
                                        {
                                            seekprogress = 0;
                                        }
                                        if (seekprogress > 1000)
                                        {
                                            seekprogress = 1000;

                                        }
                                        seekBar.setProgress(seekprogress);
                                    }

                                    long seconds = service.getCurrentPosition() / 1000;
                                    long total_mins = seconds / 60;
                                    long total_secs = seconds % 60;
                                    String mins_secs;
                                    if (total_secs < 10)
                                    {
                                        mins_secs = Long.toString(total_mins) + ":0" + Long.toString(total_secs);
                                    } else
                                    {
                                        mins_secs = Long.toString(total_mins) + ":" + Long.toString(total_secs);
                                    }

                                    elapsedTimeView.setText(mins_secs);

                                    // Total length in m:ss, rewritten each tick so a duration that
                                    // arrives late still appears.
                                    seconds = service.getDuration() / 1000;
                                    total_mins = seconds / 60;
                                    total_secs = seconds % 60;
                                    if (total_secs < 10)
                                    {
                                        mins_secs = Long.toString(total_mins) + ":0" + Long.toString(total_secs);
                                    }
                                    else
                                    {
                                        mins_secs = Long.toString(total_mins) + ":" + Long.toString(total_secs);
                                    }

                                    totalTimeView.setText(mins_secs);
                                }

                            }catch(Exception e){}

                            try
                            {
                                // Takes the repeat mode from the service. Values other than 0–2
                                // are stored but leave the icon unchanged.
                                if(repeatMode!=service.getRepeatMode())
                                {
                                    repeatMode=service.getRepeatMode();


                                    if(repeatMode==0)
                                    {
                                        repeatButton.setImageResource(R.drawable.repeatselector);
                                    }
                                    else
                                    {
                                        if(repeatMode==1)
                                        {
                                            repeatButton.setImageResource(R.drawable.repeatselector2);
                                        }
                                        else
                                        {
                                            if(repeatMode==2)
                                            {
                                                repeatButton.setImageResource(R.drawable.repeatselector3);
                                            }
                                        }
                                    }
                                }
                            }catch(Exception e){}

                            try
                            {
                                // Keeps the shuffle icon in line with the service, including
                                // changes made outside this screen.
                                if(shuffleOn!=service.isShuffle())
                                {
                                    shuffleOn=service.isShuffle();


                                    if(shuffleOn)
                                    {
                                        shuffleButton.setImageResource(R.drawable.shuffleselector2);
                                    }
                                    else
                                    {
                                        shuffleButton.setImageResource(R.drawable.shuffleselector);
                                    }
                                }
                            }catch(Exception e){}

                            try
                            {
                                // The equaliser icon tracks whether the service reports the
                                // equaliser as enabled.
                                if(eqOn!=service.isEqEnabled())
                                {
                                    eqOn=service.isEqEnabled();


                                    if(eqOn)
                                    {
                                        eqButton.setImageResource(R.drawable.eqselector2);
                                    }
                                    else
                                    {
                                        eqButton.setImageResource(R.drawable.eqselector);
                                    }
                                }
                            }catch(Exception e){}

                        }
                    }

                });
            }
        };

        // First run with no delay, then every 100 ms, until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask,0,100);
    }


    @Override
    public void onDestroy()
    {
        try
        {
            // Stops further scheduled ticks. Runnables already posted to uiHandler may still run
            // afterwards.
            refreshTimer.cancel();
        }catch(Exception e){}
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Turns off the exit transition when the activity is paused.
            overridePendingTransition(0,0);
        }catch(Exception e){}
    }


    @Override
    public void onResume()
    {
        try
        {
            // Reloads the blur saved by startBlur, so a returning user sees the previous
            // background before the next blur finishes.
            File file = new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/tmp.png");
            if(file.exists())
            {
                Bitmap bBitmap=BitmapFactory.decodeFile(file.getAbsolutePath());
                albumArtView.setBackground(new BitmapDrawable(bBitmap));
            }
        }catch(Exception e){}
        // Applied on every resume, so a theme changed in another screen shows when the user comes
        // back.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // The service is started as well as bound, so playback can go on after onStop unbinds.
            // From Android O onward it is started as a foreground service, which the platform
            // expects to call startForeground soon after.
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }
            // Binding only when not already bound avoids a second binding for the same connection.
            if (!serviceBound)
            {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

        }
        catch(Exception e){}
    }

    @Override
    public void onStop()
    {
        try
        {
            // Unbinds and clears the flag at once, because unbindService does not call
            // onServiceDisconnected. Refresh ticks and controls then do nothing until onStart
            // binds again.
            if (serviceBound)
            {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch(Exception e){}
        super.onStop();
    }

    /**
     * Opens the playing-queue screen, reusing an existing instance if one is in the task.
     */
    public void openPlayingQueue(View view)
    {
        try
        {
            intent = new Intent(getApplicationContext(), PlayingSongs.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){}
            startActivity(intent);
        }catch(Exception e){}
    }

    /**
     * Opens search the same way, bringing an existing instance to the front without animation.
     */
    public void searchClicked(View view)
    {
        try
        {
            intent = new Intent(getApplicationContext(), SearchActivity.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){}
            startActivity(intent);

        }catch(Exception e){}
    }



}
