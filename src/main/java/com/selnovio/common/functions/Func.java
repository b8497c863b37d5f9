package com.selnovio.common.functions;

/**
 * 不带参数有返回值的方法封装
 */
public interface Func<R> {
    /**
     * 运行封装好的方法
     */
    R run();
}
