package com.selnovio.common.functions;

/**
 * 不带参数无返回值的方法封装
 */
public interface Action {
    /**
     * 运行封装好的方法
     */
    void run();
}
