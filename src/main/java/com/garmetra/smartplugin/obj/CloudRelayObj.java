/*
 * Connects to a smart plug through a cloud relay and runs commands over that link. startConnect
 * first sends a byte-rotated XML registration datagram over UDP and reads back the relay address,
 * then opens a TCP socket to the relay and sends a match line. doCommand later reuses that socket,
 * reconnecting when needed, to send one length-prefixed encoded request and parse the reply. One
 * shared ConnectResultData holds the current plug and the last result code, and isRunning lets
 * only one command run at a time. After each command, a main-thread handler arms a 30-second idle
 * timer that closes the socket unless another command cancels it first.
 */
package com.garmetra.smartplugin.obj;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.CustomLogUtils;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.RelayDataSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * CloudRelayObj<p>
 * <p>
 * 描述： P2P Cloud Relay 連線使用物件<p>
 */
public class CloudRelayObj implements ConnectInterface, Handler.Callback {
    private static final String ACTIVITY_TAG = "CloudRelayObj.";
    /**
     * Header prefix sent in plain text before each encoded command body; the number written after
     * it is the body's byte count.
     */
    private final String PnvDataLen = "PnvDataLen: ";
    /**
     * Shared state for the whole connection: the current plug and the last result code.
     * startConnect and _doCommand both return this same instance, so callers see later updates to
     * it.
     */
    private ConnectResultData mConnectResultData;
    /**
     * Relay TCP socket; null until doMach creates it, and null again after closeConnect.
     */
    private Socket mSockClient;

    private Context mContext;
    /**
     * Address and port of the local UDP socket, filled in by doRequest and sent to the relay as
     * lanip and lanport.
     */
    private String mLocalIP = "127.0.0.1";
    private int mLocalPort = 0;

    private Handler mHandler;

    /**
     * Read timeout for ordinary command replies.
     */
    private final int delayTime = 1000 * 15;
    /**
     * Longer read timeout, used only while setting up the SMTP server.
     */
    private final int maildelayTime = 1000 * 35;
    /**
     * Idle delay after a command before mRunnable closes the socket.
     */
    private final int ConnWattingTime = 1000 * 30;
    /**
     * TCP connect timeout for the relay socket.
     */
    private int mConnTimeout = 1000 * 5;
    /**
     * True while a command holds the connection; doCommand sets it with compareAndSet, and either
     * doCommand or closeConnect clears it.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean();

    /**
     * delay time 的 message
     */
    private final int MSG_START_COUNT_TIME = 1;

    /**
     * cancel time 的 message
     */
    private final int MSG_CANCEL_COUNT_TIME = 2;

