/*
 * Holders for the app's initial reply, filled by field name. VersionInfo is nested here and also
 * parsed as a reply of its own. UpdateManager reads the version name, desc, upgrade_type and
 * download_url to build its prompt. The fields are public and the getters return them as they are.
 */
package com.jt.iwala.data.model_new;

import com.jt.iwala.core.base.entity.BaseEntity;


/**
 * The app's initial reply: {"status":..., "version_info":{VersionInfo}}.
 */
public class AppInitialEntity extends BaseEntity {
    public VersionInfo version_info;

    public VersionInfo getVersion_info() {
        return version_info;
    }

    /**
     * The server's newest build: version_code (compared with the installed versionCode), version_name,
     * upgrade_type ("0" none, "1" optional, "2" forced), desc (what is new), download_url.
     * Also a reply on its own: {"status":..., "upgrade_type":..., ...}.
     */
    public static class VersionInfo extends BaseEntity {
        /**
         * UpdateManager.isForced compares this with Integer.parseInt(upgrade_type), so only a
         * value that parses to 2 forces the upgrade.
         */
        public static final int UPGRADE_FORCED = 2;

        public int version_code;
        public String version_name;
        /**
         * Kept as a String. A null or non-numeric value counts as an optional upgrade in
         * UpdateManager.
         */
        public String upgrade_type;
        public String desc;
        public String download_url;

        public int getVersion_code() {
            return version_code;
        }

        public String getVersion_name() {
            return version_name;
        }

        public String getUpgrade_type() {
            return upgrade_type;
        }

        public String getDesc() {
            return desc;
        }

        public String getDownload_url() {
            return download_url;
        }
    }
}
