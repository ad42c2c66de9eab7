package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

/**
 * 订阅栏目，subscribe 为 yes 或 no
 */
public class SubscribeInfo implements Serializable {
	private static final long serialVersionUID = 8861047325510743196L;
		public String id; //栏目id
		public String title; //栏目名称
		/**
		 * Compared with "yes" exactly on commit; any other value counts as not subscribed.
		 */
		public String subscribe; //是否订阅
}
