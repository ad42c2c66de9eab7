/*
 * Holds a numeric user id read from a user-id lookup response.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

public class SinaGetUIDResponse implements Serializable {
	public long uid; //uid
}
