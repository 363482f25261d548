package com.lanteza.wms.livestreamrecord.http;

public class HTTPRecorder
{
}
