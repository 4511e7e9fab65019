/* Stand-in for libftrScanAPI, the scan layer of the handheld's fingerprint sensor.
 * FingerprintScanner only loads it; it calls nothing in it. */
