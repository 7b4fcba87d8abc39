package com.velvonex.sdk.iapi.callback;

/**
 * The exit result carries only its status code.
 */
public class ExitResult {
}
