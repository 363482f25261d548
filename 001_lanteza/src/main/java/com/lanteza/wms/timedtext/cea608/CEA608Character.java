package com.lanteza.wms.timedtext.cea608;

public class CEA608Character
{
}
