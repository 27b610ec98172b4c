// Stand-in for the Getui push SDK (com.igexin), which no registry serves: a plain stand-in; no push arrives by itself.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/** The app's receiver of push events; a test may call its on* methods with messages it builds. */
public abstract class GTIntentService extends IntentService {
    public GTIntentService() {
        super("GTIntentService");
    }

    static final String EXTRA_CLIENT_ID = "clientid";

    /** The SDK's events come as intents: the client id is handed to onReceiveClientId. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the client id is dispatched here; the Getui SDK also delivers pushes, online state
        // and command results to the other on* methods.
        if (intent != null && intent.hasExtra(EXTRA_CLIENT_ID)) {
            onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
        }
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
