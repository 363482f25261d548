package com.lanteza.wms.http;

public class HTTPResponse implements IHTTPResponse
{
}
