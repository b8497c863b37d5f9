package com.selnovio.common.functions;

/**
 * 带三个参数无返回值的方法封装
 */
public interface Action3<T1, T2, T3> {
    /**
     * 运行封装好的方法
     * @param param1 第一个参数
     * @param param2 第二个参数
     * @param param3 第三个参数
     */
    void run(T1 param1, T2 param2, T3 param3);
}
