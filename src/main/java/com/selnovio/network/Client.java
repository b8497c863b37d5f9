/*
 * Sends framed messages over a TCP socket and waits for the peer to acknowledge each one. The
 * constructor starts two threads. SocketHandler reads 32-byte headers and their payloads, checks
 * an MD5 taken over header bytes 16 to 31 plus the payload, answers with an ack or a resend
 * request, and queues accepted packages. EventHandler takes those packages and passes them to the
 * listener. connect opens the socket, wakes the reader and waits for the peer's type-2 frame, and
 * send blocks its caller until a type-0 reply arrives or the timeout runs out.
 */
package com.selnovio.network;

import android.os.SystemClock;

import com.selnovio.common.BufferPool;
import com.selnovio.common.DataConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 用来处理网络通信的Class<br>
 * <br>
 * 基于Socket
 */
@SuppressWarnings("Duplicates")
public final class Client {

    /**
     * Reader-thread state shared with Client. socketLock parks the loop until connect sets
     * socketConnected, and disconnectLock parks it while disconnect tears down. sendLock and
     * connectionLock let Client.send and Client.connect wait for the replies read here.
     */
    private class SocketHandler implements Runnable {
        public final Lock sendLock = new ReentrantLock();
        public final Condition sendDone = sendLock.newCondition();
        public final Lock connectionLock = new ReentrantLock();
        public final Condition connectionDone = connectionLock.newCondition();
        private final Lock socketLock = new ReentrantLock();
        private final Condition socketWait = socketLock.newCondition();
        private final Lock disconnectLock = new ReentrantLock();
        private final Condition disconnectWait = disconnectLock.newCondition();
        public boolean socketRun = true;
        public boolean socketConnected = false;
        public boolean isDisconnecting = false;
        public InputStream input;
        public OutputStream output;
        /**
         * Set under sendLock: Client.send clears it before writing, and a type-0 reply sets it.
         */
        public boolean sendSucceeded = false;
        /**
         * Last frame written by Client.send; a type-1 reply resends it unchanged, and a type-0
         * reply returns it to sendPool.
         */
        public byte[] lastSentData;
        public BufferPool<byte[]> sendPool = new BufferPool<>(MAX_BUFFER_COUNT);
        /**
         * True once the peer sends a type-2 frame; unlike socketConnected, which only means the
         * streams are open.
         */
        public boolean connected = false;
        /**
         * Buffer reused for hash checking; it is reallocated only when the frame size changes.
         */
        private byte[] tmpData = null;
        private EventHandler eventHandler;
        private ClientEventListener eventListener;

        public SocketHandler(EventHandler eventHandler, ClientEventListener listener) {
            this.eventHandler = eventHandler;
            this.eventListener = listener;
        }

        /**
         * Used by the reader after a read fails while disconnect is running, so it does not start
         * the next frame before disconnect clears the flags; exceptions while waiting are ignored.
         */
        private void waitForDisconnect() {
            disconnectLock.lock();
            try {
                while (isDisconnecting) {
                    disconnectWait.await();
                }
            } catch (Throwable e) {
            }
            disconnectLock.unlock();
        }

        /**
         * Called by disconnect after it clears isDisconnecting, releasing waitForDisconnect.
         */
        public void signalDisconnect() {
            disconnectLock.lock();
            try {
                disconnectWait.signalAll();
            } catch (Throwable e) {
            }
            disconnectLock.unlock();
        }

        /**
         * Parks until connect() or close() signals; returns at once if either has already run.
         */
        private void waitForSocket() {
            socketLock.lock();
            try {
                while (!socketConnected && socketRun) {
                    socketWait.await();
                }
            } catch (Throwable e) {
            }
            socketLock.unlock();
        }

        public void signalSocket() {
            socketLock.lock();
            try {
                socketWait.signalAll();
            } catch (Throwable e) {
            }
            socketLock.unlock();
        }

