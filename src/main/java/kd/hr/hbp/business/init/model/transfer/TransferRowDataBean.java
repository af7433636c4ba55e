/*
 * One row of configuration data being transferred, as handed to the transfer hooks of
 * ITransferConfPostMicroService.
 */
package kd.hr.hbp.business.init.model.transfer;

import java.io.Serializable;

public class TransferRowDataBean implements Serializable {

    private static final long serialVersionUID = -5902433262335853210L;
}
