/*
 * Settings screen where the user picks what a single, double and triple headset button press does,
 * and turns headset controls on or off. Each choice is stored through the bound MainService, not
 * in preferences kept here. onStart starts and binds the service, and onServiceConnected copies
 * the three action codes and the enabled flag into fields and labels. The chooser dialogs write
 * back through the setXxxPressAction methods, which update the field, the label and the service
 * together. A timer started in onCreate polls the service every 100 ms on the main thread and
 * reloads album art when the track changes; onStop unbinds and onDestroy cancels the timer.
 */
package renvania.musicplayer;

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

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import renvania.poweraudio.musicplayer.R;

public class Settings_headset extends AppCompatActivity {
 SharedPreferences themePrefs;
 SharedPreferences.Editor settingsEditor;
 SharedPreferences settingsPrefs;
 Uri currentUri;
 Bitmap albumArt;
 ImageView backImage;
 LinearLayout headerLayout,rootLayout;
 TextView headerText,singlePressValueText,doublePressValueText,triplePressValueText,headsetControlsText,singlePressText,doublePressText,triplePressText; 
 Timer timer;
 TimerTask updateTask;
 Handler handler;
 MainService service;
 CheckBox headsetControlsCheckBox;
 Typeface typeface;
 ScrollView scrollView;
 /**
  * serviceBound gates both the poll and the bind in onStart; headsetControlsEnabled is the value
  * the checkbox is set from, not the other way round.
  */
 boolean serviceBound = false,headsetControlsEnabled = true,albumArtStale = false,keepScreenOn = false;
 Intent serviceIntent;
 /**
  * Action codes are 1 play/pause, 2 next song and 3 previous song; the defaults 1, 2, 3 stand
  * until the service connects. theme is 0 to 2 for built-in images, -1 for a custom wallpaper, and
  * any other value falls back to index 0.
  */
 int theme = 0,status = 0,singlePressAction = 1,doublePressAction = 2,triplePressAction = 3;
 /**
  * Starting at -1 makes the first poll after binding see a change, unless the service also reports
  * -1 with an equal URI.
  */
 long currentSongId = -1;
 /**
  * Both arrays are indexed by theme and must hold at least three entries to match the range check
  * in applyTheme.
  */
 int[] backgroundImages = {R.drawable.z_bk_1,R.drawable.z_bk_2,R.drawable.z_bk_3}; 
 int[] headerBackgrounds = {R.drawable.z_h_1,R.drawable.z_h_2,R.drawable.z_h_3};
 
