/*
 * Checks measurement names against key lists and fills the delete template from InfluxConstants.
 */
package com.melrerel.common.middleware.influxdb.util;

import com.melrerel.common.core.collection.CollectionUtil;
import com.melrerel.common.core.util.StringUtil;
import com.melrerel.common.middleware.influxdb.constants.InfluxConstants;
import com.melrerel.common.middleware.influxdb.enums.InfluxNameEnum;

import java.util.List;

public class InfluxUtil {


    public static boolean isContain(List<String> list,String text){
        if(CollectionUtil.isEmpty(list)||StringUtil.isBlank(text)){
            return false;
        }
        for (Object item : list) {
            // The match is on substrings, so "status_chg_12" matches the prefix "status_chg_". Any
            // item found anywhere in the text counts.
            if (text.contains(item.toString())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 在回放列表中
     * @param text
     * @return
     */
    public static boolean isContainInPlayback(String text){
        return isContain(InfluxNameEnum.PLAYBACK_LIST,text);
    }

    /**
     * Each argument replaces the first remaining ##, so ("status_apr_1", 7) gives "DELETE FROM
     * status_apr_1 WHERE time < now() - 7d". replaceFirst treats $ and \ in an argument as special
     * characters.
     */
    public static String getDeleteSql(Object... objs){
        String res = InfluxConstants.SQL_DELETE_MEASUREMENTS;
        for (Object obj : objs) {
            res = res.replaceFirst("##",obj.toString());
        }
        return res;
    }
}
