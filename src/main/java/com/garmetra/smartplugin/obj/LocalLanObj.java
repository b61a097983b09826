/*
 * Runs commands against a plug on the local network by posting an XML body to its smartplug.cgi
 * page and parsing the XML reply back into the shared plug record. startConnect must come first,
 * because it stores the plug and builds the timeout parameters that every request uses. doCommand
 * lets one command run at a time through isRunning. doCGI then sends the request with Basic
 * authentication and maps the HTTP outcome to an integer result code.
 */
package com.garmetra.smartplugin.obj;

import android.content.Context;

import com.garmetra.smartplugin.ConstantClass.cgi_cmd.cgi_item;
import com.garmetra.smartplugin.CustomLogUtils;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.obj.XMLDataObj.XMLParseResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;

/**
 *  Sends CGI commands to a plug over HTTP on the local network.
 */
public class LocalLanObj implements ConnectInterface {
	private static final String ACTIVITY_TAG = "LocalLanObj.";
	private Context mContext;
	/**
	 * Reused by every command that gets to run, and doCommand returns this same instance, so a
	 * later command overwrites the result and plug record that an earlier caller still holds.
	 */
	private ConnectResultData mConnectResultData;
	private HttpParams mHttpParams; 
	/**
	 * Claimed with compareAndSet, so only one doCommand call at a time can reach doCGI.
	 */
	private final AtomicBoolean isRunning = new AtomicBoolean();

	public LocalLanObj(Context context){
		mContext = context;
		mConnectResultData = new ConnectResultData();
	}

	@Override
	public ConnectResultData startConnect(PlugInformation plug) {
		CustomLogUtils.e(ACTIVITY_TAG, "startConnect plug name : " +plug.getName(), CustomLogUtils.NORMAL_PRIORITY);
		mConnectResultData.setPlugInfomation(plug);
		mConnectResultData.setConnectResult(0);

		mHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 10000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 10000);
		
		return mConnectResultData;
	}

	@Override
	public ConnectResultData doCommand(cgi_item item) {
		boolean _started = false;
		try{
			// Retries every 25 ms and stops after 2001 failed tries, so a caller blocked by a
			// running command waits about 50 seconds before giving up.
			int count = 0;
			// wait for a running command to finish
			while(!(_started = isRunning.compareAndSet(false, true))){
				Thread.sleep(25);
				count++;
				if(count > 2000){
					break;
	 			}
			}
			// A caller that timed out gets a fresh object with code 2, which leaves the shared
			// result of the running command untouched.
			if(!_started){
				ConnectResultData _cmdFailResult = new ConnectResultData();
				_cmdFailResult.setConnectResult(2);
				_cmdFailResult.setPlugInfomation(mConnectResultData.getPlugInformation());
				return _cmdFailResult;
			}else{
				mConnectResultData.setConnectResult(-4);
				CustomLogUtils.e(ACTIVITY_TAG, "isRunning sets true, CGI : " +item, CustomLogUtils.NORMAL_PRIORITY);
				mConnectResultData.setConnectResult(doCGI(mConnectResultData.getPlugInformation(), item));
				isRunning.set(false);
				return mConnectResultData;
			}
		}catch(Exception e){
			// Any exception, including an interrupt while waiting, yields null rather than a
			// result object.
			return null;
		}finally{
			// only the call that runs a command clears the flag
			if(_started){
				isRunning.set(false);
			}
		}
	}

	@Override
	public void closeConnect() {
		mHttpParams = null; 	
	}

	@Override
	public boolean isConnected() {
		// Always false, since each command opens its own HTTP client and keeps no connection open.
		return false;
	}

	@Override
	public boolean isSendingCMD() {
		return isRunning.get();
	}

	@Override
	public void updatePlugInfomation(PlugInformation plug) {
		mConnectResultData.setPlugInfomation(plug);
	}
	
	public PlugInformation getPlugInformation(){
		return mConnectResultData.getPlugInformation();
	}
	
	/**
	 * Returns the parser's code on HTTP 200 and -7 on 401. It returns -1 when no XML body can be
	 * built and -3 on a protocol error. A missing IP, any other status or an I/O or argument error
	 * gives -4, and -2 comes back when the body cannot be encoded.
	 */
	private int doCGI(PlugInformation info,cgi_item cgi){
		
		String _ip = info.getIP();
		int _port = info.getPort();
		
		CustomLogUtils.e(ACTIVITY_TAG, "ip : "+_ip + ", port : " + _port, CustomLogUtils.NORMAL_PRIORITY);
		
		if(_ip == null || _ip.length() < 1){
			return -4;
		}
		
		String _url = "http://"+ _ip +":" + _port + "/smartplug.cgi";		
		CustomLogUtils.e(ACTIVITY_TAG, "url : " +_url + ", cgi : " + cgi, CustomLogUtils.NORMAL_PRIORITY);
		
		DefaultHttpClient _client = new DefaultHttpClient(mHttpParams);
		HttpPost _post = new HttpPost(_url);
		String _xmlData = new XMLDataObj().getSendingXMLData(info, cgi);
		if(_xmlData == null){
			return -1;
		}
		
		try{
			StringEntity _entity =  new StringEntity(_xmlData);
			_post.setEntity(_entity);
			
			Base64 _base64 = new Base64();
			// Basic authentication always uses the user admin with the plug's stored password.
			byte[] _account_byte = ("admin:" + info.getPassword()).getBytes();
			byte[] _account_byte_base64 = _base64.encode(_account_byte);
			String _account = new String(_account_byte_base64);
			_post.setHeader("Authorization", "Basic " + _account);
			_post.setHeader("Connection", "close");
			_post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			HttpResponse _response = _client.execute(_post);
			int statusCode = _response.getStatusLine().getStatusCode();
			CustomLogUtils.e(ACTIVITY_TAG, "Status Code : " +statusCode, CustomLogUtils.NORMAL_PRIORITY);
			
			// The rejection is also written into the plug's connect state, so it shows without
			// another request.
			if(statusCode == HttpStatus.SC_UNAUTHORIZED){
				mConnectResultData.getPlugInformation().setConnectState(-7);
				return -7;
			}else if(statusCode == HttpStatus.SC_OK){ 
				InputStream _content = _response.getEntity().getContent(); 
				ByteArrayBuffer _byte = new ByteArrayBuffer(1024*5);
				int c;
				
				// Bytes are read one at a time, and the loop stops at end of stream (-1) or at the
				// first zero byte.
				while((c = _content.read()) > 0){
					_byte.append(c);
				}
				
				String _body = new String(_byte.toByteArray()).trim();
				InputStream _stream = new ByteArrayInputStream(_body.getBytes());
				XMLParseResult _xmlresult = new XMLDataObj().parseXMLData(mContext,cgi, new InputSource(_stream),info);
				
				mConnectResultData.setConnectResult(_xmlresult.getResult());
				// The parsed plug record replaces the stored one only when parsing returned 0.
				if(_xmlresult.getResult() == 0){
					mConnectResultData.setPlugInfomation(_xmlresult.getPlugInformation());
				}
				// Any 200 reply marks the plug as reachable, even if parsing reported an error
				// code.
				mConnectResultData.getPlugInformation().setConnectState(0);
				return _xmlresult.getResult();
			}else{
				return -4;
			}
		}catch(UnsupportedEncodingException e){
			
		}catch(ClientProtocolException e){
			return -3;
		}catch(IOException e){
			return -4;
		} catch (IllegalArgumentException e) {
			return -4;
		}
		return -2;	
		
	}

}
