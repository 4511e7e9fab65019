/* Stand-in for libAraBMApiDev, the device layer of the handheld's ID-card and fingerprint module
 * libraries. IDCardReader and FingerprintScanner only load it; they call nothing in it. */
