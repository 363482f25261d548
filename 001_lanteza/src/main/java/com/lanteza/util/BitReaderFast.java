package com.lanteza.util;

public class BitReaderFast implements IBitReader
{
}
