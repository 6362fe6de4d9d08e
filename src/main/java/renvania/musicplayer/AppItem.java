package renvania.musicplayer;

/**
 * Another app shown in About: its icon, name and package name.
 */
public class AppItem {

    private int iconResId;
    private String name;
    private String packageName;

    public AppItem(int iconResId, String name, String packageName) {
        this.iconResId=iconResId;
        this.name=name;
        this.packageName=packageName;
    }

    public int getId(){return iconResId;}

    public String getName(){return name;}

    public String getPath(){return packageName;}
}
