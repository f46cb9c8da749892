package com.velridex.paypeoplesface.Constant;

public class Constants {
    /**
     * Not final, so code elsewhere can reassign it at runtime.
     */
    public static String DOMAIN = "https://app.example";
}
