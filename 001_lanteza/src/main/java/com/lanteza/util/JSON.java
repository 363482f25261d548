package com.lanteza.util;

public class JSON
{
}
