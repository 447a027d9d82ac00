package com.altevia.phone.util;

/**
 * @desc : 信息搜集类
 */
public class Uts {

    private static Uts uts = null;

    private static Uts instance(){
        if(uts == null){
            uts = new Uts();
        }
        return uts;
    }

    /**
     * Each entry point only writes a fixed marker line to the debug log.
     */
    public static synchronized void log(String type, String tag, String info, String bd){
        MLog.d("-----------------uts log1 ----------------");
    }

    public static synchronized void log(String type, String tag, String info, int bd){
        MLog.d("-----------------uts log2 ----------------");
    }

    public static synchronized void push(String info, int bd) {
        MLog.d("-----------------uts push ----------------");
    }

}
