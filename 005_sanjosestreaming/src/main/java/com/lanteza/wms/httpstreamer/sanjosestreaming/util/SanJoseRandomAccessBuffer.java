package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

public class SanJoseRandomAccessBuffer
{
}
