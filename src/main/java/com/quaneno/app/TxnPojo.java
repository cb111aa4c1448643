/*
 * String holder for one transaction row. Amount, date, remark and type are stored as received, so
 * the amount is never parsed here and type is whatever value the caller set.
 */
package com.quaneno.app;

public class TxnPojo {

    String txnAmount, txnDate, txnRemark, txnType;

    public String getTxnAmount() {
        return txnAmount;
    }

    public void setTxnAmount(String txnAmount) {
        this.txnAmount = txnAmount;
    }

    public String getTxnDate() {
        return txnDate;
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public String getTxnRemark() {
        return txnRemark;
    }

    public void setTxnRemark(String txnRemark) {
        this.txnRemark = txnRemark;
    }

    public String getTxnType() {
        return txnType;
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }
}
