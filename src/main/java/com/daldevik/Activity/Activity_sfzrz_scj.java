package com.daldevik.Activity;

/**
 * 身份证认证 on the handheld (scj). Until its built-in reader is read here, the card's number is
 * entered as on the phone; switch_garz is the one Activity_sfzrz holds.
 */
public class Activity_sfzrz_scj extends Activity_sfzrz {
}