    /**
     * Idle-timer task: MSG_START_COUNT_TIME posts it and MSG_CANCEL_COUNT_TIME removes it.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            closeConnect();
        }
    };

    public CloudRelayObj(Context context) {
        mContext = context;
        mConnectResultData = new ConnectResultData();
        // The handler runs on the main looper, so timer messages and the idle close run on the
        // main thread even when commands run on another thread.
        mHandler = new Handler(context.getMainLooper(), this);
    }

    @Override
    public ConnectResultData doCommand(ConstantClass.cgi_cmd.cgi_item item) {
        ConnectResultData _result = new ConnectResultData();
        boolean _started = false;
        try {
            int count = 0;
            // wait up to about 50 seconds for a running command to finish
            while (!(_started = isRunning.compareAndSet(false, true))) {
                Thread.sleep(25);
                count++;
                // The loop gives up once count passes 2000, that is after 2001 sleeps of 25 ms,
                // about 50 s in all.
                if (count > 80 * 25) {
                    break;
                }
            }

            Message msg = null;
            // Still busy after the wait: the method answers result 2 with the current plug,
            // without touching the socket or the flag.
            if (!_started) {
                _result.setConnectResult(2);
                _result.setPlugInfomation(mConnectResultData.getPlugInformation());
                return _result;
            } else {
                // The shared result is reset first, and then any pending idle close is cancelled
                // so the socket is not closed mid-command. The timer restarts after the command,
                // whatever its result.
                mConnectResultData.setConnectResult(-4);
                msg = mHandler.obtainMessage(MSG_CANCEL_COUNT_TIME);
                mHandler.sendMessage(msg);
                _result = _doCommand(item);
                msg = mHandler.obtainMessage(MSG_START_COUNT_TIME);
                mHandler.sendMessage(msg);
            }
            return _result;

        } catch (InterruptedException e) {
            // Interrupted while waiting: the method reports -4 with the current plug.
            _result.setConnectResult(-4);
            _result.setPlugInfomation(mConnectResultData.getPlugInformation());
            return _result;
        } finally {
            // only the call that runs a command clears the flag
            if (_started) {
                isRunning.set(false);
            }
        }
    }

    @Override
    public ConnectResultData startConnect(PlugInformation plug) {
        // The plug is stored first because doRequest and doMach read it back from the shared
        // result.
        mConnectResultData.setPlugInfomation(plug);

        try {
            // Only a received UDP reply leads to the TCP match. A NullPointerException from either
            // step, such as one caused by a missing plug, is swallowed, and the shared result is
            // returned as it stands.
            if (doRequest())
                doMach();
        } catch (NullPointerException e) {
        }

        return mConnectResultData;
    }

    private boolean doRequest() throws NullPointerException {
        int nRty = 0;
        // With one allowed try, the first send already takes the 3-second branch below. So exactly
        // one datagram is sent, and the 50 ms branch and the retry continue are never reached.
        int nRtyCount = 1;
        DatagramSocket _udpSocket = null;
        byte[] _rev = new byte[1024];

        PlugInformation _plug = mConnectResultData.getPlugInformation();

        long nStart = System.currentTimeMillis();
        // The sequence value is the MAC followed by the start time in milliseconds.
        String _seq = _plug.getMAC() + nStart;

        boolean bSuccess = false;
        try {
            _udpSocket = new DatagramSocket();
            _udpSocket.setReuseAddress(true);

            // The local host address and the socket's ephemeral port go into the request. If
            // either lookup fails, the socket is closed and false is returned before anything is
            // sent.
            mLocalIP = InetAddress.getLocalHost()
                    .getHostAddress();
            mLocalPort = _udpSocket.getLocalPort();
        } catch (SocketException | UnknownHostException
                | NullPointerException e) {
            if (_udpSocket != null)
                _udpSocket.close();
            return bSuccess;
        }
        while (true) {
            String strParam = "";
            int _result = -4;
            request:
            {
                try {
                    // The auth field is the lowercase hex MD5 of the user name, a colon and the
                    // password.
                    String _auth = md5(_plug.getUserName() + ":" + _plug.getPassword());

                    strParam = String.format(Locale.ENGLISH,
                            "<param>" + "<code value=\"%d\" />" // DISP_REQ 1030: TCP Registration Request
                                    + "<id value=\"%s\" />" + "<lanip value=\"%s\" />" + "<lanport value=\"%d\" />"
                                    + "<nattype value=\"%d\" />" + "<reqdirport value=\"%d\" />"
                                    + "<reqfwver value=\"%s\" />" + "<auth value=\"%s\" />" + "<seq value=\"%s\" />"
                                    + "</param>\n",
                            1030, _plug.getMAC(), mLocalIP, mLocalPort, 7, 0, "1.0#010000", _auth, _seq,
                            _plug.getName());
                    byte[] bsByte = xml_Encode(strParam);
                    if (bsByte != null) {
                        // The smartplug.relay.host system property can override the relay host;
                        // port 8766 is fixed.
                        InetAddress host = InetAddress.getByName(System.getProperty("smartplug.relay.host", "www.relay-service.example"));
                        DatagramPacket dpOut = new DatagramPacket(bsByte, bsByte.length, host, 8766);
                        _udpSocket.send(dpOut);

                        nRty++;
                        if (nRty >= nRtyCount) {
                            // Trace with nRtyCount 1: the first send makes nRty 1, which is not
                            // above 1, so the socket waits up to 3 s for the reply.
                            if (nRty > nRtyCount) {
                                _result = -4;
                                break request;
                            }
                            _udpSocket.setSoTimeout(3 * 1000);
                        } else {
                            _udpSocket.setSoTimeout(50);
                        }

                        Arrays.fill(_rev, (byte) 0);
                        DatagramPacket dpRecv = new DatagramPacket(_rev, _rev.length);
                        _udpSocket.receive(dpRecv);

                        // Any received datagram counts as success, even if parsingPacket returns
                        // null for an error code or bad XML; doMach then reports -4 for the null
                        // plug.
                        mConnectResultData.setPlugInfomation(parsingPacket(dpRecv));
                        _udpSocket.close();
                        bSuccess = true;
                        break;
                    } else {
                        _result = -4;
                    }
                } catch (SocketTimeoutException e) {
                    // On a timeout the request is retried only while tries remain; otherwise it
                    // falls through with -4.
                    if (nRty < nRtyCount) {
                        continue;
                    } else {
                        _result = -4;
                    }
                } catch (IOException e) {
                }
            }
            // Every path that leaves the labeled block, including an IOException from the host
            // lookup or the send, stores the result (still -4), closes the socket and returns
            // false.
            mConnectResultData.setConnectResult(_result);
            if (_udpSocket != null)
                _udpSocket.close();
            bSuccess = false;
            break;
        }
        return bSuccess;


    }

    private PlugInformation parsingPacket(DatagramPacket dpRecv) {
        PlugInformation _plug = mConnectResultData.getPlugInformation();
        // The whole received datagram is decoded before parsing, and the text is turned back into
        // bytes with the platform default charset.
        String strRecv = xml_Decode(dpRecv);

        ByteArrayInputStream _in = new ByteArrayInputStream(strRecv.getBytes());
        SAXParser _sp;
        try {
            SAXParserFactory _spf = SAXParserFactory.newInstance();//创建SAXParserFactory对象
            _spf.setNamespaceAware(true);
            _sp = _spf.newSAXParser();        //创建SAXParser对象  
            XMLReader xr = _sp.getXMLReader();        //创建xmlreader对象
            // do not resolve external entities from the received packet
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
            }
            MyHandler _myHandler = new MyHandler();        //将读出的文档交给自定义的MyHandler进行处理
            xr.setContentHandler(_myHandler);
            InputSource _input = new InputSource(_in);
            xr.parse(_input);        //开始分析文档

            // Codes 1120 and 5000 mark both the plug's state and the shared result, with -7 and
            // -8, and return null. Any other code fills in relay details from the reply.
            int code = _myHandler.getCloudCode();
            if (code == 1120) {
                _plug.setConnectState(-7);
                mConnectResultData.setConnectResult(-7);
                mConnectResultData.setPlugInfomation(_plug);
                _plug = null;
            } else if (code == 5000) {
                _plug.setConnectState(-8);
                mConnectResultData.setConnectResult(-8);
                mConnectResultData.setPlugInfomation(_plug);
                _plug = null;
            } else {
                MyHandler.relay_info _info = _myHandler.getRelayInfo();
                RelayDataSet _relay = new RelayDataSet(_info.mIP, _info.mPort, _info.mRelayip,
                        _info.mRelayReqPort, _info.mRelayID, _info.mModel);

                if (_plug != null) {
                    _plug.setRelayInfo(_relay);

                    // The firmware version is replaced only when the reply carries one.
                    if (_info.mFWVersion != null)
                        _plug.setFWVersion(_info.mFWVersion);
                } else
                    _plug = null;
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // A parser setup or parse failure sets -4 and returns null.
            mConnectResultData.setConnectResult(-4);
            _plug = null;
        }
        return _plug;
    }

    /**
     * 進行Relay Match
     */
    private void doMach() {
        // Stays -4 unless the match line is written.
        int nRtn = -4;
        OutputStream os;
        PlugInformation _plug = mConnectResultData.getPlugInformation();
        try {
            if (_plug == null) {
                mConnectResultData.setConnectResult(nRtn);
                return;
            }

            // For plugs that checkIsPnV3 accepts, no relay socket is opened and the shared result
            // is left unchanged.
            if (ConstantClass.checkIsPnV3(_plug, _plug.getRelayInfo())) {
                return;
            } else {
                mSockClient = new Socket();
                // Replies get a 15 s read timeout; the connect itself is bounded by mConnTimeout.
                mSockClient.setSoTimeout(1000 * 15);

                SocketAddress remoteAddr = new InetSocketAddress(
                        _plug.getRelayInfo().getRelayIP(),
                        _plug.getRelayInfo().getRelayPort());
                CustomLogUtils.e(ACTIVITY_TAG, "doMach plug name : " + _plug.getName()
                        + " relay ip : " + _plug.getRelayInfo().getRelayIP()
                        + ", relay port : " + _plug.getRelayInfo().getRelayPort(), CustomLogUtils.NORMAL_PRIORITY);

                mSockClient.connect(remoteAddr, mConnTimeout);
                os = mSockClient.getOutputStream();
                // Success here only means the match line was written; no reply is read.
                nRtn = sendProxyMatch(os, _plug);
            }
        } catch (UnknownHostException e) {
        } catch (IOException | NullPointerException e) {
        }
        mConnectResultData.setConnectResult(nRtn);
    }

