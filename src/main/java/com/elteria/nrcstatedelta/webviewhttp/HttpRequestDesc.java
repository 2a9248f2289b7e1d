package com.elteria.nrcstatedelta.webviewhttp;

public class HttpRequestDesc {

	// Basic sub-description of an HTTP request action event
		public final String putBody;
		public final String uri;
		public final long timestamp;
		public final HttpRequestEnum method;
		
		// Constructor for a request without body
		public HttpRequestDesc( HttpRequestEnum method, String uri ) {
			this.putBody = null;
			this.uri = uri.startsWith("/") ? uri : "/" + uri;
			this.timestamp = 0L;
			this.method = method;
		}
		
		// Constructor for a request with body and timestamp
		public HttpRequestDesc( HttpRequestEnum method,
							    String uri,
							    String putBody,
							    long timestamp ) {
			this.putBody = putBody;
			this.uri = uri.startsWith("/") ? uri : "/" + uri;
			this.timestamp = timestamp;
			this.method = method;
		}
		
	}
