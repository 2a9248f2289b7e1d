package com.elteria.nrcstatedelta.webviewhttp;

import java.util.HashMap;
import java.util.Map;

public enum HttpRequestEnum {

	// Basic enumeration of HTTP Method types
		httpGET( "GET" ),
		httpPUT( "PUT" ),
		httpDELETE( "DELETE" ),
		httpWEBSOCK( "POST" ),
		httpHEAD( "HEAD" );
		private static Map<String,HttpRequestEnum> httpTypeByID =
				new HashMap<String,HttpRequestEnum>();
		static {for( HttpRequestEnum t : HttpRequestEnum.values() )
				httpTypeByID.put( t.text, t );};
		public final String text;
		
		// Constructor
		HttpRequestEnum( String s ) {
			this.text = s;
		}
		
		// Method to determine an enumeration from string
		public static HttpRequestEnum getEnumForIdx( String s )
			{ return httpTypeByID.get( s ); }
		
	}
