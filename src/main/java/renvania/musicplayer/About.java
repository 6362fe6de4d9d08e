/*
 * Shows an about screen with the app version, a grid of two other apps that open a store page when
 * tapped, and a popup menu whose three items open email compose screens. onStart starts and binds
 * MainService, and the connection callback stores the service and sets serviceBound; onStop
 * unbinds and clears the flag. While bound, a Timer task posts to a main-thread Handler every 100
 * ms, compares the service's song id and uri with the last ones seen and, on a change, decodes
 * album art into albumArt. onResume reapplies the theme from the "themesettings" preferences each
 * time the screen comes back.
 */
package renvania.musicplayer;

import android.support.v7.app.AppCompatActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

public class About extends AppCompatActivity {
    /**
     * Package names of the listed apps, parallel by index to iconIds and itemTitles; onCreate
     * loops over itemTitles.length, so these arrays must be at least that long.
     */
    String[] packageNames;
    int[] iconIds;
    /**
     * Background images for themes 0 to 2; headerIds below is parallel, so both must keep the same
     * length and order.
     */
    int[] backgroundIds;
    int[] headerIds;
    GridView gridView;
    /**
     * Binding callback; its two methods are the only places besides onStop that change
     * serviceBound.
     */
    private ServiceConnection serviceConnection;
    MainService service;
    /**
     * Checked by the poller before it calls service, so no service call is made until
     * onServiceConnected has run.
     */
    boolean serviceBound;
    Intent serviceIntent;
    ImageView backImage;
    LinearLayout header;
    LinearLayout root;
    ScrollView scrollView;
    ImageView dots;
    TextView headerText;
    TextView appNameText;
    TextView versionText;
    /**
     * Empty until onCreate, then the version resource string, a space and the package version; it
     * goes into the email subjects.
     */
    String versionName;
    /**
     * Theme value read in applyTheme: 0 to 2 pick bundled images, -1 a custom wallpaper file, and
     * any other value falls back to index 0.
     */
    int themeIndex;
    boolean keepScreenOn;
    SharedPreferences themePrefs;
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;
    TextView otherAppsText;
    Typeface typeface;
    Handler handler;
    Timer timer;
    boolean artLoaded;
    TimerTask timerTask;
    /**
     * Latest decoded album art, or null when opening or decoding the art fails.
     */
    Bitmap albumArt;
    Uri currentUri;
    /**
     * Starts at -1, so the first poll after binding reloads art unless the service also reports -1
     * together with the same uri.
     */
    long currentSongId;
    int unusedIndex;
    AppAdapter adapter;
    ArrayList<AppItem> items;
    String[] itemTitles;

