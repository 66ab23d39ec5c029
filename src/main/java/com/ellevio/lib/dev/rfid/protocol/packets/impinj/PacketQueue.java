/*
 * A FIFO of received host packets: producers call pushPacket and a consumer drains it with
 * popPacket, and every access to the queue is synchronized on the queue itself. Each entry is a
 * PacketData that holds the host packet type, the flag byte and the payload array as given,
 * without copying it.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.dev.rfid.protocol.type.HostPacketType;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.diagnostics.Dump;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class PacketQueue {
	
	private static final String TAG = PacketQueue.class.getSimpleName();

	public class PacketData {
		
		private HostPacketType mPackType;
		private byte mFlags;
		private byte[] mData;
		
		public PacketData(int nType, byte nFlags, byte[] mData) {
			this.mPackType = HostPacketType.valueOf(nType);
			this.mFlags = nFlags;
			this.mData = mData;
		}
		
		public HostPacketType getType() {
			return mPackType;
		}
		
		public byte getFlags() {
			return mFlags;
		}
		
		public byte[] getData() {
			return mData;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.US, "%s, [%s]"
					, mPackType, Dump.toString(mData));
		}
		
	}
	
	private Queue<PacketData> mQueue = new LinkedList<PacketData>();
	
	/**
	 * Builds an 8-byte payload with the given number written from offset 4 while bytes 0-3 stay
	 * zero, then queues it as type 0x01 with flags 0. If the conversion fails, the failure is
	 * logged and the payload is still queued.
	 */
	public void pushPacket(int datachNumber) {
		
		byte mData[] = new byte[8];
		try {
			BitConvert.fromInteger(datachNumber, mData, 4);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. %s(%d) - Failed to convert data "
					, ATLog.getMethodName(), datachNumber);
		}
		pushPacket( 0x01, (byte)0x00, mData);
		
	}
	
	public void pushPacket(int nType, byte nFlags, byte[] mData) {
		
		PacketData mPacketData = new PacketData(nType, nFlags, mData);
		synchronized(mQueue) {
			mQueue.offer(mPacketData);
		}	
	}
	
	/**
	 * Returns null when the queue is empty, since Queue.poll does not block.
	 */
	public PacketData popPacket() {
		
		synchronized(mQueue) {
			return (mQueue.poll());
		}
	}
	
	public int size() {
		synchronized(mQueue) {
			return mQueue.size();
		}
	}
	
	public void clear() {
		synchronized(mQueue) {
			mQueue.clear();
		}
	}
	
}
