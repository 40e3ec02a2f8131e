/*
 * Callback that receives a push URL together with its category name.
 */
package com.jalvetix.jalvetix.utils;

public interface GrpCategoryPushCallback {

    public void onPushCategory(String urlPush, String category);
}
