// Stand-in for the Tencent IM SDK (TIM, com.tencent), which no registry serves: an in-process replacement.
package com.tencent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TIMSoundElem extends TIMElem {
    private byte[] data;
    private String path;
    private long duration;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Seconds. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /** Answers the sound bytes: those given with setData, else the file at the path. */
    public void getSound(final TIMValueCallBack<byte[]> callback) {
        // Nothing is downloaded, unlike the SDK: the path must be readable in this process, and a
        // failed read answers onError with the exception's text.
        byte[] bytes = data;
        String error = null;
        if (bytes == null && path != null) {
            File file = new File(path);
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    bytes = new byte[(int) file.length()];
                    int read = 0;
                    while (read < bytes.length) {
                        int n = in.read(bytes, read, bytes.length - read);
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                bytes = null;
                error = e.toString();
            }
        }
        final byte[] result = bytes;
        final String desc = error != null ? error : "no sound data";
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(TIMManager.ERR_INVALID_PARAMETERS, desc);
                }
            }
        });
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Sound;
    }
}
