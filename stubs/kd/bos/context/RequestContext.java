// Stand-in for the platform's request context: the current user and account.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();
    private String userId = "1";
    private String accountId = "1";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }
}
