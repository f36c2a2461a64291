/*
 * Declares an empty final class in the app package, with no fields or methods.
 */
package com.example.zcai_tv;

public final class MainActivity$1$$ExternalSyntheticBackport0 {}
