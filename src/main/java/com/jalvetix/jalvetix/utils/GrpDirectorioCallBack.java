/*
 * Callback for a directory request: success delivers the category list, and failure delivers the
 * exception.
 */
package com.jalvetix.jalvetix.utils;

import com.jalvetix.jalvetix.util.model.Category;

import java.util.List;

public interface GrpDirectorioCallBack {

    public void onSucces(List<Category> categories);
    public void onError(Exception error);
}