    private ConnectResultData _doCommand(ConstantClass.cgi_cmd.cgi_item item) {
        int nRtn;
        InputStream is;
        OutputStream os;
        PlugInformation _plug = mConnectResultData.getPlugInformation();
        try {
            // With no socket yet, the connection is made through startConnect. That call returns
            // the shared result, so _plug becomes whatever the connect left there.
            if (mSockClient == null) {
                ConnectResultData _info = startConnect(_plug);
                _plug = _info.getPlugInformation();
            }
            if ((mSockClient == null) || (_plug == null)) {
                mConnectResultData.setConnectResult(-4);
                return mConnectResultData;
            }

            // A socket that exists but is not connected gets a fresh startConnect, which may
            // replace mSockClient.
            if (!mSockClient.isConnected()) {
                ConnectResultData _info = startConnect(_plug);
                _plug = _info.getPlugInformation();
            }
            if (item == ConstantClass.cgi_cmd.cgi_item.setup_smtpserver) {
                //setting smtp timeout 
                mSockClient.setSoTimeout(maildelayTime);
            } else {
                mSockClient.setSoTimeout(delayTime);
            }

            os = mSockClient.getOutputStream();
            is = mSockClient.getInputStream();

            // The request goes out as a plain header plus an encoded body. The reply is read only
            // after the whole request was written.
            nRtn = sendProxyRTR(os, _plug, item);
            if (nRtn == 0) {
                // A missing or undecodable reply, or one with no XML declaration, ends with result
                // 1.
                byte[] _xmldata = new XMLDataObj().getReceiveXMLData(is);
                if (_xmldata == null) {
                    mConnectResultData.setConnectResult(1);
                    return mConnectResultData;
                }


                String _decoded = xml_Decode(_xmldata);
                if (_decoded == null) {
                    mConnectResultData.setConnectResult(1);
                    return mConnectResultData;
                }
                // Anything before the XML declaration is cut off before parsing.
                int _start = _decoded.indexOf("<?xml");
                if (_start < 0) {
                    mConnectResultData.setConnectResult(1);
                    return mConnectResultData;
                }
                String _xmlText = _decoded.substring(_start, _decoded.length());
                if (_xmlText == null) {
                    mConnectResultData.setConnectResult(1);
                    return mConnectResultData;
                }
                ByteArrayInputStream _in = new ByteArrayInputStream(_xmlText.getBytes());
                InputSource _input = new InputSource(_in);
                XMLDataObj.XMLParseResult _xmlresult = new XMLDataObj().parseXMLData(mContext, item, _input, _plug);
                // The plug is replaced only on parse result 0, but connect state 0 is set on the
                // current plug for any parse result.
                if (_xmlresult.getResult() == 0) {
                    mConnectResultData.setPlugInfomation(_xmlresult.getPlugInformation());
                }

                mConnectResultData.getPlugInformation().setConnectState(0);
                nRtn = _xmlresult.getResult();
            }
        } catch (UnknownHostException e) {
            // Network errors and null values during the exchange both give -4.
            nRtn = -4;
        } catch (IOException | NullPointerException e) {
            nRtn = -4;
        }
        mConnectResultData.setConnectResult(nRtn);
        return mConnectResultData;
    }

