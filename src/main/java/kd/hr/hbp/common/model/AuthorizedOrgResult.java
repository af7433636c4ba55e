/*
 * The administrative organisations a user may see for an entity's permission item, as the hrcs permission service answers it.
 * It crosses the remote-service boundary, so it is serializable; the project only passes it on.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;

public class AuthorizedOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
