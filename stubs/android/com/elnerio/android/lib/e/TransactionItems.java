// Stand-in for the payment SDK's transaction items model.
package com.elnerio.android.lib.e;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionItems implements Serializable {
    private String trxNum;
    private String additionalInfo;
    private final List<Object> items = new ArrayList<>();

    public String getTrxNum() {
        return trxNum;
    }

    public void setTrxNum(String trxNum) {
        this.trxNum = trxNum;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public List<Object> getItems() {
        return items;
    }
}
