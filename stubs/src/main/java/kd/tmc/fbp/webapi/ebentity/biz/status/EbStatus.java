// Replacement for the treasury base library: the status of a bill's exchange with the bank; its name is what is stored.
package kd.tmc.fbp.webapi.ebentity.biz.status;

public enum EbStatus {
    BANK_SUCCESS,
    BANK_FAIL,
    ;

    public String getName() {
        return name();
    }
}
