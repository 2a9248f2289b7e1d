/*
 * Maps HTTP status codes and local zero or negative error codes to results with a success flag and
 * display text, looked up through a table built once when the enum is initialized.
 */
package com.elteria.nrcstatedelta.webviewhttp;

import java.util.HashMap;
import java.util.Map;

public enum HttpResultEnum {
	None(0, false, "ERR: init state"),
	BadHeader(-1, false, "ERR: bad header"),
	Timeout(-2, false, "ERR: timeout"),
	Closed(-3, false, "ERR: socket closed"),
	ContentLenBad(-4, false, "ERR: content length mismatch"),
	NoContentLen(-5, false, "ERR: no content length header"),
	UnknownHost(-6, false, "ERR: invalid host name"),
	NotAnNRC(-7, false, "ERR: not an NRC device"),
	CantConnect(-8, false, "ERR: unable to connect to device"),
	/**
	 * Only the local error values (id zero or below) have wasSuccessful false; every HTTP status,
	 * including 401 and 404, counts as true.
	 */
	Other(999, true, "???: other response"), 
	Continue(100, true, "100 Continue"),
	OK(200, true, "200 OK"),
	Accepted(202, true, "202 accepted"),
	NoContent(204, true, "204 no content"),
	Unauthorized(401, true, "401 unauthorized"),
	NotFound(404, true, "404 not found"),
	ResourceBusy(593, true, "593 resource busy");
	
	public final int id;
	public final boolean wasSuccessful;
	public final String text;
	private static Map<Integer,HttpResultEnum> httpResultByID = new HashMap<Integer,HttpResultEnum>();
	
	static {
		// Static initialization runs after all constants exist, so values() is complete here.
		for (HttpResultEnum result: HttpResultEnum.values())
			httpResultByID.put(new Integer(result.id), result);
    }
	
	HttpResultEnum(int id, boolean success, String text) {
		this.id = id;
		this.wasSuccessful = success;
		this.text = text;
	}	
	
	public static HttpResultEnum getEnumForIdx(int id) {
		HttpResultEnum e = httpResultByID.get(id);
		// Unlisted codes fall back to Other, e.g. 500 returns Other.
		return e == null ? HttpResultEnum.Other : e;
	}
}
