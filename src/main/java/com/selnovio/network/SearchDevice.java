/*
 * Finds devices on the local IPv4 networks by UDP broadcast on port 11100 and reports each reply
 * to a listener. One worker thread, started when the class loads, sleeps until start() asks for a
 * search. It then sends a 40-byte V100CAST frame and a SOFTUPDATE400CAST text to each interface's
 * broadcast address, and collects replies for up to WAIT_SEC seconds. A second thread, bound to
 * the same port, queues each datagram whose source is not the wlan0 address; the worker drains
 * that queue, parses the two reply formats, applies the filters given to start(), and calls
 * onFinish when the search ends. stop() ends a search early, and close() asks both threads to end;
 * nothing here restarts them.
 */
package com.selnovio.network;

import android.os.SystemClock;
import android.util.Log;

import com.selnovio.common.DataConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SearchDevice
{
    /**
     * Set by close() and read by the receive thread after each datagram it receives, so that
     * thread ends only once another datagram arrives.
     */
    private static boolean bIsStop = false;
    /**
     * Created when SearchDevice is first loaded; its constructor starts the search worker, and
     * loading BroadcastThread also binds the receive socket. Every SearchDevice instance shares
     * this one object.
     */
    private static BroadcastThread instanceBroadcastThread = new BroadcastThread();

    /**
     * Setting the listener here replaces it for all instances, because the worker and its state
     * are static.
     */
    public SearchDevice(OnTestsetFoundListener listener)
    {
        instanceBroadcastThread.setListener(listener);
    }

    /**
     * Wakes the worker so it leaves its loop; a search already running is finished first. After
     * this no method here can start a new worker.
     */
    public static void close()
    {
        instanceBroadcastThread.stopBroadcastThread();
        bIsStop = true;
    }

    /**
     *
     * @param strFlags device flag
     */
    public void start(String... strFlags)
    {
        try
        {
            // A null array throws inside setFilters, before the lock is taken; the outer catch
            // only prints it, so no search is requested.
            instanceBroadcastThread.setFilters(strFlags);
            instanceBroadcastThread.broadcastLock.lock();
            try
            {
                // Setting the flag under the lock before signalling keeps the request even when
                // the worker is not yet waiting.
                instanceBroadcastThread.bIsStartRequested = true;
                instanceBroadcastThread.broadcastWait.signalAll();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                instanceBroadcastThread.broadcastLock.unlock();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the flag; the running search sees it on its next pass, leaves the receive loop and
     * still calls onFinish.
     */
    public void stop()
    {
        instanceBroadcastThread.stopBroadcast();
    }

    /**
     * Not a Thread itself: it holds the state that callers share with the single worker thread
     * started by its constructor, guarded by broadcastLock and the volatile stop flag.
     */
    private static class BroadcastThread
    {
        private OnTestsetFoundListener listener; // 注册的設備監聽事件
        /**
         * Guards bIsStartRequested and the wait on broadcastWait between start(),
         * stopBroadcastThread() and the worker.
         */
        public final Lock broadcastLock = new ReentrantLock();
        public final Condition broadcastWait = broadcastLock.newCondition();
        /**
         * While true, the worker keeps looping; it is cleared only by stopBroadcastThread().
         */
        public boolean bIsRunBroadcastThread = true;

        /**
         * True while no search runs or when a stop was asked for; the worker sets it false when a
         * search begins and true when it ends.
         */
        private volatile boolean bIsStopBroadcast = true;
        /**
         * Guarded by broadcastLock; each request set by start() is consumed by exactly one pass of
         * the worker loop.
         */
        private boolean bIsStartRequested = false;

        private final static String v100CAST = "V100CAST";
        private final static String v400CAST = "SOFTUPDATE400CAST";

        /**
         * Holds the 40-byte request frame rebuilt at the start of each search.
         */
        private byte[] bBuffer = null;
        /**
         * Public and static because the receive thread reads it to drop datagrams sent from this
         * device's own wlan0 address.
         */
        public static String strLocalHost = "";
        private static final int iBroadcastPort = 11100;
        private static final int iBufferLength = 128;

        /**
         * Static, so the receive socket is bound once, when BroadcastThread is loaded, and
         * outlives any single search.
         */
        private static ReceiveDataThread instanceReceiveDataThread = new ReceiveDataThread(iBroadcastPort, iBufferLength);
        private ReceiveData receiveDataTempData = null;
        /**
         * Equals the size of the request frame: 8 tag bytes + 4 zero bytes + 20 host bytes + 4
         * port bytes + 4 trailing bytes = 40. Reply payloads are also read from this offset.
         */
        private int iFrameHeadLength = 40;


        public BroadcastThread()
        {
            startBroadcast_DoWork();
        }

        public void setListener(OnTestsetFoundListener listener)
        {
            if (listener != this.listener)
            {
                this.listener = listener;
            }
        }

        /**
         * Null means no filtering, so every parsed reply is reported.
         */
        private String[] strFiltersFlag = null;

        /**
         * Copies the flags so later changes to the caller's array do not alter the running
         * filters; an empty call clears them.
         */
        public void setFilters(String... strFlags)
        {
            if (strFlags.length == 0)
            {
                strFiltersFlag = null;
            }
            else if (1 == strFlags.length)
            {
                strFiltersFlag = new String[1];
                strFiltersFlag[0] = strFlags[0];
            }
            else
            {
                strFiltersFlag = new String[strFlags.length];
                for (int i = 0; i < strFlags.length; i++)
                {
                    strFiltersFlag[i] = strFlags[i];
                }
            }
        }

        public void stopBroadcast()
        {
            bIsStopBroadcast = true;
        }

        /**
         * The signal wakes a worker blocked in await so it can see the cleared flag and exit.
         */
        public void stopBroadcastThread()
        {
            bIsRunBroadcastThread = false;
            broadcastLock.lock();
            try
            {
                broadcastWait.signalAll();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                broadcastLock.unlock();
            }
        }

        /**
         * used to broadcasting
         */
        private void startBroadcast_DoWork()
        {
            // The one worker thread for the process; each pass of the loop below serves one search
            // request.
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    do
                    {
                        broadcastLock.lock();
                        try
                        {
                            // start() sets bIsStartRequested under the lock, so a request made
                            // before the worker waits here, or during a running search, is kept
                            // and served next.
                            while (!bIsStartRequested && bIsRunBroadcastThread)
                            {
                                broadcastWait.await();
                            }
                            // Cleared once consumed, so a single start() call yields a single
                            // search.
                            bIsStartRequested = false;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }finally
                        {
                            broadcastLock.unlock();
                        }

                        // Leaves the loop when close() woke the worker, without starting a search.
                        if (!bIsRunBroadcastThread)
                        {
                            break;
                        }

                        try
                        {
                            // A search still marked as running makes this request finish at once
                            // with onFinish instead of sending again.
                            if (!bIsStopBroadcast)
                            {
                                listener.onFinish();
                                continue;
                            }
                            bIsStopBroadcast = false;
                            // Drops replies left from a previous search so they are not reported
                            // as belonging to this one.
                            synchronized (instanceReceiveDataThread.objGetData)
                            {
                                instanceReceiveDataThread.queueDataBytes.clear();
                            }

                            // 獲取本地網絡地址
                            strLocalHost = "";
                            try
                            {
                                // Looks for a non-loopback IPv4 address on the interface named
                                // wlan0; strLocalHost stays empty if none is found or listing
                                // fails.
                                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
                                {
                                    NetworkInterface networkInterface = en.nextElement();
                                    for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                                    {
                                        InetAddress inetAddress = enumIpAddr.nextElement();
                                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                                        {
                                            if (networkInterface.getName().equals("wlan0"))
                                            {
                                                strLocalHost = inetAddress.getHostAddress().toString();
                                                if (strLocalHost.startsWith("127.0.0.1"))
                                                {
                                                    strLocalHost = "";
                                                }
                                                else
                                                {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Compares references: strLocalHost holds the "" literal until
                                    // an address string is stored, so this stops the interface
                                    // scan after the first kept wlan0 address.
                                    if ("" != strLocalHost)
                                    {
                                        break;
                                    }
                                }

                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            try
                            {
                                // 構造返回信息對象
                                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                DataOutputStream dout = new DataOutputStream(bout);
                                // Frame offsets: tag at 0–7, four zero bytes at 8–11, host text at
                                // 12–31, port at 32–35, and the four bytes from 36.
                                dout.write("V100CAST".getBytes(), 0, 8);


                                byte[] bTempTimestamp = {0, 0, 0, 0};
                                dout.write(bTempTimestamp, 0, bTempTimestamp.length);
                                dout.write(strLocalHost.getBytes(), 0, strLocalHost.getBytes().length);
                                // Pads the host text with zero bytes to 20 bytes; a dotted IPv4
                                // address has at most 15 characters, so the 40-byte length holds.
                                for (int i = strLocalHost.getBytes().length; i < 20; i++)
                                {
                                    dout.writeByte(0x00);
                                }
                                dout.write(DataConverter.intToBytes(iBroadcastPort, true), 0, 4);
                                // Offset 36 of the request carries 1; the receive loop accepts
                                // V100CAST replies only when this offset holds 2, so a request is
                                // not taken as a reply.
                                dout.writeByte(1);
                                dout.writeByte(0);
                                dout.writeByte(0);
                                dout.writeByte(0);

                                bBuffer = bout.toByteArray();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            MulticastSocket s = null;
                            try
                            {
                                s = null;
                                // 遍歷所有的網絡接口
                                for (Enumeration<NetworkInterface> enumIf = NetworkInterface.getNetworkInterfaces(); enumIf.hasMoreElements(); )
                                {
                                    // Each interface with an IPv4 address gets its own pair of
                                    // packets, sent to its subnet broadcast address.
                                    NetworkInterface nif = enumIf.nextElement();
                                    // 得到每一個網絡接口綁定的所有ip
                                    Iterator<InterfaceAddress> iter = nif.getInterfaceAddresses().iterator();
                                    // 取第一個有效的IPv4地址
                                    InetAddress bcast = null;
                                    while (iter.hasNext())
                                    {
                                        InterfaceAddress ifaddr = iter.next();
                                        if (ifaddr.getAddress().isLoopbackAddress())
                                        {
                                            continue;  // 過濾掉127段的ip地址
                                        }
                                        if (!(ifaddr.getAddress() instanceof Inet4Address))
                                        {
                                            continue; // 過濾掉ipv6的地址
                                        }
                                        String ipAddrStr = ifaddr.getAddress().getHostAddress();

                                        // 將掩碼轉成廣播地址
                                        int cidrPrefix = ifaddr.getNetworkPrefixLength();
                                        int shift = 0xffffffff << (32 - cidrPrefix);

                                        byte[] broadcastByte =
                                        {
                                            (byte)(shift >>> 24),
                                            (byte)((shift >> 16) & 0xFF),
                                            (byte)((shift >> 8) & 0xFF),
                                            (byte)(shift & 0xFF)
                                        };

                                        InetAddress ia4 = InetAddress.getByAddress(broadcastByte);
                                        bcast = InetAddress.getByName(getBroadcast(ipAddrStr, ia4.getHostAddress().toString()));
                                        // Only the first IPv4 non-loopback address of each
                                        // interface is used.
                                        break;
                                    }
                                    if (bcast != null)
                                    {
                                        // Sends just the first 40 bytes of the buffer, the whole
                                        // frame built above.
                                        DatagramPacket p = new DatagramPacket(bBuffer, iFrameHeadLength, bcast, iBroadcastPort); // 構造廣播包
                                        // A fresh socket on an ephemeral port is opened and closed
                                        // for each interface.
                                        s = new MulticastSocket();
                                        s.send(p);
                                        // A second probe for the other device family, sent as
                                        // plain text to the same broadcast address and port.
                                        DatagramPacket p400 = new DatagramPacket(v400CAST.getBytes(), v400CAST.getBytes().length, bcast, iBroadcastPort); // 構造廣播包
                                        s.send(p400);
                                        if (null != s)
                                        {
                                            s.close();
                                        }
                                    }

                                }
                            }
                            catch (Exception e)
                            {
                                // A failure on any interface ends sending for all of them; the
                                // search is marked stopped and reported finished without
                                // collecting replies.
                                e.printStackTrace();

                                bIsStopBroadcast = true;
                                if (s != null)
                                {
                                    s.close();
                                }
                                listener.onFinish();
                                continue;
                            }

                            // Replies are collected until WAIT_SEC seconds (5000 ms) pass from
                            // here, or until stop() is called.
                            Date d = new Date();
                            long lastMS = d.getTime();
                            while (true)
                            {
                                try
                                {
                                    d = new Date();
                                    long newMS = d.getTime();
                                    if ((newMS - lastMS) > 1000 * WAIT_SEC)
                                    {
                                        break;
                                    }

                                    // Non-blocking: returns null when the queue is empty.
                                    receiveDataTempData = instanceReceiveDataThread.getData();
                                    if (receiveDataTempData == null)
                                    {
                                        if (bIsStopBroadcast)
                                        {
                                            break;
                                        }

                                        // Polls the queue every 10 ms instead of blocking, so a
                                        // stop request is seen quickly.
                                        SystemClock.sleep(10);
                                        continue;
                                    }

                                    if (bIsStopBroadcast)
                                    {
                                        break;
                                    }

                                    try
                                    {
                                        // The buffer is zero-padded to 129 bytes, and trim()
                                        // strips those trailing zero characters along with
                                        // whitespace.
                                        String strReceiveData = (new String(receiveDataTempData.bReceiveData, 0, receiveDataTempData.bReceiveData.length)).trim();
                                        if (strReceiveData.startsWith(v100CAST))
                                        {
                                            // Offset 36 matches the byte set to 1 in the request
                                            // frame; only a 2 there is treated as a reply.
                                            if (receiveDataTempData.bReceiveData[36] == 0x02)
                                            {
                                                Device device = new SearchDevice(listener).new Device();
                                                device.IP = receiveDataTempData.IP;
                                                // The reply text starts after the 40-byte head, at
                                                // the same offset as the request's length.
                                                strReceiveData = (new String(receiveDataTempData.bReceiveData, iFrameHeadLength, receiveDataTempData.bReceiveData.length - iFrameHeadLength)).trim();
                                                // Keeps the text after the first comma, so "X,123"
                                                // gives SN "123"; with no comma indexOf gives -1,
                                                // and the whole text is kept.
                                                device.SN = strReceiveData.substring(strReceiveData.indexOf(',') + 1);
                                                Log.d("Search Device", strReceiveData);
                                                if (null != strFiltersFlag)
                                                {
                                                    for (int i = 0; i < strFiltersFlag.length; i++)
                                                    {
                                                        // A filter "X" passes only a payload that starts
                                                        // with "X,", i.e. the part before the first comma
                                                        // must start with it.
                                                        if (strReceiveData.startsWith(strFiltersFlag[i] + ","))
                                                        {
                                                            listener.onTestsetFound(device);
                                                            break;
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    listener.onTestsetFound(device);
                                                }
                                            }
                                        }
                                        else if (strReceiveData.startsWith(v400CAST + ":"))
                                        {
                                            // Device is an inner class, so it needs an enclosing
                                            // SearchDevice; creating one re-sets the same listener
                                            // and changes nothing.
                                            Device device = new SearchDevice(listener).new Device();
                                            device.IP = receiveDataTempData.IP;
                                            // The SN is the text with every "SOFTUPDATE400CAST:"
                                            // removed, e.g. "SOFTUPDATE400CAST:123" gives "123".
                                            device.SN = strReceiveData.replace(v400CAST + ":", "");

                                            if (null != strFiltersFlag)
                                            {
                                                for (int i = 0; i < strFiltersFlag.length; i++)
                                                {
                                                    // Replies of this kind pass a filter list only if it
                                                    // holds "ux400" in any letter case.
                                                    if ("ux400".equals(strFiltersFlag[i].toLowerCase()))
                                                    {
                                                        listener.onTestsetFound(device);
                                                        break;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                listener.onTestsetFound(device);
                                            }
                                        }
                                        else
                                        {
                                            // Ignores datagrams matching neither reply format; the
                                            // finally block still checks for a stop.
                                            continue;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    // Runs on every pass, including continue, so a stop requested
                                    // during parsing ends the loop at once.
                                    if (bIsStopBroadcast)
                                    {
                                        break;
                                    }
                                }
                            }

                            // Marks the search as finished so the next start() request sends
                            // again.
                            bIsStopBroadcast = true;
                            listener.onFinish();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    } while (bIsRunBroadcastThread);
                }
            }).start();
        }

        public static String getBroadcast(String currentIp, String netmask)
        {
            int broadcast = ipStringToInt(currentIp) | ~ipStringToInt(netmask);
            return ipIntToString(broadcast);
        }

        public static int ipStringToInt(String ip)
        {
            int retdata = 0;
            String[] iparry = ip.split("\\.");
            for (int i = 0; i < 3; i++)
            {
                retdata = Integer.parseInt(iparry[i]) | retdata;
                retdata = retdata << 8;
            }
            retdata = Integer.parseInt(iparry[3]) | retdata;
            return retdata;
        }

        /**
         * Inverse of ipStringToInt; masking each shifted byte with 0xFF keeps high octets such as
         * 192 from printing as negative.
         */
        public static String ipIntToString(int iplong)
        {
            StringBuilder ip = new StringBuilder("");
            ip.append((iplong >> 24) & 0xFF).append(".");
            ip.append((iplong >> 16) & 0xFF).append(".");
            ip.append((iplong >> 8) & 0xFF).append(".");
            ip.append(iplong & 0xFF);
            return ip.toString();
        }
    }

    /**
     * Owns the socket bound to the broadcast port and a thread that queues incoming datagrams for
     * the search worker to drain with getData().
     */
    private static class ReceiveDataThread
    {
        /**
         * Lock shared by the receive thread that offers into the queue and the worker that polls
         * and clears it.
         */
        private Object objGetData = new Object();
        private Thread threadReceiveData_DoWork = null;// 接收信息线程
        private int iBroadcastPort = 11100; // 服務端口
        private int iReceiveBufferLength = 128; // 接收設備廣播數據的長度
        /**
         * Unbounded; it grows until the worker drains it or clears it at the next search.
         */
        private Queue<ReceiveData> queueDataBytes = new LinkedList<ReceiveData>();
        private byte[] bReceiveBuffer = null;

        public ReceiveDataThread(int iPort, int iLength)
        {
            iBroadcastPort = iPort;
            iReceiveBufferLength = iLength;
            createReceiveDataThread();
        }

        /**
         * Returns the oldest queued datagram or null. The emptiness check is made without the
         * lock, so a datagram arriving just then is left for the next call.
         */
        public ReceiveData getData()
        {
            ReceiveData receiveData = null;

            try
            {
                if (!queueDataBytes.isEmpty())
                {
                    synchronized (objGetData)
                    {
                        receiveData = queueDataBytes.poll();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return receiveData;
        }

        public void createReceiveDataThread()
        {
            threadReceiveData_DoWork = new Thread(new Runnable() {
                @Override
                public void run()
                {

                    try
                    {
                        //創建一個UDP 套接字
                        DatagramSocket ds = new DatagramSocket(iBroadcastPort);
                        // Loops until a receive fails or close() has set bIsStop; the check runs
                        // only after receive returns with a datagram.
                        while (true)
                        {
                            try
                            {
                                // A fresh buffer per datagram, so each receive starts from zeros.
                                bReceiveBuffer = new byte[iReceiveBufferLength];
                                DatagramPacket dp = new DatagramPacket(bReceiveBuffer, bReceiveBuffer.length);//持有接收到的數據
                                // Blocks until a datagram arrives; the length is capped at 128
                                // bytes, and longer datagrams are cut off.
                                ds.receive(dp);                                  // 阻塞模式

                                // Drops datagrams whose source is this device's wlan0 address, so
                                // the device's own broadcast is not taken as a reply. When
                                // strLocalHost is "", no address matches, so nothing is dropped.
                                if (!dp.getAddress().getHostAddress().toString().equals(BroadcastThread.strLocalHost))
                                {
                                    ReceiveData rData = new ReceiveData();

                                    rData.IP = dp.getAddress().getHostAddress().toString();
                                    // Copies the whole 128-byte buffer, not just the received
                                    // length, plus one extra zero byte, so the copy is always 129
                                    // bytes and reading offset 36 never goes out of range.
                                    rData.bReceiveData = new byte[dp.getData().length + 1];
                                    System.arraycopy(dp.getData(), 0, rData.bReceiveData, 0, dp.getData().length);
                                    synchronized (objGetData)
                                    {
                                        queueDataBytes.offer(rData);
                                    }

                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                // Any receive or copy failure ends this thread, and no more
                                // datagrams are queued for later searches.
                                break;
                            }

                            if (bIsStop)
                            {
                                return;
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            threadReceiveData_DoWork.start();
        }
    }

    /**
     * One queued datagram: the sender's address text and its zero-padded bytes.
     */
    private static class ReceiveData
    {
        public String IP;
        public byte[] bReceiveData;
    }

    /**
     * onFinish is called once at the end of each search request the worker handles; onTestsetFound
     * is called once per accepted reply, with one device.
     */
    public interface OnTestsetFoundListener
    {
        void onFinish();

        void onTestsetFound(Device... device);
    }

    /**
     * Inner class, so creating one needs an enclosing SearchDevice instance.
     */
    public class Device
    {
        public String IP;
        public String SN;
    }

    /**
     * Length of each search's reply window in seconds, multiplied by 1000 in the receive loop.
     */
    private final static int WAIT_SEC = 5;
}
