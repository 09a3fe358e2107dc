package app.web

import android.webkit.DownloadListener
import android.webkit.URLUtil
import com.github.manager.MainActivity

class DownloadStartListener(private val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        if (url!!.startsWith("blob:")) {
            val safeUrl = url.replace("\\", "\\\\").replace("'", "\\'")
            val safeFileName = fileName.replace("\\", "\\\\").replace("'", "\\'")
            val safeMime = mimeType!!.replace("\\", "\\\\").replace("'", "\\'")
            val js = """
                    (function(){
                        fetch('$safeUrl')
                            .then(function(r){return r.blob();})
                            .then(function(blob){
                                var reader=new FileReader();
                                reader.onloadend=function(){
                                    var b64=(reader.result||'').toString().split(',')[1]||'';
                                    window.AndroidBridge&&window.AndroidBridge.saveBlobData('$safeFileName','$safeMime',b64);
                                };
                                reader.readAsDataURL(blob);
                            })
                            .catch(function(e){
                                console.warn('[AndroidDownload] blob fetch failed:',e.message);
                                window.AndroidBridge&&window.AndroidBridge.saveBlobData('$safeFileName','','');
                            });
                    })()
                """.trimIndent()
            activity.webView.evaluateJavascript(js, null)
            return
        }
        activity.webView.evaluateJavascript(
            "(function(){ try { return localStorage.getItem('github_manager_token') || '' } catch(e){ return '' } })()",
            TokenCallback(activity, url, fileName)
        )
    }
}
