// Stand-in for the Agora signaling SDK (io.agora), which no registry serves.
package io.agora;

import android.content.Context;

public class AgoraAPI {
    public static AgoraAPIOnlySignal getInstance(Context context, String appId) {
        return AgoraAPIOnlySignal.INSTANCE;
    }
}
