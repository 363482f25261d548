package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static final String PRODUCT_NAME = "Lanteza Media Server";
	public static final String SERVER_VAL = PRODUCT_NAME;
	public static String productName = PRODUCT_NAME;
	public static String p = PRODUCT_NAME;

	// licence information: nothing fills it
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
