/*
 * Holds a folder's id, name and path and the songs added to it. addSong does no duplicate check,
 * so getSongCount counts every add.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Folder {

    private long id;
    private String name;
    private String path;
    private ArrayList<Song> songs;

    public Folder(long id, String name,String path) {
        this.id=id;
        this.name=name;
        this.path=path;
        songs=new ArrayList<Song>();
    }

    public long getId(){return id;}

    public void addSong(Song song1){

        songs.add(song1);
    }
    public String getName(){return name;}

    public String getPath(){return path;}

    public int getSongCount(){return songs.size();}
}
