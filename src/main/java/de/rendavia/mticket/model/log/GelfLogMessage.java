/*
 * Builds a log message for a given severity and title. It fills in the active backend key, the
 * numeric level, the host app's package name and version, and the device details as key-value
 * parameters. All parameters are added in the constructor, so the message is ready to store or
 * send as soon as it is created.
 */
package de.rendavia.mticket.model.log;

import android.content.Context;
import android.content.pm.PackageManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.KeyValueParam;

/**
 * A log entry in the manner of GELF (Graylog): the title is its short message and code, the level
 * a syslog severity, and host app and device are added as parameters.
 */
public class GelfLogMessage extends LogMessage {

    public enum LogLevel {
        /**
         * These numbers are sent as the level parameter: 3 for error and 4 for warning.
         */
        LEVEL_ERROR(3),
        LEVEL_WARNING(4);

        public final int level;

        LogLevel(int level) {
            this.level = level;
        }
    }

    public GelfLogMessage(LogLevel logLevel, String title, Context context) {
        super();
        setMessageCode(title);
        setBackendKey(BackendManager.getActiveBackendKey(context));
        // The level is sent as a string, for example "3" for an error.
        addParam(new KeyValueParam("level", String.valueOf(logLevel.level)));
        addParam(new KeyValueParam("host", context.getPackageName()));
        try {
            // If the lookup throws, no app_version parameter is added and the message is still
            // built.
            addParam(new KeyValueParam("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // the own package is always installed
        }
        addDeviceParams();
    }
}
