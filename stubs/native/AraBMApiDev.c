/* Stand-in for libAraBMApiDev, the device layer of the handheld's ID-card and fingerprint module
 * libraries. IDCardReader only loads it; it calls nothing in it. */
