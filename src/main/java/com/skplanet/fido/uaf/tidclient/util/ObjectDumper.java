/*
 * Builds debug strings for objects by reflection: dumpFields reads public fields and dumpGetters
 * calls no-argument methods whose names start with get. Both produce "[name::value]  , " entries.
 * getCallerTrace formats the calling frames the same way DebugLog's trace does, using this class's
 * own findCallerIndex and shortClassName. urlEncode percent-encodes text as UTF-8 and returns the
 * input unchanged if the charset is rejected.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * 객체 유틸
 */
public class ObjectDumper {
    /**
     * Returns the index just before the first frame, from index 5 on, whose class is not DebugLog,
     * or -1 when there is none.
     */
    private static int findCallerIndex( StackTraceElement[] e ) {
        for (int i = 5; i < e.length; i++) {
            if ( !TextUtils.equals( e[ i ].getClassName() , DebugLog.class.getName()) ) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * 클래스의 Field 변수들의 정보를 문자열로 만들어서 리턴 한다.
     */
    public static String dumpFields(Object obj) {
        StringBuilder builder = new StringBuilder();

        Class cls = obj.getClass();
        // getFields returns only public fields, inherited public fields included.
        Field[] field = cls.getFields();
        for (int i = 0 ; i < field.length; i++) {
            Field f = field[ i ];

            try {
                builder.append("[");
                builder.append(f.getName());
                builder.append("::");
                builder.append(f.get( obj ));
                builder.append("]");
                builder.append("  , ");
            } catch (Exception e) {
                continue;
            }
        }

        return builder.toString();
    }

    public static String urlEncode(String value) {
        String encode;
        try {
            encode = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            encode = value;
        }
        return encode;

    }

    /**
     * 클래스의 getter의 결과로 리턴해주는 변수의 정보를 리턴한다.
     * get으로 시작하는 메서드를 호출하고 리턴 결과 값을 String 형태로 만들어서 리턴한다.
     * 상속 받은 메서드는 가져오지 않는다
     */
    public static String dumpGetters(Object obj) {
        StringBuilder builder = new StringBuilder();

        Class cls = obj.getClass();
        Method[] method = cls.getMethods();
        for (int i = 0; i < method.length; i++) {
            Method m = method[ i ];
            // getMethods also lists inherited public methods; this check keeps only those declared
            // by the object's runtime class itself.
            if ( m.getDeclaringClass() != obj.getClass() ) continue;
            if ( !m.getName().startsWith( "get" ) ) continue;

            try {
                // The call runs before anything is appended, so a getter that needs arguments or
                // throws adds nothing to the output.
                Object value = m.invoke(obj);
                builder.append("[");
                builder.append(m.getName());
                builder.append("::");
                builder.append(value);
                builder.append("]");
                builder.append("  , ");
            } catch (Exception e) {
                continue;
            }
        }
        return builder.toString();
    }

    private static String shortClassName(String className) {
        if ( TextUtils.isEmpty( className ) ) return "";

        int idx = className.lastIndexOf(".");

        return className.substring(idx + 1);
    }

    public static String getCallerTrace(String codePrefix) {
        StackTraceElement[] e = Thread.currentThread().getStackTrace();
        int cI = findCallerIndex(e);
        // Three frames are printed, from cI+3 down to the direct caller at cI+1, each indented
        // further. On a short stack start shrinks, e.g. a length of 10 and cI of 8 give start 1.
        int start = 3;

        if (cI + 3 > e.length) {
            start = e.length - cI - 1 ;
        }


        StringBuilder sb = new StringBuilder();

        String tab = " ";
        for (int i = start; i >= 1; i--) {
            int actual = i + cI;

            if (actual < e.length) {
                sb.append(codePrefix + tab).append(shortClassName(e[actual].getClassName())
                ).append(".").append(e[actual].getMethodName()).append(" ").append(" (")
                        .append(e[actual].getFileName()).append(":")
                        .append(e[actual].getLineNumber()).append(")");

                tab += "   ";

                if (i == start) {
                    sb.append("\n");
                }
            }
        }

        return sb.toString();
    }

}
