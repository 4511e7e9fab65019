/* Stand-in for libAraBMApiFpAlgorithm, the fingerprint module's matching algorithm.
 * FingerprintScanner only loads it; it calls nothing in it. */
