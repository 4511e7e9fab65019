/*
 * Callback contract that receives a log string and answers with an int.
 */
package com.daldevik.rcsfrz.scj;

public interface onResultListener {
    int onResult(String log);
}
