/*
 * Tells new-generation electronic drafts from old ones by whether a note status or a sub-range is
 * present.
 */
package kd.tmc.cdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;

/**
 * <p>电票助手</p>
 */
public class EleDraftHelper {

    /**
     * 新一代票据带有票据状态（CSxx）或子票区间，原电票两者都没有：返回 EleDraftIsNewECDS 的值
     */
    public static String isNewECDs(String noteStatus, String subRange) {
        // Whitespace-only strings count as blank, so only real content marks a draft as new.
        if (StringUtils.isNotBlank(noteStatus) || StringUtils.isNotBlank(subRange)) {
            return EleDraftIsNewECDS.NEW.getValue();
        }
        return EleDraftIsNewECDS.OLD.getValue();
    }
}
