/*
 * Base of the requests sent to the search server: the endpoint, the HTTP method, the content type,
 * the query parameters and the body that a subclass fills in its constructor.
 */
package kd.hr.hbp.business.service.query.es.request;

import java.util.Map;

public abstract class ESRequest {

    public enum RequestType {
        POST
    }

    public enum ContentType {
        JSON
    }

    protected String endpoint;

    protected String data;

    protected RequestType requestType;

    protected ContentType contentType;

    protected Map<String, String> params;

    public String getEndpoint() {
        return endpoint;
    }

    public String getData() {
        return data;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
