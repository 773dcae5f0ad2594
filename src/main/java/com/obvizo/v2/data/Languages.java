/*
 * Returns fixed English texts, one static getter for each text, with no arguments or state. The
 * success and error titles are the texts the forgot-password tests expect in their toasts.
 */
package com.obvizo.v2.data;

/**
 * Texts shown to the user.
 */
public class Languages {

    public static String getPullToRefreshLoading(){
        return "Loading...";
    }

    public static String getSuccessTitle(){
        return "Success";
    }

    public static String getErrorTitle(){
        return "Error";
    }

    public static String getPleaseEnterEmail(){
        return "Please enter your email";
    }

    public static String getOk(){
        return "OK";
    }

    public static String getCancel(){
        return "Cancel";
    }
}
