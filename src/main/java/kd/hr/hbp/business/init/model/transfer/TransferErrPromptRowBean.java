/*
 * One error prompt that a transfer hook produces for a row that failed validation.
 */
package kd.hr.hbp.business.init.model.transfer;

import java.io.Serializable;

public class TransferErrPromptRowBean implements Serializable {

    private static final long serialVersionUID = 2351660917409124187L;
}
