/*
 * Builds and shows an AlertDialog for one VersionInfo and returns it already showing. isForced
 * decides the mode from upgrade_type. A forced prompt has no later button, ignores back and
 * outside touches, and stays open after update. An optional prompt closes on update or later, and
 * a manual one also closes on an outside touch. The update handler is replaced after show, because
 * AlertDialog's own button handling dismisses the dialog.
 */
package com.jt.iwala.core.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.jt.iwala.R;
import com.jt.iwala.data.model_new.AppInitialEntity;

/**
 * The upgrade prompt, shown by its callers when the server's version_code is newer than the installed one:
 * the new version's name and what is new; "update" opens the download URL. A forced upgrade
 * (upgrade_type 2) has no "later" and cannot be dismissed. A prompt the user asked for (manual, from the
 * settings) also closes on a touch outside.
 */
public class UpdateManager {

    public static AlertDialog showUpgrade(final Activity activity, boolean manual, final AppInitialEntity.VersionInfo info) {
        // A missing or non-numeric upgrade_type counts as optional: "2" is forced, while "x" or
        // null are not.
        boolean forced = isForced(info);
        // A null version name becomes "", so the title never reads "null".
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.shared_upgrade_title, info.getVersion_name() == null ? "" : info.getVersion_name()))
                .setMessage(info.getDesc())
                .setCancelable(!forced)
                .setPositiveButton(R.string.shared_upgrade_now, null);
        if (!forced) {
            builder.setNegativeButton(R.string.shared_upgrade_later, null);
        }
        final AlertDialog dialog = builder.create();
        // A manual optional prompt closes on an outside touch. An automatic optional prompt closes
        // only through later or back. A forced prompt closes through neither.
        dialog.setCanceledOnTouchOutside(manual && !forced);
        dialog.show();
        // A final copy of forced, for use in the anonymous listener.
        final boolean stays = forced;
        // set after show(): a forced prompt stays open after "update"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(info.getDownload_url())) {
                    // An empty or null download URL makes update do nothing but possibly close the
                    // dialog. Otherwise the URL is handed to whatever app handles ACTION_VIEW for
                    // it.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getDownload_url())));
                }
                if (!stays) {
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }

    private static boolean isForced(AppInitialEntity.VersionInfo info) {
        try {
            // Only a value that parses to UPGRADE_FORCED (2) forces; "0" and "1" do not.
            return Integer.parseInt(info.getUpgrade_type()) == AppInitialEntity.VersionInfo.UPGRADE_FORCED;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
