/*
 * Runs the music player's settings screen. It shows and edits the startup screen, the equalizer
 * choice, short-clip hiding, keep-screen-on, the quit option, headset and audio-focus behaviour,
 * and a custom wallpaper. Values in the mysettings preferences are written straight from this
 * activity; the rest are read from and sent to MainService, which is started and bound in onStart
 * and unbound in onStop. Once onServiceConnected has filled the labels it sets bound, and only
 * then do onResume and the 100 ms poll loop use the service. Headset controls, ignored folders and
 * themes open as separate activities, and most steps sit in their own try block that swallows
 * exceptions, so one failure does not stop the others.
 */
package renvania.musicplayer;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

/**
 * Each toggle handler flips a field, passes the new value to the preferences or the service, then
 * sets the checkbox from the field. Setting it from the field, not from the widget, keeps the
 * widget and the field equal.
 */
public class Settings extends AppCompatActivity {

    /**
     * Set true only after onServiceConnected has read the service's values, and cleared on
     * disconnect or in onStop. service is null until the first connection, so code that checks
     * bound does not call it too early.
     */
    boolean bound = false;
    MainService service;

    Intent serviceIntent;
    SharedPreferences.Editor settingsEditor;
    SharedPreferences settings;

    SharedPreferences themeSettings;
    /**
     * Index of the look read from themesettings: 0 to 2 select entries in the two arrays below,
     * and -1 selects the custom wallpaper file.
     */
    int theme=0;

