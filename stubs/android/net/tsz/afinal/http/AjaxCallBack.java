// Stand-in for the afinal library (not served by any registry): AjaxCallBack, the callbacks of a
// FinalHttp request, all called on the main thread. Subclasses override the ones they need.
package net.tsz.afinal.http;

public class AjaxCallBack<T> {

    public void onStart() {
    }

    /** count is the total size in bytes (-1 until the end when the server does not say it), current the bytes so far. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /** errorNo is the HTTP status of a refused request, 0 when the connection or the file failed. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
