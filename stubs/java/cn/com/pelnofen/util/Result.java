// Stand-in for cn.com.pelnofen.util.Result of the fingerprint / ID module library: the error code
// and data that its native calls return.
package cn.com.pelnofen.util;

public class Result {
    public int error;
    public Object data;
}
