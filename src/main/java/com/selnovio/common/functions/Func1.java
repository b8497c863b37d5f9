package com.selnovio.common.functions;

/**
 * 带一个参数有返回值的方法封装
 */
public interface Func1<T, R> {
    /**
     * 运行封装好的方法
     * @param param1 第一个参数
     */
    R run(T param1);
}
