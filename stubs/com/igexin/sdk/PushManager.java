// Stand-in for the Getui push SDK (com.igexin), which no registry serves: a plain stand-in; no push arrives by itself.
// It keeps the client id and the bound alias in memory and hands the registered intent service its client id.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private String clientId;
    private String alias;
    private Class<? extends GTIntentService> service;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            // This stub makes the client id on the device at once, while the Getui SDK gets its
            // client id from its servers and delivers it later.
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        handClientId(context);
    }

    /** The service that gets the SDK's events; once initialized, the SDK hands it the client id. */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        this.service = service;
        handClientId(context);
    }

    private void handClientId(Context context) {
        if (clientId != null && service != null) {
            context.startService(new Intent(context, service).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
        }
    }

    /** Null before initialize. */
    public String getClientid(Context context) {
        return clientId;
    }

    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSeft) {
        if (alias == null || !alias.equals(this.alias)) {
            return false;
        }
        this.alias = null;
        return true;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return taskId != null && messageId != null;
    }

    /** For tests: the alias bound now, or null. */
    public String boundAlias() {
        return alias;
    }
}
