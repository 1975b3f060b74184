/*
 * Holds one region's lines in a single public array with no checks, null until assigned; the tests
 * read its entries in order.
 */
package com.talreren.dlr;

/**
 * The text lines recognized in one reference region, or in the whole image when the settings
 * name no region.
 */
public class DLRResult
{
    public DLRLineResult[] lineResults;
}
