/*
 * Callback contract: implementers receive one status string through onCall.
 */
package com.cyvonor.supplier.listener;

public interface CameraListener {
    public void onCall(String status);
}
