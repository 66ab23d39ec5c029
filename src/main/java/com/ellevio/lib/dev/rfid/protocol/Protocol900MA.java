package com.ellevio.lib.dev.rfid.protocol;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.protocol.packets.ams.AT900MACommand;
import com.ellevio.lib.dev.rfid.protocol.packets.ams.AT900MAPacketType;
import com.ellevio.lib.dev.rfid.protocol.packets.ams.AT900MAPropertyCode;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAResultCode;
import com.ellevio.lib.dev.rfid.type.ReaderState;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.jcomm.JSerialPort;
import com.ellevio.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
	I900MA 모듈 Protocol을 처리한다.
 */
public class Protocol900MA {
	
	/** Protocol900MA 클래스 TAG 정보 */
	private static final String TAG = Protocol900MA.class.getSimpleName();
	private static final int LEVEL = 3;
	
	/** 프로토콜 관련 이벤트 타입 정의 */
	public static final int EVENT_STATE_CHANGED = 1000;
	public static final int EVENT_DETECT_TAG = EVENT_STATE_CHANGED + 1;
	public static final int EVENT_RESULT = EVENT_STATE_CHANGED + 2;
	public static final int EVENT_RSSI_CHANGED = EVENT_STATE_CHANGED + 3;

	/** 프로토콜 관련 명령어 실행 타임아웃 정의 */
	private static final int DEFAULT_TIMEOUT = 3000;
	
	/** RFID Reader 종료 문자열 길이 */
	private static final int SUFFIX_LENGTH = 2; // <CR><LN>
	
	// Instance
	
	private boolean mIsBootUpCompleted;
	private Watcher watcher;
	private IProtocolEventListener mListener;
	private Device mDevice;
	private boolean inventories;
	private Packet response;
	private InputStream mReader;
	private OutputStream mWriter;
	private DataRecvThread recvThread;
	private int timeout = DEFAULT_TIMEOUT;
	private long watchingTime = 0;
	private Thread mParseThread;
	private boolean mIsAliveParseThread;
	/**
	 * A Normal packet whose text after the type character equals this marks the reader as booted.
	 */
	private static final String BOOTUP_STRING = "start";
	
	/** JSerialPort 통신용 */
	private JSerialPort mSerialPort;
	
	
	/** Protocol을 처리하기 위한 Thread 생성 */
	public Protocol900MA(Device device) {

		mDevice = device;
		mParseThread = null;
		mIsAliveParseThread = false;
		mIsBootUpCompleted = false;
	}
	/** I900MA Event Listener 정의 */
	public interface IProtocolEventListener {
		void onReaderStateChanged(ReaderState state);
		void onReaderResult(I900MAResultCode result);
		void onReaderResult(I900MAResultCode code, String command);
		void onReaderRssiChanged(int rssi);
		void onRead(String strEPC);
	}
	
	public void init() { }
	
	/**
	 * Protocol을 시작한다.
	 * @param listener
	 */
	public void start ( IProtocolEventListener listener ) { 
		
		if ( GlobalData.isLog(LEVEL) )
			ATLog.i(TAG, "INFO. Start IAMS Protocol");
		
		mListener = listener;

		inventories = false;

		if ( !GlobalData.getUseJSerial() ) {
			mReader = mDevice.getReader();
			mWriter = mDevice.getWriter();
		}
		else
			mSerialPort = mDevice.getSerialPort();

		// Packet, Watcher, DataRecvThread 생성
		response = new Packet();
		watcher = new Watcher();
		recvThread = new DataRecvThread();

		watcher.start();
		recvThread.start();
	}
	
	/**
	 * Protocol을 종료한다.
	 * 
	 *  1. DataRecvThread 종료 및 Join
	 *  2. Watcher Thread 종료
	 */
	public void stop() { 
		
		if ( GlobalData.isLog(LEVEL) )
			ATLog.i(TAG, "INFO. Stop IAMS Protocol");

		mListener = null;

		/* Cancel Watcher, and the wait it would have ended */
		if ( watcher != null ) {
			watcher.cancel();
			watcher = null;
			response.cancel();
		}

		/* Cancel Data Receive Thread */
		if ( recvThread != null ) {
			// Closes the streams or the port so the receive loop ends, then joins it. Boot state
			// is reset so isReadyToUse is false until the next "start" packet.
			recvThread.cancel();
			recvThread = null;
			mIsBootUpCompleted = false;
		}
 
	}
	
	public boolean isReadyToUse() {
		
		return mIsBootUpCompleted;
	}
	
	/**
	 * Inventory 진행 여부를 반환한다.
	 * @return
	 */
	public boolean getIsInventory() { 
		synchronized ( this ) {
			return inventories; 	
		}		
	}
	