    private int sendProxyMatch(OutputStream os, PlugInformation plug) {
        int nRtn = -4;
        // Match line: the MAC and the relay ID joined by ampersands after a fixed prefix and ended
        // by a blank line, then encoded as a whole.
        String strCmd = String.format("<r&%s&%s\r\n\r\n", plug.getMAC(),
                plug.getRelayInfo().getRelayID());
        byte[] bsByte = xml_Encode(strCmd);
        if (bsByte != null) {
            try {
                os.write(bsByte);
                os.flush();
                nRtn = 0;
            } catch (IOException e) {
            }
        }
        return nRtn;
    }

    private int sendProxyRTR(OutputStream os, PlugInformation plug,
                             ConstantClass.cgi_cmd.cgi_item item) {
        int nRtn = -4;
        XMLDataObj _xmlObj = new XMLDataObj();
        String strData = _xmlObj.getSendingXMLData(plug, item);
        byte[] bsPnV;
        if (strData != null) {
            byte[] bsData = xml_Encode(strData);
            if (bsData != null) {
                // The length is counted on the encoded bytes, which equal the plain byte count
                // because xml_Encode keeps the length; for example, a 120-byte body gives the
                // header "PnvDataLen: 120" plus a blank line. The header itself is sent unencoded.
                String strPnV = String.format(Locale.ENGLISH, "%s%d\r\n\r\n", PnvDataLen, bsData.length);
                bsPnV = strPnV.getBytes();
                try {
                    os.write(bsPnV);
                    os.write(bsData);
                    os.flush();
                    nRtn = 0;
                } catch (IOException e) {
                }
            }
        }
        return nRtn;
    }

