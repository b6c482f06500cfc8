package com.pelvevik.dategame;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyDate {

    /**
     * Today's date on this device, as yyyy-MM-dd.
     */
    public static String GetLocal() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