 private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try{
             // If the cast or getService fails, service stays null; the next block then throws on
             // its first call, and that exception is also swallowed.
             MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
             service = localBinder.getService();
            }catch(Exception e){
			}
			try{
			 // Each getter returns one of the action codes that the matching setHeadsetNPress call
			 // stored.
			 singlePressAction = service.getHeadset1Press(); 
			 doublePressAction = service.getHeadset2Press(); 
			 triplePressAction = service.getHeadset3Press();
			 headsetControlsEnabled = service.isHeadsetControls();
			 headsetControlsCheckBox.setChecked(headsetControlsEnabled);
			 // A code outside 1 to 3 leaves the label with whatever text it already had.
			 if(singlePressAction == 1)
			 singlePressValueText.setText(getResources().getString(R.string.play_pause));
			 else
			 if(singlePressAction == 2)
			 singlePressValueText.setText(getResources().getString(R.string.next_song));
			 else
			 if(singlePressAction == 3)
			 singlePressValueText.setText(getResources().getString(R.string.previous_song));
			 if(doublePressAction == 1)
			 doublePressValueText.setText(getResources().getString(R.string.play_pause));
			 else
			 if(doublePressAction == 2)
			 doublePressValueText.setText(getResources().getString(R.string.next_song));
			 else
			 if(doublePressAction == 3)
			 doublePressValueText.setText(getResources().getString(R.string.previous_song));
			 if(triplePressAction == 1)
			 triplePressValueText.setText(getResources().getString(R.string.play_pause));
			 else
			 if(triplePressAction == 2)
			 triplePressValueText.setText(getResources().getString(R.string.next_song));
			 else
			 if(triplePressAction == 3)
			 triplePressValueText.setText(getResources().getString(R.string.previous_song));
			}catch(Exception e){
			}
			// Set only after the labels are filled, so the poll and the guard in onStart treat the
			// service as usable from here on.
			serviceBound = true;
        }

        // Android calls this when the connection is lost unexpectedly, not on unbindService, which
        // is why onStop clears the flag itself.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
   /**
    * For example, x = 2 sets the label to the next_song string and passes 2 to setHeadset1Press.
    * If the service is not yet bound, the field and label still change, but the service call
    * throws and the service keeps its old value.
    */
   public void setSinglePressAction(int x){
   try{
   singlePressAction = x;
   if(singlePressAction == 1)
	singlePressValueText.setText(getResources().getString(R.string.play_pause));
	else
	if(singlePressAction == 2)
	singlePressValueText.setText(getResources().getString(R.string.next_song));
	else
	if(singlePressAction == 3)
	singlePressValueText.setText(getResources().getString(R.string.previous_song));
	service.setHeadset1Press(singlePressAction); 
   }catch(Exception e){
   }
	
   }
   /**
    * Takes a View so it can serve as a layout click handler.
    */
   public void backClicked(View g){
   try{
    finish();
   }catch(Exception e){
   }
   }
   /**
    * Same flow as setSinglePressAction, but writes through setHeadset2Press.
    */
   public void setDoublePressAction(int x){
   try{
   doublePressAction = x;
   if(doublePressAction == 1)
	doublePressValueText.setText(getResources().getString(R.string.play_pause));
	else
	if(doublePressAction == 2)
	doublePressValueText.setText(getResources().getString(R.string.next_song));
	else
	if(doublePressAction == 3)
	doublePressValueText.setText(getResources().getString(R.string.previous_song));
	service.setHeadset2Press(doublePressAction); 
   }catch(Exception e){
   }
	
   }
   /**
    * Same flow as setSinglePressAction, but writes through setHeadset3Press.
    */
   public void setTriplePressAction(int x){
   try{
   triplePressAction = x;
   if(triplePressAction == 1)
	triplePressValueText.setText(getResources().getString(R.string.play_pause));
	else
	if(triplePressAction == 2)
	triplePressValueText.setText(getResources().getString(R.string.next_song));
	else
	if(triplePressAction == 3)
	triplePressValueText.setText(getResources().getString(R.string.previous_song));
	service.setHeadset3Press(triplePressAction); 
   }catch(Exception e){
   }
	
   }
 /**
  * Re-reads the theme each time it runs. For example, theme 1 shows z_bk_2 with header z_h_2,
  * while theme 7 falls back to z_bk_1 with z_h_1.
  */
 public void applyTheme(){
 try{
  theme = themePrefs.getInt("theme",0);
  if(theme >= 0 && theme < 3){
   backImage.setImageResource(backgroundImages[theme]);
   headerLayout.setBackgroundResource(headerBackgrounds[theme]);
  }else
  if(theme == -1){
   // Theme -1 loads a fixed file under external storage; if the file is missing, neither the
   // background nor the header changes.
   File customBackground = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
   if(customBackground.exists()) {
	  // decodeFile returns null for an unreadable image, so the background is then an empty
	  // BitmapDrawable.
	  Bitmap bitmap = BitmapFactory.decodeFile(customBackground.getAbsolutePath());
      backImage.setImageDrawable(new BitmapDrawable(bitmap));
      headerLayout.setBackgroundResource(headerBackgrounds[0]);
   }
   }else{
   backImage.setImageResource(backgroundImages[0]);
   headerLayout.setBackgroundResource(headerBackgrounds[0]);
  }
 }catch(Exception e){
 }
 }
 @Override
 public void onBackPressed(){
  super.onBackPressed();
 }
 @Override
 protected void onCreate(Bundle savedInstanceState) { 
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_settings_headset);
  try{
   currentUri = Uri.parse("one://one");
  }catch(Exception e){
  }
  rootLayout = (LinearLayout)findViewById(R.id.root);
  headerLayout = (LinearLayout)findViewById(R.id.header);
  backImage = (ImageView)findViewById(R.id.back_img);
  headerText = (TextView)findViewById(R.id.headertxt);
  scrollView = (ScrollView)findViewById(R.id.scrollview);
  try{
  themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
  settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
  settingsEditor = settingsPrefs.edit();
  // Only keepscreenon is read here; settingsEditor is prepared from the same "mysettings" file.
  keepScreenOn = settingsPrefs.getBoolean("keepscreenon",false);
  }catch(Exception e){
  }
  try{
  if(keepScreenOn)
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }catch(Exception e){
  }
  try{
  // All lookups and font settings share one try, so a single failure skips every step after it.
  headsetControlsText = (TextView)findViewById(R.id.headsetcontrolstxt);
  singlePressText = (TextView)findViewById(R.id.singlepresstxt);
  singlePressValueText = (TextView)findViewById(R.id.singlepresstxt2);
  doublePressText = (TextView)findViewById(R.id.doublepresstxt);
  doublePressValueText = (TextView)findViewById(R.id.doublepresstxt2);
  triplePressText = (TextView)findViewById(R.id.triplepresstxt);
  triplePressValueText = (TextView)findViewById(R.id.triplepresstxt2);
  headsetControlsCheckBox = (CheckBox)findViewById(R.id.headsetcontrolscheckbox);
  typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
  headerText.setTypeface(typeface);
  headsetControlsText.setTypeface(typeface);
  singlePressText.setTypeface(typeface);
  singlePressValueText.setTypeface(typeface);
  doublePressText.setTypeface(typeface);
  doublePressValueText.setTypeface(typeface);
  triplePressText.setTypeface(typeface);
  triplePressValueText.setTypeface(typeface);
  }catch(Exception e){
  }
  // Timer runs its task on a background thread. The Handler is created here on the main thread, so
  // posting through it makes the service calls and bitmap work run on the UI thread.
  timer = new Timer();  
  handler = new Handler(); 
  // Polls the service for track changes and reloads the album art
  updateTask = new TimerTask(){
		public void run() {               
			handler.post(new Runnable() {  
				public void run() {  
				  // Until onServiceConnected has run, each tick returns at once.
				  if(!serviceBound)	
				  return;
				  try{
				   // A change of either the song id or the URI string counts as a new track, and
				   // both are recorded before reloading.
				   if(currentSongId != service.getCurrentSongId() || !currentUri.toString().equals(service.getCurrentUri().toString())){
				    albumArtStale = false;
				    currentSongId = service.getCurrentSongId();
				    currentUri = service.getCurrentUri();
				    if(!currentUri.toString().equals("one://one")){
				     if(currentUri.getScheme().equals("content")){
				      Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
				      ContentResolver resolver = getContentResolver();
				      BitmapFactory.Options options = new BitmapFactory.Options();
				      // A sample size of 1 decodes at full resolution.
				      options.inSampleSize = 1;
				      Uri albumArtUri = ContentUris.withAppendedId(artworkUri, service.getAlbumId());
				      try{
				       InputStream in = resolver.openInputStream(albumArtUri);
				       albumArt = BitmapFactory.decodeStream(in, null, options);
				       in.close();
				      }catch(Exception e){
				       // Any failure to open or decode the stream leaves albumArt null rather than
				       // showing the previous track's art.
				       albumArt = null;
				      }
				     }else
				     if(currentUri.getScheme().equals("file")){
				      BitmapFactory.Options options = new BitmapFactory.Options();
				      options.inSampleSize = 1;
				      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				      try{
				       // A failed setDataSource is ignored; with no picture, getEmbeddedPicture
				       // yields null and the decode below throws, which sets albumArt to null.
				       retriever.setDataSource(currentUri.getPath());
				      }catch(Exception e){
				      }
				      byte[] picture = retriever.getEmbeddedPicture();
				      try { retriever.release(); } catch (Exception e) { }
				      try{
				       albumArt = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
				      }catch(Exception e){
				       albumArt = null;
				      }
				     }
				    }else{
				     Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
				     ContentResolver resolver = getContentResolver();
				     BitmapFactory.Options options = new BitmapFactory.Options();
				     options.inSampleSize = 1;
				     Uri albumArtUri = ContentUris.withAppendedId(artworkUri, service.getCurrentAlbumId());
				     try{
				      InputStream in = resolver.openInputStream(albumArtUri);
				      albumArt = BitmapFactory.decodeStream(in, null, options);
				      in.close();
				     }catch(Exception e){
				      albumArt = null;
				     }
				    }
				   }
                  }catch(Exception e){

				  }				  
				}  
				});  
		 }	
	};
 // Starts at once and repeats every 100 ms until onDestroy cancels the timer.
 timer.schedule(updateTask, 0, 100);
 }
 /**
  * Shows the shared headsetcontrolschooser radio group, preselects child (action - 1), and saves
  * whichever button is chosen next.
  */
 public void onDoublePressClicked(View g){
  try{
  LayoutInflater inflater = LayoutInflater.from(this);
  final RadioGroup mylayout = (RadioGroup)inflater.inflate(R.layout.headsetcontrolschooser, null);
  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
  dialogBuilder.setTitle(getResources().getString(R.string.double_press));
  dialogBuilder.setView(mylayout);
  final AlertDialog dialog = dialogBuilder.show();
  try{
  // Preselection uses child position 0, 1 or 2, so the chooser layout must keep play/pause, next
  // and previous in that order.
  if(doublePressAction == 1){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(0);
  myButton.setChecked(true);	
  }else
  if(doublePressAction == 2){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(1);
  myButton.setChecked(true);	
  }else
  if(doublePressAction == 3){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(2);
  myButton.setChecked(true);	
  }
  }catch(Exception e){
  }
  // The listener is attached after preselection, so checking the current choice does not save it
  // and close the dialog.
  mylayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
   try{
   // Radio ids are mapped back to codes by id, not by position.
   if(checkedId == R.id.playpause){
    setDoublePressAction(1); 
   }else
   if(checkedId == R.id.nextsong){
	setDoublePressAction(2); 
   }else
   if(checkedId == R.id.previoussong){
	setDoublePressAction(3); 
   }
   // Closes the dialog right after a pick; an id outside the three known ones still closes it
   // without saving.
   dialog.cancel();
   }catch(Exception e){
   }
  }
  });
  }catch(Exception e){
  } 
 }
 /**
  * Flips the field, then makes the checkbox match it, so the checkbox ends in the same state
  * whether or not the click already toggled it.
  */
 public void onHeadsetControlsClicked(View g){
  try{
  headsetControlsEnabled = headsetControlsEnabled == true ? false:true;
  headsetControlsCheckBox.setChecked(headsetControlsEnabled);
  // With no bound service this throws after the UI has changed, so the service keeps its old
  // setting.
  service.setHeadsetControls(headsetControlsEnabled);	  
 }catch(Exception e){
 }
 }
