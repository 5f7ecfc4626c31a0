/*
 * Wraps one blocking TCP socket with data streams to a configurable address and port. Open
 * resolves the address, connects with keep-alive and a 10-second timeout, and creates the streams.
 * Close releases them. Send writes and flushes a whole array, logging failures only. Read makes a
 * single read with a timeout set for each call, and Open must succeed before Send or Read.
 */
package ru.talmelia.MirageInformer;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpConnection {
	private final String CLASS_TAG = "TcpConnection";
	/**
	 * True after a successful connect until Close runs.
	 */
	private boolean isOpened;
	private Socket socket = new Socket();
	private DataOutputStream out;
	private DataInputStream in;
	
	/**
	 * Defaults used by the no-argument constructor; new values take effect on the next Open.
	 */
	private String serverAddress = "192.168.1.1"; 
	private int    serverPort    = 8000;
		
	//Конструктор по умолчанию
	TcpConnection() {
	}
	
	//Конструктор с параметрами
	public TcpConnection(String serverAddress, int serverPort) {
		this.serverAddress = serverAddress; 
		this.serverPort    = serverPort;
	}
	
	public boolean IsOpened() { return isOpened; }
	
	// Установка адреса сервера
	public void SetServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	
	// Установка порта сервера
	public void SetServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	
	
	// Открытие соединения
	public boolean Open() {
		try {
			InetAddress 	addr = InetAddress.getByName(serverAddress);
			InetSocketAddress isa = new InetSocketAddress(addr,serverPort);
			// A new Socket is made on every Open because a closed socket cannot connect again.
			socket = new Socket();
			//Включение проверки соединения TCP
			socket.setKeepAlive(true);        						
			// Connect waits at most 10000 ms before throwing, which Open reports as false.
			socket.connect(isa, 10000);
			isOpened = true;
			out = new DataOutputStream(socket.getOutputStream());
			in =  new DataInputStream (socket.getInputStream());
			Log.d(CLASS_TAG, "24.10: Хозяин сокета открыл его");
		} catch (Exception err) {		
			Log.d(CLASS_TAG, "Ошибка открытия сокета. " + err.getMessage());
			return false;
		}
		return true;
	}
	
	// Закрытие соединения
	public void Close() {
		try {
			if( socket != null) {
				socket.close();
				Log.d(CLASS_TAG, "24.10: Я хозяин сокета я его закрываю");
				socket = null;    							
			}
			// Cleared even when the socket was already null, so IsOpened reports false after any
			// Close.
			isOpened = false;
			Log.d(CLASS_TAG, "24.10: Я хозяин сокета говорю всем что он закрыт");
			out = null;
			in  = null;
		} catch (Exception err) {
			Log.d(CLASS_TAG, "Ошибка закрытия сокета. " + err.getMessage());
		}
	}
	
		
	//Отправка массива данных
	public void Send(byte[] data) {
		// Errors are only logged, so the caller cannot tell whether the data went out.
		try {
			out.write(data);
			out.flush();		
			Log.d(CLASS_TAG, "Успешно отправлено   " + data.length + " байт");
			
		
		} catch( Exception err ) {
			Log.d(CLASS_TAG, "Ошибка при отправке данных. " + err.getMessage());
		}
		
	}

	//Прием данных
	public int Read(byte[] buf, int offset, int maxCmdLen, int timeout ) 
	{
        int numberOfBytesRead = 0;
        
        try {
        	
        	// Timeout in milliseconds for this read only; by the Socket contract, 0 means wait
        	// with no limit.
        	socket.setSoTimeout(timeout);		        	
        	// One read may return fewer than maxCmdLen bytes, and at end of stream it returns -1,
        	// which is passed back like the error case.
        	numberOfBytesRead = in.read(buf, offset, maxCmdLen);	
        	Log.d(CLASS_TAG, "Успешно принято   " + numberOfBytesRead + " байт");
        	
        } catch (SocketTimeoutException err) {
        	 //Ошибка таймаута при приеме данных. В данной реализации не считаем ошибкой.
        	return 0;
        } catch (Exception err) {
        	// Any failure other than a timeout, e.g. a closed socket, is logged to the service and
        	// reported as -1.
        	MirageService.logIt("Ошибка приема данных. " + err.getMessage());
        	Log.d(CLASS_TAG, "Ошибка приема данных. " + err.getMessage());
        	return -1;
        }                        		            	    	    	    
        return numberOfBytesRead;
	}
	
}
