/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 32-character hex digest.
 */
package com.hp.message.utils;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class Md5Util {

    public static String getStrMd5Code(String str) {
        // A null str fails here with NullPointerException.
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }
}
