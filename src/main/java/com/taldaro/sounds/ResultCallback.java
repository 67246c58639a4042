/*
 * Declares a two-step listener that receives onStart first and then onResult with an untyped
 * result.
 */
package com.taldaro.sounds;

interface ResultCallback {
    void onStart();
    void onResult(Object result);
}
