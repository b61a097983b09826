/*
 * Runs commands against a plug by writing a JSON request over a TCP connection to port 5678. For
 * read commands it also parses the JSON reply into the shared plug record. startConnect opens the
 * socket with 10 second connect and read timeouts, and doCommand serializes callers through
 * isRunning. doCGI writes the request, reads any reply and closes both streams. Closing either
 * stream closes the socket too, so each command leaves it closed and the next doCGI reconnects
 * through startConnect.
 */
package com.garmetra.smartplugin.obj;

import android.content.Context;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.ConstantClass.cgi_cmd.cgi_item;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.obj.XMLDataObj.XMLParseResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.ByteArrayBuffer;

/**
 *  Sends commands to a plug as JSON over a TCP socket.
 */
public class SocketLanObj implements ConnectInterface {
	
	private Context mContext;
	private ConnectResultData mConnectResultData;
	/**
	 * Null until startConnect runs and again after closeConnect; doCGI returns 1 while it is null.
	 */
	private Socket mSocket;

	private final AtomicBoolean isRunning = new AtomicBoolean();

	public SocketLanObj(Context context) {
		mContext = context; 
		mConnectResultData = new ConnectResultData();
	}

	@Override
	public ConnectResultData startConnect(PlugInformation plug) {
		ConstantClass.printForDebug("SOCKET startConnect");
		mConnectResultData.setPlugInfomation(plug);
		// Reset to 0 here, and only a failed connect below changes it, to -4.
		mConnectResultData.setConnectResult(0);
		
		if(isConnected()){
			closeConnect();
		}

		mSocket = new Socket();		
		try{
			SocketAddress sockaddr = new InetSocketAddress(plug.getIP(),5678);
			// If the connect fails, the new socket stays unconnected and the returned result
			// carries -4.
			mSocket.connect(sockaddr,10000);// 10 second connection timeout
			ConstantClass.printForDebug("SOCKET apMode");
			mSocket.setSoTimeout(10000);//set the timeout
		} catch (NullPointerException e) {
			mConnectResultData.setConnectResult(-4);
		}catch (IOException e) {
			mConnectResultData.setConnectResult(-4);
		}
		

		return mConnectResultData;
	}

	@Override
	public ConnectResultData doCommand(cgi_item item) {
		boolean _started = false;
		try {
			// Waits in 25 ms steps for up to 2001 tries, about 50 seconds, before returning a
			// separate result with code 2.
			int count = 0;
			// wait for a running command to finish
			while (!(_started = isRunning.compareAndSet(false, true))) {
				Thread.sleep(25);
				count++;
				if (count > 2000) {
					break;
				}
			}
			if (!_started) {
				ConnectResultData _cmdFailResult = new ConnectResultData();
				_cmdFailResult.setConnectResult(2);
				_cmdFailResult.setPlugInfomation(mConnectResultData.getPlugInformation());
				return _cmdFailResult;
			} else {
				mConnectResultData.setConnectResult(-4);
				mConnectResultData.setConnectResult(doCGI(mConnectResultData.getPlugInformation(), item));
				isRunning.set(false);
				return mConnectResultData;
			}
		} catch (Exception e) {
			// Any exception, including an interrupt while waiting, yields null rather than a
			// result.
			return null;
		} finally {
			// only the call that runs a command clears the flag
			if (_started) {
				isRunning.set(false);
			}
		}
	}

	@Override
	public void closeConnect() {
		if (mSocket != null && mSocket.isConnected()) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
		mSocket = null;
		ConstantClass.printForDebug("SOCKET closeConnect");
	}

	@Override
	public boolean isConnected() {
		// A socket that was once connected still reports isConnected() true after it is closed, so
		// isClosed is checked as well.
		return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
	}

	@Override
	public boolean isSendingCMD() {
		return isRunning.get();
	}

	@Override
	public void updatePlugInfomation(PlugInformation plug) {
		mConnectResultData.setPlugInfomation(plug);
	}

	public PlugInformation getPlugInformation() {
		return mConnectResultData.getPlugInformation();
	}

	private int doCGI(PlugInformation info, cgi_item cgi) {

		String _jsonData = new XMLDataObj().getSendingJSONData(info, cgi);
		if (_jsonData == null) {
			return -1;
		}

		ConstantClass.printForDebug("SOCKET doCGI Socket:" + mSocket);
		if (mSocket == null) {
			return 1;
		}
		ConstantClass.printForDebug("SOCKET doCGI is connected ?"
				+ mSocket.isConnected());
		if (!isConnected()) {
			// startConnect also resets the shared result to 0 and replaces the socket, which is
			// how a socket closed by an earlier command gets reopened. If the reconnect fails,
			// getOutputStream throws and -4 is returned.
			startConnect(info);
		}

		try {

			OutputStream _out = mSocket.getOutputStream();
			_out.write(_jsonData.getBytes());
			_out.flush();

			ConstantClass.printForDebug("SOCKET cgi is " + cgi
					+ ", send data is " + _jsonData);

			// only these commands expect a reply
			if (cgi == cgi_item.get_meter_info
					|| cgi == cgi_item.get_power_state
					|| cgi == cgi_item.get_intime_meter
					|| cgi == cgi_item.get_system_info) {

				// Reads until the plug closes its side of the connection. The read is bounded by
				// the 10 second socket timeout, after which the IOException maps to -4.
				InputStream _in = mSocket.getInputStream();
				ByteArrayBuffer _bb = new ByteArrayBuffer(2048);
				int read = 0;

				while ((read = _in.read()) != -1) {
					_bb.append(read);
				}
				_in.close();
				XMLParseResult _xmlresult = new XMLDataObj().parseJSONData(cgi, _bb.toByteArray(), info);
				ConstantClass.printForDebug("SOCKET result is "+ _xmlresult.getResult());
				if (_xmlresult.getResult() == 0) {
					// The parsed record replaces the stored one only when parsing returned 0.
					mConnectResultData.setPlugInfomation(_xmlresult.getPlugInformation());
				}

			}

			_out.close();

			// Success is reported whenever the write and any read completed, even if the reply did
			// not parse.
			mConnectResultData.setConnectResult(0);
			mConnectResultData.getPlugInformation().setConnectState(0);

			return 0;

		} catch (UnsupportedEncodingException e) {

		} catch (ClientProtocolException e) {
			return -3;
		} catch (IOException e) {
			return -4;
		} catch (IllegalArgumentException e) {
			return -4;
		}
		return -2;
	}

}
