/*
 * Callback for refreshing the row held by a ViewHolder2 at a list position.
 */
package com.cyvonor.supplier.activity.base;

public interface MyCallBack {

    public void refresh(ViewHolder2 holder, int position);
}
