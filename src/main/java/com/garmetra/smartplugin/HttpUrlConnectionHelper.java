/*
 * Sends one command to a plug as an HTTP POST to smartplug.cgi at the plug's IP and port, and
 * hands the response body back through the caller's InputSource. A first request probes the
 * authentication scheme. HTTP 200 with Basic credentials leads to a fresh POST connection, while
 * 401 switches to digest authentication through HttpDigestAuth. The XML body comes from XMLDataObj
 * for the chosen cgi item. The result is 0 on success, -7 when the POST itself gets 401, and -4
 * for every other failure.
 */
package com.garmetra.smartplugin;

import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.obj.XMLDataObj;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;

public class HttpUrlConnectionHelper {

    private final static String TAG = "HttpUrlConnectionHelper";

    /**
     * send the data to the device by apMode
     *
     * @param p_item
     * @param p_cgi
     * @param inputSource
     *            : receives the response body
     * @return
     */
    // possible errors:
    // ========================= HttpURLConnection =========
    // -4 : MalformedURLException, IOException or unexpected response code
    // -7 : Authentication failed (Digest Auth.)
    public static int apMode(PlugInformation p_item, ConstantClass.cgi_cmd.cgi_item p_cgi,
            InputSource inputSource) {
        // Plain HTTP to the address and port stored in the PlugInformation.
        String strURL = "http://" + p_item.getIP() + ":" + p_item.getPort() + "/smartplug.cgi";
        CustomLogUtils.e(
                "HttpUrlConnectionHelper_APMode",
                "URL : " + strURL, CustomLogUtils.NORMAL_PRIORITY);

        int _int_result;

        HttpURLConnection conn = null;

        try {
            URL url = new URL(strURL);

            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("Authorization", getAuthorization(p_item));
            // Reading the response code here sends the probe request with the Basic header; its
            // status decides which branch builds the real POST connection.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The probe connection has already been used, so its request method can no longer
                // be changed; a new connection is opened for the POST and the Basic header is
                // added again.
                conn.disconnect();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Authorization", getAuthorization(p_item));
                conn.addRequestProperty("Connection","Keep-Alive");
                conn.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
            }
            else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                CustomLogUtils.e(TAG, "Try digest authorization", CustomLogUtils.HIGH_PRIORITY);
                conn.setRequestMethod("POST");
                HttpDigestAuth httpDigestAuth = new HttpDigestAuth();
                // The connection returned by tryAuth replaces conn, and all later settings and the
                // body go to that returned object.
                conn = httpDigestAuth.tryAuth(conn, "admin", p_item.getPassword(), "00000001", "0123456789abcdef");
                conn.addRequestProperty("Connection","Keep-Alive");
                conn.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
            }
            else {
                // Any other probe status ends the call at once; the finally block still
                // disconnects.
                return -4;
            }

            // loading the internet settings and the SSID list takes longer
            if(p_cgi==ConstantClass.cgi_cmd.cgi_item.get_internet ||
                    p_cgi==ConstantClass.cgi_cmd.cgi_item.get_ssid_list
              )
            {
                // 80 seconds for connect and read, against 10 seconds for every other command.
                conn.setConnectTimeout(80000);
                conn.setReadTimeout(80000);
            }
            else
            {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
            }


            conn.setDoInput(true); // Allow Inputs (by default)
            // Output must be enabled before getOutputStream is called below.
            conn.setDoOutput(true); // Allow Outputs

            String str_xml = new XMLDataObj().getSendingXMLData(p_item, p_cgi);

            byte[] data = str_xml.getBytes("UTF-8");

            // The length is counted in UTF-8 bytes, not characters, so a character that encodes to
            // two bytes adds 2.
            conn.setRequestProperty("Content-Length", "" + data.length);

            OutputStream output = new BufferedOutputStream(conn.getOutputStream());

            output.write(data);
            output.flush();
            // The body must be fully written and closed before the response code of the POST is
            // read.
            output.close();

            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return -7;
            }
            else if (responseCode!= HttpURLConnection.HTTP_OK) {
                return -4;
            } else {
                InputStream in = null;
                try {
                    in = conn.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -4;
                }

                // 5120 is only the starting capacity; the buffer grows as bytes are appended.
                ByteArrayBuffer _byte = new ByteArrayBuffer(5120);

                while (true) {
                    int _read = in.read();
                    // Reading stops at end of stream (-1) and also at the first 0 byte, so nothing
                    // after such a byte reaches the caller.
                    if (_read <= 0) {
                        break;
                    } else {
                        _byte.append(_read);
                    }
                }
                // The bytes are decoded with the platform default charset and trimmed. They are
                // then encoded again with the same default charset for the caller's parser.
                String _response = new String(_byte.toByteArray()).trim();
                inputSource.setByteStream(new ByteArrayInputStream(_response.getBytes()));

                _int_result = 0;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            _int_result = -4;
        } catch (IOException e) {
            e.printStackTrace();
            _int_result = -4;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached only through the success path (0) or one of the catch blocks (-4); the early
        // returns leave before this line.
        return _int_result;
    }


    /**
     * Builds "Basic " followed by the Base64 of "admin:" plus the plug password; for password "pw"
     * the header is "Basic YWRtaW46cHc=".
     */
    private static String getAuthorization(PlugInformation p_info) {
        Base64 _base64 = new Base64();

        byte[] _account_byte = ("admin:" + p_info.getPassword()).getBytes();
        byte[] _account_byte_base64 = _base64.encode(_account_byte);
        String _account = new String(_account_byte_base64);
        return "Basic " + _account;
    }

}
