/*
 * Sets up every instance of this home screen widget when the system asks for an update. The widget
 * body opens MainActivity through a launcher-style intent. Five buttons each start MainService
 * with one boolean extra naming the action: previous, pause, next, shuffle or repeat. A further
 * start asks the service to fill in track details, and then the same RemoteViews is pushed to each
 * widget id.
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

public class Widget2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] ids) {

        // Any failure before the loop leaves every widget without an update.
        try {
            Intent intent = new Intent(context, MainActivity.class);
            // The launcher action and category, with these flags, bring an existing task forward
            // instead of stacking a new activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // MainActivity can recognise a widget launch by this string extra.
            intent.putExtra("intent", "startfromwidget");
            PendingIntent launchPending = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent previousService = new Intent(context, MainService.class);
            previousService.putExtra("widprev", true);
            // Each PendingIntent gets its own request code, 100 to 105. Intents that differ only
            // in extras count as equal, so with a shared code FLAG_UPDATE_CURRENT would fold the
            // service buttons into one holding the last extras.
            PendingIntent previousPending = PendingIntent.getService(context, 101, previousService, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent pauseService = new Intent(context, MainService.class);
            pauseService.putExtra("widpause", true);
            PendingIntent pausePending = PendingIntent.getService(context, 102, pauseService, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent nextService = new Intent(context, MainService.class);
            nextService.putExtra("widnext", true);
            PendingIntent nextPending = PendingIntent.getService(context, 103, nextService, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent shuffleService = new Intent(context, MainService.class);
            shuffleService.putExtra("widshuffle", true);
            PendingIntent shufflePending = PendingIntent.getService(context, 104, shuffleService, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent repeatService = new Intent(context, MainService.class);
            repeatService.putExtra("widrepeat", true);
            PendingIntent repeatPending = PendingIntent.getService(context, 105, repeatService, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget2layout);

            views.setOnClickPendingIntent(R.id.widget2root, launchPending);
            views.setOnClickPendingIntent(R.id.wid2prev, previousPending);
            views.setOnClickPendingIntent(R.id.wid2pause, pausePending);
            views.setOnClickPendingIntent(R.id.wid2next, nextPending);
            views.setOnClickPendingIntent(R.id.wid2shuffle, shufflePending);
            views.setOnClickPendingIntent(R.id.wid2repeat, repeatPending);

            // Asks the service to fill in the current track details on the widget. From API 26
            // this must be a foreground start. A start that fails still leaves the buttons set below.
            Intent passData = new Intent(context, MainService.class);
            passData.putExtra("widgetfilldetails2", true);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(passData);
                else
                    context.startService(passData);
            } catch (Exception e) {
            }

            // Every widget id gets the same views, so all instances show identical buttons.
            for (int id : ids) {
                widgetManager.updateAppWidget(id, views);
            }
        } catch (Exception e) {
        }
    }
}
