/*
 * Reacts to headset plug broadcasts by starting MainService with a pause or play request,
 * depending on two user settings in the "mysettings" preferences. Nothing happens unless the
 * "servicerunning" flag there is true. On API 26 and later the service is started as a foreground
 * service. Any exception, including one from a missing action, is swallowed.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class HeadsetReceiver extends BroadcastReceiver {

    /**
     * Outgoing service intent, separate from the broadcast intent passed into onReceive.
     */
    Intent intent;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context ctx, Intent intent) {

        try {
            prefs = ctx.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            editor = prefs.edit();

            boolean servicerunning = prefs.getBoolean("servicerunning", false);

            if (servicerunning) {
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    // The platform sends 0 for unplugged and 1 for plugged; the -1 default for a
                    // missing extra matches neither case, so nothing is started.
                    int state = intent.getIntExtra("state", -1);

                    switch (state) {
                        case 0:
                            // Headset disconnect. Unset, the setting is on, as MainService has it.
                            boolean pauseonheadphones = prefs.getBoolean("pauseonheadphones", true);

                            if (pauseonheadphones) {
                                // The service tells the request apart by a boolean extra,
                                // headphonespause here and headphonesplay below.
                                this.intent = new Intent(ctx, MainService.class);
                                this.intent.putExtra("headphonespause", true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    ctx.startForegroundService(this.intent);
                                else
                                    ctx.startService(this.intent);
                                break;
                            }
                            break;
                        case 1:
                            // Headset connect
                            boolean resumeonheadphones = prefs.getBoolean("resumeonheadphones", false);

                            // Resume on plug is opt-in: it defaults to false, while pause on
                            // unplug defaults to true.
                            if (resumeonheadphones) {
                                this.intent = new Intent(ctx, MainService.class);
                                this.intent.putExtra("headphonesplay", true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    ctx.startForegroundService(this.intent);
                                else
                                    ctx.startService(this.intent);
                                break;
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
