/*
 * A barcode's raw text and numeric format, the two fields BarcodeMapper encodes.
 */
package plugin;

public final class ScanBarcode {
    public String rawValue;
    public int format;
}
