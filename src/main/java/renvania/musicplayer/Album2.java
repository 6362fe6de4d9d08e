package renvania.musicplayer;

import java.util.ArrayList;

/**
 * Artist with its songs. It counts every added song and, separately, the distinct albums they are on.
 */
public class Album2 {

    private long id;
    private String name;
    private ArrayList<Song> songs;
    private int distinctCount;

    public Album2(long id, String name) {
        this.id=id;
        this.name=name;
        songs=new ArrayList<Song>();
        distinctCount=0;
    }

    public long getId(){return id;}

    // every song is added; only songs from a new album raise the distinct count
    public void addSong(Song song1){

        boolean exists=false;
        for(int i=0;i<songs.size();i++){

            // Album ids decide duplicates. Each add scans the whole list.
            if(song1.getAlbumId()==songs.get(i).getAlbumId()){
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
     * Every song added. getDistinctCount counts their albums.
     */
    public int getSongCount(){return songs.size();}

    public int getDistinctCount(){return distinctCount;}
}
