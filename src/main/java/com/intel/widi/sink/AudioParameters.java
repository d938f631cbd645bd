package com.intel.widi.sink;

/**
 * Class which holds negotiated audio parameters
 *
 */
public class AudioParameters {

    /**
     * Audio codec supported is Linear PCM
     */
    public static final int AUDIO_CODEC_LPCM   = 0;

    /**
     * Audio codec supported is Advanced Audio Coding Low Complexity
     */
    public static final int AUDIO_CODEC_AAC_LC = 1;

    /**
     * Audio codec supported is Dolby Digital
     */
    public static final int AUDIO_CODEC_AC3    = 2;

    /**
     * Holds one of the AUDIO_CODEC_* values. The fields are package-private, so only this package
     * fills them in.
     */
    int codec;
    int samplingRate;
    int bitsPerSample;
    int channels;
}
