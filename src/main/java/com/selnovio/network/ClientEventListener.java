package com.selnovio.network;

/**
 * Socket包装类源消息接收监听器
 */
@SuppressWarnings("Duplicates")
public interface ClientEventListener {

    /**
     * 服务端关闭时的通知
     *
     * @param client 通知的源头（即Client实例）
     */
    void onServerClosed(Client client);

    /**
     * 对象Client的客户端接收到指定对象的服务器发来的消息
     *
     * @param client 消息发送源头（即Client对象）
     * @param data   单个数据包
     */
    void onReceive(Client client, DataPackage data);
}
