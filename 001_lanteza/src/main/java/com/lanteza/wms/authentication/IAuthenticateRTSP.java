package com.lanteza.wms.authentication;

public interface IAuthenticateRTSP
{
}
