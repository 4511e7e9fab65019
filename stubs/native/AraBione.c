/* Stand-in for libAraBione, the fingerprint module's template library.
 * FingerprintScanner only loads it; it calls nothing in it. */