    /**
     * Backgrounds and header images form parallel arrays indexed by theme, so theme 1 pairs z_bk_2
     * with z_h_2. Both must keep three entries, because applyWallpaper hard-codes that range.
     */
    int[] backgroundImages = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3
    };

    int[] headerBackgrounds= {
            R.drawable.z_h_1,
            R.drawable.z_h_2,
            R.drawable.z_h_3
    };

    LinearLayout rootLayout;
    LinearLayout header;
    ImageView backImage;
    TextView headerText;
    Typeface typeface;

    /**
     * These defaults apply until onCreate reads the preferences or onServiceConnected reads the
     * service. Only equalizer values 1 and 2 have a label, and hideClipsSeconds is shown only when
     * it is 0, 30, 60, 120 or 180.
     */
    String startupScreen="songs";
    boolean quitEnabled=false;
    boolean quitPending=false;
    int equalizerChoice=0;
    int hideClipsSeconds=2;
    boolean keepScreenOn=false;
    int ignoredFolderCount=0;
    boolean pauseOnHeadphones=true;
    boolean resumeOnHeadphones=false;
    boolean pauseOnAudioFocus=false;
    boolean resumeOnAudioFocus=true;

    /**
     * Reused for each of the three sub-screens opened from here.
     */
    Intent activityIntent;

    //1st line
    TextView startupScreenLabel;
    TextView startupScreenValue;

    //2nd line
    TextView headsetControlsLabel;

    //3rd line
    CheckBox quitButtonCheckBox;

    //4th line
    TextView equalizerLabel;
    TextView equalizerValue;

    //5th line
    TextView hideClipsLabel;
    TextView hideClipsValue;

    //6th line
    TextView keepScreenOnLabel;
    CheckBox keepScreenOnCheckBox;

    //7th line
    TextView ignoreFoldersLabel;
    TextView ignoreFoldersValue;

    //8th line
    TextView pauseOnHeadphonesLabel;
    TextView resumeOnHeadphonesLabel;
    CheckBox pauseOnHeadphonesCheckBox;
    CheckBox resumeOnHeadphonesCheckBox;

    //9th line
    TextView pauseOnAudioFocusLabel;
    TextView resumeOnAudioFocusLabel;
    CheckBox pauseOnAudioFocusCheckBox;
    CheckBox resumeOnAudioFocusCheckBox;

    //10th line
    TextView backgroundWallpaperLabel;
    TextView backgroundWallpaperValue;
    ImageView wallpaperPreview;

    //11th line
    TextView themesLabel;

    ScrollView scrollView;

    //for polling service

    TimerTask pollTask;
    Handler handler;
    Timer pollTimer;

    /**
     * Poll-loop state: lastTrackId starts at -1 and currentUri at the marker URI set in onCreate,
     * and both then hold the last track the loop saw. albumArt holds the bitmap decoded for that
     * track, or null when none was found.
     */
    boolean artChanged=false;
    Bitmap albumArt;
    int pendingArtIndex=0;
    long lastTrackId=-1;
    Uri currentUri;

    /**
     * Saves the key and updates the label from the six known keys; an unknown key is still saved
     * but leaves the label as it was. commit writes synchronously, so the value is stored before
     * the chooser dialog cancels.
     */
    public void setStartupScreen(String startupscreen){
        try{
            startupScreen=startupscreen;

            if(startupScreen.equals("songs")){
                startupScreenValue.setText(getResources().getString(R.string.songs));
            }else if(startupScreen.equals("albums")){
                startupScreenValue.setText(getResources().getString(R.string.albums));
            }else if(startupScreen.equals("artists")){
                startupScreenValue.setText(getResources().getString(R.string.artists));
            }else if(startupScreen.equals("genres")){
                startupScreenValue.setText(getResources().getString(R.string.genres));
            }else if(startupScreen.equals("playlists")){
                startupScreenValue.setText(getResources().getString(R.string.playlists));
            }else if (startupScreen.equals("folders")){
                startupScreenValue.setText(getResources().getString(R.string.folders));
            }

            settingsEditor.putString("startupscreen",startupScreen);
            settingsEditor.commit();
        }catch(Exception e){
        }
    }

    /**
     * Sends the choice to the service before touching the label, and nothing is saved to
     * preferences here, so the service holds this setting. Before the first connection service is
     * null, the call throws, and the catch leaves the label unchanged. Values other than 1 or 2
     * reach the service but show no label.
     */
    public void setEqualizer(int eqToUse){
        try{
            equalizerChoice=eqToUse;
            service.setEqToUse(equalizerChoice);

            if(equalizerChoice==1){
                equalizerValue.setText(getResources().getString(R.string.poweraudio_equalizer));
            }else if(equalizerChoice==2){
                equalizerValue.setText(getResources().getString(R.string.system_equalizer));
            }
        }catch(Exception e){
        }
    }

    /**
     * Nothing needs saving here, because each change was committed or sent to the service when it
     * was made.
     */
    public void backClicked(View v){
        finish();
    }

    /**
     * Same flow as setEqualizer: the service receives the seconds first, then the label is chosen.
     * For example, 60 shows the seconds_60 string, while a value outside 0, 30, 60, 120 and 180 is
     * still sent but leaves the label as it was.
     */
    public void setHideClipsSeconds(int seconds){
        try{
            hideClipsSeconds=seconds;
            service.setHideClipsShorterThan(hideClipsSeconds);

            if(hideClipsSeconds==0){
                hideClipsValue.setText(getResources().getString(R.string.off));
            }else if(hideClipsSeconds==30){
                hideClipsValue.setText(getResources().getString(R.string.seconds_30));
            }else if(hideClipsSeconds==60){
                hideClipsValue.setText(getResources().getString(R.string.seconds_60));
            }else if(hideClipsSeconds==120){
                hideClipsValue.setText(getResources().getString(R.string.seconds_120));
            }else if(hideClipsSeconds==180){
                hideClipsValue.setText(getResources().getString(R.string.seconds_180));
            }
        }catch(Exception e){
        }
    }

    /**
     * Asks any app that can supply an image for one. The result arrives in onActivityResult under
     * request code 999, which must match the check there.
     */
    public void openWallpaperPicker(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 999);
    }

    /**
     * Reads the theme fresh on each call, so a stored change shows when this screen resumes. Theme
     * 2 sets z_bk_3 and z_h_3. Theme -1 decodes the custom file with the first header, and if the
     * file is missing both views keep their current image. Any other value, such as 5 or -2, falls
     * back to the first pair.
     */
    public void applyWallpaper(){
        try{
            theme = themeSettings.getInt("theme",0);

            if(theme>=0&&theme<3){
                backImage.setImageResource(backgroundImages[theme]);
                header.setBackgroundResource(headerBackgrounds[theme]);
            }else if(theme==-1){
                File wallImage=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");

                if(wallImage.exists()){
                    Bitmap myBitmap=BitmapFactory.decodeFile(wallImage.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(myBitmap));
                    header.setBackgroundResource(headerBackgrounds[0]);
                }
            }else{
                //set default
                backImage.setImageResource(backgroundImages[0]);
                header.setBackgroundResource(headerBackgrounds[0]);
            }
        }catch(Exception e){
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try{
            // Only the picker request is handled. A cancelled pick returns a result other than
            // RESULT_OK and is ignored without a message, while a null intent shows the failure
            // toast.
            if(requestCode==999){
                if(resultCode==RESULT_OK){
                    if(data!=null){
                        // The picked image is copied byte for byte, in 1 KB chunks, over the fixed
                        // file customwall.png. The .poweraudio folder is made first if it is
                        // missing, as on a fresh install.
                        InputStream is=getContentResolver().openInputStream(data.getData());

                        String filePath=Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png";
                        new File(filePath).getParentFile().mkdirs();

                        FileOutputStream os=new FileOutputStream(filePath);
                        byte[] buffer=new byte[1024];
                        int length=0;

                        while ((length=is.read(buffer))!=-1){
                            os.write(buffer,0,length);
                        }
                        // The streams are closed only after the copy loop ends; an exception
                        // during the copy jumps straight to the catch and its toast.
                        os.close();
                        is.close();

                        //show preview.

                        File wallImage=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");

                        // The preview decodes the file just written, not the picked URI, so it
                        // shows what applyWallpaper loads when the theme is -1. Nothing here
                        // changes the stored theme.
                        if(wallImage.exists()){
                            Bitmap myBitmap=BitmapFactory.decodeFile(wallImage.getAbsolutePath());
                            wallpaperPreview.setImageBitmap(myBitmap);
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.unable_to_choose_wallpaper),Toast.LENGTH_SHORT).show();
                    }

                }
            }

        }catch(Exception e){
            // Any failure in opening, copying or decoding ends here, with the same message as a
            // missing intent.
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.unable_to_choose_wallpaper),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        try{
            boolean pending=quitPending;
        }catch(Exception e){
        }

        super.onBackPressed();
    }

    /**
     * Errors from the picker request, such as no app able to handle it, are caught here, so the
     * tap then does nothing visible.
     */
    public void onBackgroundWallpaperClicked(View v){
        try{
            openWallpaperPicker();
        }catch(Exception e){
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        try{
            // Marker URI that the poll loop compares against. Until the service reports a
            // different URI, only a new track id triggers an art load.
            currentUri=Uri.parse("one://one");
        }catch(Exception e){
        }

        // get views
        rootLayout=(LinearLayout)findViewById(R.id.root);
        header=(LinearLayout)findViewById(R.id.header);
        backImage=(ImageView)findViewById(R.id.back_img);
        headerText=(TextView)findViewById(R.id.headertxt);
        scrollView=(ScrollView)findViewById(R.id.scrollview);

        //load settings if possible.

        try{
            // The defaults here, including true for the quit option, apply when no value has been
            // saved yet. themesettings is a separate file that applyWallpaper reads.
            settings=getApplicationContext().getSharedPreferences("mysettings",MODE_PRIVATE);
            settingsEditor=settings.edit();
            startupScreen=settings.getString("startupscreen","songs");
            quitEnabled=settings.getBoolean("quitenabled",true);
            keepScreenOn=settings.getBoolean("keepscreenon",false);

            themeSettings=getApplicationContext().getSharedPreferences("themesettings",MODE_PRIVATE);
        }catch(Exception e){
        }

        try{
            // The keep-screen-on flag is applied to this window only here. Toggling the checkbox
            // saves the value, but the flag follows it the next time this screen is created.
            if(keepScreenOn){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }catch(Exception e){
        }

        //load text views, checkbox, image views.
        try{
            //1st line
            startupScreenLabel=(TextView)findViewById(R.id.startupscreentxt);
            startupScreenValue=(TextView)findViewById(R.id.startupscreentxt2);

            //2nd line
            headsetControlsLabel=(TextView)findViewById(R.id.headsetcontrolstxt);

            //3rd line
            quitButtonCheckBox=(CheckBox)findViewById(R.id.quitbuttoncheckbox);

            //4th line
            equalizerLabel=(TextView)findViewById(R.id.equalizertousetxt);
            equalizerValue=(TextView)findViewById(R.id.equalizertousetxt2);

            //5th line
            hideClipsLabel=(TextView)findViewById(R.id.hideclipstxt);
            hideClipsValue=(TextView)findViewById(R.id.hideclipstxt2);

            //6th line
            keepScreenOnLabel=(TextView)findViewById(R.id.keepscreenontxt);
            keepScreenOnCheckBox=(CheckBox)findViewById(R.id.keepscreenoncheckbox);

            //7th line
            ignoreFoldersLabel=(TextView)findViewById(R.id.ignorefolderstxt);
            ignoreFoldersValue=(TextView)findViewById(R.id.ignorefolderstxt2);

            //8th line
            pauseOnHeadphonesLabel=(TextView)findViewById(R.id.pauseonheadphonestxt);
            resumeOnHeadphonesLabel=(TextView)findViewById(R.id.resumeonheadphonestxt);
            pauseOnHeadphonesCheckBox=(CheckBox)findViewById(R.id.pauseonheadphonescheckbox);
            resumeOnHeadphonesCheckBox=(CheckBox)findViewById(R.id.resumeonheadphonescheckbox);

            //9th line
            pauseOnAudioFocusLabel=(TextView)findViewById(R.id.pauseonaudiofocustxt);
            resumeOnAudioFocusLabel=(TextView)findViewById(R.id.resumeonaudiofocustxt);
            pauseOnAudioFocusCheckBox=(CheckBox)findViewById(R.id.pauseonaudiofocuscheckbox);
            resumeOnAudioFocusCheckBox=(CheckBox)findViewById(R.id.resumeonaudiofocuscheckbox);

            //10th line
            backgroundWallpaperLabel=(TextView)findViewById(R.id.backgroundwallpapertxt);
            backgroundWallpaperValue=(TextView)findViewById(R.id.backgroundwallpapertxt2);
            wallpaperPreview=(ImageView)findViewById(R.id.backgroundwallpaperimg);

            //11th line
            themesLabel=(TextView)findViewById(R.id.themestxt);

            // typeface
            typeface= Typeface.createFromAsset(getAssets(),"fonts/ubuntu.ttf");

            headerText.setTypeface(typeface);
            startupScreenLabel.setTypeface(typeface);
            startupScreenValue.setTypeface(typeface);
            headsetControlsLabel.setTypeface(typeface);
            equalizerLabel.setTypeface(typeface);
            equalizerValue.setTypeface(typeface);
            hideClipsLabel.setTypeface(typeface);
            hideClipsValue.setTypeface(typeface);
            keepScreenOnLabel.setTypeface(typeface);
            ignoreFoldersLabel.setTypeface(typeface);
            ignoreFoldersValue.setTypeface(typeface);
            pauseOnHeadphonesLabel.setTypeface(typeface);
            resumeOnHeadphonesLabel.setTypeface(typeface);
            pauseOnAudioFocusLabel.setTypeface(typeface);
            resumeOnAudioFocusLabel.setTypeface(typeface);
            backgroundWallpaperLabel.setTypeface(typeface);
            backgroundWallpaperValue.setTypeface(typeface);
            themesLabel.setTypeface(typeface);

        }catch(Exception e){
        }

        //text fill some.
        try{
            // Same key-to-label mapping as setStartupScreen, repeated so the saved value is shown
            // without being written back.
            if(startupScreen.equals("songs")){
                startupScreenValue.setText(getResources().getString(R.string.songs));
            }else if(startupScreen.equals("albums")){
                startupScreenValue.setText(getResources().getString(R.string.albums));
            }else if(startupScreen.equals("artists")){
                startupScreenValue.setText(getResources().getString(R.string.artists));
            }else if(startupScreen.equals("genres")){
                startupScreenValue.setText(getResources().getString(R.string.genres));
            }else if(startupScreen.equals("playlists")){
                startupScreenValue.setText(getResources().getString(R.string.playlists));
            }else if (startupScreen.equals("folders")){
                startupScreenValue.setText(getResources().getString(R.string.folders));
            }

            // Only the quit and keep-screen-on checkboxes come from preferences; the headset and
            // audio-focus checkboxes wait for onServiceConnected.
            quitButtonCheckBox.setChecked(quitEnabled);
            keepScreenOnCheckBox.setChecked(keepScreenOn);
        }catch(Exception e){
        }

        //set wallpaper preview.

        try{
            // Previews a custom file saved earlier, whatever theme is active.
            File wallImage=new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");

            if(wallImage.exists()){
                Bitmap myBitmap=BitmapFactory.decodeFile(wallImage.getAbsolutePath());
                wallpaperPreview.setImageBitmap(myBitmap);
            }
        }catch(Exception e){
        }

        // start polling
        pollTimer=new Timer();
        // The Timer ticks on its own thread, and this Handler, made on the main thread in
        // onCreate, carries each tick back to it. Service calls, the content resolver and the art
        // fields are therefore used on the main thread.
        handler=new Handler();

        pollTask=new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks before the first connection, or after onStop, do nothing; the
                        // timer itself runs until onDestroy.
                        if(bound){
                            try{
                                // A change is either a new song id or a different URI string. With
                                // id 7 and the same URI on two ticks, nothing is loaded the second
                                // time. A new id 8 or a new URI reloads the art once and records
                                // both.
                                if(lastTrackId!=service.getCurrentSongId()||!currentUri.toString().equals(service.getCurrentUri().toString())){
                                    artChanged=false;
                                    lastTrackId=service.getCurrentSongId();
                                    currentUri=service.getCurrentUri();

                                    // The marker URI takes the last branch, which looks up art by
                                    // getCurrentAlbumId. Other URIs are split by scheme, and a
                                    // scheme other than content or file leaves albumArt as it was.
                                    if(!currentUri.toString().equals("one://one")){
                                        if(currentUri.getScheme().equals("content")){
                                            //set album art picture
                                            Uri uri = Uri.parse("content://media/external/audio/albumart");
                                            ContentResolver resolver =getContentResolver();
                                            BitmapFactory.Options options=new BitmapFactory.Options();
                                            // inSampleSize 1 decodes at full size, with no
                                            // downscaling.
                                            options.inSampleSize=1;
                                            Uri finalUri= ContentUris.withAppendedId(uri,service.getAlbumId());
                                            InputStream in;
                                            try{
                                                in=resolver.openInputStream(finalUri);
                                                albumArt= BitmapFactory.decodeStream(in,null,options);
                                                in.close();
                                            }catch (Exception e){
                                                //if not found.
                                                albumArt=null;
                                            }
                                        }else if(currentUri.getScheme().equals("file")){
                                            //set album art picture.

                                            BitmapFactory.Options options=new BitmapFactory.Options();
                                            options.inSampleSize=1;
                                            // For file URIs, the picture embedded in the audio
                                            // file is read instead of a media-store lookup.
                                            MediaMetadataRetriever metaRetriver=new MediaMetadataRetriever();

                                            try{
                                                // A failed setDataSource is ignored here; the steps
                                                // below then find no picture and end in a catch.
                                                metaRetriver.setDataSource(currentUri.getPath());
                                            }catch(Exception e){
                                            }

                                            byte[] art=metaRetriver.getEmbeddedPicture();
                                            // Released before decoding, because only the byte
                                            // array is needed from here on.
                                            try { metaRetriver.release(); } catch (Exception e) { }

                                            try{
                                                // A file without embedded art gives a null array, so
                                                // art.length throws and the catch sets albumArt to
                                                // null.
                                                albumArt=BitmapFactory.decodeByteArray(art,0,art.length,options);
                                            }catch(Exception e){
                                                albumArt=null;
                                            }
                                        }
                                    }else{
                                        //set album art picture
                                        Uri uri = Uri.parse("content://media/external/audio/albumart");
                                        ContentResolver resolver =getContentResolver();
                                        BitmapFactory.Options options=new BitmapFactory.Options();
                                        options.inSampleSize=1;
                                        // Same lookup as the content branch, but keyed by
                                        // getCurrentAlbumId, used while the URI is still the
                                        // marker.
                                        Uri finalUri= ContentUris.withAppendedId(uri,service.getCurrentAlbumId());
                                        InputStream in;
                                        try{
                                            in=resolver.openInputStream(finalUri);
                                            albumArt= BitmapFactory.decodeStream(in,null,options);
                                            in.close();
                                        }catch (Exception e){
                                            //if not found.
                                            albumArt=null;
                                        }
                                    }
                                }
                            }catch(Exception e){
                            }
                        }
                    }
                });
            }
        };

        // Starts at once with a 100 ms period. schedule with a period is fixed-delay, so a slow
        // tick pushes the next one back instead of letting ticks bunch up.
        pollTimer.schedule(pollTask,0,100);
    }

    /**
     * Opens a one-choice dialog. The current value is checked before the listener is attached;
     * otherwise pre-selecting would fire the listener, call setEqualizer and close the dialog at
     * once. The first two children of the layout stand for values 1 and 2.
     */
    public void onEqualizerToUseClicked(View v){
        try{
            final RadioGroup radioGroup=(RadioGroup)LayoutInflater.from(Settings.this).inflate(R.layout.eqtousechooser,null);

            AlertDialog.Builder alertBuilder=new AlertDialog.Builder(Settings.this);
            alertBuilder.setTitle(getResources().getString(R.string.equalizer_to_use));
            alertBuilder.setView(radioGroup);

            final AlertDialog alert=alertBuilder.show();

            try{
                if(equalizerChoice==1){
                    ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
                }else if(equalizerChoice==2){
                    ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);
                }
            }catch(Exception e){
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    try{
                        if(i==R.id.poweraudioeq){
                            setEqualizer(1);
                        }else if(i==R.id.systemeq){
                            setEqualizer(2);
                        }

                        alert.cancel();
                    }catch(Exception e){
                    }
                }
            });

        }catch(Exception e){
        }
    }

    public void onHeadsetControlsClicked(View v){
        try{
            // Opens the headset controls screen without a transition; onPause here also clears the
            // outgoing animation.
            activityIntent=new Intent(getApplicationContext(),Settings_headset.class);

            try{
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){
            }

            startActivity(activityIntent);
        }catch(Exception e){
        }
    }

    /**
     * Same dialog pattern as the equalizer chooser, with five children in the order 0, 30, 60, 120
     * and 180 seconds. A stored 120 checks child 3, while any other value, such as the field's
     * initial 2, checks nothing.
     */
    public void onHideClipsClicked(View v){
        try{
            final RadioGroup radioGroup=(RadioGroup)LayoutInflater.from(Settings.this).inflate(R.layout.hideclipschooser,null);

            AlertDialog.Builder alertBuilder=new AlertDialog.Builder(Settings.this);
            alertBuilder.setTitle(getResources().getString(R.string.hide_clips_shorter_than));
            alertBuilder.setView(radioGroup);

            final AlertDialog alert=alertBuilder.show();

            try{
                if(hideClipsSeconds==0){
                    ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
                }else if(hideClipsSeconds==30){
                    ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);
                }else if(hideClipsSeconds==60){
                    ((RadioButton)radioGroup.getChildAt(2)).setChecked(true);
                }else if(hideClipsSeconds==120){
                    ((RadioButton)radioGroup.getChildAt(3)).setChecked(true);
                }else if(hideClipsSeconds==180){
                    ((RadioButton)radioGroup.getChildAt(4)).setChecked(true);
                }
            }catch(Exception e){
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Each button id maps to its seconds, which setHideClipsSeconds sends to the
                    // service before the dialog closes.
                    try{
                        if(i==R.id.off){
                            setHideClipsSeconds(0);
                        }else if(i==R.id.seconds_30){
                            setHideClipsSeconds(30);
                        }else if(i==R.id.seconds_60){
                            setHideClipsSeconds(60);
                        }else if(i==R.id.seconds_120){
                            setHideClipsSeconds(120);
                        }else if(i==R.id.seconds_180){
                            setHideClipsSeconds(180);
                        }

                        alert.cancel();
                    }catch(Exception e){
                    }
                }
            });

        }catch(Exception e){
        }
    }

    public void onIgnorefoldersClicked(View v){
        try{
            // The ignored-folder label is reread in onResume, so it is refreshed on return from
            // this screen.
            activityIntent=new Intent(getApplicationContext(),IgnoreFolders.class);

            try{
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){
            }

            startActivity(activityIntent);
        }catch(Exception e){
        }
    }

    /**
     * Flips the field, sets the checkbox from it and commits the new value at once.
     */
    public void onKeepScreenOnClicked(View v){
        try{
            keepScreenOn=!keepScreenOn;
            keepScreenOnCheckBox.setChecked(keepScreenOn);
            settingsEditor.putBoolean("keepscreenon",keepScreenOn);
            settingsEditor.commit();
        }catch(Exception e){
        }
    }

    @Override
    public void onDestroy() {
        try{
            // Stops the polling thread, which would otherwise outlive the screen.
            pollTimer.cancel();
        }catch(Exception e){
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        try{
            // Zero enter and exit animations, matching the no-animation flag used when the
            // sub-screens are opened.
            overridePendingTransition(0,0);
        }catch(Exception e){
        }
    }

    /**
     * Like the other headset and audio-focus toggles, the new value goes only to the service;
     * nothing is written to the preferences here.
     */
    public void onPauseOnAudioFocusClicked(View v){
        try{
            pauseOnAudioFocus=!pauseOnAudioFocus;
            service.setPauseOnAudioFocus(pauseOnAudioFocus);
            pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
        }catch(Exception e){
        }
    }

    public void onPauseOnHeadphonesClicked(View v){
        try{
            pauseOnHeadphones=!pauseOnHeadphones;
            service.setPauseOnHeadphones(pauseOnHeadphones);
            pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
        }catch(Exception e){
        }
    }

    /**
     * Commits the option under quitenabled, the same key onCreate reads with a default of true.
     */
    public void onQuitButtonClicked(View v){
        try{
            quitEnabled=!quitEnabled;
            quitButtonCheckBox.setChecked(quitEnabled);
            settingsEditor.putBoolean("quitenabled",quitEnabled);
            settingsEditor.commit();
        }catch(Exception e){
        }
    }

    @Override
    public void onResume() {
        // The wallpaper is reapplied on every resume, so a theme stored while another screen was
        // open shows on return.
        applyWallpaper();
        super.onResume();

        try{
            // On the first resume the connection callback has not run yet, so this is skipped and
            // onServiceConnected fills the count instead; later resumes refresh it.
            if(bound){
                ignoredFolderCount=service.getIgnoreFoldersCount();
                // With 3 ignored folders the label reads 3, then a space, then the
                // folders_to_be_ignored string.
                ignoreFoldersValue.setText(Integer.toString(ignoredFolderCount)+" "+getResources().getString(R.string.folders_to_be_ignored));
            }
        }catch(Exception e){
        }
    }

    public void onResumeOnAudioFocusClicked(View v){
        try{
            resumeOnAudioFocus=!resumeOnAudioFocus;
            service.setResumeOnAudioFocus(resumeOnAudioFocus);
            resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
        }catch(Exception e){
        }
    }

    public void onResumeOnHeadphonesClicked(View v){
        try{
            resumeOnHeadphones=!resumeOnHeadphones;
            service.setResumeOnHeadphones(resumeOnHeadphones);
            resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);
        }catch (Exception e){
        }
    }

    /**
     * Copies each service-held setting into the fields and widgets, each group in its own try so
     * one failing getter does not block the rest. bound is set last, so the poll and onResume use
     * the service only after the labels are filled.
     */
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try{
                MainService.LocalBinder binder=(MainService.LocalBinder)iBinder;
                service=binder.getService();
            }catch(Exception e){
            }

            try{
                equalizerChoice=service.getEqToUse();

                if(equalizerChoice==1){
                    equalizerValue.setText(getResources().getString(R.string.poweraudio_equalizer));
                }else if(equalizerChoice==2){
                    equalizerValue.setText(getResources().getString(R.string.system_equalizer));
                }
            }catch(Exception e){
            }

            try{
                hideClipsSeconds=service.getHideClipsShorterThan();

                if(hideClipsSeconds==0){
                    hideClipsValue.setText(getResources().getString(R.string.off));
                }else if(hideClipsSeconds==30){
                    hideClipsValue.setText(getResources().getString(R.string.seconds_30));
                }else if(hideClipsSeconds==60){
                    hideClipsValue.setText(getResources().getString(R.string.seconds_60));
                }else if(hideClipsSeconds==120){
                    hideClipsValue.setText(getResources().getString(R.string.seconds_120));
                }else if(hideClipsSeconds==180){
                    hideClipsValue.setText(getResources().getString(R.string.seconds_180));
                }
            }catch(Exception e){
            }

            try{
                ignoredFolderCount=service.getIgnoreFoldersCount();
                ignoreFoldersValue.setText(Integer.toString(ignoredFolderCount)+" "+getResources().getString(R.string.folders_to_be_ignored));
            }catch(Exception e){
            }

            try{
                pauseOnHeadphones=service.isPauseOnHeadphones();
                resumeOnHeadphones=service.isResumeOnHeadphones();

                pauseOnHeadphonesCheckBox.setChecked(pauseOnHeadphones);
                resumeOnHeadphonesCheckBox.setChecked(resumeOnHeadphones);

                pauseOnAudioFocus=service.isPauseOnAudioFocus();
                resumeOnAudioFocus=service.isResumeOnAudioFocus();

                pauseOnAudioFocusCheckBox.setChecked(pauseOnAudioFocus);
                resumeOnAudioFocusCheckBox.setChecked(resumeOnAudioFocus);
            }catch(Exception e){
            }

            bound=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and service keeps its old reference, so code that needs a
            // live service checks bound rather than null.
            bound=false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        try{
            // The service is started, not only bound, so it keeps running after onStop unbinds.
            // From API level O on, startForegroundService is used, which requires the service to
            // put itself in the foreground.
            serviceIntent =new Intent(this,MainService.class);
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                startForegroundService(serviceIntent);
            }else{
                startService(serviceIntent);
            }
            // The bound check prevents a second bind if onStart runs while a connection is still
            // held.
            if(!bound) bindService(serviceIntent,serviceConnection,BIND_AUTO_CREATE);
        }catch(Exception e){
        }
    }

    public void onStartupScreenClicked(View v){
        try{
            // Six children map to songs, albums, artists, genres, playlists and folders, in that
            // order. As in the other choosers, the check is preset before the listener is
            // attached.
            final RadioGroup radioGroup=(RadioGroup)LayoutInflater.from(Settings.this).inflate(R.layout.startupscreenchooser,null);

            AlertDialog.Builder alertBuilder=new AlertDialog.Builder(Settings.this);
            alertBuilder.setTitle(getResources().getString(R.string.start_screen));
            alertBuilder.setView(radioGroup);

            final AlertDialog alert=alertBuilder.show();

            try{
                if(startupScreen.equals("songs")){
                    ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
                }else if(startupScreen.equals("albums")){
                    ((RadioButton)radioGroup.getChildAt(1)).setChecked(true);
                }else if(startupScreen.equals("artists")){
                    ((RadioButton)radioGroup.getChildAt(2)).setChecked(true);
                }else if(startupScreen.equals("genres")){
                    ((RadioButton)radioGroup.getChildAt(3)).setChecked(true);
                }else if(startupScreen.equals("playlists")){
                    ((RadioButton)radioGroup.getChildAt(4)).setChecked(true);
                }else if(startupScreen.equals("folders")){
                    ((RadioButton)radioGroup.getChildAt(5)).setChecked(true);
                }
            }catch(Exception e){
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    try{
                        if(i==R.id.songs){
                            setStartupScreen("songs");
                        }else if(i==R.id.albums){
                            setStartupScreen("albums");
                        }else if(i==R.id.artists){
                            setStartupScreen("artists");
                        }else if(i==R.id.genres){
                            setStartupScreen("genres");
                        }else if(i==R.id.playlists){
                            setStartupScreen("playlists");
                        }else if(i==R.id.folders){
                            setStartupScreen("folders");
                        }

                        alert.cancel();
                    }catch(Exception e){
                    }
                }
            });

        }catch(Exception e){
        }

    }

    @Override
    public void onStop() {
        try{
            // bound is cleared here because unbindService does not call onServiceDisconnected;
            // this keeps the poll away from the service while the screen is hidden.
            if(bound) {
                unbindService(serviceConnection);
                bound=false;
            }
        }catch(Exception e){
        }

        super.onStop();
    }

    public void onThemesClicked(View v){
        try{
            // applyWallpaper rereads the stored theme when this screen resumes after the themes
            // screen.
            activityIntent=new Intent(getApplicationContext(),Themes.class);

            try{
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }catch(Exception e){
            }

            startActivity(activityIntent);
        }catch(Exception e){
        }
    }

}
