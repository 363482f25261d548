package com.lanteza.wms.authentication.file;

public class AuthenticationPasswordFiles
{
}
