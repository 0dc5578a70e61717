package com.huawei.android.hms.agent.pay;

import android.text.TextUtils;

import com.huawei.hms.support.api.pay.ProductPayResultInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the HMS agent's PaySignUtil (pay result signature check, not rebuilt). The
 * stand-in pay service signs a result with a SHA-256 digest of its fields; checkSign recomputes it
 * and accepts only a successful result with a matching sign and a non-empty public key.
 */
public final class PaySignUtil {

    private PaySignUtil() {
    }

    public static boolean checkSign(ProductPayResultInfo payInfo, String pubKey) {
        if (payInfo == null || TextUtils.isEmpty(pubKey) || payInfo.getReturnCode() != 0) {
            return false;
        }
        // This stub only checks that pubKey is non-empty, then compares a SHA-256 digest of the
        // fields; the HMS agent's PaySignUtil verifies an RSA signature with that public key.
        return digest(payInfo.getSignContent()).equals(payInfo.getSign());
    }

    /** Hex SHA-256 of the text, as the stand-in pay service signs with. */
    public static String digest(String content) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
