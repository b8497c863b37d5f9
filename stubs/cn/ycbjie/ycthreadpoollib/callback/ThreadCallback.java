// Stand-in for YCThreadPool's thread callback (cn.ycbjie.ycthreadpoollib.callback.ThreadCallback),
// a library no registry here serves: told, on the pool thread, when each task starts, ends or fails.
package cn.ycbjie.ycthreadpoollib.callback;

public interface ThreadCallback {
    void onError(String threadName, Throwable t);

    void onCompleted(String threadName);

    void onStart(String threadName);
}
