package renvania.musicplayer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.StandardArtwork;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Makes the songs the tests play: silent WAV files tagged with jaudiotagger. */
final class Music {

    private static final java.util.logging.Logger TAGGER_LOG = java.util.logging.Logger.getLogger("org.jaudiotagger");
    static {
        TAGGER_LOG.setLevel(java.util.logging.Level.OFF);
    }

    private Music() {}

    /**
     * Four songs: Ann's album "First" (Rock) in rock/, Bob's album "Second" (Jazz) in jazz/. They
     * were added in title order, Alpha first, a minute apart. Only Alpha has cover art.
     */
    static File library() throws Exception {
        File dir = Files.createTempDirectory("music").toFile();
        art(song(new File(dir, "rock/a1.wav"), "Alpha", "Ann", "First", 2, "Rock", 90));
        song(new File(dir, "rock/a2.wav"), "Bravo", "Ann", "First", 1, "Rock", 120);
        song(new File(dir, "jazz/b1.wav"), "Charlie", "Bob", "Second", 1, "Jazz", 100);
        song(new File(dir, "jazz/b2.wav"), "Delta", "Bob", "Second", 2, "Jazz", 70);
        String[] added = {"rock/a1.wav", "rock/a2.wav", "jazz/b1.wav", "jazz/b2.wav"};
        for (int i = 0; i < added.length; i++) new File(dir, added[i]).setLastModified(1700000000000L + i * 60000L);
        return dir;
    }

    /** Embeds an 8 x 8 red PNG as the file's cover art. */
    static void art(File file) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, 0xff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Artwork art = new StandardArtwork();
        art.setBinaryData(png.toByteArray());
        art.setMimeType("image/png");
        art.setPictureType(3);
        AudioFile audio = AudioFileIO.read(file);
        audio.getTag().setField(art);
        audio.commit();
    }

    /** A silent mono WAV (1000 samples a second, 8 bits) of the given length, tagged. */
    static File song(File file, String title, String artist, String album, int track, String genre, int seconds) throws Exception {
        int samples = seconds * 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        return tag(write(file, wav.array()), title, artist, album, track, genre);
    }

    /**
     * A silent MP3 (MPEG-1 layer III, 32 kbit/s, 32 kHz) of the given length in a channel mode:
     * 0 stereo, 1 joint stereo, 3 mono; tagged.
     */
    static File mp3(File file, String title, String artist, int mode, int seconds) throws Exception {
        int frames = seconds * 32000 / 1152;
        ByteBuffer mp3 = ByteBuffer.allocate(frames * 144);
        for (int i = 0; i < frames; i++) mp3.put(i * 144, new byte[] {(byte) 0xff, (byte) 0xfb, 0x18, (byte) (mode << 6)});
        return tag(write(file, mp3.array()), title, artist, "Third", 1, "Pop");
    }

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    private static File tag(File file, String title, String artist, String album, int track, String genre) throws Exception {
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.TRACK, Integer.toString(track));
        tag.setField(FieldKey.GENRE, genre);
        audio.commit();
        return file;
    }
}
