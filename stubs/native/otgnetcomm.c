/* Stand-in for libotgnetcomm, the USB (OTG) reader SDK's client of its remote ID-card decoding server
 * (com.ralvivan.ndk.otgnetcomm): bluenetcomm.c's code, under this library's names. */
#define LIB otgnetcomm
#define SUFFIX "_otg"
#define CONNECT_REST , jbyteArray param, jboolean restart
#include "bluenetcomm.c"
