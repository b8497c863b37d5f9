/*
 * Recycles objects per message type. pool stores an object in that type's queue, which is created
 * on first use, until the queue holds the configured maximum. get removes and returns the oldest
 * stored object, or null.
 */
package com.selnovio.common;

import android.util.SparseArray;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class BufferPool<E> {

	private SparseArray<ConcurrentLinkedQueue<E>> dataPool;

	private final int MAX_BUFFER_COUNT;

	public BufferPool(int maxBufferCount) {
		dataPool = new SparseArray<ConcurrentLinkedQueue<E>>();
		MAX_BUFFER_COUNT = maxBufferCount;
	}

	/**
	 * 将一个数据进行缓冲
	 *
	 * @param messageType
	 *            消息类型
	 * @param data
	 *            数据
	 */
	public void pool(int messageType, E data) {
		if (data == null)
			return;
		ConcurrentLinkedQueue<E> bufferList = dataPool.get(messageType);
		if (bufferList == null) {
			bufferList = new ConcurrentLinkedQueue<E>();
			dataPool.put(messageType, bufferList);
		}
		int ds = bufferList.size();
		// Once a type's queue is at the limit, further objects are dropped rather than queued.
		if (ds < MAX_BUFFER_COUNT)
			bufferList.add(data);
	}

	/**
	 * 从池中取出可用的一个缓冲区,如果没有，返回null
	 *
	 * @param messageType
	 *            消息类型
	 * @return 缓冲区数据类 
	 */
	public E get(int messageType) {
		// Null for a type never pooled or whose queue has been emptied by earlier get calls.
		ConcurrentLinkedQueue<E> bufferList = dataPool.get(messageType);
		if (bufferList != null && bufferList.size() > 0)
			return bufferList.poll();
		else
			return null;
	}

}
