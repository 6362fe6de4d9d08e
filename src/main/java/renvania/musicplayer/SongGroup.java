/*
 * Holds a titled group of songs: their ids, their positions and a total duration passed in. Two
 * values are computed once in the constructor: the largest position and the song count.
 */
package renvania.musicplayer;

import java.util.ArrayList;

public class SongGroup {

    private long id;
    private String title;
    private ArrayList<Integer> positions;
    private ArrayList<Long> songIds;
    private long duration;
    private int maxIndex;
    private int count;

    public SongGroup(long id, String title, ArrayList<Integer> positions,ArrayList<Long> songIds,long duration) {
        this.id=id;
        this.title=title;
        this.positions=positions;
        this.songIds=songIds;
        this.duration=duration;

        // The maximum starts at 0, so an empty or all-negative positions list gives 0. For
        // positions 3, 7, 2 it ends at 7.
        maxIndex=0;
        for(int i=0;i<positions.size();i++){

                if(positions.get(i)>maxIndex){
                        maxIndex=positions.get(i);
                }
        }

        // The count is fixed here, so later edits to the list returned by getSongIds do not change
        // getCount.
        count=songIds.size();
    }

    public long getId(){return id;}

    public String getTitle(){return title;}

    public long getMaxIndex(){return maxIndex;}

    public ArrayList<Long> getSongIds(){return songIds;}

    public int getCount(){return count;}

    public Long getDuration(){return duration;}

    public ArrayList<Integer> getPositions(){return positions;}
}
