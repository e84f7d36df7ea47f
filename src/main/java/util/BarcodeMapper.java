/*
 * Encodes a barcode as an ordered map, rawValue first and then format, with the int format boxed
 * as an Integer.
 */
package util;

import collections.MapUtils;

import plugin.ScanBarcode;

import tuple.MapEntry;

import java.util.Map;

public final class BarcodeMapper {
    public static Map encode(ScanBarcode barcode) {
        return MapUtils.mapOf(new MapEntry("rawValue", barcode.rawValue), new MapEntry("format", barcode.format));
    }
}
