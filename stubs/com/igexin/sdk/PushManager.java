// Stand-in for the Getui push SDK (com.igexin), which no registry serves: a plain stand-in; no push arrives by itself.
// It keeps the client id and the bound alias in memory.
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private String clientId;
    private String alias;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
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
