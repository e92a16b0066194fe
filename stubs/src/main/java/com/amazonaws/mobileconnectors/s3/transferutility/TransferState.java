// Stand-in for the AWS Android SDK's TransferState (the states the stand-in TransferUtility reports).
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Fewer states than the SDK.
 */
public enum TransferState {
    WAITING,
    IN_PROGRESS,
    PAUSED,
    COMPLETED,
    FAILED
}
