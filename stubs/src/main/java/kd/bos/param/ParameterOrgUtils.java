// Stand-in for the platform's class ParameterOrgUtils: the organisation whose parameters apply to the whole tenant.
package kd.bos.param;

public class ParameterOrgUtils {

    /** The id of the root of the organisation tree, under which tenant-wide parameters are kept. */
    private static final Long ROOT_ORG_ID = 100000L;

    private ParameterOrgUtils() {
    }

    public static Long getParamRootOrgId() {
        return ROOT_ORG_ID;
    }
}
