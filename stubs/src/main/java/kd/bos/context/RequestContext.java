// Stand-in for the platform's class RequestContext: who is calling, in which tenant, language and trace.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * Each thread gets a fixed user, tenant and path here; the platform takes them from the
     * session.
     */
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = 1L;

    private String userName = "administrator";

    private String tenantId = "tenant";

    private String traceId = UUID.randomUUID().toString().replace("-", "");

    private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
