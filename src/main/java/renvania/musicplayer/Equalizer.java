/*
 * Screen that lets the user drive the audio effects held by MainService: a per-band equalizer with
 * presets, bass boost, virtualizer and left/right channel balance. onStart starts and binds the
 * service, and onServiceConnected inflates one vertical slider per band and fills the preset
 * spinner before it sets bound, which every control listener checks before writing to the service.
 * A Timer fires every 100 ms and posts a refresh to the main-thread Handler. The refresh compares
 * each cached field with the service value, updates only the widgets that differ, and reloads
 * album art whenever the playing track changes. The theme background is re-read from shared
 * preferences on each resume.
 */
package renvania.musicplayer;

import android.support.v7.app.AppCompatActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

/**
 * Implements the seek bar listener itself so every band slider built at bind time shares one
 * handler, which tells the bands apart by the tag set on each slider.
 */
public class Equalizer extends AppCompatActivity
            implements SeekBar.OnSeekBarChangeListener{

    /**
     * Holds the "theme" index that applyTheme reads on each resume.
     */
    SharedPreferences themePrefs;
    /**
     * Settings file read once in onCreate for the keep-screen-on flag and two counters.
     */
    SharedPreferences settingsPrefs;
    SharedPreferences.Editor settingsEditor;

    /**
     * Picks the background and header from themeIndex. Values 0 to 2 index the two drawable
     * arrays, -1 loads a wallpaper PNG from external storage and pairs it with the first header,
     * and any other value falls back to the first pair. If the -1 file is absent nothing is
     * changed, so the layout's own images stay. Exceptions are caught and ignored.
     */
    public void applyTheme() {

        try {
            themeIndex = themePrefs.getInt("theme", 0);
            if(themeIndex >= 0 && themeIndex < 3) {
                backImage.setImageResource(backImages[themeIndex]);
                headerLayout.setBackgroundResource(headerImages[themeIndex]);
            } else if(themeIndex == -1) {
                String fname = "/.poweraudio/customwall.png";
                File file = new File(Environment.getExternalStorageDirectory().toString() + fname);
                if(file.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bm));
                    headerLayout.setBackgroundResource(headerImages[0]);
                }

            } else {
                backImage.setImageResource(backImages[0]);
                headerLayout.setBackgroundResource(headerImages[0]);
            }
        } catch (Exception e) { }

    }

    LinearLayout rootLayout;
    ImageView backImage;
    LinearLayout headerLayout;

    MainService service;
    boolean bound = false;

    LinearLayout bandContainer;
    LayoutInflater inflater;

    /**
     * Number of service presets; the spinner holds one more entry, at index presetCount, for the
     * custom setting.
     */
    int presetCount = 0;
    String[] presetNames;
    boolean eqEnabled = false;
    /**
     * Index of the active preset as last seen from the service; -1 or any other out-of-range value
     * means custom.
     */
    int currentPreset = 0;
    int  bandCount = 0;
    /**
     * Two-element [min, max] band level range from the service, used by every conversion between
     * service levels and slider progress.
     */
    short[] levelRange;
    int[] bandFrequencies;
    /**
     * Last known service level per band. The poll compares against it, and choosing the custom
     * preset sends these values back to the service.
     */
    short[] bandLevels;
    LinearLayout[] bandViews;
    VerticalSeekBar[] bandSeekBars;
    TextView[] bandFreqLabels;
    TextView[] bandLevelLabels;

    /**
     * Effect values mirrored from the service so the poll only touches a widget when its value
     * changed; the two strengths are in service units, 100 per slider step.
     */
    boolean bbEnabled = false;
    short bbStrength = 0;
    boolean vrEnabled = false;
    short vrStrength = 0;
    int cbLevel = 0;

    int userType = 0;
    int appStartCount = 0;

    int themeIndex = 0;

    /**
     * Set from isPlayingFromUri each time the track changes.
     */
    boolean trackInfoFlag = false;

    /**
     * Compared on each poll with the service's song id and URI; a difference in either triggers an
     * art reload.
     */
    long trackId = -1;
    Uri currentTrackUri;
    /**
     * Decoded at half width and height by the poll; set to null when no art could be read.
     */
    Bitmap albumArt;
    boolean artPending = false;

    int spareCounter = 0;

    boolean keepScreenOn = false;

    /**
     * The Timer runs on its own thread. The handler, created on the main thread in onCreate, hands
     * each tick back to that thread so widgets can be changed.
     */
    Timer timer;
    Handler handler;
    TimerTask updateTask;

    Intent serviceIntent;
    Switch eqSwitch;
    Switch bbSwitch;
    Switch vrSwitch;
    Spinner presetSpinner;
    ArrayAdapter<String> presetAdapter;
    SeekBar bbSeekBar;
    SeekBar vrSeekBar;
    TextView bbValueLabel;
    TextView vrValueLabel;
    SeekBar cbSeekBar;
    ImageView cbResetButton;
    TextView cbValueLabel;
    TextView bbTitle;
    TextView vrTitle;
    TextView cbTitle;

    Typeface customFont;

    /**
     * Uses three independent try blocks for the binder cast, the band sliders and the presets. A
     * failure in one still lets the later ones run, and bound is set in any case.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serv) {
            // Cast the IBinder to get the service instance
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) serv;
                service = binder.getService();
            } catch (Exception e) {}
            try {
                // Band arrays are sized fresh on every connect and the container is cleared first,
                // so rebinding after onStop and onStart rebuilds the sliders instead of adding a
                // second set.
                bandCount = service.getBandCount();
                levelRange = service.getBandLevelRange();
                bandFrequencies = new int[bandCount];
                bandLevels = new short[bandCount];
                bandViews = new LinearLayout[bandCount];
                bandSeekBars = new VerticalSeekBar[bandCount];
                bandFreqLabels = new TextView[bandCount];
                bandLevelLabels = new TextView[bandCount];
                bandContainer.removeAllViews();
                for (int i = 0; i < bandCount; i++) {
                    // Service value divided by 1000; the labels below treat the result as Hz.
                    bandFrequencies[i] = (service.getBandCenterFreq(i)/1000);
                    bandLevels[i] = service.getBandLevel((short) i);

                    // The casts depend on the child order in the eqseekbarlayout row: level label,
                    // slider, frequency label.
                    bandViews[i] = (LinearLayout) inflater.inflate(R.layout.eqseekbarlayout, null);
                    bandSeekBars[i] = (VerticalSeekBar) bandViews[i].getChildAt(1);
                    bandFreqLabels[i] = (TextView) bandViews[i].getChildAt(2);
                    bandLevelLabels[i] = (TextView) bandViews[i].getChildAt(0);
                    // The band index as tag lets the shared onProgressChanged find which band
                    // moved.
                    bandSeekBars[i].setTag(i);
                    bandSeekBars[i].setOnSeekBarChangeListener(Equalizer.this);
                    String freq;
                    // At 1000 and above, integer division by 100 keeps one decimal: 3600 becomes
                    // 36, then 3.6, shown as "3.6 Khz", and 14000 gives "14.0 Khz". Below 1000,
                    // 910 shows as "910 Hz".
                    if(bandFrequencies[i] >= 1000) {
                        freq = Float.toString((float) (bandFrequencies[i]/100) / 10);
                        freq += " Khz";
                    } else {
                        freq = Integer.toString(bandFrequencies[i]);
                        freq += " Hz";
                    }
                    bandFreqLabels[i].setText(freq);
                    // Scales the level to about 20 slider steps across the range, truncating
                    // toward zero. With a range of -1500..1500, level 600 gives 600*20/3000 = 4,
                    // shown as "4" and set as progress 14, because 10 is added so that level 0
                    // sits at progress 10.
                    int level = (bandLevels[i] * 20/(levelRange[1] - levelRange[0]));
                    bandLevelLabels[i].setText(Integer.toString(level));
                    bandSeekBars[i].setProgress(level + 10);
                    bandContainer.addView(bandViews[i]);
                    try {
                        bandFreqLabels[i].setTypeface(customFont);
                        bandLevelLabels[i].setTypeface(customFont);
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
            try {
                // presetNames gets presetCount + 1 slots; the last one holds the custom label so a
                // non-preset state has an entry to select.
                presetCount = service.getPresetCount();
                presetNames = new String[presetCount + 1];
                for(short i = 0; i < presetCount; i++) {
                    presetNames[i] = service.getPresetName(i);
                }
                presetNames[presetCount] = getString(R.string.custom);
                currentPreset = service.getCurrentPreset();
                presetAdapter = new ArrayAdapter<>(getBaseContext(), R.layout.spinner_item, presetNames);
                presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                presetSpinner.setAdapter(presetAdapter);
                // A current preset outside 0..presetCount-1, such as -1, selects the custom entry.
                if(currentPreset >= 0 && currentPreset < presetCount) {
                    presetSpinner.setSelection(currentPreset);
                } else {
                    presetSpinner.setSelection(presetCount);
                }
                presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Choosing custom marks the preset as -1 and sends the cached band
                            // levels, the last ones seen from the service, back to it.
                            if (position == presetCount) {
                                currentPreset = -1;
                                for (int i = 0; i < bandCount; i++) {
                                    service.setBandLevel((short) i, bandLevels[i]);
                                }
                            } else {
                                currentPreset = position;
                                service.usePreset((short) currentPreset);
                            }
                            presetSpinner.setSelection(position);
                        } catch (Exception e2) {}
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } catch (Exception e) {}

            // Set only after setup so the listeners and the poll, which all check bound, stay idle
            // until the arrays and spinner exist.
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    int[] backImages = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3};
    int[] headerImages = {
            R.drawable.z_h_1,
            R.drawable.z_h_2,
            R.drawable.z_h_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        try {
            // Non-null starting URI so the poll's toString comparison works before the first track
            // is read; the poll also checks for this exact value.
            currentTrackUri = Uri.parse("one://one");
        } catch (Exception e) {}

        rootLayout = (LinearLayout) findViewById(R.id.root);
        backImage = (ImageView) findViewById(R.id.back_img);
        headerLayout = (LinearLayout) findViewById(R.id.header);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
        } catch (Exception e) {}

        try {
            settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            settingsEditor = settingsPrefs.edit();
            // keepscreenon decides whether the window keeps the display on while this screen is
            // visible.
            keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
            userType = settingsPrefs.getInt("usertype", 0);
            appStartCount = settingsPrefs.getInt("appstartcount", 0);
        } catch (Exception e) {}

        try {
            if(keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {}

        bandContainer = (LinearLayout) findViewById(R.id.eqframe);
        inflater = LayoutInflater.from(this);

        //Equalizer controls

        eqSwitch = (Switch) findViewById(R.id.eq_switch);
        presetSpinner = (Spinner) findViewById(R.id.eqpresetspinner);
        // Each switch listener writes the new state, reads back what the service reports and sets
        // the switch to that, so a state the service does not take snaps back. It acts only while
        // bound.
        eqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (bound) {
                        service.setEqualizerEnabled(isChecked);
                        eqEnabled = service.isEqEnabled();
                        eqSwitch.setChecked(eqEnabled);
                    }
                } catch (Exception e) {}
            }
        });

        bbSwitch = (Switch) findViewById(R.id.bb_switch);
        bbSeekBar = (SeekBar) findViewById(R.id.bbsb);
        bbValueLabel = (TextView) findViewById(R.id.bbvalue);
        try {
            // bbStrength is still 0 before binding, so the slider starts at 0; the real value
            // arrives on the first poll that sees a difference.
            bbSeekBar.setProgress(bbStrength/100);
            bbValueLabel.setText(Integer.toString(bbStrength/100));
        } catch (Exception e) {}
        bbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (bound) {
                        service.setBassBoostEnabled(isChecked);
                        bbEnabled = service.isBassBoostEnabled();
                        bbSwitch.setChecked(bbEnabled);
                    }
                } catch (Exception e) {}
            }
        });
        bbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Only a drag writes back; the poll's setProgress would round the strength.
                    if (bound && fromUser) {
                        // One slider step is 100 service units: progress 7 sends 700, and the
                        // label shows 7.
                        bbStrength = (short) (progress*100);
                        service.setBassBoostStrength(bbStrength);
                        bbValueLabel.setText(Integer.toString(bbStrength/100));
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        vrSwitch = (Switch) findViewById(R.id.vr_switch);
        vrSeekBar = (SeekBar) findViewById(R.id.vrsb);
        vrValueLabel = (TextView) findViewById(R.id.vrvalue);
        try {
            vrSeekBar.setProgress(vrStrength/100);
            vrValueLabel.setText(Integer.toString(vrStrength/100));
        } catch (Exception e) {}
        vrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (bound) {
                        service.setVirtualizerEnabled(isChecked);
                        vrEnabled = service.isVirtualizerEnabled();
                        vrSwitch.setChecked(vrEnabled);
                    }
                } catch (Exception e) {}
            }
        });
        vrSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Follows the same drag-only rule as the bass boost slider, with the same 100
                    // units per step.
                    if (bound && fromUser) {
                        vrStrength = (short) (progress*100);
                        service.setVirtualizerStrength(vrStrength);
                        vrValueLabel.setText(Integer.toString(vrStrength/100));
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cbResetButton = (ImageView) findViewById(R.id.cbreset);

        cbSeekBar = (SeekBar) findViewById(R.id.cbsb);
        cbValueLabel = (TextView) findViewById(R.id.cbvalue);
        try {
            // Progress is level + 100, so progress 100 is centre balance 0, progress 150 is 50 and
            // progress 0 is -100.
            cbSeekBar.setProgress(cbLevel + 100);
            cbValueLabel.setText(Integer.toString(cbLevel));
        } catch (Exception e) {}
        cbResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset returns balance to centre in both the service and the slider; it is
                // ignored while unbound.
                if(bound) {
                    cbLevel = 0;
                    service.setChannelBalance(cbLevel);
                    cbSeekBar.setProgress(cbLevel + 100);
                    cbValueLabel.setText(Integer.toString(cbLevel));
                }
            }
        });
        cbSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // There is no fromUser check here, so the poll's setProgress also reaches this
                    // handler, which then sends the level the service already reported.
                    if (bound) {
                        cbLevel = progress - 100;
                        service.setChannelBalance(cbLevel);
                        cbValueLabel.setText(Integer.toString(cbLevel));
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bbTitle = (TextView) findViewById(R.id.bbtitle);
        vrTitle = (TextView) findViewById(R.id.vrtitle);
        cbTitle = (TextView) findViewById(R.id.cbtitle);
        try {
            // One font from assets is applied to the titles and value labels here and to the band
            // labels as they are built. If loading throws, the remaining calls in this block are
            // skipped.
            customFont = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            bbTitle.setTypeface(customFont);
            vrTitle.setTypeface(customFont);
            cbTitle.setTypeface(customFont);
            bbValueLabel.setTypeface(customFont);
            vrValueLabel.setTypeface(customFont);
            cbValueLabel.setTypeface(customFont);
        } catch (Exception e) {}

        timer = new Timer();
        handler = new Handler();
        // Each tick does nothing unless bound. Each part of the refresh has its own try block, so
        // one failing service call does not stop the rest.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if(bound) {
                            //update track & album art
                            try {
                                // A track counts as changed when the song id or the URI string
                                // differs from the last one seen. Both are stored before the art
                                // is read, so a failed read is not retried on the next tick.
                                if (trackId != service.getCurrentSongId() || !currentTrackUri.toString().equals(service.getCurrentUri().toString())) {
                                    artPending = false;
                                    trackId = service.getCurrentSongId();
                                    currentTrackUri = service.getCurrentUri();
                                    trackInfoFlag = service.isPlayingFromUri();
                                    // For a real URI, a content URI takes art from the media
                                    // store's album art table by the service's album id, and a
                                    // file URI uses the picture embedded in the file; other
                                    // schemes leave albumArt as it was. The onCreate URI instead
                                    // looks up art by the service's current album id.
                                    if (!currentTrackUri.toString().equals("one://one")) {
                                        if (currentTrackUri.getScheme().equals("content")) {
                                            Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver res = getContentResolver();
                                            InputStream in;
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            // inSampleSize 2 decodes every second pixel in each
                                            // direction, so a 600x600 cover becomes 300x300.
                                            opts.inSampleSize = 2;
                                            Uri albumArtUri2 = ContentUris.withAppendedId(albumArtUri, service.getAlbumId());
                                            try {
                                                in = res.openInputStream(albumArtUri2);
                                                albumArt = BitmapFactory.decodeStream(in, null, opts);
                                                in.close();
                                            } catch (Exception ex) {
                                                albumArt = null;
                                            }
                                        } else if (currentTrackUri.getScheme().equals("file")){
                                            BitmapFactory.Options opts = new BitmapFactory.Options();
                                            opts.inSampleSize = 2;
                                            MediaMetadataRetriever rawArt = new MediaMetadataRetriever();
                                            try {
                                                rawArt.setDataSource(currentTrackUri.getPath());
                                            } catch (Exception ex) {}
                                            // When the file has no embedded picture, art is null,
                                            // so art.length throws and the catch sets albumArt to
                                            // null.
                                            byte[] art = rawArt.getEmbeddedPicture();
                                            try { rawArt.release(); } catch (Exception e) { }
                                            try {
                                                albumArt = BitmapFactory.decodeByteArray(art, 0, art.length, opts);
                                            } catch (Exception ex) {
                                                albumArt = null;
                                            }
                                        }
                                    } else {
                                        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver res = getContentResolver();
                                        InputStream in;
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inSampleSize = 2;
                                        Uri albumArtUri2 = ContentUris.withAppendedId(albumArtUri, service.getCurrentAlbumId());
                                        try {
                                            in = res.openInputStream(albumArtUri2);
                                            albumArt = BitmapFactory.decodeStream(in, null, opts);
                                            in.close();
                                        } catch (Exception ex) {
                                            albumArt = null;
                                        }
                                    }
                                }
                            } catch (Exception e) {}
                            //end updating track & album art
                            try {
                                // Each cached value is refreshed only when it differs from the
                                // service, and the field is set before the widget. The listener
                                // that the widget change triggers then writes the same value back
                                // rather than an older one.
                                if(eqEnabled != service.isEqEnabled()) {
                                    eqEnabled = service.isEqEnabled();
                                    eqSwitch.setChecked(eqEnabled);
                                }
                            } catch (Exception e) {}

                            try {
                                // The spinner follows preset changes made elsewhere; out-of-range
                                // presets select the custom entry.
                                if(currentPreset != service.getCurrentPreset()) {
                                    currentPreset = service.getCurrentPreset();
                                    if(currentPreset >= 0 && currentPreset < presetCount) {
                                        presetSpinner.setSelection(currentPreset);
                                    } else {
                                        presetSpinner.setSelection(presetCount);
                                    }
                                }
                            } catch (Exception e) {}

                            try {
                                for (int i = 0; i < bandCount; i++) {
                                    // Band sliders use the same level-to-progress mapping as at
                                    // bind time, so level -900 in a -1500..1500 range gives -6 and
                                    // progress 4.
                                    if(bandLevels[i] != service.getBandLevel((short) i)) {
                                        bandLevels[i] = service.getBandLevel((short) i);
                                        int level = (bandLevels[i] * 20 / (levelRange[1] - levelRange[0]));
                                        bandSeekBars[i].setProgress(level + 10);
                                        bandLevelLabels[i].setText(Integer.toString(level));
                                    }
                                }
                            } catch (Exception e) {}

                            try {
                                if (bbEnabled != service.isBassBoostEnabled()) {
                                    bbEnabled = service.isBassBoostEnabled();
                                    bbSwitch.setChecked(bbEnabled);
                                }
                            } catch (Exception e) {}
                            try {
                                if (bbStrength != service.getBassBoostStrength()) {
                                    bbStrength = service.getBassBoostStrength();
                                    // Integer division drops the remainder: a strength of 750
                                    // shows as step 7.
                                    bbSeekBar.setProgress(bbStrength / 100);
                                    bbValueLabel.setText(Integer.toString(bbStrength / 100));
                                }
                            } catch (Exception e) {}

                            try {
                                if (vrEnabled != service.isVirtualizerEnabled()) {
                                    vrEnabled = service.isVirtualizerEnabled();
                                    vrSwitch.setChecked(vrEnabled);
                                }
                            } catch (Exception e) {}
                            try {
                                if (vrStrength != service.getVirtualizerStrength()) {
                                    vrStrength = service.getVirtualizerStrength();
                                    vrSeekBar.setProgress(vrStrength / 100);
                                    vrValueLabel.setText(Integer.toString(vrStrength / 100));
                                }
                            } catch (Exception e) {}

                            try {
                                if (cbLevel != service.getChannelBalance()) {
                                    cbLevel = service.getChannelBalance();
                                    cbSeekBar.setProgress(cbLevel + 100);
                                    cbValueLabel.setText(Integer.toString(cbLevel));
                                }
                            } catch(Exception e) {}
                        }
                    }
                });
            }
        };
        // The first run is immediate, then one every 100 ms until onDestroy cancels the timer.
        // Between onStop and the next bind, ticks do nothing because bound is false.
        timer.schedule(updateTask,0,100);
    }

    @Override
    public void onDestroy() {
        try {
            // Stops the poll; otherwise the Timer thread keeps posting refreshes after the
            // activity is gone.
            timer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Zero resources turn off the transition animation when this screen is left.
            overridePendingTransition(0, 0);
        } catch (Exception e) {}
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            // The tag is the band index set when the sliders were built.
            int band = Integer.parseInt(seekBar.getTag().toString());
            if (bound && fromUser) {
                // Inverse of the bind-time mapping: with a -1500..1500 range, progress 14 gives
                // 3000*14/20 - 1500 = 600.
                short level = (short) (((levelRange[1] - levelRange[0]) * progress) / 20 + levelRange[0]);
                service.setBandLevel((short) band, level);
                // The label is computed from progress without a service read: 14 + 20*(-1500)/3000
                // = 14 - 10 = 4, which matches the bind-time label for level 600.
                bandLevelLabels[band].setText(Integer.toString((progress + (20 * levelRange[0] / (levelRange[1] - levelRange[0])))));
            }
        } catch (Exception e) {}
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        // Re-read on every resume so a theme chosen on another screen shows on return.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Starts the service before binding so it keeps running after this screen unbinds; on
            // Android 8 and later it is started with startForegroundService.
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // bound keeps a second bind from being made while one is active.
            if(!bound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        try {
            // bound is cleared here because onServiceDisconnected is not called for a voluntary
            // unbind, and the poll and listeners must go idle.
            if(bound) {
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {}
        super.onStop();
    }
}