	/**
	 * Inventory 진행 여부를 설정한다.
	 * @param value
	 */
	public void setInventory ( boolean value ) { 
		synchronized ( this ) {
			inventories = value; 	
		}		
	}
	
	/**
	 * Protocol 명령을 Reader로 전달하고 응답을 기다린다.
	 * @param cmd
	 * @return
	 */
	public synchronized String sendPacket(AT900MAPacketType type, AT900MACommand cmd, AT900MAPropertyCode code) {
		
		/* 기존에 수신 이벤트가 처리되기 전에 다시 전송된 부분에 대한 처리 추가 */
		response.setReqCommand(type, cmd, code);
		
		/* Packet Post */
		if ( !postPacket(type, String.format("%c %c", cmd.getCode(), code.getCode())) )
		{
			/* Error. Not Post Normal Packet */
			ATLog.e(TAG, "ERROR. %s(%s, %s, %s) - Failed to execute ",
					ATLog.getMethodName(), type.toString(), cmd.toString(), code.toString());
			return null;
		}
		/* Watch Start */
		watchStart();
		
		response.waitResponse();
		
		if ( response.isData() )
			return response.getData();
		
		return null;
	}
	
	public synchronized boolean postPacket(String cmd) {
		
		try 
		{				
			recvThread.write(cmd.getBytes());				
			return true;
		} 
		catch (IOException e) 
		{
			
			ATLog.e(TAG, e, "ERROR. %s() - Failed to execute (%s) ",
					ATLog.getMethodName(), cmd.replaceAll("\\r\\n", "<CR><LN>"));		
			return false;
		}		
	}
	/**
	 * 패킷 타입과 명령 문자열로 패킷을 구성하여 전송한다.
	 * @param cmd
	 * @return
	 */
	public synchronized boolean postPacket(AT900MAPacketType type, String cmd) {
		
		// Frame format is the type character, the command text, then CR LF. For example type 'A'
		// with "B C" is sent as "AB C\r\n".
		String packet = String.format("%c%s\r\n", type.getCode(), cmd);
		
		try 
		{				
			recvThread.write(packet.getBytes());				
			return true;
		} 
		catch (IOException e) 
		{
			
			ATLog.e(TAG, e, "ERROR. %s() - Failed to execute (%s) ",
					ATLog.getMethodName(), packet.replaceAll("\\r\\n", "<CR><LN>"));		
			return false;
		}
		
	}

	/**
	 * 명령 실행 타임아웃을 반환한다.
	 * @return
	 */
	public synchronized int getTimeout() { return timeout; }	
	
	/**
	 * 명령 실행 타임아웃을 설정한다.
	 * @param value
	 */
	public synchronized void setTimeout(int value) { timeout = value; }
	
	/**
	 * 명령 실행 시간 감시를 시작한다.
	 * 	
	 */
	private void watchStart() {
		
		if ( GlobalData.isLog(LEVEL) )
			ATLog.d(TAG, "DEBUG. Watching Start!!!");
		// Uses elapsedRealtime, so wall-clock changes do not affect the timeout. A value of 0
		// means not watching.
		watchingTime = SystemClock.elapsedRealtime();		
	}
	
	/**
	 * 명령 실행 시간 감시를 중단한다.
	 * 	
	 */
	private void watchReset() {
		
		if ( GlobalData.isLog(LEVEL) )
			ATLog.d(TAG, "DEBUG. Watching Reset!!!");
		watchingTime = 0;		
	}
	
	/**
	 * 명령 실행 시간을 감시 중인지 여부를 반환한다.
	 * 
	 * @return
	 */
	private boolean isWatching() {
		return watchingTime > 0 ? true : false;			
	}
	
	/**
	 * 명령이 수행되고 경과된 시간을 반환한다.
	 * 	
	 */
	private long watchElapsed() {
		
		return SystemClock.elapsedRealtime() - watchingTime;
	}
	
		
	/**
	 * 명령어를 처리하고 응답을 대기한다.
	 * 
	 * Timeout은 명령의 종류에 따라  다르게 적용될 수 있다.
	 * 
	 */
	private class Packet {
		
		private AT900MAPacketType type = AT900MAPacketType.Normal;
		private AT900MACommand cmd = AT900MACommand.Stop;
		private AT900MAPropertyCode code = AT900MAPropertyCode.Unknown;
		private String data = null;
		private boolean isWaitResponse = false;
		
		public Packet() { }
		
