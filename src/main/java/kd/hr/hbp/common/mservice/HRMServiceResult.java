/*
 * The answer of an HR micro-service hook; a new object is the default answer of a hook that has
 * nothing to report.
 */
package kd.hr.hbp.common.mservice;

import java.io.Serializable;

public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 4127950318851934573L;
}
