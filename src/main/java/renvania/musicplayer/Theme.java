package renvania.musicplayer;

/**
 * A built-in theme: the preview shown on its tile and its index (0 to 2), which Themes saves as
 * "theme". Its wallpaper is applied by index, so only the preview is kept.
 */
public class Theme {

    private int previewResId;
    private int index;

    public Theme(int wallpaperResId, int previewResId, int index) {
        this.previewResId=previewResId;
        this.index=index;
    }

    public int getImageResId(){return previewResId;}

    public int getId(){return index;}

    public int getIndex(){return index;}
}
