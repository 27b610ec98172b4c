// Stand-in for the MP3 recorder library (com.czt.mp3recorder), which no registry serves: a plain stand-in for
// the microphone. Recording writes silent MPEG-1 Layer III frames (about one per 26 ms recorded, at least one)
// to the given file; the volume is always 0.
package com.czt.mp3recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {
    /** 128 kbit/s, 44.1 kHz, mono: 417 bytes a frame, 1152 samples (about 26 ms). */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4};
    private static final int FRAME_SIZE = 417;
    private static final long FRAME_MS = 26;

    private final File file;
    private FileOutputStream out;
    private long startedAt;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        if (out != null) {
            return;
        }
        out = new FileOutputStream(file);
        startedAt = System.currentTimeMillis();
    }

    public void stop() {
        if (out == null) {
            return;
        }
        long frames = Math.max(1, (System.currentTimeMillis() - startedAt) / FRAME_MS);
        byte[] frame = new byte[FRAME_SIZE];
        System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
        try {
            for (long i = 0; i < frames; i++) {
                out.write(frame);
            }
            out.close();
        } catch (IOException e) {
            file.delete();
        }
        out = null;
    }

    public boolean isRecording() {
        return out != null;
    }

    /**
     * Always 0 in this stub, unlike the library's recorder, which reports the level of the
     * captured sound.
     */
    public int getVolume() {
        return 0;
    }
}
