package com.lanteza.util;

public class RolloverLong
{
}
