/*
 * Loads a fixed set of raw sound resources into one shared SoundPool and keeps each returned sound
 * ID in an array indexed by the s_* constants. Load_spool builds the pool only while the field is
 * still null, so later calls reuse the same pool and IDs instead of loading again. Callers must
 * call Load_spool with a Context before reading IDs from s_id; until then soundPool is null and
 * every array entry is 0.
 */
package com.daldevik.Activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.daldevik.rcsfrz.R;

public class Face_Activity_SoundPool {

    /**
     * Created lazily by Load_spool. It stays null until that method has run once, and no other
     * code here assigns it.
     */
    SoundPool      soundPool;
    /**
     * These values are array positions in s_id, not SoundPool IDs. Any new constant must stay
     * below s_max, or the store in Load_spool throws ArrayIndexOutOfBoundsException.
     */
    public static final int s_ljcg_qddsh = 0;
    public static final int s_ljsb = 1;
    public static final int s_dj_rxdj = 2;
    public static final int s_dj_zssxt = 3;
    public static final int s_dj_xzzd = 4;
    public static final int s_dj_xyzd = 5;
    public static final int s_dj_by = 6;
    public static final int s_djcg = 7;
    public static final int s_djsb = 8;

    public static final int s_sh_rxsh = 9;
    public static final int s_sh_jt_rxsh = 10;
    public static final int s_sh_jt_tpsx = 11;
    public static final int s_sh_jt_zssxt = 12;
    public static final int s_sh_jt_yzcg = 13;

    public static final int s_sh_zt_rxsh = 14;
    public static final int s_sh_zt_cxjc = 15;
    public static final int s_sh_zt_yzsb = 16;
    public static final int s_sh_zt_zssxt = 17;
    public static final int s_sh_zt_xyzd = 18;
    public static final int s_sh_zt_xzzd = 19;
    public static final int s_sh_zt_qzz = 20;
    public static final int s_sh_zt_yzcg = 21;
    public static final int s_sh_zt_ztyzcg = 22;
    public static final int s_shcg = 23;
    public static final int s_shsb = 24;
    public static final int s_dj_zyyt = 25;

    public static final int s_ls = 26;
    public static final int s_dj_tt = 27;
    public static final int s_dj_dt = 28;
    public static final int s_dj_sfzrzcg = 29;
    public static final int s_dj_sfzsjhqcg = 30;
    public static final int s_dj_rzcg = 31;
    public static final int s_dj_rzsb = 32;
    public static final int s_sh_zmsxtzy = 33;
    /**
     * This is both the length of s_id and the maximum number of simultaneous streams passed to the
     * SoundPool constructor. For example, with 34 the pool can play up to 34 sounds at once.
     */
    public static final int s_max = 34;
    /**
     * Holds the IDs that soundPool.load returns, as a Java int array that starts at 0. Read an
     * entry as s_id[s_djcg]: the constant selects the slot, and the value is what SoundPool
     * expects for play.
     */
    protected int[] s_id = new int[s_max];
    int s_n = 0;
    int s_Current = 88;

