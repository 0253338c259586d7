// Stand-in for the host platform: the current user, org and language; the start and the tests set them.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long userId = 1L;
    private long orgId = 100L;
    private String userName = "admin";

    public static RequestContext get() {
        return current;
    }

    /** Logs the given user in for the given org. */
    public static void set(long userId, String userName, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        ctx.userName = userName;
        ctx.orgId = orgId;
        current = ctx;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }
}
