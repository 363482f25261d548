package com.lanteza.wms.amf;

public class AMFDataContextSerialize
{
}
