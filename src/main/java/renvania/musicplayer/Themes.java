/*
 * Lets the user pick a background theme: one of three preset wallpapers from a grid shown as the
 * single page of a ViewPager, or a custom image chosen through the system picker. A choice is
 * saved as the int "theme" in the "themesettings" preferences, and then the activity finishes.
 * loadTheme reads that value on each resume to set the background image and the header. A custom
 * image is copied to external storage and downsampled before loadTheme decodes it. While started,
 * the activity starts and binds MainService, and it unbinds in onStop.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import renvania.poweraudio.musicplayer.R;

public class Themes extends AppCompatActivity {

    ViewPager pager;
    ArrayList<Theme> themes;
    GridView themeGrid;
    LayoutInflater inflater;
    Themes.ThemePagerAdapter pagerAdapter;
    ThemeAdapter themeAdapter;
    MainService service;
    Intent serviceIntent;
    boolean serviceBound = false;
    SharedPreferences themePrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Theme index: 0 to 2 for a preset and -1 for the custom image; loadTheme maps any other value
     * to preset 0.
     */
    int themeIndex = 0;
    LinearLayout rootLayout, headerLayout;
    ImageView backImage;
    Typeface font;
    TextView headerText, customWallText;
    SharedPreferences mainPrefs;
    boolean keepScreenOn = false;

    /**
     * Parallel arrays indexed by theme index. loadTheme tests against 3 instead of their length,
     * so adding a preset needs that bound changed too.
     */
    int[] wallpaperRes = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3};
    int[] previewRes = {R.drawable.z_preview_1, R.drawable.z_preview_2, R.drawable.z_preview_3};
    int[] headerRes = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3};

    /**
     * Every index returns the same grid, matching the pager's single page.
     */
    public View pageView(int index) {
        if (index == 0)
            return themeGrid;
        return themeGrid;
    }

    public void backClicked(View v) {

        finish();
    }

    public void customWallClicked(View v) {

        try {
            // -1 is committed before the picker opens, so it stays stored even if no image is then
            // chosen.
            themeIndex = -1;
            prefsEditor.putInt("theme", themeIndex);
            prefsEditor.commit();

            openImagePicker();
        } catch (Exception e) {
        }
    }

    public void openImagePicker() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // 888 must match the request code checked in onActivityResult.
        startActivityForResult(intent, 888);
    }

    public void loadTheme() {

        try {
            themeIndex = themePrefs.getInt("theme", 0);

            if (themeIndex >= 0 && themeIndex < 3) {
                backImage.setImageResource(wallpaperRes[themeIndex]);
                headerLayout.setBackgroundResource(headerRes[themeIndex]);
            } else if (themeIndex == -1) {
                // The custom image is the downsampled copy written by onActivityResult; if it is
                // absent, neither view is changed here.
                File imageFile = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                if (imageFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(bitmap);
                    backImage.setImageDrawable(drawable);

                    // A custom wallpaper is paired with the first preset's header.
                    headerLayout.setBackgroundResource(headerRes[0]);
                }
            } else {
                backImage.setImageResource(wallpaperRes[0]);

                headerLayout.setBackgroundResource(headerRes[0]);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            if (requestCode == 888 && resultCode == RESULT_OK) {

                if (intent != null) {
                    InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                    File temp_file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png");
                    // The app's folder may not exist yet on a fresh install.
                    temp_file.getParentFile().mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(temp_file);
                    byte buffer[] = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((length = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                    }
                    fileOutputStream.close();
                    inputStream.close();

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        Bitmap decodeBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png");
                        // size starts at the full image dimensions and is halved in step with
                        // scale.
                        Point size = new Point();
                        size.x = decodeBitmap.getWidth();
                        size.y = decodeBitmap.getHeight();

                        // Example: a 4000 by 3000 image halves to 2000 by 1500 (scale 2), then to
                        // 1000 by 750 (scale 4), so it is decoded at a quarter of each side.
                        int scale = 1;

                        // Halve the sample size until both sides fit within 1920 pixels
                        while (true) {
                            if ((size.x <= 1920) && (size.y <= 1920)) {
                                break;
                            }

                            size.x = size.x / 2;
                            size.y = size.y / 2;

                            scale *= 2;
                        }

                        options.inJustDecodeBounds = false;
                        // The decoder divides each side by inSampleSize, which the loop keeps a
                        // power of two.
                        options.inSampleSize = scale;

                        Bitmap resizedBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png", options);
                        File file = new File(Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall.png");
                        OutputStream fileOut=new FileOutputStream(file);
                        // Quality 100 gives the least lossy output; the resized copy overwrites
                        // any earlier custom wallpaper.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
                        fileOut.flush();
                        fileOut.close();
                    }
                    catch (Exception e){
                        // A downsampling failure shows its message but still reaches finish below.
                        Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        } catch (Exception e) {
            // Reached when the copy stage throws, for example if the content cannot be opened;
            // finish is skipped.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_themes);

        rootLayout = findViewById(R.id.root);
        headerLayout = findViewById(R.id.header);
        backImage = findViewById(R.id.back_img);

        try {
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            prefsEditor = themePrefs.edit();
            themeIndex = themePrefs.getInt("theme", 0);

            mainPrefs = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            // The keep-screen-on setting lives in the main "mysettings" file, not in the theme
            // file.
            keepScreenOn = mainPrefs.getBoolean("keepscreenon", false);
        } catch (Exception e) {
        }

        try {
            headerText = findViewById(R.id.headertxt);
            customWallText = findViewById(R.id.custom_wallpaper);
            font = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(font);
            customWallText.setTypeface(font);
        } catch (Exception e) {
        }

        try {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
        }

        inflater = LayoutInflater.from(this);
        // Inflated without a parent because the pager adapter attaches it as its page.
        themeGrid = (GridView) inflater.inflate(R.layout.theme_gridview, null);
        pager = findViewById(R.id.viewpager);
        pagerAdapter = new ThemePagerAdapter();
        pager.setAdapter(pagerAdapter);

        themes = new ArrayList<Theme>();
        // One Theme per preset, built from the parallel arrays with its index i.
        for (int i = 0; i < wallpaperRes.length; i += 1)
            themes.add(new Theme(wallpaperRes[i], previewRes[i], i));
        themeAdapter = new ThemeAdapter(this, themes);
        themeGrid.setAdapter(themeAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Zero animations suppress the transition when leaving this screen.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // Applies the saved theme each time the screen returns, including right after onCreate.
        loadTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // The service is started before binding so it keeps running after onStop unbinds; from
            // API 26 this must be a foreground start.
            serviceIntent = new Intent(Themes.this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.startForegroundService(serviceIntent);
            else
                this.startService(serviceIntent);

            if (!serviceBound)
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {

        try {
            // Unbinds only once the connection callback has set serviceBound.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }

        super.onStop();
    }

    public void themeClicked(View v) {

        try {
            int index = ((ThemeViewHolder) v.getTag()).index;
            // The stored theme comes from the count field of the ThemeViewHolder in the clicked
            // view's tag.
            themeIndex = ((ThemeViewHolder) v.getTag()).count;
            prefsEditor.putInt("theme", themeIndex);
            // Committed synchronously before finish, so the value is written by the time the
            // activity closes.
            prefsEditor.commit();

            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Single-page adapter; instantiateItem returns the page view itself, so isViewFromObject is an
     * identity check.
     */
    public class ThemePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == (View) o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The ViewPager cast holds because this adapter is only set on the pager in onCreate.
            View page = pageView(position);
            ((ViewPager) container).addView(page, 0);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object o) {
            ((ViewPager) container).removeView((View) o);
        }

        public View pageView(int position) {

            return Themes.this.pageView(position);
        }
    }

    /**
     * The binder is cast to MainService.LocalBinder; serviceBound becomes true even if that cast
     * fails, so onStop still unbinds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
            } catch (Exception e) {
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process dies; an explicit unbind does not trigger it.
            serviceBound = false;
        }
    };
}
