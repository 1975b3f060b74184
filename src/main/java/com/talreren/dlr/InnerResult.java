/*
 * Package-private wrapper holding one DLRResult per region; the array stays null until assigned.
 */
package com.talreren.dlr;

/**
 * What the native recognize calls return on success.
 */
class InnerResult
{
    DLRResult[] dlrResults;
}
