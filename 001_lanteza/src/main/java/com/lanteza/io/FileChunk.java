package com.lanteza.io;

public class FileChunk
{
}
