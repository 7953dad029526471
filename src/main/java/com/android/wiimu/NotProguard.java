package com.android.wiimu;

/** Marks a class whose names must survive code shrinking. */
public @interface NotProguard {
}
