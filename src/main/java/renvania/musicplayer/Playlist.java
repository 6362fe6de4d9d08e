/*
 * Holds a playlist's id, name and song ids. The id list is kept by reference, so the caller's
 * later edits show in getSongIds and getSongCount.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Playlist {

    long id;
    String name;
    ArrayList<Long> songIds;
    public Playlist(long id,String name,ArrayList<Long> songIds){
        this.id=id;
        this.name=name;
        this.songIds=songIds;
    }

    public long getId(){return id; }
    public String getName(){return name;}
    public ArrayList<Long> getSongIds(){return songIds;}
    public int getSongCount(){return songIds.size();}
}