        /**
         * Each pass reads one frame: it waits for an open socket, fills the 32-byte header, then
         * reads as many payload bytes as the header gives. A failed or short read ends the
         * connection through disconnect and onServerClosed, unless disconnect is already running,
         * in which case the loop waits for it to finish.
         */
        @Override
        public void run() {
            int totalCount = 0;
            // 帧头长度，前16字节为hash
            int headerSize = 32;
            byte[] header = new byte[headerSize];
            frameLoop:
            while (socketRun) {
                if (!socketConnected) {
                    waitForSocket();
                }
                if (!socketRun) {
                    break;
                }
                totalCount = 0;
                // read can return fewer bytes than asked, so the loop runs until the header is
                // full; -1 means end of stream and leaves totalCount below headerSize.
                while (totalCount < headerSize) {
                    try {
                        int readCount = input.read(header, totalCount, headerSize - totalCount);
                        totalCount += readCount;
                        if (readCount == -1) {
                            break;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (isDisconnecting) {
                            waitForDisconnect();
                            continue frameLoop;
                        } else {
                            disconnect();
                            eventListener.onServerClosed(Client.this);
                            continue frameLoop;
                        }
                    }
                }
                if (totalCount != headerSize) {
                    if (isDisconnecting) {
                        waitForDisconnect();
                        continue;
                    } else {
                        disconnect();
                        eventListener.onServerClosed(Client.this);
                        continue;
                    }
                } else {
                    // Frames with another application flag are dropped after the header, and their
                    // payload is skipped.
                    if (!FrameHeader.sameApplicationFlag(header, DataConst.APP_FLAG)) {
                        skipPayload(FrameHeader.getDataLength(header));
                        continue;
                    } else {
                        // 获取数据长度
                        int dataLength = FrameHeader.getDataLength(header);
                        // A negative length cannot be read, so it is handled like a broken stream.
                        if (dataLength < 0) {
                            if (isDisconnecting) {
                                waitForDisconnect();
                                continue;
                            } else {
                                disconnect();
                                eventListener.onServerClosed(Client.this);
                                continue;
                            }
                        } else if (dataLength > 65503) {
                            skipPayload(dataLength);
                            continue;
                        }
                        // Takes a pooled package for this length, or makes a new one; the data
                        // array is allocated only when the package has none.
                        DataPackage currentData = eventHandler.dataPool.get(dataLength);
                        if (null == currentData) {
                            currentData = new DataPackage();
                        }
                        if (dataLength > 0) {
                            if (currentData.data == null)
                                currentData.data = new byte[dataLength];
                            totalCount = 0;
                            while (totalCount < dataLength) {
                                try {
                                    int readCount = input.read(currentData.data, totalCount, dataLength - totalCount);
                                    totalCount += readCount;
                                    if (readCount == -1) {
                                        break;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    if (isDisconnecting) {
                                        waitForDisconnect();
                                        // Goes back to the frame loop, which waits for the next
                                        // connection.
                                        continue frameLoop;
                                    } else {
                                        disconnect();
                                        eventListener.onServerClosed(Client.this);
                                        continue frameLoop;
                                    }

                                }
                            }

                            if (totalCount != dataLength) {
                                if (isDisconnecting) {
                                    waitForDisconnect();
                                    continue;
                                } else {
                                    disconnect();
                                    eventListener.onServerClosed(Client.this);
                                    continue;
                                }
                            }
                        } else {
                            // An empty frame gets a fresh package whose data stays null.
                            currentData = new DataPackage();
                        }
                        currentData.type = FrameHeader.getType(header);
                        // 0: 发送成功的回复, 1: 发送失败需重发, 2: 连接已建立
                        if (currentData.type == 0) {
                            sendLock.lock();
                            try {
                                // The acknowledged frame goes back to sendPool, for the next send
                                // of the same size.
                                if (lastSentData != null) {
                                    sendPool.pool(lastSentData.length, lastSentData);
                                }
                                sendSucceeded = true;
                                sendDone.signalAll();
                            } finally {
                                sendLock.unlock();
                            }
                        } else if (currentData.type == 1) {
                            // Resends the same bytes, hash included; Client.send keeps waiting on
                            // sendDone meanwhile.
                            send(lastSentData);
                        } else if (currentData.type == 2) {
                            connectionLock.lock();
                            try {
                                connected = true;
                                connectionDone.signalAll();
                            } finally {
                                connectionLock.unlock();
                            }
                        } else {
                            try {
                                if (tmpData == null) {
                                    // tmpData holds header bytes 16 to 31 followed by the payload,
                                    // e.g. a 100-byte payload gives 32 + 100 - 16 = 116 bytes, the
                                    // same range the sender hashed.
                                    tmpData = new byte[headerSize + dataLength - 16];
                                } else if (tmpData.length != (headerSize + dataLength - 16)) {
                                    tmpData = new byte[headerSize + dataLength - 16];
                                }
                                System.arraycopy(header, 16, tmpData, 0, 16);
                                if (dataLength > 0) {
                                    System.arraycopy(currentData.data, 0, tmpData, 16, dataLength);
                                }
                                byte[] hash = DataConverter.getMD5Hash(tmpData, 0, tmpData.length);
                                // On a match the peer gets a type-0 reply and the package is
                                // queued for EventHandler; otherwise a type-1 reply asks for a
                                // resend.
                                if (FrameHeader.sameHash(header, hash)) {
                                    reply(true, hash);
                                    eventHandler.dataQueue.put(currentData);
                                } else {
                                    reply(false, FrameHeader.getHash(header, hash));
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reads and discards count bytes; a failure is left for the next header read to report.
         */
        private void skipPayload(int count) {
            try {
                while (count > 0) {
                    long skipped = input.skip(count);
                    // skip can return 0 before the end of the stream, so a single read tells a
                    // stall apart from the end.
                    if (skipped <= 0) {
                        if (input.read() == -1) {
                            return;
                        }
                        skipped = 1;
                    }
                    count -= skipped;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a payload-free header of type 0 (ack) or type 1 (resend), writes it, then hands
         * the header buffer back to FrameHeader's pool.
         */
        private void reply(boolean success, byte[] hash) {
            int tmpType = success ? 0 : 1;
            try {
                byte[] buff = FrameHeader.toBytes(DataConst.APP_FLAG, 0, tmpType, hash);
                send(buff);
                FrameHeader.poolData(buff);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Every write goes through here under sendLock, so replies and application frames never
         * interleave. Client.send already holds this reentrant lock when it calls in. Write errors
         * are only printed, which leaves the caller to time out.
         */
        public void send(byte[] data) {
            if (data != null && output != null) {
                sendLock.lock();
                try {
                    output.write(data);
                    output.flush();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    sendLock.unlock();
                }
            }
        }
    }

    /**
     * Consumer thread: it takes packages from dataQueue and passes each to onReceive in arrival
     * order; close puts an empty package on the queue so that take returns.
     */
    private class EventHandler implements Runnable {
        public LinkedBlockingQueue<DataPackage> dataQueue = new LinkedBlockingQueue<>();
        public BufferPool<DataPackage> dataPool = new BufferPool<>(MAX_BUFFER_COUNT);
        public boolean eventRun = true;
        private ClientEventListener eventListener;

        public EventHandler(ClientEventListener listener) {
            this.eventListener = listener;
        }

        @Override
        public void run() {
            while (eventRun) {
                DataPackage data = null;
                try {
                    data = dataQueue.take();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The eventRun check drops the wake-up package that close puts on the queue.
                if (eventRun && data != null) {
                    eventListener.onReceive(Client.this, data);
                    // Not pooled: listeners hand data.data to broadcasts delivered later.
                }
            }
        }
    }


    /**
     * Capacity given to both buffer pools.
     */
    private static final int MAX_BUFFER_COUNT = 10;

    /**
     * Set by cancelConnect and checked by connect between steps; connectDone is false only while
     * connect runs, which lets cancelConnect wait for it.
     */
    private boolean cancelConnect = false;

    private boolean connectDone = true;

    /**
     * 源消息处理线程
     */
    private EventHandler eventHandler;

    /**
     * socket消息处理线程
     */
    private SocketHandler socketHandler;

    /**
     * 网络连接操作对象
     */
    private Socket socket;

    /**
     * 创建并启动消息处理线程
     *
     * @param listener 监听对象
     */
    public Client(ClientEventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }
        // Both threads start here and run until close; the socket thread gets a priority two above
        // normal.
        eventHandler = new EventHandler(listener);
        socketHandler = new SocketHandler(eventHandler, listener);
        Thread eventThread = new Thread(eventHandler);
        eventThread.start();
        Thread socketThread = new Thread(socketHandler);
        socketThread.setPriority(Thread.NORM_PRIORITY + 2);
        socketThread.start();
    }

    /**
     * 设置连接的Socket对象
     *
     * @param socket Socket对象
     */
    public void setSocket(Socket socket) {
        // connect reuses this socket; if it is already connected and the peer's type-2 frame has
        // arrived, connect returns false.
        this.socket = socket;
    }

    /**
     * 是否连接成功
     *
     * @return 是否连接成功
     */
    public boolean isConnected() {
        return socketHandler.connected;
    }

    /**
     * 连接到指定地址<br>
     * 该方法没做线程处理，在调用处进行处理
     *
     * @param address IP地址
     * @param port    端口
     * @return 连接是否成功
     */
    public boolean connect(String address, int port) {
        // A new Socket is created when none is set; a socket that is set but unconnected clears
        // the handshake flag so a fresh attempt goes ahead.
        if (socket == null) {
            socketHandler.connected = false;
            socket = new Socket();
        } else if (!socket.isConnected()) {
            socketHandler.connected = false;
        }
        // An established connection makes connect return false, not true.
        if (socketHandler.connected) {
            return false;
        }
        try {
            connectDone = false;
            cancelConnect = false;
            socket.setSendBufferSize(65536);
            socket.setReceiveBufferSize(131072);
            socket.setKeepAlive(true);
            int count = 0;
            // Each attempt waits at most 3000 ms; Socket.connect throws when an attempt fails,
            // which ends in the outer catch with disconnect and false.
            while (count < 3) {

                socket.connect(new InetSocketAddress(address, port), 3000);
                ++count;
                if (socket.isConnected()) {
                    break;
                }
            }
            if (cancelConnect) {
                return false;
            }
            // Hands the streams to the reader thread and wakes it, then waits up to 3000 ms on
            // connectionDone for the peer's type-2 frame.
            if (socket.isConnected()) {
                socketHandler.input = socket.getInputStream();
                socketHandler.output = socket.getOutputStream();
                socketHandler.socketConnected = true;
                socketHandler.signalSocket();
                if (cancelConnect) {
                    return false;
                }
                // connected may already be true if the reader handled the type-2 frame first.
                if (!socketHandler.connected) {
                    socketHandler.connectionLock.lock();
                    try {
                        socketHandler.connectionDone.await(3000, TimeUnit.MILLISECONDS);
                        // cancelConnect signals the same condition, so the wait ends early and
                        // false is returned.
                        if (cancelConnect) {
                            return false;
                        } else if (socketHandler.connected) {
                            return true;
                        }
                        // The wait ended without the peer's type-2 frame, so the connection is
                        // torn down.
                        disconnect();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (socketHandler.connected) {
                            return true;
                        }
                        disconnect();
                    } finally {
                        socketHandler.connectionLock.unlock();
                    }
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            disconnect();
            return false;
        } finally {
            // Set on every path, so cancelConnect's polling loop always ends.
            connectDone = true;
        }
    }

    /**
     * 取消正在进行的连接动作
     */
    public void cancelConnect() {
        // There is nothing to cancel unless connect is in progress.
        if (connectDone) {
            return;
        }
        cancelConnect = true;
        socketHandler.connectionLock.lock();
        try {
            socketHandler.connectionDone.signalAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        socketHandler.connectionLock.unlock();
        // Polls every 100 ms until connect returns, then tears the connection down.
        while (!connectDone) {
            SystemClock.sleep(100);
        }
        disconnect();
    }

    /**
     * 断开网络连接
     */
    public void disconnect() {
        // Guard against re-entry: a second call made while one is running returns at once.
        if (socketHandler.isDisconnecting) {
            return;
        }
        socketHandler.isDisconnecting = true;
        try {
            if (socket != null) {
                // Shutting input down first makes a blocked read in the reader end, so the reader
                // sees isDisconnecting and parks in waitForDisconnect.
                socket.shutdownInput();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.shutdownOutput();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (socketHandler.input != null) {
                socketHandler.input.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            socketHandler.input = null;
        }
        try {
            if (socketHandler.output != null) {
                socketHandler.output.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            socketHandler.output = null;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            socket = null;
        }
        // Polls every 500 ms until EventHandler has taken every queued package, and only then
        // clears the state.
        while (!eventHandler.dataQueue.isEmpty()) {
            SystemClock.sleep(500);
        }
        // Clears the flags, then wakes the reader, which goes back to waiting for the next
        // connect.
        socketHandler.connected = false;
        socketHandler.socketConnected = false;
        socketHandler.isDisconnecting = false;
        socketHandler.signalDisconnect();
    }

    /**
     * 停止并关闭运行线程
     */
    public void close() {
        // Stops the reader loop and wakes it if it is parked in waitForSocket; the empty package
        // wakes EventHandler's take so it sees eventRun false.
        socketHandler.socketRun = false;
        socketHandler.signalSocket();
        eventHandler.eventRun = false;
        try {
            eventHandler.dataQueue.put(new DataPackage());
        } catch (Throwable e) {

        }
    }

    /**
     * 发送数据到远端，该方法在当前线程执行<br>
     * 阻塞方式
     *
     * @param type protocol消息类型
     * @return 数据是否发送成功
     */
    public boolean send(int type) {
        return send(type, null, 0, 0);
    }

    /**
     * 发送数据到远端，该方法在当前线程执行<br>
     * 阻塞方式
     *
     * @param type        protocol消息类型
     * @param timeoutOfMS 超时时间 毫秒单位
     * @return 数据是否发送成功
     */
    public boolean send(int type, int timeoutOfMS) {
        return send(type, null, 0, 0, timeoutOfMS);
    }

    /**
     * 发送数据到远端，该方法在当前线程执行<br>
     * 阻塞方式
     *
     * @param type protocol消息类型
     * @param data 待发送的数据
     * @return 数据是否发送成功
     */
    public boolean send(int type, byte[] data) {
        if (data == null) {
            return send(type, data, 0, 0);
        } else {
            return send(type, data, 0, data.length);
        }
    }

    /**
     * 发送数据到远端，该方法在当前线程执行<br>
     * 阻塞方式
     *
     * @param type     protocol消息类型
     * @param data     待发送的数据
     * @param timeout 超时时间 毫秒单位
     * @return 数据是否发送成功
     */
    public boolean send(int type, byte[] data, int timeout) {
        if (data == null) {
            return send(type, data, 0, 0, timeout);
        } else {
            return send(type, data, 0, data.length, timeout);
        }
    }

    /**
     * 发送数据到远端，该方法在当前线程执行<br>
     * 阻塞方式
     *
     * @param type   protocol消息类型
     * @param data   待发送的数据
     * @param offset 数据起始位置
     * @param length 数据长度
     * @return 数据是否发送成功
     */
    public boolean send(int type, byte[] data, int offset, int length) {
        return send(type, data, offset, length, -1);
    }

    /**
     * 发送数据到远端，该方法在当前线程执行<br>
     * 阻塞方式
     *
     * @param type     protocol消息类型
     * @param data     待发送的数据
     * @param offset   数据起始位置
     * @param length   数据长度
     * @param timeout 超时时间 毫秒单位
     * @return 数据是否发送成功
     */
    public boolean send(int type, byte[] data, int offset, int length, int timeout) {
        // Returns false at once when no stream is open or the socket is not connected.
        if (socketHandler.output == null) {
            return false;
        }
        if (socket != null && !socket.isConnected()) {
            return false;
        }
        try {
            // Bytes 16 onward are hashed and the hash fills bytes 0 to 15, e.g. a 10-byte payload
            // gives a 42-byte buffer hashed over bytes 16 to 41.
            byte[] buff;
            // 帧头32字节，前16字节为其后内容的MD5
            if (data == null) {
                buff = socketHandler.sendPool.get(32);
                if (buff == null) {
                    buff = new byte[32];
                }
                byte[] header = FrameHeader.toBytes(DataConst.APP_FLAG, 0, type, null);
                System.arraycopy(header, 0, buff, 0, 32);
                FrameHeader.poolData(header);
                byte[] hash = DataConverter.getMD5Hash(buff, 16, buff.length - 16);
                System.arraycopy(hash, 0, buff, 0, hash.length);
            } else {
                // A range past the array end throws, and the catch below turns that into false.
                if ((offset + length) > data.length) {
                    throw new IllegalArgumentException("invalid offset and length.");
                }
                // Reuses a pooled buffer of the exact frame size when one is available.
                buff = socketHandler.sendPool.get(32 + length);
                if (buff == null) {
                    buff = new byte[32 + length];
                }
                byte[] header = FrameHeader.toBytes(DataConst.APP_FLAG, length, type, null);
                System.arraycopy(header, 0, buff, 0, 32);
                FrameHeader.poolData(header);
                System.arraycopy(data, offset, buff, 32, length);
                byte[] hash = DataConverter.getMD5Hash(buff, 16, buff.length - 16);
                System.arraycopy(hash, 0, buff, 0, hash.length);
            }
            // sendLock is held across the write and the wait, so only one send is in flight; await
            // releases it, which lets the reader thread take it, set sendSucceeded and signal.
            socketHandler.sendLock.lock();
            try {
                socketHandler.sendSucceeded = false;
                socketHandler.lastSentData = buff;
                socketHandler.send(buff);
                // Overloads without a timeout pass -1 and wait NORMAL_TIME_OUT for the reply.
                socketHandler.sendDone.await(timeout < 0 ? DataConst.NORMAL_TIME_OUT : timeout, TimeUnit.MILLISECONDS);

                // Returns false after a timeout, since sendSucceeded is set only by a type-0
                // reply.
                return socketHandler.sendSucceeded;
            } finally {
                socketHandler.sendLock.unlock();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
