/*
 * Static helpers that parse duration settings into milliseconds and write objects as indented JSON
 * through one shared ObjectMapper.
 */
package cn.lantetec.au.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;
import org.springframework.boot.convert.DurationStyle;

public class AuUtil {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 解析时间配置.
     *
     * @param value 毫秒数，或数字加单位 s、m、h、d，如 2h
     * @return 毫秒
     */
    public static long parseTimeValue(String value) {
        // A bare number counts as milliseconds, and 2h gives 7200000. Blank or malformed text
        // throws, and null fails on trim.
        return DurationStyle.detectAndParse(value.trim()).toMillis();
    }

    @SneakyThrows
    public static String beautifulJson(Object object) {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
    }
}
