package renvania.musicplayer;

import java.util.ArrayList;

/**
 * Album with its songs. It counts every added song and, separately, the songs with distinct paths.
 */
public class Album2 {

    private long id;
    private String name;
    private ArrayList<Song> songs;
    private int distinctCount;

    public Album2(long songID, String songTitle) {
        id=songID;
        name=songTitle;
        songs=new ArrayList<Song>();
        distinctCount=0;
    }

    public long getId(){return id;}

    // every song is added; only songs with a new path raise the distinct count
    public void addSong(Song song1){

        boolean exists=false;
        for(int i=0;i<songs.size();i++){

            // Paths decide duplicates, so the new song's path must not be null. Each add scans the
            // whole list.
            if(song1.getPath().equals(songs.get(i).getPath())){
                exists=true;
                break;
            }
        }

        songs.add(song1);

        if(!exists){
            distinctCount+=1;
        }
    }
    public String getName(){return name;}

    /**
     * Includes songs with repeated paths. getDistinctCount leaves them out.
     */
    public int getSongCount(){return songs.size();}

    public int getDistinctCount(){return distinctCount;}
}
