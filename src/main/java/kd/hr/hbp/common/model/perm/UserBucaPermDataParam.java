/*
 * The data-permission scope granted to a user for one business unit when a role is assigned; the
 * caller maps business-unit ids to it and the hrcs permission service reads it. It crosses the
 * remote-service boundary, so it is serializable; the project only passes it on.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class UserBucaPermDataParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
