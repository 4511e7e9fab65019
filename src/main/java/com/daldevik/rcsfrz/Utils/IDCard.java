package com.daldevik.rcsfrz.Utils;

import com.daldevik.rcsfrz.Method_General;

import java.text.ParseException;

public class IDCard {

    /** 身份证号码验证, 与Method_General.IDCardValidate相同(其返回""为通过) */
    public static boolean IDCardValidate(String IDStr) throws ParseException {
        // An empty returned message counts as valid; any other text fails the check.
        return Method_General.IDCardValidate(IDStr).length() == 0;
    }
}
