/*
 * Decides whether the logged-in account may run a script that is restricted to certain users. It
 * returns null to allow the run or a message to refuse it. Each answer is cached in a static map,
 * so repeated checks for the same account and user list skip the split and scan.
 */
package com.js.jscom.script.share;

import android.text.TextUtils;

import com.js.jscom.account.AccountManager;

import java.util.HashMap;

public class EncryptScriptUtil {

    //缓存检查结果
    private static final HashMap<String, String> checkLimitCache = new HashMap<>(100);

    /**
     * 检查用户权限
     * @return null 表示检查通过；否则返回错误信息
     */
    public static String checkUserLimitRun(String limitUsers) {
        if (TextUtils.isEmpty(limitUsers)) {
            return null;
        }

        String logedUserId = AccountManager.getLogedUserId();
        if (TextUtils.isEmpty(logedUserId)) {
            return "脚本限定了使用者，请先登录";
        }
        // The key joins the account id and the restriction with a bar, so a new account or a new
        // user list gets its own entry. containsKey is used instead of a null test because an
        // allowed result is cached as null.
        String key = logedUserId + "|" + limitUsers;
        String value = null;
        if (checkLimitCache.containsKey(key)) {
            return checkLimitCache.get(key);
        }

        String[] userArray = limitUsers.replaceAll("", ",").split(",");
        boolean contains = false;
        for(String user: userArray) {
            if (logedUserId.equals(user.trim())) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            value = "脚本限定了使用者?" + limitUsers;
        }

        checkLimitCache.put(key, value);
        return value;
    }
}
