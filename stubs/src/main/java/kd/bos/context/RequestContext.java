/*
 * Stand-in for the host platform: the current request's account, tenant and user, set by the host
 * and seen by the threads started from it.
 */
package kd.bos.context;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private final String accountId;
    private final String tenantId;
    private final long userId;

    public RequestContext(String accountId, String tenantId, long userId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.userId = userId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }
}
