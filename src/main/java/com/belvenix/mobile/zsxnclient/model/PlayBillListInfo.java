/*
 * One schedule day: a long day value and that day's programme entries.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

public class PlayBillListInfo implements Serializable {
	public long daytime; //播出时间
	public PlayBillProgrammesInfo[] programme;

}
