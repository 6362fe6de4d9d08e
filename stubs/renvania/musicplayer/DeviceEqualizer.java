package renvania.musicplayer;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Stand-in for a device's equalizer effect where Robolectric's shadow knows only the band count:
 * five bands with their centre frequencies, a level range of -15 to +15 dB, and presets whose band
 * levels take effect when the preset is used. Registered in robolectric.properties.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

    static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESETS = {"Normal", "Classical", "Jazz", "Pop", "Rock"};
    static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {400, 200, -200, 200, 500},
            {-100, 200, 500, 100, -200}, {500, 300, -100, 300, 500}};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        byte[] key = parameter.array();
        int id = AudioEffect.byteArrayToInt(key, 0);
        int arg = key.length >= 8 ? AudioEffect.byteArrayToInt(key, 4) : 0;
        switch (id) {
            case Equalizer.PARAM_LEVEL_RANGE:
                return value(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500)));
            case Equalizer.PARAM_CENTER_FREQ:
                return value(AudioEffect.intToByteArray(CENTER_FREQS[arg]));
            case Equalizer.PARAM_BAND_LEVEL:
            case Equalizer.PARAM_CURRENT_PRESET:
                return value(AudioEffect.shortToByteArray((short) 0));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return value(AudioEffect.shortToByteArray((short) PRESETS.length));
            case Equalizer.PARAM_GET_PRESET_NAME:
                return value((PRESETS[arg] + "\0").getBytes(StandardCharsets.ISO_8859_1));
            default:
                return super.getDefaultParameter(parameter);
        }
    }

    /**
     * Using a preset sets every band to the preset's level, and setting a band by hand makes the
     * current preset custom (-1), as a device's effect does.
     */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int result = super.native_setParameter(psize, param, vsize, value);
        if (AudioEffect.byteArrayToInt(param, 0) == Equalizer.PARAM_BAND_LEVEL) {
            super.native_setParameter(4, AudioEffect.intToByteArray(Equalizer.PARAM_CURRENT_PRESET), 2, AudioEffect.shortToByteArray((short) -1));
        }
        if (AudioEffect.byteArrayToInt(param, 0) == Equalizer.PARAM_CURRENT_PRESET) {
            short preset = AudioEffect.byteArrayToShort(value, 0);
            for (int band = 0; band < CENTER_FREQS.length; band++) {
                byte[] key = AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(band));
                super.native_setParameter(key.length, key, 2, AudioEffect.shortToByteArray(PRESET_LEVELS[preset][band]));
            }
        }
        return result;
    }

    private static Optional<ByteBuffer> value(byte[] bytes) {
        return Optional.of(ByteBuffer.wrap(bytes));
    }
}
