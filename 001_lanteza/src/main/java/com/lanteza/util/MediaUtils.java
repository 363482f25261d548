package com.lanteza.util;

public class MediaUtils
{
}