    public String md5(String str) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char is cut to its low 8 bits, so characters above 0xFF lose their high byte before
        // hashing.
        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++) {
            byteArray[i] = (byte) charArray[i];
        }

        byte[] md5Bytes = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();

        for (int i = 0; i < md5Bytes.length; i++) {


            // Each digest byte becomes two lowercase hex digits, zero-padded, giving 32
            // characters; for example, 0x0a gives "0a".
            int val = (md5Bytes[i]) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));

        }

        return hexValue.toString();
    }

    @Override
    public void closeConnect() {
        // The idle timer is cancelled first, so a pending idle close is dropped.
        Message msg = mHandler.obtainMessage(MSG_CANCEL_COUNT_TIME);
        mHandler.sendMessage(msg);

        // Streams are closed only for a connected socket, but the reference is always dropped and
        // the running flag cleared, which also lets a waiting doCommand proceed.
        if (mSockClient != null && mSockClient.isConnected())
            try {
                mSockClient.getInputStream().close();
                mSockClient.getOutputStream().close();
                mSockClient.close();
            } catch (IOException | NullPointerException e) {
            }
        mSockClient = null;
        isRunning.set(false);
    }

    @Override
    public void updatePlugInfomation(PlugInformation plug) {
        this.mConnectResultData.setPlugInfomation(plug);
    }

    public PlugInformation getPlugInformation() {
        return mConnectResultData.getPlugInformation();
    }

    @Override
    public boolean isConnected() {
        return mSockClient != null && mSockClient.isConnected();
    }

    @Override
    public boolean isSendingCMD() {
        return isRunning.get();
    }

    private byte[] xml_Encode(String strXML) {
        byte[] bsByteRtn;
        byte[] bsByteXML = strXML.getBytes().clone();
        bsByteRtn = new byte[bsByteXML.length];

        // The rotation count is 1 to 7: a value from 0 to 9999 modulo 7 gives 0 to 6, plus 1.
        int _nRandom = ((int) (Math.random() * 10000) % 7) + 1;

        for (int n = 0; n < bsByteXML.length; n++) {
            // The first byte is shifted by adding the count, and every later byte is rotated right
            // by it; the output has the same length as the input.
            if (n == 0) {
                bsByteRtn[n] = (byte) (bsByteXML[n] + (byte) _nRandom);
            } else {
                bsByteRtn[n] = rrotate(bsByteXML[n], _nRandom);
            }
        }
        return bsByteRtn;
    }

    private String xml_Decode(DatagramPacket dp) {
        byte[] bsByteRtn;

        int nLen = dp.getLength();
        byte[] bsByte = new byte[nLen];
        System.arraycopy(dp.getData(), 0, bsByte, 0, nLen);

        int nNum = 0;

        bsByteRtn = new byte[bsByte.length];
        for (int n = 0; n < bsByte.length; n++) {
            if (n == 0) {
                // The count is recovered as the first byte's offset from 0x3c, which matches the
                // encoder only when the plain text starts with the byte 0x3c. Later bytes are
                // rotated left to undo rrotate.
                nNum = bsByte[n] - (byte) 0x3c;
                bsByteRtn[n] = (byte) (bsByte[n] - nNum);
            } else
                bsByteRtn[n] = lrotate(bsByte[n], nNum);
        }
        return new String(bsByteRtn);
    }

    /**
     * Same decoding as the datagram version, applied to a whole byte array; null gives null.
     */
    private String xml_Decode(byte[] data) {
        if (data == null)
            return null;
        byte[] bsByteRtn;

        byte[] bsByte = new byte[data.length];
        System.arraycopy(data, 0, bsByte, 0, data.length);

        int nNum = 0;

        bsByteRtn = new byte[bsByte.length];
        for (int n = 0; n < bsByte.length; n++) {
            if (n == 0) {
                nNum = bsByte[n] - (byte) 0x3c;
                bsByteRtn[n] = (byte) (bsByte[n] - nNum);
            } else
                bsByteRtn[n] = lrotate(bsByte[n], nNum);
        }

        return new String(bsByteRtn);
    }

    /**
     * Rotates the 8 bits right by n. The byte sits in bits 8 to 15, and each bit shifted into bit
     * 7 is copied to bit 15; for example, 0x01 by 1 gives 0x80.
     */
    private byte rrotate(byte val, int n) {
        int t = val & 0xFF;
        t <<= 8;
        for (int i = 0; i < n; i++) {
            t >>= 1;
            if (((t & 0x80) >= 1))
                t |= (0x8000);
        }
        return (byte) (t >> 8);

    }

    /**
     * Rotates the 8 bits left by n, feeding bit 8 back into bit 0, and the final cast drops the
     * sign-extended high bits. For example, 0x80 by 1 gives 0x01, which undoes rrotate.
     */
    private byte lrotate(byte val, int n) {

        int t = val;

        for (int i = 0; i < n; i++) {
            t <<= 1;
            if (((t & 0x100) >= 1))
                t |= (0x01);
        }

        return (byte) t;

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_COUNT_TIME:
                // Schedules mRunnable, which calls closeConnect after 30 s unless
                // MSG_CANCEL_COUNT_TIME removes it first.
                mHandler.postDelayed(mRunnable, ConnWattingTime);
                break;
            case MSG_CANCEL_COUNT_TIME:
                mHandler.removeCallbacks(mRunnable);
                break;
        }
        return false;
    }
}
