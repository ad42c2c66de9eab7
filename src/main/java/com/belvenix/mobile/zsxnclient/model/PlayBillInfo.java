/*
 * Holds a serializable schedule id together with its per-day programme lists.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

public class PlayBillInfo implements Serializable {
	public String id; //id
	public PlayBillListInfo[] list;
}
