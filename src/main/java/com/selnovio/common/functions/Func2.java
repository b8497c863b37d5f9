package com.selnovio.common.functions;

/**
 * 带两个参数有返回值的方法封装
 */
public interface Func2<T1, T2, R> {
    /**
     * 运行封装好的方法
     * @param param1 第一个参数
     * @param param2 第二个参数
     */
    R run(T1 param1, T2 param2);
}
