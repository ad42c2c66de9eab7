/*
 * A serializable programme entry holding one long and one String field.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

public class PlayBillProgrammesInfo implements Serializable {
	public long s; //开始时间
	public String t; //节目时间

}
