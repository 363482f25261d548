package com.lanteza.util;

public class NetworkUtils
{
}
