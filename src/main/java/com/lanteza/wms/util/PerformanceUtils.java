package com.lanteza.wms.util;

public class PerformanceUtils
{
}
