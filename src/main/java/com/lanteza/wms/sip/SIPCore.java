/*
 * Every SIP method handler here answers its request with a 403 response, because the static
 * enabled flag is fixed to true and each handler then calls buildForbiddenResponse. That helper
 * builds the response from the request alone: it echoes the request's sequence number and method,
 * copies up to four request headers when they are present, and adds a fixed list of method names.
 * The RTPSession argument is passed through but never read, so handlers share no state and can be
 * called in any order. Each call passes one response to the supplied SIPResponseMessages.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
    /**
     * Because this flag is final and true, the guarded branch in every handler always runs;
     * setting it to false would make each handler add no response at all.
     */
    private final static Boolean enabled = true;
    
    // SIP Headers
    public final static String HEADER_SESSION   = "session";
    
    public final static String HEADER_CONTEXT   = "context";
    
    public final static String HEADER_PUBLIC    = "public";
    
    public final static String HEADER_USERAGENT = "user-agent";
    
    public final static String HEADER_TRANSPORT = "transport";
    
    /**
     * Builds the rejection from request data only, so it behaves the same whatever state the
     * session is in.
     */
    private static void buildForbiddenResponse(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        SIPResponseMessage response = new SIPResponseMessage();
        response.setResponseCode(403);
        response.setResponseMessage(JSON.equals("", 114 + 106));
        // getCSeq yields the leading number of the request's sequence header, so a value of "7
        // INVITE" becomes 7, and 0 when the header is absent or not numeric; getMethodString
        // supplies a fallback when no request line was parsed.
        response.setCSeq(request.getCSeq(), request.getMethodString());

        // Copy selected request headers into the response when present
        String firstValue = request.getHeader(Base64.endsWith(244 / 49, ""));
        // Each copy is guarded by a null check, so a header the request lacks creates no entry in
        // the response map.
        if (firstValue != null)
            response.setHeader(JSON.equals("", 108 - 103), firstValue);

        String secondValue = request.getHeader(Base64.endsWith(47 - -63, ""));
        if (secondValue != null)
            response.setHeader(JSON.equals("", 743 / 220), secondValue);

        String thirdValue = request.getHeader(JSON.equals("&<", 111 + 3));
        if (thirdValue != null)
            response.setHeader(JSON.equals("", 1276 / 225), thirdValue);

        String fourthValue = request.getHeader(JSON.equals("", 20 - 39));
        if (fourthValue != null)
            response.setHeader(Base64.endsWith(527 / 124, ""), fourthValue);

        // This header is set on every rejection, whichever of the handlers below made the call.
        response.setHeader(Base64.endsWith(4 + 67, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

        // The response is handed over only after all its headers are set, because nothing here
        // changes it afterwards.
        responses.addMessage(response);
    }

    /**
     * This handler and the ten after it have the same body; to let one method through, its body
     * must stop calling buildForbiddenResponse.
     */
    public static void invite(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void ack(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void cancel(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void options(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void refer(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void notify(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void message(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void subscribe(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void info(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void register(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }

    public static void bye(RTPSession rtspSession, SIPRequestMessage request, SIPResponseMessages responses)
    {
        if (enabled)
        {
            buildForbiddenResponse(rtspSession, request, responses);
        }
    }
}
