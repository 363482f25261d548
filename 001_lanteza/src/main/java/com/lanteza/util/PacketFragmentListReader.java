package com.lanteza.util;

public class PacketFragmentListReader
{
}
