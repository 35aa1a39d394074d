package kr.co.solvodor.net;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.http.util.EncodingUtils;

public abstract class BaseSocket
{
	protected DataOutputStream	mDataOutputStream;	// output stream
	protected DataInputStream	mDataInputStream;	// input stream
	protected Socket			mSocket;
	protected InetAddress		mInetAddress;
	
	private String LOG_TAG = BaseSocket.class.getSimpleName();
	
	/* 
	 *	@fn void connect(String ip, int port) throws IOException
	 *
	 *	@brief 지정된 ip, port의 소켓을 통해 접속을 합니다.
	 *
	 *	@param String ip 지정할 ip
	 *	@param int port 지정할 포트 번호
	 */
	public void connect(String ip, int port) throws IOException
	{
		// A second connect while a socket exists only logs and returns, so the first connection
		// stays in use.
		if (mSocket != null)
		{
			Log.e(LOG_TAG, "Socket is aleady exist.");
			return;
		}
		
		// Ip 어드레스 생성
		try {
			mInetAddress = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			Log.e(LOG_TAG, "UnknownHostException.");
			e.printStackTrace();
			throw e;
		}
		
		// Name lookup happens once, before the loop, so retries all reuse the same resolved
		// address.
		SocketAddress addr = new InetSocketAddress(mInetAddress, port);

		// 접속 실패 시 1초 후 재접속 시도 (최대 2번)
		int tryConnectingCount = 0;
		int maxTryConnectingCount = 2;
		boolean retry, connectionSuccess = false;
		// Up to 3 attempts in total (one plus two retries), each with a 2000 ms connect timeout
		// and a 1000 ms pause between them, so a dead host fails after about 8 s.
		do
		{
			retry = false;

			// 소켓 생성
			mSocket = new Socket();

			// 소켓 타임 아웃 설정
			try {
				// Every later blocking read waits at most 5000 ms, then throws
				// SocketTimeoutException.
				mSocket.setSoTimeout(5000);
			} catch (SocketException e) {
				e.printStackTrace();
				throw e;
			}

			// 소켓 접속 시도
			try
			{
				mSocket.connect(addr, 2000);
				mSocket.setTcpNoDelay(true);
				connectionSuccess = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();

				// 접속 실패 : 소켓 종료 후 재접속
				try {
					mSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// 최대 재접속 시도 횟수 내라면 1초 후 재시도
				if (tryConnectingCount < maxTryConnectingCount) {
					tryConnectingCount++;
					retry = true;
					Log.d(LOG_TAG, "Retry connecting after 1sec...  ("+tryConnectingCount+"/"+maxTryConnectingCount+")");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		while(retry);

		// mSocket still points at the closed socket from the last attempt, so close() is called to
		// reset all fields to null and let a later connect run.
		if (!connectionSuccess)
		{
			if (mSocket != null)
				close();
			throw new IOException("Connection failed.");
		}

		// 데이터 출력 스트림 생성
		try {
			mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			close();
			throw new IOException("DataOutputStream failed.");
		}

		// 데이터 입력 스트림 생성
		try {
			mDataInputStream = new DataInputStream(mSocket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			close();
			throw new IOException("DataInputStream failed.");
		}
	}
	
	/* 
	 *	@fn void close()
	 *
	 *	@brief 소켓 연결을 종료합니다.
	 */
	public void close()
	{
		// Flushing and shutting down each side before close lets buffered output go out. Each step
		// catches its own IOException so one failure does not skip the rest.
		if (mSocket != null)
		{
			// 1. 소켓에 출력된 모든 데이터를 전송하고 소켓 접근 차단.
			if(mDataOutputStream != null) {
				try {
					mDataOutputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				mSocket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				mSocket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// 2. 소켓 종료.
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// 3. 관련 오브젝트 모두 null 처리.
			mDataOutputStream	= null;
			mDataInputStream	= null;
			mSocket				= null;
			mInetAddress		= null;
		}
	}
	
	/* 
	 *	@fn boolean isConnected()
	 *
	 *	@brief 소켓이 연결되어 있는지 판단합니다.
	 */	
	public boolean isConnected()
	{
		// Stays true once connected, even after the peer hangs up, so it does not detect a lost
		// link.
		return (mSocket == null) ? false : mSocket.isConnected();
	}

	/* 
	 *	@fn void write(byte[] buffer) throws IOException
	 *
	 *	@brief 지정된 버퍼를 전송합니다.
	 *
	 *	@param byte[] buffer 전송한 데이터 입니다.
	 */
	protected void write(byte[] buffer) throws IOException
	{
		// Silently does nothing when not connected, so a caller cannot tell a skipped write from a
		// sent one.
		if (mDataOutputStream != null)
			mDataOutputStream.write(buffer);
	}
	
	/* 
	 *	@fn void write(byte[] buffer, int len) throws IOException
	 *
	 *	@brief 지정된 길이만큼의 버퍼를 전송합니다.
	 *
	 *	@param byte[] buffer 전송한 데이터 입니다.
	 *	@param int len 전송할 데이터의 길이 입니다. 
	 */
	protected void write(byte[] buffer, int len) throws IOException
	{
		if (mDataOutputStream != null)
		    mDataOutputStream.write(buffer, 0, len);
	}
	
	/* 
	 *	@fn byte[] receive(int size) throws IOException
	 *
	 *	@brief 데이터 수신 함수 입니다.
	 *
	 *	@param int size 수신할 데이터의 크기 입니다.
	 */
	protected byte[] receive(int size) throws IOException
	{
		/** 수신할 버퍼입니다. */
	    byte[] buffer = new byte[size];

	    /** 얼마만큼 수신 했는지 저장합니다. */
	    int current_size = 0;

	    /** 받을 크기를 지정합니다. */
	    int remain_size = buffer.length;

	    /** 읽은 데이터 크기 입니다. */
	    int read_size = 0;

	    // 버퍼의 사이즈 만큼 데이터를 읽습니다.
	    while (read_size != -1 && remain_size > 0 && mDataInputStream != null)
	    {
	        // Blocks until at least one byte arrives, the stream ends, or the 5000 ms timeout
	        // throws.
	        read_size = mDataInputStream.read(buffer, current_size, remain_size);

	        if (read_size > 0) {
	            current_size += read_size;
	        }
	        remain_size = buffer.length - current_size;
	    }        

	    // If the stream ends early, the unread tail stays zero, and the caller gets a full-size
	    // array with no sign of the shortfall.
	    return buffer;
	}

	/*
	 *	@fn byte[] receive(int size, boolean log) throws IOException
	 *	@param size : 수신할 데이터의 크기
	 *  @param log : 로그 표시 여부.
	 *	@brief 데이터 수신 함수 입니다.
	 */
	protected byte[] receive(int size, boolean log) throws IOException
	{
		/** 수신할 버퍼 */
	    byte[] buffer = new byte[size];

	    /** 얼마만큼 수신 했는지 저장 */
	    int current_size = 0;

	    /** 받을 크기 지정 */
	    int remain_size = buffer.length;

	    /** 읽은 데이터 크기 */
	    int read_size = 0;

	    if (log) Log.d(LOG_TAG, "Start Read!! (size = " + size + ")");
	    
	    /* 버퍼의 사이즈 만큼 데이터를 읽음 */
	    while (read_size != -1 && remain_size > 0)
	    {
	    	if (mDataInputStream != null)
	    	{
	    		read_size = mDataInputStream.read(buffer, current_size, remain_size);
	    		if (read_size > 0) {
	    			current_size += read_size;
	    		}
	    		remain_size = buffer.length - current_size;
	    		if (log)
	    		{
	    			Log.d(LOG_TAG, "Readed => " + current_size + "byte");
	    			Log.d(LOG_TAG, "Remain => " + remain_size + "byte");
	    		}
	    	}
	    	else
	    	{
	    		if (log) Log.d(LOG_TAG, "mDataInputStream is null");
	    		break;
	    	}
	    }        

	    if (log) Log.d(LOG_TAG, "OK, readed.");
	    return buffer;
	}
	
	/* 
	 *	@fn static byte[] stringToByte(String byteString, int count)
	 *
	 *	@brief 문자열을 바이트로 변환합니다.
	 *
	 *	@param String byteString 변환할 데이터 입니다.
	 *	@param int count 포맷될 데이터의 길이입니다.
	 */
	protected static byte[] stringToByte(String byteString, int count)
	{
		// Pads with zeros or truncates the UTF-8 bytes to exactly count bytes. For example, "ab"
		// with count 4 gives 61 62 00 00. Truncating may cut a multi-byte character in two.
		if (count <= 0) {
			return null;
		}
		if (byteString == null)
			byteString = "";
		
		byte[] byteOut = EncodingUtils.getBytes(byteString, "UTF-8");

		if (byteOut.length != count) {
            byte[] byteDst = new byte[count];
            System.arraycopy(byteOut, 0, byteDst, 0, byteOut.length < count ? byteOut.length : count);
            byteOut = byteDst;
		}
	
		return byteOut;
	}
	
	/* 
	 *	@fn byte[] intToByteArray(int integer) 
	 *
	 *	@brief 정수로 형식의 값을 바이트 배열로 변환합니다.
	 *
	 *	@param int integer 변환할 데이터 입니다.
	 */
	protected byte[] intToByteArray(int integer) 
	{
		// ByteBuffer is big-endian by default, so putInt already writes the high byte first. The
		// later order call has no effect on the result.
		ByteBuffer buff = ByteBuffer.allocate(4);
		buff.putInt(integer);
		buff.order(ByteOrder.BIG_ENDIAN);	
		return buff.array();
	}    
	
	/* 
	 *	@fn byte[] longToByteArray(long value) 
	 *
	 *	@brief long 형식의 값을 바이트 배열로 변환합니다.
	 *
	 *	@param long value 변환할 데이터 입니다.
	 */
  	protected byte[] longToByteArray(long value) 
  	{
 		byte[] buffer = new byte[8];
		// Fills from the last index backwards, so the output is big-endian. For example, 0x0102
		// becomes 00 00 00 00 00 00 01 02.
		for (int i=7; i>=0; i-- ) 
		{
			buffer[i] = (byte)(0xFF & value);
			value >>>= 8;
		}		
		return buffer;
  	}	
	/* 
	 *	@fn String byteArrayToString(byte[] bytes)
	 *
	 *	@brief 문자열로 변환합니다.
	 *
	 *	@param byte[] bytes 변환할 문자입니다.
	 */	
	protected String byteArrayToString(byte[] bytes)
	{
		// Decodes with the platform default charset. trim also strips the zero padding that
		// stringToByte adds.
		return new String(bytes).trim();
	}
	
	/* 
	 *	@fn int byteArrayToInt(byte[] b)
	 *
	 *	@brief int형 데이터로 변환합니다.
	 *
	 *	@param byte[] bytes 변환할 문자입니다.
	 */	
	protected int byteArrayToInt(byte[] b)
	{
		return byteArrayToInt(b, ByteOrder.BIG_ENDIAN);
	}
	
	
	/* 
	 *	@fn  int byteArrayToInt(byte[] bytes, ByteOrder bo)
	 *
	 *	@brief  int형 데이터로 변환합니다.
	 *
	 *	@param byte[] bytes 변환할 문자입니다.
	 *	@param ByteOrder bo 적용할 바이트 순서입니다.
	 */	
	protected int byteArrayToInt(byte[] bytes, ByteOrder bo)
	{
		// Uses only the last 4 bytes, left-padding shorter input with zeros. For example,
		// {0x01,0x02} big-endian gives 0x0102, while longer arrays drop their leading bytes.
		ByteBuffer buff = ByteBuffer.allocate(4);
	    
		byte[] new_bytes = new byte[4];
		for(int i=0; i<4; i++) {
			if(bytes.length+i<4) {
				new_bytes[i] = 0;
			} else {
				new_bytes[i] = bytes[bytes.length+i-4];
			}
		}
		
		buff = ByteBuffer.wrap(new_bytes);
		buff.order(bo);		//byte order set.
		return buff.getInt();
	}

	/* 
	 *	@fn long byteArrayToLong(byte[] buffer)
	 *
	 *	@brief long형 데이터로 변환합니다.
	 *
	 *	@param byte[] buffer 변환할 문자입니다.
	 */		
	protected long byteArrayToLong(byte[] buffer) 
	{
		long	value = 0;
		long    sign = 1;
		// Reads bytes 0..7 as a big-endian value, the inverse of longToByteArray. The buffer needs
		// at least 8 bytes.
		for (int i=7; i>=0; i--) 
		{
			value += (buffer[i] & 0xFF) * sign;
			sign <<= 8;
		}		
		return value;
	}	
}