    /**
     * The null check makes this idempotent. A second call does nothing and keeps the first
     * Context's loads, so there are no duplicate loads or leaked pools.
     */
    public void Load_spool(Context context) {
        if (soundPool == null) {
            // The arguments are max streams, the system audio stream type and the source quality
            // value. Sounds therefore follow the device's system volume, not its media volume.
            soundPool = new SoundPool(s_max, AudioManager.STREAM_SYSTEM, 100);
            // Each slot is indexed by its s_* constant. SoundPool.load works asynchronously, so a
            // returned ID may not be playable straight away.
            s_id[s_ljcg_qddsh] = soundPool.load(context, R.raw.ljcg_qddsh, 1);
            // Every load uses priority 1, so no sound is given precedence over another.
            s_id[s_ljsb] = soundPool.load(context, R.raw.ljsb, 1);

            s_id[s_dj_rxdj] = soundPool.load(context, R.raw.dj_1_rxdj, 1);
            // Only the index links a sound to its constant, so the order of the load calls does
            // not matter for lookup.
            s_id[s_dj_zyyt] = soundPool.load(context, R.raw.dj_2_qzyyt, 1);
            s_id[s_dj_zssxt] = soundPool.load(context, R.raw.dj_2_qzssxt, 1);

            s_id[s_dj_xzzd] = soundPool.load(context, R.raw.dj_3_qxzqwzd, 1);
            s_id[s_dj_xyzd] = soundPool.load(context, R.raw.dj_4_qxyqwzd, 1);
            s_id[s_dj_by] = soundPool.load(context, R.raw.dj_5_qzmsxtby, 1);
            s_id[s_djcg] = soundPool.load(context, R.raw.dj_djcg, 1);
            s_id[s_djsb] = soundPool.load(context, R.raw.dj_djsb, 1);


            s_id[s_sh_rxsh] = soundPool.load(context, R.raw.hc_1_rxhc, 1);
            s_id[s_sh_jt_rxsh] = soundPool.load(context, R.raw.hc_jt_1_jjsh, 1);

            s_id[s_sh_jt_tpsx] = soundPool.load(context, R.raw.hc_jt_2_tpsx, 1);
            s_id[s_sh_jt_zssxt] = soundPool.load(context, R.raw.hc_jt_3_zzjc, 1);
            s_id[s_sh_jt_yzcg] = soundPool.load(context, R.raw.hc_jt_4_yzcg, 1);

            s_id[s_sh_zt_rxsh] = soundPool.load(context, R.raw.hc_zt_1_jjsh, 1);
            s_id[s_sh_zt_cxjc] = soundPool.load(context, R.raw.hc_zt_2_cxjc, 1);
            s_id[s_sh_zt_yzsb] = soundPool.load(context, R.raw.hc_zt_3_yzsb, 1);
            s_id[s_sh_zt_zssxt] = soundPool.load(context, R.raw.hz_zt_4_qzssxt, 1);
            s_id[s_sh_zt_xyzd] = soundPool.load(context, R.raw.hz_zt_5_xyzd, 1);
            s_id[s_sh_zt_xzzd] = soundPool.load(context, R.raw.hz_zt_6_xzzd, 1);
            s_id[s_sh_zt_qzz] = soundPool.load(context, R.raw.hz_zt_7_qzkz, 1);
            s_id[s_sh_zt_yzcg] = soundPool.load(context, R.raw.hz_zt_8_yzcg, 1);
            s_id[s_sh_zt_ztyzcg] = soundPool.load(context, R.raw.hz_zt_9_ztyzcg, 1);
            s_id[s_shcg] = soundPool.load(context, R.raw.hc_hccg, 1);
            s_id[s_shsb] = soundPool.load(context, R.raw.hc_hcsb, 1);


            // This second block writes its IDs into slots 27 to 33 by constant. Keeping each
            // resource paired with the right constant is what matters here, not where the line
            // sits.
            s_id[s_dj_tt] = soundPool.load(context, R.raw.dj_6_qzmsxttt, 1);
            s_id[s_dj_dt] = soundPool.load(context, R.raw.dj_7_qzmsxtdt, 1);
            s_id[s_dj_sfzrzcg] = soundPool.load(context, R.raw.dj_sfzrzcg, 1);
            s_id[s_dj_sfzsjhqcg] = soundPool.load(context, R.raw.dj_sfzsjhqcg, 1);

            s_id[s_dj_rzcg] = soundPool.load(context, R.raw.dj_rzcg, 1);
            s_id[s_dj_rzsb] = soundPool.load(context, R.raw.dj_rzsb, 1);
            s_id[s_sh_zmsxtzy] = soundPool.load(context, R.raw.hz_zmsxtzy, 1);


        }
    }


    public void Analysis_Msg(String str_Msg) {}
}
