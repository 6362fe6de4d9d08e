package renvania.musicplayer;

/**
 * One song of the media store: its row id, tags, album id, duration in ms, file path, the time it
 * was added (seconds) and its track number.
 */
public class Song {

    private long id;
    private String title;
    private String artist;
    private String album;
    private long albumId;
    private long duration;
    private String path;
    private long dateAdded;
    private int track;

    public Song(long id, String title, String artist, String album, long albumId, long duration, String path, long dateAdded, int track) {
        this.id=id;
        this.title=title;
        this.artist=artist;
        this.album=album;
        this.albumId=albumId;
        this.duration=duration;
        this.path=path;
        this.dateAdded=dateAdded;
        this.track=track;
    }

    public long getId(){return id;}

    public String getTitle(){return title;}

    public String getArtist(){return artist;}

    public String getAlbum(){return album;}

    public long getAlbumId(){return albumId;}

    public long getDuration(){return duration;}

    public String getPath(){return path;}

    public long getDateAdded(){return dateAdded;}

    public int getTrackNumber(){return track;}
}
