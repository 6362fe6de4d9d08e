/*
 * Holds one album's id, name and artist plus its songs in the order addSong appends them;
 * getSongCount and getSong read that list.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class Album {

    private long id;
    private String name, artist;
    private ArrayList<Song> songs;

    public Album(long inpId, String inpName, String inpArtist) {

        id = inpId;
        name = inpName;
        artist = inpArtist;

        songs = new ArrayList<Song>();

    }

    public long getId(){
        return id;
    }

    /**
     * Returns null instead of throwing for an index outside 0 to size minus one.
     */
    public Song getSong(int index) {
        if ((index >= 0) && (index < songs.size()))
            return songs.get(index);
        return null;
    }

    public void addSong(Song track) {
        songs.add(track);
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public int getSongCount(){
        return songs.size();
    }
}
