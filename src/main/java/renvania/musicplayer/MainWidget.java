/*
 * Sets up each home-screen widget instance on update. It builds one PendingIntent that opens
 * MainActivity from the widget root, and five that send MainService a boolean extra for previous,
 * play/pause, next, shuffle or repeat. It then starts the service with a "widgetfilldetails" extra
 * and pushes the same RemoteViews to every widget id. Any exception stops the update silently.
 */
package renvania.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import renvania.poweraudio.musicplayer.R;

public class MainWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is required because the widget Context is not an Activity. The other flags
            // bring an existing app task to the front instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // MainActivity can check this extra to tell a widget launch from a normal one.
            intent.putExtra("intent","startfromwidget");

            // Request codes 100 to 105 differ on purpose. Extras do not count when Android matches
            // PendingIntents, so the five service intents would otherwise collapse into one, and
            // FLAG_UPDATE_CURRENT would overwrite its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100,intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent predIntent = new Intent(context, MainService.class);
            predIntent.putExtra("widprev", true);
            PendingIntent widprevPedingIntent = PendingIntent.getService(context, 101,predIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent ppauseIntent = new Intent(context, MainService.class);
            ppauseIntent.putExtra("widpause", true);
            PendingIntent widpausePedingIntent = PendingIntent.getService(context, 102, ppauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent pnextIntent = new Intent(context, MainService.class);
            pnextIntent.putExtra("widnext", true);
            PendingIntent widnextPedingIntent = PendingIntent.getService(context, 103, pnextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent pshuffleIntent = new Intent(context, MainService.class);
            pshuffleIntent.putExtra("widshuffle", true);
            PendingIntent widshufflePedingIntent = PendingIntent.getService(context, 104, pshuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent prepeatIntent = new Intent(context, MainService.class);
            prepeatIntent.putExtra("widrepeat", true);
            PendingIntent widrepeatPedingIntent = PendingIntent.getService(context, 105, prepeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget1layout);

            // Clicks on the whole widget open the app, while the buttons below handle their own
            // taps.
            remoteViews.setOnClickPendingIntent(R.id.widget1root, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widprev, widprevPedingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widpause, widpausePedingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widnext, widnextPedingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widshuffle, widshufflePedingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widrepeat, widrepeatPedingIntent);

            Intent serviceintent = new Intent(context,MainService.class);
            serviceintent.putExtra("widgetfilldetails",true);

            // From API 26, a service cannot be started from a broadcast receiver in the background
            // with startService. A start that fails still leaves the buttons set below.
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    context.startForegroundService(serviceintent);
                }
                else
                {
                    context.startService(serviceintent);
                }
            }
            catch (Exception ex){}


            // The same RemoteViews object is applied to each instance, so all widgets of this
            // provider get the same layout and the same click targets.
            for(int i=0;i<appWidgetIds.length;i++)
            {
                appWidgetManager.updateAppWidget(appWidgetIds[i],remoteViews);
            }
        }
        catch (Exception ex){}
    }
}