		/**
		 * 처리하고자 하는 명령을 설정한다.
		 * @param cmd
		 */
		public void setReqCommand(AT900MACommand cmd) {

			this.type = AT900MAPacketType.Normal;
			this.cmd = cmd;
			this.code = AT900MAPropertyCode.Unknown;
			this.data = null;
			this.isWaitResponse = true;			
		}
		
		/**
		 * Direct Command의 경우 Property가 없으므로 command만 설정한다.
		 * @param type
		 * @param cmd
		 */
		public void setReqCommand(AT900MAPacketType type, AT900MACommand cmd) {
			
			this.type = type;
			this.cmd = cmd;
			this.code = AT900MAPropertyCode.Unknown;
			this.data = null;
			this.isWaitResponse = true;			
		}
		
		
		/**
		 * 처리 결과를 받기 위한 명령에 대한 설정
		 * @param cmd
		 */
		public void setReqCommand(AT900MAPacketType type, AT900MACommand cmd, AT900MAPropertyCode code) {

			this.type = type;
			this.cmd = cmd;
			this.code = code;
			this.data = null;
			this.isWaitResponse = true;			
		}
				
		/**
		 * 명령에 대한 응답 대기
		 * 
		 */
		public void waitResponse() { 
			
			try {
				
				if ( GlobalData.isLog(LEVEL) )
					ATLog.i(TAG, "INFO. waitResponse()");
				
				// setReqCommand raised the flag before the packet was sent. A reply or a cancel
				// clears it under this lock, so one that came first is not waited for.
				synchronized ( this ) {
					/* Wait signal */
					if ( isWaitResponse )
						wait();
				}
				
			}
			catch(InterruptedException e)
			{
				ATLog.e(TAG, e, "ERROR. %s() - Interrupted Exception [%s]" , ATLog.getMethodName(), cmd.toString());
			}
		}
		
		
		/**
		 * 응답 결과에 대한 설정
		 * @param type
		 * @param code
		 * @param data
		 */
		public void setResponse(AT900MAPacketType type, AT900MAPropertyCode code, String data) {
			
			// A response is accepted only while a wait is pending and its type and property code
			// match the request. Other packets are dropped.
			if ( isWaitResponse && this.type == type && this.code == code) {
				
				/* Set Response */
				if ( data != null )
					this.data = data;
				else
					this.data = null;
			
				/* Notify data */
				synchronized( this ) {
					
					isWaitResponse = false;
					notifyAll();
				}				
			}			
		}
		
		/**
		 * 명령 대기에 대한 취소 처리 
		 * 
		 */
		public void cancel() { 
			
			
			if ( isWaitResponse ) {
				
				/* Notify data */
				synchronized ( this ) {
					isWaitResponse = false;
					notifyAll();
				}			
				
			}
		}
		
		/** Wait Thread 여부	 */
		public synchronized boolean isWait() { return isWaitResponse; }
		
		/** Packet의 Command 정보	 */
		public synchronized AT900MACommand getCommand() { return cmd; }
		
		/** Packet의 Data 정보를 반환	 */
		public synchronized String getData() { return data; }
		
		/** Packet의 Data 존재 여부	 */
		public synchronized boolean isData() { return data != null; }
	}	

	/**
	 * 패킷 분석 정보를 저장
	 * 
	 */
	private class ParseInfo {
	
		public int start;
		public int end;
		
		public ParseInfo() {
			
			start = -1;
			end  = -1;
		}
	}

	/**
	 * Command 수행에 대한 실행 시간을 확인한다.
	 * 
	 *
	 */
	private class Watcher extends Thread {
				
		/**
		 * 0.5초마다 확인 
		 */
		private final static long WATCHER_SLEEP_TIME = 500;
		
		/**
		 * Watcher 시작
		 */
		public void run() {
			
			if ( GlobalData.isLog(LEVEL) )
				ATLog.d(TAG, "DEBUG. Start Watching Thread");
			
			while ( true ) {
				
				try {
					sleep(WATCHER_SLEEP_TIME);
				}
				catch (InterruptedException e) {
					/* cancel()에 의한 중단 */
					break;
				} 	
			
				if ( isWatching() ) {
					
					long elapsed = watchElapsed();
					
					if ( GlobalData.isLog(LEVEL) )
						ATLog.d(TAG, "DEBUG. Watching [" + elapsed + ", " + timeout + "]");
					
					// The check runs every 500 ms, so a timeout can fire up to about half a second
					// late. A timeout of 0 or less only stops the watch without cancelling the
					// wait.
					if ( elapsed > timeout ) {
	
						/* Do fail command */
						if ( timeout > 0 ) {							
							response.cancel();
						}						
			
						watchReset();
					}		
				}
			}		
		}
		
