/*
 * Holds one line's text and corner box in public mutable fields with no checks; both stay null
 * until something assigns them.
 */
package com.talreren.dlr;

import com.talreren.core.Quadrilateral;

/**
 * One recognized text line: its text and the four corners of its box in image pixels.
 */
public class DLRLineResult
{
    public String text;

    public Quadrilateral location;
}
