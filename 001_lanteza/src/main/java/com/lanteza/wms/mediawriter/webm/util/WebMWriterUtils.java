package com.lanteza.wms.mediawriter.webm.util;

public class WebMWriterUtils
{
}
