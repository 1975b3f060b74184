// Stand-in for the BarcodeResult class of the outside com.talreren.core library: only the
// barcode's location, which the label recognizer reads.
package com.talreren.core;

public class BarcodeResult
{
    public Quadrilateral location;
}
