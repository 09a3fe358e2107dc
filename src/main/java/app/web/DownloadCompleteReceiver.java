/*
 * Handles the download-complete broadcast: reads the download id from the intent, queries
 * DownloadManager for that one row and shows a Toast, short for success, long with a reason text
 * for anything else. A missing context, intent, id, service, cursor or row ends the method quietly
 * with no message.
 */
package app.web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

/**
 * 下载完成通知广播接收器
 * 监听 DownloadManager 下载完成事件，通过 Toast 提示用户
 */
public final class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null) return;
        if (intent == null) return;

        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // -1 is the default passed to getLongExtra, so it means the intent carried no download id.
        if (downloadId == -1) return;

        Object serviceObj = context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The instanceof check also rejects null, so a missing service returns below.
        DownloadManager downloadManager = (serviceObj instanceof DownloadManager) ? (DownloadManager) serviceObj : null;
        if (downloadManager == null) return;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) return;

        try {
            // The return inside try still runs the finally block, so the cursor is closed on every
            // path after it was obtained.
            if (!cursor.moveToFirst()) return;

            int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusIndex);

            // Any status other than STATUS_SUCCESSFUL, not just STATUS_FAILED, goes to the error
            // branch.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Toast.makeText(context, "✓ 文件已下载完成，保存至「下载」文件夹", Toast.LENGTH_SHORT).show();
            } else {
                int reasonIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(reasonIndex);
                String errorMsg;
                // The reason column can hold raw HTTP status codes as well as DownloadManager
                // ERROR_ constants, which is why 404 and 403 are matched as plain numbers.
                switch (reason) {
                    case 404:
                        errorMsg = "资源不存在（404）";
                        break;
                    case 403:
                        errorMsg = "权限不足（403），请检查 Token";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        errorMsg = "服务器返回错误";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        errorMsg = "数据传输错误";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        errorMsg = "重定向次数过多";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        errorMsg = "存储空间不足";
                        break;
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        errorMsg = "无法续传，请重试";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        errorMsg = "文件已存在";
                        break;
                    // An unlisted reason, e.g. 500, shows its number in the text.
                    default:
                        errorMsg = "下载失败（错误码 " + reason + "）";
                        break;
                }
                Toast.makeText(context, "❌ " + errorMsg, Toast.LENGTH_LONG).show();
            }
        } finally {
            cursor.close();
        }
    }

}
