/*
 * Holds a shared string constant used as the index key.
 */
package com.belvenix.mobile.zsxnclient.model;

public	  class BaseContant {
	public static final String EXTRA_INDEX = "index";//索引

}