@Override
public void onDestroy(){
try{
		// Stops the polling thread, which would otherwise outlive the screen.
		timer.cancel();
	}catch(Exception e){
	}
super.onDestroy();
}
@Override
public void onPause(){
super.onPause();
try{
		// Zero resources turn off the exit transition animation for this screen.
		overridePendingTransition(0, 0);
	}catch(Exception e){
	}
}
@Override
public void onResume(){
// Runs before super.onResume so a theme changed on another screen is shown on return.
applyTheme();
super.onResume();
}
 /**
  * Same dialog flow as onDoublePressClicked, but for the single-press setting.
  */
 public void onSinglePressClicked(View g){
  try{
  LayoutInflater inflater = LayoutInflater.from(this);
  final RadioGroup mylayout = (RadioGroup)inflater.inflate(R.layout.headsetcontrolschooser, null);
  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
  dialogBuilder.setTitle(getResources().getString(R.string.single_press));
  dialogBuilder.setView(mylayout);
  final AlertDialog dialog = dialogBuilder.show();
  try{
  if(singlePressAction == 1){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(0);
  myButton.setChecked(true);	
  }else
  if(singlePressAction == 2){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(1);
  myButton.setChecked(true);	
  }else
  if(singlePressAction == 3){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(2);
  myButton.setChecked(true);	
  }
  }catch(Exception e){
  }
  mylayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
   try{
   if(checkedId == R.id.playpause){
    setSinglePressAction(1); 
   }else
   if(checkedId == R.id.nextsong){
	setSinglePressAction(2); 
   }else
   if(checkedId == R.id.previoussong){
   setSinglePressAction(3); 
   }
   dialog.cancel();
   }catch(Exception e){
   }
  }
  });
  }catch(Exception e){
  } 
 }
 @Override
 public void onStart(){
  super.onStart();
 try{
  serviceIntent = new Intent(this, MainService.class);
  // Android 8.0 and later require startForegroundService to start a service from here. Starting as
  // well as binding keeps the service running after onStop unbinds it.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	startForegroundService(serviceIntent);
	}else{
	startService(serviceIntent);
	}				
  // Avoids binding a second time while a connection is still active.
  if(!serviceBound)		
  bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
 }catch(Exception e){
 }
 }
 @Override
 public void onStop(){
 try{
  // Unbinds only when bound; calling unbindService for a connection that is not bound throws.
  if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
         }
  }catch(Exception e){
 }
  super.onStop();
 }
 /**
  * Same dialog flow as onDoublePressClicked, but for the triple-press setting.
  */
 public void onTriplePressClicked(View g){
  try{
  LayoutInflater inflater = LayoutInflater.from(this);
  final RadioGroup mylayout = (RadioGroup)inflater.inflate(R.layout.headsetcontrolschooser, null);
  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
  dialogBuilder.setTitle(getResources().getString(R.string.triple_press));
  dialogBuilder.setView(mylayout);
  final AlertDialog dialog = dialogBuilder.show();
  try{
  if(triplePressAction == 1){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(0);
  myButton.setChecked(true);	
  }else
  if(triplePressAction == 2){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(1);
  myButton.setChecked(true);	
  }else
  if(triplePressAction == 3){
  RadioButton myButton = (RadioButton) mylayout.getChildAt(2);
  myButton.setChecked(true);	
  }
  }catch(Exception e){
  }
  mylayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
   try{
   if(checkedId == R.id.playpause){
    setTriplePressAction(1); 
   }else
   if(checkedId == R.id.nextsong){
	setTriplePressAction(2); 
   }else
   if(checkedId == R.id.previoussong){
	setTriplePressAction(3);  
   }
   dialog.cancel();
   }catch(Exception e){
   }
  }
  });
  }catch(Exception e){
  } 
 }
}
