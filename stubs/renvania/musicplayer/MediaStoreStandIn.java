/*
 * Imitates the device's audio media store with an in-memory SQLite database. That database holds
 * rows only for folders passed to index, so unlike the device's store nothing is scanned on its
 * own and the index is lost with the provider.
 */
package renvania.musicplayer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric does not have. It
 * indexes the audio files of a folder into SQLite: tags, duration, track and genre come from each
 * file, read with jaudiotagger. It answers the app's queries on audio media, genres and their
 * members, and playlists and their members (query, insert, update, delete), and opens album art at
 * external/audio/albumart/ID from the art embedded in the album's files.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, GENRES = 3, GENRE_MEMBERS = 4, PLAYLISTS = 5,
            PLAYLIST_ID = 6, PLAYLIST_MEMBERS = 7, ALBUM_ART = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "external/audio/media", MEDIA);
        MATCHER.addURI("media", "external/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUM_ART);
    }
    private static final String MEMBERS = "(SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id,"
            + " m.play_order AS play_order, a.title AS title, a.artist AS artist, a.album AS album, a.album_id AS album_id,"
            + " a.duration AS duration, a._data AS _data FROM playlist_members m LEFT JOIN audio a ON a._id = m.audio_id)";

    /** jaudiotagger logs every chunk it reads; kept here so the setting holds. */
    private static final java.util.logging.Logger TAGGER_LOG = java.util.logging.Logger.getLogger("org.jaudiotagger");
    static {
        TAGGER_LOG.setLevel(java.util.logging.Level.OFF);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                + " duration INTEGER, _data TEXT, date_added INTEGER, track INTEGER, genre TEXT, sample_rate INTEGER, channels INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** Indexes every audio file below the folder, recursively; files jaudiotagger can't read are skipped. */
    public void index(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                index(file);
                continue;
            }
            try {
                AudioFile audio = AudioFileIO.read(file);
                Tag tag = audio.getTag();
                String name = file.getName();
                String title = text(tag, FieldKey.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                String artist = text(tag, FieldKey.ARTIST, "<unknown>");
                String album = text(tag, FieldKey.ALBUM, folder.getName());
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("artist", artist);
                values.put("album", album);
                values.put("album_id", albumId(album, artist));
                values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
                values.put("_data", file.getAbsolutePath());
                values.put("date_added", file.lastModified() / 1000);
                values.put("track", number(text(tag, FieldKey.TRACK, "0")));
                values.put("sample_rate", audio.getAudioHeader().getSampleRateAsNumber());
                values.put("channels", channels(audio.getAudioHeader().getChannels()));
                String genre = text(tag, FieldKey.GENRE, null);
                if (genre != null) {
                    values.put("genre", genre);
                    ContentValues genreRow = new ContentValues();
                    genreRow.put("name", genre);
                    db.insertWithOnConflict("genres", null, genreRow, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.insert("audio", null, values);
            } catch (Exception e) {
                // not an audio file
            }
        }
    }

    private static String text(Tag tag, FieldKey key, String fallback) {
        String value = tag == null ? "" : tag.getFirst(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static int number(String text) {
        String digits = text.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** A channel count; for MP3 jaudiotagger gives the mode instead: mono is 1, the stereo and dual modes 2. */
    private static int channels(String text) {
        int count = number(text);
        return count > 0 || text.isEmpty() ? count : text.toLowerCase().contains("mono") ? 1 : 2;
    }

    /** Files of one album by one artist share an id; a new pair takes the next one. */
    private long albumId(String album, String artist) {
        Cursor c = db.rawQuery("SELECT album_id FROM audio WHERE album = ? AND artist = ?", new String[] {album, artist});
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        Cursor max = db.rawQuery("SELECT IFNULL(MAX(album_id), 0) + 1 FROM audio", null);
        try {
            max.moveToFirst();
            return max.getLong(0);
        } finally {
            max.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
                return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
            case MEDIA_ID:
                return db.query("audio", projection, and("_id = ?", selection), args(uri, 3, selectionArgs), null, null, sortOrder);
            case GENRES:
                return db.query("genres", projection, selection, selectionArgs, null, null, sortOrder);
            case GENRE_MEMBERS:
                return db.query("audio", projection, and("genre = (SELECT name FROM genres WHERE _id = ?)", selection),
                        args(uri, 3, selectionArgs), null, null, sortOrder);
            case PLAYLISTS:
                return db.query("playlists", projection, selection, selectionArgs, null, null, sortOrder);
            case PLAYLIST_MEMBERS:
                return db.query(MEMBERS, projection, and("playlist_id = ?", selection), args(uri, 3, selectionArgs),
                        null, null, sortOrder == null ? "play_order" : sortOrder);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                return ContentUris.withAppendedId(uri, db.insert("playlists", null, values));
            case PLAYLIST_MEMBERS:
                ContentValues member = new ContentValues(values);
                member.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                return ContentUris.withAppendedId(uri, db.insert("playlist_members", null, member));
            // Only playlists and their members can be inserted here, and any other uri gives null,
            // while the device's media store also accepts new audio rows.
            default:
                return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                return db.update("playlists", values, selection, selectionArgs);
            case PLAYLIST_ID:
                return db.update("playlists", values, and("_id = ?", selection), args(uri, 3, selectionArgs));
            // Audio rows can't be changed here, so a media uri updates nothing and returns 0,
            // while the device's media store updates audio rows.
            default:
                return 0;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID: {
                String where = MATCHER.match(uri) == MEDIA ? selection : and("_id = ?", selection);
                String[] whereArgs = MATCHER.match(uri) == MEDIA ? selectionArgs : args(uri, 3, selectionArgs);
                // A deleted song also leaves every playlist, as on a device.
                db.delete("playlist_members", "audio_id IN (SELECT _id FROM audio" + (where == null ? "" : " WHERE " + where) + ")", whereArgs);
                return db.delete("audio", where, whereArgs);
            }
            case PLAYLISTS: {
                db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists" + (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
                return db.delete("playlists", selection, selectionArgs);
            }
            case PLAYLIST_MEMBERS:
                return db.delete("playlist_members", and("playlist_id = ?", selection), args(uri, 3, selectionArgs));
            default:
                return 0;
        }
    }

    /** The art embedded in the first file of the album that has one; none where there is none. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art opens here, and every other uri throws, while the device's media store
        // also opens the audio file itself for a media item uri.
        if (MATCHER.match(uri) != ALBUM_ART) throw new FileNotFoundException(uri.toString());
        Cursor c = db.query("audio", new String[] {"_data"}, "album_id = ?", new String[] {uri.getLastPathSegment()}, null, null, "_id");
        try {
            while (c.moveToNext()) {
                try {
                    Tag tag = AudioFileIO.read(new File(c.getString(0))).getTag();
                    Artwork art = tag == null ? null : tag.getFirstArtwork();
                    if (art == null) continue;
                    // A file of its own for each reader, as screens load the same art at once.
                    File file = File.createTempFile("albumart", ".img", getContext().getCacheDir());
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(art.getBinaryData());
                    out.close();
                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    file.delete();
                    return descriptor;
                } catch (FileNotFoundException e) {
                    throw e;
                } catch (Exception e) {
                    // unreadable file: try the album's next one
                }
            }
        } finally {
            c.close();
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // Only a single song gets a type here, and it is a generic audio one, while the device's
        // media store gives collection types for directory uris and the file's own mime type for
        // an item.
        return MATCHER.match(uri) == MEDIA_ID ? "audio/*" : null;
    }

    /** An indexed song as the host needs it: row id, file, tags, duration (ms), sample rate, channels. */
    public static class SongFile {
        public long id, duration;
        public String path, title, artist, album;
        public int sampleRate, channels;
    }

    public List<SongFile> songFiles() {
        List<SongFile> files = new ArrayList<SongFile>();
        Cursor c = db.query("audio", new String[] {"_id", "_data", "duration", "sample_rate", "channels", "title", "artist", "album"}, null, null, null, null, "_id");
        while (c.moveToNext()) {
            SongFile f = new SongFile();
            f.id = c.getLong(0);
            f.path = c.getString(1);
            f.duration = c.getLong(2);
            f.sampleRate = c.getInt(3);
            f.channels = c.getInt(4);
            f.title = c.getString(5);
            f.artist = c.getString(6);
            f.album = c.getString(7);
            files.add(f);
        }
        c.close();
        return files;
    }

    private static String and(String first, String selection) {
        return selection == null ? first : first + " AND (" + selection + ")";
    }

    /** The id from the uri's path segment, followed by the caller's own arguments. */
    private static String[] args(Uri uri, int segment, String[] selectionArgs) {
        List<String> all = new ArrayList<String>();
        all.add(uri.getPathSegments().get(segment));
        if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }
}
