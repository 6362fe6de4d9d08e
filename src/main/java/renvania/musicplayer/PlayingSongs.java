/*
 * Lists MainService's playing queue and plays a tapped song. onStart binds to the service, and
 * when the connection arrives refreshList maps each queued id through findSong, drops ids with no
 * song, fills the list with a SongAdapter and sets a header ending in the queue name. serviceBound
 * is true only from a completed connection until onStop or a disconnect, and it gates both taps
 * and unbinding.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

/**
 * The playing queue: the songs of MainService's queue in the order they play. A tap plays that
 * song.
 */
public class PlayingSongs extends AppCompatActivity {

    /**
     * Null until onServiceConnected; refreshList reads it without a check, so refreshList is only
     * called from that callback.
     */
    MainService service;
    boolean serviceBound = false;
    ListView listView;
    TextView headerText;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Any exception here is swallowed and leaves the list as it was, whether from a failed
            // LocalBinder cast or from refreshList.
            try
            {
                service = ((MainService.LocalBinder) iBinder).getService();
                serviceBound = true;
                refreshList();
            }
            catch (Exception ex){}
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_songs);
        listView = findViewById(R.id.list);
        headerText = findViewById(R.id.headertxt);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, MainService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinding happens only after a connection was made, and clearing the flag stops a later
        // onStop from unbinding twice.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onStop();
    }

    public void refreshList()
    {
        // Ids whose song has left the library are skipped.
        ArrayList<Song> songs = new ArrayList<Song>();
        for (long id : service.getPlayingQueueIds()) {
            Song song = service.findSong(id);
            if (song != null) songs.add(song);
        }
        listView.setAdapter(new SongAdapter(this, songs));
        // For a queue named "First (Album)", the header is the playing_queue string followed by "
        // : First (Album)".
        headerText.setText(getString(R.string.playing_queue) + " : " + service.getQueueName());
    }

    public void playingsongclicked(View view)
    {
        // The row's tag must be the SongViewHolder its adapter set; its songId is the song that
        // plays.
        if (serviceBound) service.playSong(((SongViewHolder) view.getTag()).songId);
    }

    public void backClicked(View view)
    {
        finish();
    }
}