		/**
		 * Watcher를 중단시킨다.
		 */
		public void cancel() {
			
			interrupt();
			
			if ( GlobalData.isLog(LEVEL) )
				ATLog.d(TAG, "DEBUG. Stop Watching Thread");
		}
		
	} // Watcher end
	
	/**
	 * 통신 작업을 수행한다.
	 * 
	 *
	 */
	private class DataRecvThread extends Thread {
		
		/**
		 * Thread가 살아 있는지 여부
		 */
		private boolean isAliveThread = false;
		
		/**
		 * 데이터 버퍼 크기
		 */
		private static final int MAX_BUFFER_SIZE = 4096;

		/**
		 * Data Receive Thread 생성자
		 */
		public DataRecvThread() { }
		
		/**
		 * Data 전송 처리
		 * 
		 * @param data 전송할 데이터
		 * @throws IOException
		 */
		public synchronized void write(byte[] data) throws IOException { 
			
			try {			
				if ( !GlobalData.getUseJSerial() ) {
					if ( mWriter != null ) {
						
						if ( GlobalData.isLog( LEVEL ) )
							ATLog.d(TAG, "SEND. [" + new String(data).replaceAll("\\r\\n", "<CR><LN>") + "]");
							
						mWriter.write(data);					
						mWriter.flush();
					}
				}
				else {
					if ( mSerialPort != null ) {
						
						if ( GlobalData.isLog( LEVEL ) )
							ATLog.d(TAG, "SEND. [" + new String(data).replaceAll("\\r\\n", "<CR><LN>") + "]");
						
						ByteBuffer buffer = ByteBuffer.wrap(data);
						mSerialPort.write(buffer, 0, data.length);
						mSerialPort.flush();
					}	
				}
			}
			catch ( IOException e ) {
				ATLog.e(TAG, "ERROR. %s() -  Fail" , ATLog.getMethodName(), e);
				throw e;
			}
		}
		
		/**
		 * Thread를 종료하고 Join
		 */
		public synchronized void cancel() {
		
			// Closing the streams or the port unblocks the reader so the later join can finish.
			stopThread();

			if ( !GlobalData.getUseJSerial() ) {
				
				if ( isAlive() ) {
					if ( mReader != null || mWriter != null ) {					
						try {
							join();
						}
						catch ( Exception e ) {
							ATLog.e(TAG, e, "ERROR. %s() - Failed to join " , ATLog.getMethodName());
						} 
					}
				}
			}
			else {
				if ( isAlive() ) {
					if ( mSerialPort != null ) {					
						try {
							join();
						}
						catch ( Exception e ) {
							ATLog.e(TAG, e, "ERROR. %s() - Failed to join " , ATLog.getMethodName());
						} 
					}
				}	
			}
			
			if ( GlobalData.isLog(LEVEL) )
				ATLog.i(TAG, "INFO. Cancel data receive thread");
		}
		
		private void stopThread() {
			
			isAliveThread = false;
			
			if ( !GlobalData.getUseJSerial() ) {
				
				try 
				{					
					if ( mReader != null )
					{			
						mReader.close();
					}						
				} 
				catch (Exception e) 
				{
					ATLog.e(TAG, e, "ERROR. %s() - Failed to close input ." , ATLog.getMethodName());
				} 

				try 
				{					
					if ( mWriter != null )
					{			
						mWriter.close();
					}						
				} 
				catch (Exception e) 
				{
					ATLog.e(TAG, e, "ERROR. %s() - Failed to close output ." , ATLog.getMethodName());
				}			
			}
			else {
				if ( mSerialPort != null && mSerialPort.isConnected() ) {
					mSerialPort.disconnect();
				}
			}
		}
		
