/*
 * Callback for a deals request: success delivers the deal list, and failure delivers the
 * exception.
 */
package com.jalvetix.jalvetix.utils;

import com.jalvetix.jalvetix.util.model.Deal;

import java.util.List;

public interface GrpDealsCallBack {

    public void onSucces(List<Deal> offers);
    public void onError(Exception error);
}
