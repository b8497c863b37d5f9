// Stand-in for YCThreadPool's AsyncCallback (cn.ycbjie.ycthreadpoollib.callback.AsyncCallback),
// a library no registry here serves. PoolThread.async calls it on the main thread.
package cn.ycbjie.ycthreadpoollib.callback;

public interface AsyncCallback<T> {
    void onSuccess(T t);

    void onFailed(Throwable t);

    void onStart(String threadName);
}
