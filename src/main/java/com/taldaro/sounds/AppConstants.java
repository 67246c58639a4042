/*
 * Declares an empty final class with no fields or methods.
 */
package com.taldaro.sounds;

public final class AppConstants {
}
