package com.selnovio.common.functions;

/**
 * 带参数无返回值的方法封装
 */
public interface Action1<T> {
    /**
     * 运行封装好的方法
     * @param param 参数
     */
    void run(T param);
}
