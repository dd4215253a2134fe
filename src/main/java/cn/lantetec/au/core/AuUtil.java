package cn.lantetec.au.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class AuUtil {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 解析时间配置.
     *
     * @param value 毫秒数，或数字加单位 s、m、h、d，如 2h
     * @return 毫秒
     */
    public static long parseTimeValue(String value) {
        String time = value.trim().toLowerCase();
        char unit = time.charAt(time.length() - 1);
        if (Character.isDigit(unit)) return Long.parseLong(time);
        long number = Long.parseLong(time.substring(0, time.length() - 1).trim());
        switch (unit) {
            case 's':
                return TimeUnit.SECONDS.toMillis(number);
            case 'm':
                return TimeUnit.MINUTES.toMillis(number);
            case 'h':
                return TimeUnit.HOURS.toMillis(number);
            case 'd':
                return TimeUnit.DAYS.toMillis(number);
            default:
                throw new IllegalArgumentException(String.format("无法解析的时间'%s'", value));
        }
    }

    @SneakyThrows
    public static String beautifulJson(Object object) {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
    }
}
