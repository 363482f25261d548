package com.lanteza.util;

public class TreeMapUtils
{
}
