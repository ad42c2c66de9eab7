/*
 * Holds two profile image links and a display name read from a user-info response.
 */
package com.belvenix.mobile.zsxnclient.model;

import java.io.Serializable;

public class SinaGetUserINFOResponse implements Serializable {
	
	public String profile_image_url; //sina头像
	public String avatar_large;  //sina 大头像
	public String screen_name;
}
