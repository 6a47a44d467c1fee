package cn.com.brivotia.mobile.android.log;

import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * 把 SDK 日志逐条上传到服务端：每条记录经格式化器（JSONFormatter）排成一行 JSON，交给 IMSSdk.transferLogRecord。
 * 上传失败的记录由 transferLogRecord 追加到备份文件，每行一条，因此交出的文本不带行尾换行。
 */
public class MAuthHandler extends StreamHandler {

    @Override
    public synchronized void publish(LogRecord record) {
        // StreamHandler.isLoggable refuses every record while no output stream is set, so only the
        // level and the filter are checked here.
        if (record == null || record.getLevel().intValue() < getLevel().intValue()
                || (getFilter() != null && !getFilter().isLoggable(record))) {
            return;
        }
        String line = getFormatter().format(record);
        if (TextUtils.isEmpty(line)) {
            return;
        }
        IMSSdk.transferLogRecord(line.trim());
    }
}
