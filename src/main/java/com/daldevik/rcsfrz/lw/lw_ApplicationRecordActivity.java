package com.daldevik.rcsfrz.lw;

import com.daldevik.Activity.Activity_lookup_apply;

/**
 * The old name of the application record screen, Activity_lookup_apply. It still holds the record
 * type that lw_PictureMainActivity2 reads the duplicate check into.
 */
public class lw_ApplicationRecordActivity extends Activity_lookup_apply {

    /** One pending application of select_application_use; only how many there are is read. */
    public static class application_record {
    }
}
