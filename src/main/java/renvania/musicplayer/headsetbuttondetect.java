/*
 * Turns media button broadcasts into start requests for MainService. It acts only when the action
 * is ACTION_MEDIA_BUTTON and the servicerunning flag in the mysettings preferences is true, and
 * only on key-down, so one press sends one request. Play, pause, previous and next each set their
 * own boolean extra; every other key is sent as headsetbutton. Any exception, such as a missing
 * key event, is swallowed and the broadcast is ignored.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;

public class headsetbuttondetect extends BroadcastReceiver {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Intent serviceIntent;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            prefs = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            editor = prefs.edit();

            if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) && prefs.getBoolean("servicerunning", false)) {

                KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Key-up is ignored so a single press does not start the service twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    int buttonCode = event.getKeyCode();
                    serviceIntent = new Intent(context, MainService.class);

                    if(buttonCode== KeyEvent.KEYCODE_MEDIA_PLAY){
                        serviceIntent.putExtra("media_play", true);
                    }
                    else if(buttonCode==KeyEvent.KEYCODE_MEDIA_PAUSE){
                        serviceIntent.putExtra("media_pause", true);
                    }
                    else if(buttonCode==KeyEvent.KEYCODE_MEDIA_PREVIOUS){
                        serviceIntent.putExtra("media_prev", true);
                    }
                    else if(buttonCode==KeyEvent.KEYCODE_MEDIA_NEXT){
                        serviceIntent.putExtra("media_next", true);
                    }
                    else {
                        // Any other key code, such as a headset hook or a play/pause toggle, is
                        // forwarded as the generic headsetbutton extra.
                        serviceIntent.putExtra("headsetbutton", true);
                    }

                    // From Android 8.0 (API 26), a background app must use startForegroundService,
                    // and the started service is expected to call startForeground soon after.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }

                } else if(event.getAction() == KeyEvent.ACTION_UP){

                }
            }
        }catch (Exception ex){
        }
    }
}
