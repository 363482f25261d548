package com.lanteza.wms.timedtext.model;

public class SampleTimeBiMap<K, V>
{
}
