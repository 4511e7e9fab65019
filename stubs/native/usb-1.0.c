/* Stand-in for libusb-1.0, which the handheld's ID-card module libraries use to reach the module.
 * IDCardReader and FingerprintScanner only load it; they call nothing in it. */