		/**
		 * Socket, Serial Device로부터 명령 전달 및 응답 결과 처리
		 */
		public void run() {
		
			if ( GlobalData.isLog(LEVEL) )
				ATLog.i(TAG, "INFO. Start data receive thread");
			
			/* 버퍼 생성 및 설정 */
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			ParseInfo info = new ParseInfo();			
			ByteBuffer tempBuffer = ByteBuffer.wrap(buffer);
			
			/* Thread Start */
			isAliveThread = true;
			int read;
			String data = "";
			
			while ( isAliveThread ) {
								
				try {
					
					// Polls available() every 10 ms instead of blocking, so clearing isAliveThread
					// is seen promptly.
					if ( !GlobalData.getUseJSerial() ) {
						if ( mReader.available() == 0 ) {
							SysUtil.sleep(10);
							continue;
						}
						
						// Read Data
	 					read = mReader.read(buffer);
					}
					else {
						if ( mSerialPort.available() == 0 ) {
							SysUtil.sleep(10);
							continue;
						}
						
						// Read Data
						read = mSerialPort.read(tempBuffer);
					}
				
					// 읽어들이 데이터를 문자열로 변환
					data += new String(buffer, 0, read);
					
					if ( GlobalData.isLog( LEVEL ) )
						ATLog.d(TAG, "RECV. [" + data.replaceAll("\\r\\n", "<CR><LN>") + "]");

					if ( read > 0 ) 
					{				
						
						// Consumes every complete packet in the buffer. Text after the last CR LF
						// stays for the next read.
						while(isAnalyzable(data, info))
						{
							Analyze(data, info);	
							// Drops everything through the packet's CR LF. Any junk before the
							// start character is dropped with it.
							if((info.end + SUFFIX_LENGTH) < data.length())
								data = data.substring(info.end + SUFFIX_LENGTH);
							else
								data = "";
						}					
					}	
				}
				catch (Exception e) 
				{
					ATLog.e(TAG, e, "ERROR. %s() - Exception error" , ATLog.getMethodName());
					// On any read or parse error the channel is closed and the loop ends, because
					// stopThread clears isAliveThread.
					stopThread();
					continue;	
				} 
			}
			
			if ( GlobalData.isLog( LEVEL ) )
				ATLog.i(TAG, "INFO. Stop data receive thread");
		}
		
		/**
		 * 전달받은  문자열에 대한 처리가 가능한지 여부
		 * @param data
		 * @return
		 */
		private boolean isAnalyzable(String data, ParseInfo info)
		{
			int normal = data.indexOf(AT900MAPacketType.Normal.getCode());
			int extend =  data.indexOf(AT900MAPacketType.Extended.getCode());
			
			if ( normal < 0 && extend < 0)
			{
				info.start = -1;
				info.end = -1;
				return false;
			}
			
			int start = -1;
			
			if ( ( normal >= 0 && extend < 0 ) || ( normal >= 0 && extend >= 0 && normal < extend) )
				start = normal;
			else
				start = extend;
			
			int index = data.indexOf("\r\n", start + 1);
			
			if(index >= 0)
			{
				info.start = start;
				info.end = index;
				
				return true;
			}
			else
			{
				info.start = -1;
				info.end = -1;
				return false;
			}
		}
		
		/**
		 * 읽어들인 데이터를 파싱하여 분석 처리한다.
		 * 
		 * @param data
		 * @param info
		 */
		private void Analyze(String data, ParseInfo info) {
		     			            						    
	     // Packet excludes the CR LF. Character 0 is the type and character 1 is the property
	     // code.
	     String packet = data.substring(info.start, info.end);
	     
	     int param = 0;
		 I900MAResultCode error = I900MAResultCode.Success;
		 
		 AT900MAPacketType type = AT900MAPacketType.valueOf(packet.charAt(0));
		 switch(type)
		 {
		 case Normal:
			 AT900MAPropertyCode code = AT900MAPropertyCode.valueOf(packet.charAt(1));
			 switch(code)
			 {
			 case Rssi:
		        	
	        	try {
	        		// RSSI hex digits start at index 4. If parsing fails, 0 is reported.
	        		param = Integer.parseInt(packet.substring(4), 16);	
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. %s() - Failed to convert param 1 " , ATLog.getMethodName());
				}
				
				mListener.onReaderRssiChanged(param);
				break;
			 case Tag:
				mListener.onRead(packet.substring(2));
				break;
			 			 
			 case Action:	        
				ReaderState state = ReaderState.valueOf(packet.charAt(2));
		        mListener.onReaderStateChanged(state);
		        break;
		     case Result:
				try {
					
					// Two hex digits at index 2-3. For example "01" gives Success, and a parse
					// error gives OtherError.
					error = I900MAResultCode.valueOf(Integer.parseInt(packet.substring(2, 4), 16));	
					
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. %s() - Failed to convert param 2 " , ATLog.getMethodName());
					error = I900MAResultCode.OtherError;
				}
									
				mListener.onReaderResult(error);
				break;	
			 
			 case Unknown:			        		
				return;
			 // Any other property is treated as a command reply. It stops the watch and fills the
			 // pending response, if one matches.
			 default:
				SysUtil.sleep(10);
				watchReset();
				
				String res = packet.substring(2);
				
				/* Result */
				response.setResponse(type, code, res);
				
				if ( packet.substring(1).equals(BOOTUP_STRING) ) {
					
					mIsBootUpCompleted = true;
				}
				break;				
			 }			        
			 break;
		 default:
			 break;
		 }
		     
		     
		}	
	} // DataRecvThread End
}
