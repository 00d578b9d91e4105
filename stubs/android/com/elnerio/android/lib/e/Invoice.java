// Stand-in for the payment SDK's invoice model.
package com.elnerio.android.lib.e;

import java.io.Serializable;
import java.util.List;

public class Invoice implements Serializable {
    private String additionalInfo;
    private String trxNum;
    private List<Object> items;

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setTrxNum(String trxNum) {
        this.trxNum = trxNum;
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }
}
