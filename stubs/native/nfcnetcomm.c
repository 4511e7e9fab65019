/* Stand-in for libnfcnetcomm, the NFC reader SDK's client of its remote ID-card decoding server
 * (com.ralvivan.ndk.nfcnetcomm): bluenetcomm.c's code, under this library's names. */
#define LIB nfcnetcomm
#define SUFFIX "_nfc"
#define CONNECT_REST
#include "bluenetcomm.c"
