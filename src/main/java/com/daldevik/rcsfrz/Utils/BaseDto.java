package com.daldevik.rcsfrz.Utils;

/**
 * 接口统一返回结构 {Code, Msg, Data, Data2}, Code等于200时代表请求成功
 */
public class BaseDto {
    /**
     * Field names match the JSON keys, so Gson maps them as written.
     */
    public int Code;
    public String Msg;
    public Object Data;
    public Object Data2;
}