    /**
     * Sets defaults before onCreate runs; serviceBound starts false so the first onStart binds.
     */
    public About() {
        this.packageNames = new String[]{"renvania.cpu.widget", "renvania.cpu.identifier.pro"};
        this.iconIds = new int[]{R.drawable.cpu_widget, R.drawable.cpu_identifier};
        this.backgroundIds = new int[]{R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
        this.headerIds = new int[]{R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    // If the binder is not a LocalBinder, the cast throws, the exception is
                    // ignored and service keeps its earlier value, while serviceBound is still set
                    // below.
                    MainService.LocalBinder binder = (MainService.LocalBinder) service;
                    About.this.service = binder.getService();
                } catch (Exception e) {

                }

                About.this.serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                About.this.serviceBound = false;
            }
        };
        this.serviceBound = false;
        this.versionName = "";
        this.themeIndex = 0;
        this.keepScreenOn = false;
        this.artLoaded = false;
        this.unusedIndex = 0;
        this.currentSongId = -1L;
    }

    /**
     * Reads the package name from the AppViewHolder tag on the clicked view and opens its store
     * details page through a market uri, with the intent limited to the package set below. If no
     * activity can take it, a long error toast shows. A missing or wrong tag throws inside the
     * outer try, so the click is ignored.
     */
    public void appClicked(View view) {
        try {
            AppViewHolder holder = (AppViewHolder) view.getTag();
            String packageName = holder.path;
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
            marketIntent.setPackage("com.android.vending");

            try {
                this.startActivity(marketIntent);
            } catch (Exception e) {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }

    }

    public void backClicked(View view) {
        this.finish();
    }

    /**
     * Example: theme 2 sets backgroundIds[2] and headerIds[2], while theme 7 uses index 0 for
     * both. Any exception, such as a missing preferences object, leaves the current images as they
     * are.
     */
    public void applyTheme() {
        try {
            this.themeIndex = this.themePrefs.getInt("theme", 0);
            if (this.themeIndex >= 0 && this.themeIndex < 3) {
                this.backImage.setImageResource(this.backgroundIds[this.themeIndex]);
                this.header.setBackgroundResource(this.headerIds[this.themeIndex]);
            } else if (this.themeIndex == -1) {
                // Theme -1 uses a custom wallpaper image from external storage
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio" + "/customwall.png");
                // If the wallpaper file is absent, nothing changes, so the background and header
                // from before stay on screen.
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    this.backImage.setImageDrawable(new BitmapDrawable(bitmap));
                    this.header.setBackgroundResource(this.headerIds[0]);
                }
            } else {
                this.backImage.setImageResource(this.backgroundIds[0]);
                this.header.setBackgroundResource(this.headerIds[0]);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Finds views, loads settings, fills in the version text, starts the poller and builds the
     * grid; the theme is applied later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);

        try {
            // Marker value the poller compares against; it must match the string checked there.
            this.currentUri = Uri.parse("one://one");
        } catch (Exception e) {

        }

        // The titles set the grid length in the loop below; the two entries line up with the two
        // icons and package names.
        this.itemTitles = new String[]{this.getString(R.string.cpu_widgets), this.getString(R.string.cpu_identifier)};
        this.root = (LinearLayout) this.findViewById(R.id.root);
        this.backImage = (ImageView) this.findViewById(R.id.back_img);
        this.header = (LinearLayout) this.findViewById(R.id.header);
        this.scrollView = (ScrollView) this.findViewById(R.id.scrollview);
        this.gridView = (GridView) this.findViewById(R.id.grid);

        try {
            this.themePrefs = this.getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            this.settingsPrefs = this.getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            this.settingsEditor = this.settingsPrefs.edit();
            // keepScreenOn stays false when the key is missing or the preferences fail to load.
            this.keepScreenOn = this.settingsPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {

        }

        try {
            if (this.keepScreenOn) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {

        }

        this.dots = (ImageView) this.findViewById(R.id.dots);
        // The popup is created anew on each tap of the dots icon, so its listener is attached
        // fresh each time.
        this.dots.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                try {
                    PopupMenu popup = new PopupMenu(About.this, v);
                    About.this.getMenuInflater().inflate(R.menu.popupmenu14, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                // Each of the three items shows a hint toast, then opens an email
                                // compose screen with a subject such as "Feedback", the app name
                                // and versionName; ACTION_SENDTO with a mailto uri limits handlers
                                // to mail apps, and a failed start shows a short error toast.
                                if (item.getItemId() == R.id.translate) {
                                    try {
                                        Toast.makeText(About.this.getApplicationContext(), About.this.getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Translate " + About.this.getString(R.string.app_name) + " " + About.this.versionName);
                                        About.this.startActivity(emailIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(About.this.getApplicationContext(), About.this.getResources().getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (item.getItemId() == R.id.sendfeedback) {
                                    try {
                                        Toast.makeText(About.this.getApplicationContext(), About.this.getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + About.this.getString(R.string.app_name) + " " + About.this.versionName);
                                        About.this.startActivity(emailIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(About.this.getApplicationContext(), About.this.getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (item.getItemId() == R.id.report) {
                                    try {
                                        Toast.makeText(About.this.getApplicationContext(), About.this.getString(R.string.please_type_your_message), Toast.LENGTH_LONG).show();
                                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report " + About.this.getString(R.string.app_name) + " " + About.this.versionName);
                                        About.this.startActivity(emailIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(About.this.getApplicationContext(), About.this.getString(R.string.error_sending_message), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {

                            }

                            // Returns false for every item, the handled ones included.
                            return false;
                        }
                    });
                } catch (Exception e) {

                }

            }
        });
        this.appNameText = (TextView) this.findViewById(R.id.appnametxt);
        this.versionText = (TextView) this.findViewById(R.id.appvertxt);
        this.headerText = (TextView) this.findViewById(R.id.headertxt);
        this.otherAppsText = (TextView) this.findViewById(R.id.morebydevtxt);

        try {
            // If the font asset cannot be loaded, the exception is caught and the text views keep
            // their default font.
            this.typeface = Typeface.createFromAsset(this.getAssets(), "fonts/ubuntu.ttf");
            this.headerText.setTypeface(this.typeface);
            this.appNameText.setTypeface(this.typeface);
            this.versionText.setTypeface(this.typeface);
            this.otherAppsText.setTypeface(this.typeface);
        } catch (Exception e) {

        }

        try {
            // On failure the version becomes "1", so the text shown is the version resource string
            // followed by " 1".
            this.versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            this.versionName = "1";
        }

        this.versionName = this.getResources().getString(R.string.version) + " " + this.versionName;
        this.versionText.setText(this.versionName);
        // The Timer runs the task on its own thread; the Handler is created here on the main
        // thread, so the posted runnable touches the views and fields on the UI thread.
        this.timer = new Timer();
        this.handler = new Handler();
        // Polls the service for track changes and reloads the album art
        this.timerTask = new java.util.TimerTask() {
            @Override
            public void run() {
                About.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Does nothing until bound and again after onStop clears the flag,
                        // although the timer keeps firing.
                        if (About.this.serviceBound) {
                            try {
                                // Reloads when either the song id or the uri string differs; for
                                // example, the same id with a new uri still triggers a reload.
                                if (About.this.currentSongId != About.this.service.getCurrentSongId() || !About.this.currentUri.toString().equals(About.this.service.getCurrentUri().toString())) {
                                    About.this.artLoaded = false;
                                    About.this.currentSongId = About.this.service.getCurrentSongId();
                                    About.this.currentUri = About.this.service.getCurrentUri();
                                    Bitmap bitmap;
                                    BitmapFactory.Options options;
                                    // Three paths: the marker uri uses getCurrentAlbumId, a
                                    // content uri uses getAlbumId against the album art table, and
                                    // a file uri reads the embedded picture; any other scheme
                                    // leaves albumArt unchanged, and a null scheme throws into the
                                    // outer catch.
                                    if (!About.this.currentUri.toString().equals("one://one")) {
                                        if (About.this.currentUri.getScheme().equals("content")) {
                                            Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = About.this.getContentResolver();
                                            options = new BitmapFactory.Options();
                                            // A sample size of 1 decodes the image at full
                                            // resolution.
                                            options.inSampleSize = 1;
                                            Uri albumUri = ContentUris.withAppendedId(artUri, About.this.service.getAlbumId());

                                            try {
                                                InputStream in = res.openInputStream(albumUri);
                                                bitmap = BitmapFactory.decodeStream(in, null, options);
                                                About.this.albumArt = bitmap;
                                                in.close();
                                            } catch (Exception e) {
                                                About.this.albumArt = null;
                                            }
                                        } else if (About.this.currentUri.getScheme().equals("file")) {
                                            options = new BitmapFactory.Options();
                                            options.inSampleSize = 1;
                                            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

                                            try {
                                                // A failed setDataSource is ignored here; the
                                                // following reads then run on a retriever without a
                                                // source.
                                                mRetriever.setDataSource(About.this.currentUri.getPath());
                                            } catch (Exception e) {

                                            }

                                            byte[] artBytes = mRetriever.getEmbeddedPicture();
                                            // The retriever is released before decoding, since
                                            // only the byte array is needed from here on.
                                            try { mRetriever.release(); } catch (Exception e) { }

                                            // When the file has no embedded picture, artBytes is
                                            // null, artBytes.length throws, and the catch sets
                                            // albumArt to null.
                                            try {
                                                bitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
                                                About.this.albumArt = bitmap;
                                            } catch (Exception e) {
                                                About.this.albumArt = null;
                                            }
                                        }
                                    } else {
                                        Uri artUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = About.this.getContentResolver();
                                        options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        Uri albumUri = ContentUris.withAppendedId(artUri, About.this.service.getCurrentAlbumId());

                                        try {
                                            InputStream in = res.openInputStream(albumUri);
                                            bitmap = BitmapFactory.decodeStream(in, null, options);
                                            About.this.albumArt = bitmap;
                                            in.close();
                                        } catch (Exception e) {
                                            About.this.albumArt = null;
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }

                    }
                });
            }
        };
        // No initial delay and a 100 ms period, so about ten runnables are posted per second until
        // onDestroy cancels the timer.
        this.timer.schedule(this.timerTask, 0L, 100L);
        this.items = new ArrayList<>();

        // Builds one AppItem per title, pairing each title with the icon and package at the same
        // index.
        for (int i = 0; i < this.itemTitles.length; ++i) {
            this.items.add(new AppItem(this.iconIds[i], this.itemTitles[i], this.packageNames[i]));
        }

        this.adapter = new AppAdapter(this, this.items);
        this.gridView.setAdapter(this.adapter);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops the polling thread, which would otherwise outlive the screen.
            this.timer.cancel();
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Passing 0 for both animations turns off the transition animation that runs when this screen
     * is left.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            this.overridePendingTransition(0, 0);
        } catch (Exception e) {

        }

    }

    /**
     * The theme is applied on every resume, so a theme chosen on another screen shows here when
     * the user returns.
     */
    @Override
    public void onResume() {
        this.applyTheme();
        super.onResume();
    }

    /**
     * Starts MainService so it keeps running apart from this binding, using the foreground start
     * on API 26 and above, then binds only if not already bound; BIND_AUTO_CREATE creates the
     * service when needed.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            this.serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(this.serviceIntent);
            } else {
                this.startService(this.serviceIntent);
            }

            if (!this.serviceBound) {
                this.bindService(this.serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {

        }

    }

    /**
     * The flag is cleared here because onServiceDisconnected is not called after an explicit
     * unbind; the next onStart then binds again.
     */
    @Override
    public void onStop() {
        try {
            if (this.serviceBound) {
                this.unbindService(this.serviceConnection);
                this.serviceBound = false;
            }
        } catch (Exception e) {

        }

        super.onStop();
    }
}
