/*
 * Bundles an HTTP response, the name of the request that produced it and an error text, so callers
 * can ask for one message whether the call failed to run or returned a non-200 status.
 */
package com.ellefen.ddcloud.opconfig;

import org.apache.http.HttpResponse;

public class HttpResponseInfo {

    private HttpResponse response;
    private String requestName;
    private String errorMessage;

    public HttpResponseInfo()
    {

    }

    public HttpResponseInfo(HttpResponse response, String requestName)
    {
        this.response = response;
        this.requestName = requestName;

        // Any status other than 200 counts as an error, so a 204 or 302 also stores its reason
        // phrase here.
        if((null != response) && (response.getStatusLine().getStatusCode() != 200))
        {
            errorMessage = response.getStatusLine().getReasonPhrase();
        }
    }

    public HttpResponseInfo(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }


    public HttpResponse getResponse() {
        return response;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;

        // This only sets the message and never clears it, so a message from an earlier failed
        // response stays after a 200 one is set.
        if((null != response) && (response.getStatusLine().getStatusCode() != 200))
        {
            errorMessage = response.getStatusLine().getReasonPhrase();
        }
    }

    public String getRequestName() {
        return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    /**
     * An explicit non-empty message wins; otherwise a non-200 response yields a built text, e.g.
     * "HTTP error reponse HTTP/1.1 404 ..." when the reason phrase was empty; else null.
     */
    public String getErrorMessage() {

        if((null != errorMessage) && !errorMessage.isEmpty())
        {
            return errorMessage;
        }

        if((null != response) && (response.getStatusLine().getStatusCode() != 200))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP error reponse ");
            sb.append(response.getStatusLine().toString());
            sb.append(" was returned by the HDP server.\r\n");
            sb.append("Please check your settings.\r\n");
            return sb.toString();
        }

        return null;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
