/*
 * Sends HTTP requests over a raw socket to a server that must identify itself with a "Server:
 * NRC/" header, and answers a Digest challenge by sending the request a second time on the same
 * connection. runHttp either calls performHttpCall directly or, when a callback is set, runs it on
 * a shared thread pool, issuing whatever request the callback returns next. performHttpCall opens
 * or reuses the socket and adds the PUT and If-Modified-Since headers. It then uses processHeaders
 * to send, authenticate and parse headers, and finally reads a GET body or sends a PUT body.
 * Results stay in the code, header and body fields for the getters and the callback, and the
 * socket stays open only while both sides agree on keep-alive.
 */
package com.elteria.nrcstatedelta.webviewhttp;

import com.elteria.utils.NamedThreadFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestObject {
	private static Logger logger = LoggerFactory.getLogger(HttpRequestObject.class);
	/**
	 * Shared by every instance and built lazily by getAsyncThreadPool under the class lock; once
	 * built it is never replaced, even after shutdown.
	 */
	private static ThreadPoolExecutor httpRequestObjectThreadPool = null;
	
	public HttpResultEnum getHttpReturnCode() { return fLastRespCode; }
	public String getHeaders() { return fRespHeaders; }
	public String getHostAddress() { return fHostAddress; }
	public String getResponse() { return fResponseBody.toString(); }
	public Socket getSocket() { return socket; }
	public BufferedInputStream getReader() { return reader; }
	public BufferedOutputStream getWriter() { return writer; }
	public HttpRequestDesc  getDesc() { return desc; }
	public void setDesc(HttpRequestDesc desc) { this.desc = desc; }
	
	public int getConnectTimeout() { return connectTimeout; }
	public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
	public int getReadTimout() { return readTimout; }
	public void setReadTimout(int readTimout) { this.readTimout = readTimout; }
	

	/**
	 * Each row is a prefix/suffix pair used both to parse the server's WWW-Authenticate fields and
	 * to build the Authorization header, so a row's index is also its slot in hdrVals. Row 4
	 * (opaque) has no named index and only gets a value from the server.
	 */
	private static final String[][] kTagKeys = {
		{ "realm=\"", "\"" },
		{ "nonce=\"", "\"" },
		{ "cnonce=\"", "\"" },
		{ "nc=", "" },
		{ "opaque=\"", "\"" },
		{ "response=\"", "\"" },
		{ "uri=\"", "\"" },
		{ "qop=\"", "\"" },
		{ "algorithm=", "" },
		{ "username=\"", "\"" }
	};
	private static final int kRealmKey = 0;
	private static final int kNonceKey = 1;
	private static final int kCNonceKey = 2;
	private static final int kNCKey = 3;
	private static final int kResponseKey = 5;
	private static final int kURIKey = 6;
	private static final int kQOPKey = 7;
	private static final int kAlgoKey = 8;
	private static final int kUserName = 9;
	
	/**
	 * Both tags include the trailing space, so substring(tag.length()) yields just the value.
	 */
	private static final String kDigestAuthTag = "WWW-Authenticate: Digest ";		
	private static final String kContentLenTag = "Content-Length: ";
	
	public static final String kNrcCharacterEncoding = "ISO8859_1";
	/**
	 * Seeded from the clock and used only for the client nonce, written as hex of a random long.
	 */
	private static final Random generator = new Random(System.currentTimeMillis());
	
	// common headers
	private String fReqHeaders;
	/**
	 * Raw response headers up to and including the blank line, as read by processHeaders; every
	 * NRC getter below searches this string.
	 */
	private String fRespHeaders;
	private HttpResultEnum fLastRespCode = HttpResultEnum.None;
	/**
	 * Replaced with a new buffer on each call, so getResponse returns only the last request's
	 * body.
	 */
	private StringBuffer fResponseBody = new StringBuffer();
	
	// connection
	private Socket socket;
	/**
	 * The streams are created together with the socket and reused with it when the connection is
	 * kept alive.
	 */
	private BufferedOutputStream writer;
	private BufferedInputStream reader;
	
	// identification
	private final String userId;
	private final String password;
	private final String fHostAddress;
	
	// flags
	private boolean keepalive;
	/**
	 * When true, the socket is closed after every call even if keep-alive was negotiated.
	 */
	private boolean closeAfter;
	
	// request parameters
	private HttpRequestDesc  desc;
	
	// callback
	private HttpCallBack callback;

	// abort flag and timeouts
	private boolean abort = false;
	/**
	 * Passed to Socket.connect; readTimout becomes SO_TIMEOUT, where 0 would mean block forever.
	 */
	private int connectTimeout = 10 * 1000;			// 10 sec.
	private int readTimout= 10 * 1000;  			// 10 sec.
	 
	/**
	 * Extra request headers are collected here, reset at the start of each performHttpCall and
	 * appended by processHeaders after the fixed ones.
	 */
	private void addHeaders(String hdr) {
		fReqHeaders += hdr + "\r\n";
	}
	
	/**
	 * Case-sensitive and tied to the \r, so only that exact spelling counts as server keep-alive.
	 */
	private static final Pattern fKeepalivePat = Pattern.compile("Connection: Keep-Alive\r");
	private static final Pattern NRCVersionPat = Pattern.compile("\nServer: NRC/[0-9.]*\r");
	private static final Pattern serialNumPat = Pattern.compile("\nSet-Cookie: NRCREALM=[0-9A-Z]*\r");
	private static final Pattern roomNamePat = Pattern.compile("\nSet-Cookie: ROOMNAME=.*\r");
	/**
	 * The patterns start with \n so they cannot match the status line, and they end with \r so
	 * getters drop it with end() - 1.
	 */
	private static final Pattern fContentLenPat = Pattern.compile("\nContent-Length: [0-9]*\r");
	
	public void setHttpCallBack(HttpCallBack callback) { this.callback = callback; }

	/**
	 * With a bounded queue of 500, threads beyond the 5 core ones start only when the queue is
	 * full. Once 10 threads are busy and the queue is full, the handler drops the oldest queued
	 * task to admit the new one and logs an error.
	 */
	private static synchronized ThreadPoolExecutor getAsyncThreadPool() {
		if (httpRequestObjectThreadPool == null) {
			httpRequestObjectThreadPool = new ThreadPoolExecutor(
					5, 10, // have one or more hot threads and expand
					500, TimeUnit.MILLISECONDS, // soak free threads for 500 millis
					new LinkedBlockingQueue<Runnable>(500), 
					NamedThreadFactory.make("HttpAsyncExecutor"));
		}
		
		httpRequestObjectThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
				super.rejectedExecution(r, e);
				logger.error("rejectedExecution - command discarded");
			}
		});	
		
		return httpRequestObjectThreadPool;		
	}
	/**
	 * Stops new work only after the pool has been created; tasks already queued still run.
	 */
	public static void shutdown() { if (httpRequestObjectThreadPool != null) httpRequestObjectThreadPool.shutdown(); }
	
	public HttpRequestObject(HttpRequestDesc  desc, String user, String pass, String hostAddress, boolean keepalive, boolean close) {
		this.desc = desc;
		this.userId = user;
		this.password = pass;
		this.fHostAddress = hostAddress;
		this.keepalive = keepalive;
		this.closeAfter = close;
	}
	
	/**
	 * Closing the socket makes a read or write in progress on another thread fail, and the flag
	 * makes every later performHttpCall return at once.
	 */
	public void abort() {
		abort = true;
		closeSocket();
	}
	
	public String getNRCServerVersion() {
		Matcher match = NRCVersionPat.matcher(fRespHeaders);
		if (match.find()) {
			// Skips the 13 characters of "\nServer: NRC/", so "\nServer: NRC/2.1\r" gives "2.1".
			return fRespHeaders.substring(match.start() + 13, match.end() -1);
		}
		return null;
	}
	
	/**
	 * Skips the 22 characters of "\nSet-Cookie: NRCREALM=" and the trailing \r.
	 */
	public String getNRCSerialNum() {
		Matcher match = serialNumPat.matcher(fRespHeaders);
		if (match.find()) {
			return fRespHeaders.substring(match.start() + 22, match.end() - 1);
		}
		return null;
	}
	
	public String getNRCRoomName() {
		Matcher match = roomNamePat.matcher(fRespHeaders);
		if (match.find()) {
			// Same 22-character offset as the serial number, since "ROOMNAME=" and "NRCREALM="
			// have equal length; the value is URL-decoded as UTF-8.
			String roomname = fRespHeaders.substring(match.start() + 22, match.end() - 1);
			try {
				return URLDecoder.decode(roomname, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("UnsupportedEncodingException", e);
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 when the header is absent; a match with no digits makes parseInt throw.
	 */
	public int  hdrContentLen() {
		Matcher match = fContentLenPat.matcher(fRespHeaders);
		if (match.find()) {
			return Integer.parseInt(fRespHeaders.substring(match.start() + 17, match.end() -1));
		}
		return -1;
	}
	
	public boolean serverSaysKeepAlive() {
		Matcher match = fKeepalivePat.matcher(fRespHeaders);
		return match.find();
	}
	
	/**
	 * Pass 0 sends the request and reads the response headers. Only a 401 from an NRC server on
	 * pass 0 leads to pass 1, which drains the 401 body and resends with a Digest Authorization
	 * header. With skipPreamble set nothing is sent, so the pass only reads the next header block,
	 * as after a PUT body.
	 */
	private void processHeaders(boolean skipPreamble) throws Exception {
		int ch = 0;				// character read from socket
		int contentLen = 0;		// Content-Length header
		// Defaults the server does not supply: uri, nc "00000001", qop "auth", algorithm MD5 and
		// the user name.
		String[] hdrVals = new String[kTagKeys.length];
		hdrVals[kURIKey] = this.desc.uri;
		hdrVals[kNCKey] = "00000001";	
		hdrVals[kQOPKey] = "auth";
		hdrVals[kAlgoKey] = "MD5";
		hdrVals[kUserName] = this.userId;
		
		for (int pass = 0; pass < 2; pass++) {
			// send headers
			StringBuffer outhdr = new StringBuffer();
			if (!skipPreamble) {
				outhdr.append(this.desc.method.text + " " + this.desc.uri + " HTTP/1.1\r\n");
				outhdr.append("Host: " + this.fHostAddress + "\r\n");
				outhdr.append("Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n");
				if (this.keepalive)
					outhdr.append("Connection: keep-alive\r\n");
				outhdr.append("Content-type: application/x-www-form-urlencoded\r\n");
				outhdr.append(this.fReqHeaders);
				
				if (pass == 1) {
					// drain the body of the unauthorized response
					StringBuffer unauthPayload = new StringBuffer();
					// Reads exactly the Content-Length of the 401 reply so the next response
					// starts cleanly on the same stream; it stops early if the stream ends.
					for (int i = 0; i < contentLen && ch != -1; ) {
						if ((ch = this.reader.read()) != -1) {
							unauthPayload.append((char)ch); 
							i++;
						}
					}
					
					logger.info("<----- HTTP UNAUTH BODY ");
					
					// Writes every table row in order, joined by ", ", using the values gathered
					// on pass 0.
					outhdr.append("Authorization: Digest ");
					for (int i = 0; i < kTagKeys.length; i++)
						outhdr.append(kTagKeys[i][0] + hdrVals[i] + kTagKeys[i][1] 
								+ (i < kTagKeys.length - 1 ? ", " : ""));
					outhdr.append("\r\n");
				}
				
				outhdr.append("\r\n");
				// For a websocket request, putBody is sent right after the blank line in the same
				// write.
				if ( this.desc.method == HttpRequestEnum.httpWEBSOCK && this.desc.putBody != null)
					outhdr.append(this.desc.putBody);
				
				// send headers + command
				for (int i = 0; i < outhdr.length(); i++)
					this.writer.write(outhdr.charAt(i));
				this.writer.flush();
				
				logger.info("HTTP REQUEST -----> ");
				logger.info(outhdr.toString());
			}
			
			// read headers
			StringBuffer inhdr = new StringBuffer();
			// Reads byte by byte until the first blank line so that no body bytes are consumed
			// here; if the stream ends first, the partial text is kept.
			while ((ch = this.reader.read()) != -1) {
				inhdr.append((char)ch);
				if (inhdr.toString().endsWith("\r\n\r\n")) 
					break;
			}
			this.fRespHeaders = inhdr.toString();
			
			logger.info("<----- HTTP RESPONSE ");
			logger.info(this.fRespHeaders);
			
			// parse reponse line and hdrs
			this.fLastRespCode = HttpResultEnum.BadHeader;
			// BadHeader is the result for each early return below. "HTTP/1.1 401 Unauthorized"
			// splits into three parts, and 401 is passed to getEnumForIdx; a non-numeric code
			// throws to the caller.
			String[] respHdrs = this.fRespHeaders.split("\r\n");
			if (respHdrs.length < 1) return;
			String[] respline = respHdrs[0].split(" ");
			if (respline.length < 3) return;
			this.fLastRespCode = HttpResultEnum.getEnumForIdx(Integer.parseInt(respline[1]));
			// Even a successful response is replaced by NotAnNRC when the server header is
			// missing.
			if (this.getNRCServerVersion() == null) {
				this.fLastRespCode = HttpResultEnum.NotAnNRC;
				return;
			}
			// On pass 0 the auth fields are computed only for a 401, which then falls through to
			// pass 1.
			if (pass > 0 || this.fLastRespCode != HttpResultEnum.Unauthorized) return;
			
			// figure out auth response
			for (int i = 1; i < respHdrs.length; i++) {
				if (respHdrs[i].startsWith(kContentLenTag))
					contentLen = Integer.parseInt(respHdrs[i].substring(kContentLenTag.length()));
				else if (respHdrs[i].startsWith(kDigestAuthTag)) {
					// A fresh client nonce is made for each challenge.
					hdrVals[kCNonceKey] = Long.toHexString(generator.nextLong());
					String[] authTagParts = respHdrs[i].substring(kDigestAuthTag.length()).split(", "); 
					// Part j is stored only if it starts with row j's prefix, so server fields are
					// recognised only in the table's order; the suffix length is cut off the end,
					// removing the closing quote.
					for (int j = 0; j < authTagParts.length && j < kTagKeys.length; j++) 
						if (authTagParts[j].startsWith(kTagKeys[j][0]))
							hdrVals[j] = authTagParts[j].substring(kTagKeys[j][0].length(), 
								     authTagParts[j].length()-kTagKeys[j][1].length());
					// HA1 = md5(user:realm:password), HA2 = md5(method:uri), and response =
					// md5(HA1:nonce:nc:cnonce:qop:HA2).
					String HA1 = CryptUtils.md5Hex(this.userId + ":" + hdrVals[kRealmKey] + ":" + this.password);	
					String HA2 = CryptUtils.md5Hex(this.desc.method.text + ":" + hdrVals[kURIKey]);
					String resp = CryptUtils.md5Hex(HA1 + ":" + hdrVals[kNonceKey] + ":" + hdrVals[kNCKey] 
					      + ":" + hdrVals[kCNonceKey] + ":" + hdrVals[kQOPKey] + ":" + HA2);				
					hdrVals[kResponseKey] = resp;
				}
			}
		}
	}
	
	
	/**
	 * With a callback the call returns at once, before any result fields are filled; otherwise
	 * they are ready on return.
	 */
	public HttpRequestObject runHttp() {
		if (this.callback != null)
			runAsnyc();
		else 
			performHttpCall();
		
		return this;
	}
	
	private void runAsnyc() {
		final HttpRequestObject obj = this;
		Runnable asyncHttp = new Runnable() {

			@Override
			public void run() {
				for (;;) {
					performHttpCall();	
					
					// The callback sees the finished result and returns the next request to run on
					// the same object and socket, or null to stop.
					HttpRequestDesc next = callback.doResponseAction(obj);
					
					if (next == null) break;
					
					obj.setDesc(next);
				}
			}
		};

		getAsyncThreadPool().submit(asyncHttp);
	}
	
	private void performHttpCall() {
		if (this.abort) return;
		
		int ch = 0;				// character read from socket
		// Clears the previous call's results so getters never mix two responses.
		this.fRespHeaders = "";
		this.fReqHeaders = "";
		this.fLastRespCode = HttpResultEnum.None;
		this.fResponseBody = new StringBuffer();
		try {
			// create connection
			if (this.socket == null || !this.socket.isConnected() 
					|| this.socket.isClosed() || this.socket.isInputShutdown()) {
				logger.info("httpRequest SOCKET CREATE");
				
				this.socket = new Socket();
				
				// parse host/port
				int port = 80;
				// "myhost:8080" connects to port 8080; "myhost" or a non-numeric port such as
				// "myhost:x" falls back to 80.
				String[] addrParts = this.fHostAddress.split(":");
				if (addrParts.length > 1)
					try { port = Integer.parseInt(addrParts[1]);} catch (NumberFormatException e) {}
					
				InetSocketAddress endpoint = new InetSocketAddress(addrParts[0], port);
	
				this.socket.setTcpNoDelay(true);
				this.socket.setSoTimeout(this.readTimout);
				logger.info("httpRequest SOCKET CONNECTING....");
				this.socket.connect(endpoint, this.connectTimeout);
				logger.info("httpRequest SOCKET CONNECTED");
				
				this.reader = new BufferedInputStream(socket.getInputStream());
				this.writer = new BufferedOutputStream(socket.getOutputStream());
			}
			
			// Content-Length counts characters of putBody. The 100-Continue expectation lets the
			// server answer before the body is sent.
			if (this.desc.method == HttpRequestEnum.httpPUT) {
				addHeaders(kContentLenTag + this.desc.putBody.length());
				addHeaders("Expect: 100-Continue");
			}
			
			// A timestamp of 86400000 ms produces "If-Modified-Since: Fri, 02 Jan 1970 00:00:00
			// GMT".
			if (desc.timestamp > 0)
			{
				Date dt = new Date(desc.timestamp);
				DateFormat df = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				
				addHeaders("If-Modified-Since: " + df.format(dt) + " GMT");
			}
			
			// send auth hdr, process response
			processHeaders(false);
			
			// A websocket request leaves keep-alive unchanged, so the finally block keeps the
			// socket open for getSocket/getReader unless closeAfter is set.
			if (this.desc.method == HttpRequestEnum.httpWEBSOCK) {
				return;
			}
			
			// Clearing keepalive here makes the finally block close the socket.
			if (!this.getHttpReturnCode().wasSuccessful) {
				this.keepalive = false;
				logger.error("HttpClientThread.httpRequest(): bad response. code=" + this.getHttpReturnCode());
				return;
			}
					
			switch (this.desc.method) { // special processing after auth headers
			case httpHEAD:
			case httpGET:
				// read body
				if (this.desc.method == HttpRequestEnum.httpGET) {
					int bodyLen = 0;		// actual bytes read
					int contentLen = this.hdrContentLen();
					if (contentLen >= 0) {
						// Reads exactly Content-Length bytes so a kept-alive stream is positioned
						// at the next response. A shorter body ends as ContentLenBad, and a
						// missing header ends as NoContentLen.
						while (bodyLen < contentLen && (ch = this.reader.read()) != -1) {
							this.fResponseBody.append((char)ch);
							bodyLen++;
						}
						if (bodyLen != contentLen) {
							logger.error("HTTPCLientThread.httpRequest(): Content length mismatch.  Body length = " 
									+ bodyLen + ", content length = " + contentLen);
							this.fLastRespCode = HttpResultEnum.ContentLenBad;
						}
						logger.info("<------ HTTP BODY");
					} else {
						logger.error("HTTPCLientThread.httpRequest(): Content-Length header not specified.");
						this.fLastRespCode = HttpResultEnum.NoContentLen;
					}
				}
				// Only logged; 2xx codes other than OK keep their result.
				if (this.getHttpReturnCode().wasSuccessful && this.getHttpReturnCode() != HttpResultEnum.OK) {
					logger.error("HTTPCLientThread.httpRequest(): Received HTTP reply code = " + this.getHttpReturnCode());
				}
			break;
			
			case httpPUT:
				// The body is sent only after an interim 100 reply.
				if (this.getHttpReturnCode() == HttpResultEnum.Continue) {
					// send body
					this.socket.setSoTimeout(0);
					for (int i = 0; i < this.desc.putBody.length(); i++) {
						this.writer.write(this.desc.putBody.charAt(i));
						// Writes each char's low byte, flushing every 512 characters to send the
						// body in chunks.
						if ((i + 1) % 512 == 0) this.writer.flush();
					}
					this.writer.flush();
					
					//read reply
					this.socket.setSoTimeout(this.readTimout);
					// Reads the final reply without resending the request; NoContent is the only
					// result not logged as an error.
					processHeaders(true);
					if (this.getHttpReturnCode() != HttpResultEnum.NoContent)
						logger.error("HTTPCLientThread.httpRequest(): put reply error = " + this.getHttpReturnCode());
				}
				break;
		
			default: break;
			}
			
			// for persistent connections look for server keepalive
			this.keepalive = this.keepalive && this.serverSaysKeepAlive();
			
		} catch (UnknownHostException e) {
			// After a success, keep-alive stays on only if it was requested and the server's
			// headers say Keep-Alive.
			logger.error("HttpClientThread.httpRequest(): UnknownHostException. " + e.toString());
			this.fLastRespCode = HttpResultEnum.UnknownHost;
			this.keepalive = false;
		} catch (ConnectException e) {
			logger.error("HttpClientThread.httpRequest(): ConnectException. " + e.toString());
			this.fLastRespCode = HttpResultEnum.CantConnect;
			this.keepalive = false;
		} catch (SocketException e) {
			// A closed socket from abort() ends here and is reported as Timeout, like any other
			// unexpected exception below.
			logger.error("HttpClientThread.httpRequest(): SocketException failed. " + e.toString());
			this.fLastRespCode = HttpResultEnum.Timeout;
			this.keepalive = false;
		} catch (SocketTimeoutException e) {
			logger.error("HttpClientThread.httpRequest(): SocketTimeoutException. " + e.toString());
			this.fLastRespCode = HttpResultEnum.Timeout;
			this.keepalive = false;
		}  catch (Exception e) {
			logger.error("HttpClientThread.httpRequest(): Exception caught: ", e);
			this.fLastRespCode = HttpResultEnum.Timeout;
			this.keepalive = false;
		} finally {
			// Runs after early returns as well, so an unsuccessful response or any failure always
			// closes the socket.
			if (!this.keepalive || this.closeAfter) {
				closeSocket();
			}		
		}		
	}
	
	/**
	 * A close failure is only logged, so abort and the finally block never throw.
	 */
	private void closeSocket() {
		try {
			if (this.socket != null && !this.socket.isClosed()) {
				logger.info("httpRequest SOCKET CLOSE");
				this.socket.close();
			}
		} catch (IOException ie) {
			logger.warn("IOException caught closing socket: " + ie.toString());
		}
	}
	
	/**
	 * Takes effect on the next performHttpCall, which decides whether the socket is kept
	 * afterwards.
	 */
	public void setKeepAlive(boolean b) { this.keepalive = b; }
	public void setCloseAfter(boolean b) { this.closeAfter = b; }
}
