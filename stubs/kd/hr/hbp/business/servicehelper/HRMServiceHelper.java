// Stand-in for the call into another application's service: that service is not rebuilt; each
// call (app, service, method, arguments) is recorded so that the runner can show it.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HRMServiceHelper {

    private static final List<Object[]> CALLS = new ArrayList<>();

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        CALLS.add(new Object[]{appId, serviceName, methodName, Arrays.asList(args)});
        // This always gives null, unlike the platform, which gives the invoked method's result.
        return null;
    }

    public static List<Object[]> getCalls() {
        return CALLS;
    }
}
