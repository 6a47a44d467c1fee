/*
 * Turns each java.util.logging LogRecord into one JSON object on a single line ending in a
 * newline. format builds that object in a fixed order: a local timestamp, then a device block and
 * an app block read from IMSSdk.mContext, then an optional user block, then the record's own
 * fields, its parameters and any exception frames. appendISO8601 and appendTwoDigits only produce
 * the date string. IMSSdk.mContext must be set before any record is formatted, because the device
 * and app blocks read it on every call.
 */
package cn.com.brivotia.mobile.android.log;

import android.content.pm.PackageManager;

import cn.com.brivotia.mobile.android.BuildConfig;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.managers.CertManager;
import cn.com.brivotia.mobile.android.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatter extends Formatter {

    /**
     * Zero-pads values below 10 to two characters: 7 gives "07" and 12 gives "12". Values of 100
     * or more are appended in full.
     */
    private void appendTwoDigits(StringBuilder sb, int value) {
        if (value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }

    /**
     * Writes local time in the default time zone as yyyy-MM-ddTHH:mm:ss, with no milliseconds and
     * no zone offset. Calendar.MONTH is zero-based, so January (0) is written as "01".
     */
    private void appendISO8601(StringBuilder sb, long millis) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        sb.append(calendar.get(Calendar.YEAR));
        sb.append('-');
        appendTwoDigits(sb, calendar.get(Calendar.MONTH) + 1);
        sb.append('-');
        appendTwoDigits(sb, calendar.get(Calendar.DAY_OF_MONTH));
        sb.append('T');
        appendTwoDigits(sb, calendar.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwoDigits(sb, calendar.get(Calendar.MINUTE));
        sb.append(':');
        appendTwoDigits(sb, calendar.get(Calendar.SECOND));
    }

    /**
     * Returns null instead of a line when building the JSON fails or the app's own package info
     * can't be read, because both exceptions are caught at the end.
     */
    @Override
    public String format(LogRecord record) {
        JSONObject log;
        try {
            log = new JSONObject();
            StringBuilder sb = new StringBuilder();
            appendISO8601(sb, record.getMillis());
            log.put("date", sb.toString());
            // millis keeps the exact epoch time, including the milliseconds that the date string
            // drops.
            log.put("millis", record.getMillis());

            //手机信息
            JSONObject device = new JSONObject();
            device.put("identifier", Util.getIdentifier(IMSSdk.mContext));
            device.put("brand", android.os.Build.BRAND);
            device.put("model", android.os.Build.MODEL);
            device.put("network_type", Util.getNetWorkType(IMSSdk.mContext));
            device.put("platform", "Android");
            device.put("sys_version", android.os.Build.VERSION.SDK_INT);
            log.put("device", device);

            //APP信息
            JSONObject app = new JSONObject();
            PackageManager pm = IMSSdk.mContext.getPackageManager();
            String packageName = IMSSdk.mContext.getPackageName();
            // Reads the versionName of the running app's own package; a NameNotFoundException here
            // ends formatting with a null result.
            String versionName = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName;
            app.put("app_version", versionName);
            app.put("packageName", packageName);
            app.put("sdk_version", BuildConfig.VERSION_NAME);
            app.put("core_sdk_version", IMSSdk.version());
            log.put("app", app);

            // User
            Object[] list = record.getParameters();
            // A parameter of the form "userName:<name>" adds a user block. For example,
            // "userName:alice" splits into ["userName","alice"] and gives user_name alice plus
            // certificate field 0 from CertManager. Only the text between the first and second
            // colon is used, and when several such parameters are present, the last one's block
            // replaces the earlier ones.
            if (list != null && list.length > 0) {
                for (Object arg : list) {
                    if (arg instanceof String) {
                        String str = ((String) arg);
                        if (str.startsWith("userName")) {
                            String[] arr = str.split(":");
                            if (arr.length >= 2) {
                                String username = arr[1];
                                JSONObject user = new JSONObject();
                                user.put("user_name", username);

                                //用户证书信息
                                CertManager certManager = new CertManager(IMSSdk.mContext);
                                String certDn = certManager.getCertField(username, 0);
                                user.put("cert_dn", certDn);

                                log.put("user", user);
                            }
                        }
                    }
                }
            }
            log.put("sequence", record.getSequenceNumber());
            String name = record.getLoggerName();
            if (name != null) {
                log.put("mLogger", record.getLoggerName());
            }
            log.put("level", record.getLevel().toString());
            if (record.getSourceClassName() != null) {
                log.put("class", record.getSourceClassName());
            }
            if (record.getSourceMethodName() != null) {
                log.put("method", record.getSourceMethodName());
            }
            log.put("thread", record.getThreadID());
            if (record.getMessage() != null) {
                // formatMessage substitutes the parameters into the message pattern and may
                // localize it through the record's resource bundle.
                log.put("message", formatMessage(record));
            }
            ResourceBundle catalog = record.getResourceBundle();
            // key and catalog are added only when the raw message is a key in the record's bundle.
            // A missing key throws MissingResourceException, which the inner catch swallows.
            if (catalog != null) {
                try {
                    if (catalog.getString(record.getMessage()) != null) {
                        log.put("key", record.getMessage());
                        log.put("catalog", record.getResourceBundleName());
                    }
                } catch (Exception e) {
                    // If it wasn't found, we'll just not put the key and catalog
                }
            }
            Object[] params = record.getParameters();
            // Parameters are also listed as param_0, param_1 and so on only when the message has
            // no "{" placeholder, so they are not written twice. This listing includes any
            // "userName:" parameter.
            if (params != null && params.length != 0 && record.getMessage().indexOf("{") == -1) {
                for (int i = 0; i < params.length; i++) {
                    log.put("param_" + i, String.valueOf(params[i]));
                }
            }
            if (record.getThrown() != null) {
                Throwable t = record.getThrown();
                // A thrown exception replaces the earlier message value with the exception's
                // toString.
                log.put("message", t.toString());
                StackTraceElement[] frames = t.getStackTrace();
                for (int i = 0; i < frames.length; i++) {
                    StackTraceElement frame = frames[i];
                    log.put("class_" + i, frame.getClassName());
                    log.put("method_" + i, frame.getMethodName());
                    // Each frame i adds class_i and method_i. line_i is skipped for negative line
                    // numbers, which StackTraceElement uses for unknown or native frames.
                    if (frame.getLineNumber() >= 0) {
                        log.put("line_" + i, frame.getLineNumber());
                    }
                }
            }
            return log.toString() + "\n";
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

}
