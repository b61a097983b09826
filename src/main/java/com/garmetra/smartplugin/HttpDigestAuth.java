package com.garmetra.smartplugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * HTTP digest authentication (RFC 2617): answers the challenge of a connection that got 401 with
 * a new connection to the same URL carrying the Authorization header.
 */
public class HttpDigestAuth {
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	public HttpURLConnection tryAuth(HttpURLConnection connection, String username, String password,
			String nc, String cnonce) throws IOException {
		String _challenge = connection.getHeaderField("WWW-Authenticate");
		if (_challenge == null || !_challenge.regionMatches(true, 0, "Digest", 0, 6)) {
			return connection;
		}
		HashMap<String, String> _params = new HashMap<String, String>();
		Matcher _m = PARAM.matcher(_challenge.substring(6));
		while (_m.find()) {
			_params.put(_m.group(1).toLowerCase(), _m.group(2) != null ? _m.group(2) : _m.group(3));
		}
		String _realm = _params.get("realm"), _nonce = _params.get("nonce");
		String _qop = _params.get("qop"), _opaque = _params.get("opaque");
		String _method = connection.getRequestMethod();
		String _uri = connection.getURL().getPath();
		String _ha1 = DigestUtils.md5Hex(username + ":" + _realm + ":" + password);
		String _ha2 = DigestUtils.md5Hex(_method + ":" + _uri);
		String _response;
		if (_qop != null) {
			_qop = _qop.split(",")[0].trim();
			_response = DigestUtils.md5Hex(_ha1 + ":" + _nonce + ":" + nc + ":" + cnonce + ":" + _qop + ":" + _ha2);
		} else {
			_response = DigestUtils.md5Hex(_ha1 + ":" + _nonce + ":" + _ha2);
		}
		String _auth = "Digest username=\"" + username + "\", realm=\"" + _realm + "\", nonce=\"" + _nonce
				+ "\", uri=\"" + _uri + "\", response=\"" + _response + "\"";
		if (_qop != null) {
			_auth += ", qop=" + _qop + ", nc=" + nc + ", cnonce=\"" + cnonce + "\"";
		}
		if (_opaque != null) {
			_auth += ", opaque=\"" + _opaque + "\"";
		}
		connection.disconnect();
		HttpURLConnection _next = (HttpURLConnection) connection.getURL().openConnection();
		_next.setRequestMethod(_method);
		_next.setRequestProperty("Authorization", _auth);
		return _next;
	}
}
