package com.lanteza.wms.amf;

public abstract class AMFData
{
}
