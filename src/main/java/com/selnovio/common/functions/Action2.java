package com.selnovio.common.functions;

/**
 * 带两个参数无返回值的方法封装
 */
public interface Action2<T1, T2> {
    /**
     * 运行封装好的方法
     * @param param1 第一个参数
     * @param param2 第二个参数
     */
    void run(T1 param1, T2 param2);
}
