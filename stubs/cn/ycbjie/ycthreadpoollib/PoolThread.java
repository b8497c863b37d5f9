// Stand-in for YCThreadPool's PoolThread (cn.ycbjie.ycthreadpoollib.PoolThread), a library no
// registry here serves: a fixed pool of real threads running the tasks in the order given.
// The ThreadCallback hears of each task on the pool thread; an AsyncCallback is called on the
// main thread, since its callers touch views.
package cn.ycbjie.ycthreadpoollib;

import android.os.Handler;
import android.os.Looper;

import cn.ycbjie.ycthreadpoollib.callback.AsyncCallback;
import cn.ycbjie.ycthreadpoollib.callback.ThreadCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PoolThread {
    private final ExecutorService pool;
    private final ThreadCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());

    private PoolThread(int size, int priority, ThreadCallback callback) {
        this.callback = callback;
        AtomicInteger count = new AtomicInteger();
        this.pool = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, "PoolThread-" + count.incrementAndGet());
            t.setPriority(priority);
            return t;
        });
    }

    public void execute(Runnable runnable) {
        async(() -> {
            runnable.run();
            return null;
        }, null);
    }

    public <T> void async(Callable<T> callable, AsyncCallback<T> asyncCallback) {
        pool.execute(() -> {
            String name = Thread.currentThread().getName();
            if (callback != null) callback.onStart(name);
            if (asyncCallback != null) main.post(() -> asyncCallback.onStart(name));
            try {
                T result = callable.call();
                if (callback != null) callback.onCompleted(name);
                if (asyncCallback != null) main.post(() -> asyncCallback.onSuccess(result));
            } catch (Throwable t) {
                if (callback != null) callback.onError(name, t);
                if (asyncCallback != null) main.post(() -> asyncCallback.onFailed(t));
            }
        });
    }

    public static class ThreadBuilder {
        private final int size;
        private int priority = Thread.NORM_PRIORITY;
        private ThreadCallback callback;

        private ThreadBuilder(int size) {
            this.size = size;
        }

        public static ThreadBuilder createFixed(int size) {
            return new ThreadBuilder(size);
        }

        public ThreadBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public ThreadBuilder setCallback(ThreadCallback callback) {
            this.callback = callback;
            return this;
        }

        public PoolThread build() {
            return new PoolThread(size, priority, callback);
        }
    }
}
