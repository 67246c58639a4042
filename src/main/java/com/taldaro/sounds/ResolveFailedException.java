package com.taldaro.sounds;

/**
 * Thrown by StepRunner when no resolver found a stream.
 */
class ResolveFailedException extends Exception {
    ResolveFailedException(String message) {
        super(message);
    }
}
