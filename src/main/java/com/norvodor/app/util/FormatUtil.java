/*
 * Gathers static helpers that turn strings into numbers, dates and hashes and that check user
 * input against patterns. The parse helpers swallow failures and fall back to a default. The date
 * helpers return their input unchanged when it does not match the expected pattern, so callers
 * still get a value back. ISO-style date-time text is read through the shared isoDateTimeFormat
 * and rewritten with one of the other shared formats; setHtmlText hands markup to UiUtil on older
 * platforms.
 */
package com.norvodor.app.util;

import android.os.Build;
import android.text.Html;
import android.webkit.URLUtil;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {
    /**
     * Shared by toShortDate, toDateTimeLines, toDateTime and convertIsoDate to read date-time text
     * that has a literal T between the date and the time.
     */
    public final static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.KOREA);
    public final static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
    private final static DateFormat shortDateFormat = new SimpleDateFormat("MM.dd HH:mm", Locale.KOREA);
    public final static DateFormat dotDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);

    private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
    private final static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);

    /**
     * Returns false whenever either side is null, even when both are null.
     */
    public static boolean isSameString(String str1, String str2) {
        return (str1 != null && str2 != null && str1.equals(str2));
    }

    public static boolean isBlank(String str) {
        return (str == null || str.trim().isEmpty());
    }

    /**
     * 문자열을 정수값으로 변환. 실패시 defaultValue 반환.
     */
    private static int parseIntOr(String message, int defaultValue) {
        try {
            // Any failure, including null or text like "12a", falls through to defaultValue.
            return Integer.valueOf(message);
        }
        catch (Exception e) {
            // no operation
        }
        return defaultValue;
    }

    /**
     * 문자열을 정수값으로 변환. 실패시 0 반환.
     */
    public static int parseInt(String message) {
        return parseIntOr(message, 0);
    }

    /**
     * 문자열을 float 값으로 변환. 실패시 defaultValue 반환.
     */
    private static float parseFloatOr(String message, float defaultValue) {
        try {
            return Float.valueOf(message);
        }
        catch (Exception e) {
            // no operation.
        }
        return defaultValue;
    }

    /**
     * 문자열을 float 값으로 변환. 실패시 0 반환.
     */
    public static float parseFloat(String message) {
        return parseFloatOr(message, 0);
    }

    /**
     * Groups thousands with commas, so 1234567 becomes "1,234,567".
     */
    public static String formatNumber(long number) {
        final DecimalFormat df = new DecimalFormat("#,###");
        return df.format(number);
    }

    /**
     * Unlike parseLong, this throws NumberFormatException on non-numeric text instead of returning
     * a default.
     */
    public static String parseAndFormatNumber(String number) {
        return formatNumber(Long.parseLong(number));
    }

    /**
     * 문자열을 MD5 형식으로 변경
     */
    private static String hashMd5(String seed, boolean large) {
        // If MD5 is unavailable, the unhashed seed is returned as is.
        String result = seed;
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = messageDigest.digest(result.getBytes());
            StringBuilder hexValue = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                int val = md5Byte & 0xff;
                // OR-ing with 0x100 forces three hex digits, so the substring keeps a leading
                // zero: byte 0x0a becomes 0x10a, then "10a", then "0a".
                hexValue.append(Integer.toHexString(val | 0x100).substring(1, 3));
            }
            if (large) {
                result = hexValue.toString();
            }
            else {
                // The short form keeps only the first 5 of the 32 hex characters.
                result = hexValue.toString().substring(0, 5);
            }
        }
        catch (NoSuchAlgorithmException e) {
            // no operation.
        }
        return result;
    }

    /**
     * 임시 토큰을 생성한다.
     */
    public static String randomToken() {
        // Seeds the hash with the current millis followed by a random double, giving a 5-character
        // hex string.
        return hashMd5(new StringBuilder().append(System.currentTimeMillis()).toString() + Math.random(), false);
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        // Trims before matching; a null email throws NullPointerException.
        Matcher matcher = pattern.matcher(email.trim());
        return matcher.find();
    }

    public static boolean isValidPassword(String password) {
        Pattern pattern = Pattern.compile("(?=.*[0-9])(?=.*[A-Za-z])(?=.*[!@#$%^&*()\\-_=+\\\\\\|\\[\\]{};:\\'\",.<>\\/?])(?=\\S+$).{6,18}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(password.trim());
        return matcher.find();
    }

    public static boolean isAlnumHangul(String password) {
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9ㄱ-ㅎ가-힣]+$");
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    public static boolean isSafeText(String raw) {
        // After trimming, allows only letters, digits, Hangul, dots, commas and spaces; empty text
        // fails because of the + quantifier.
        Pattern pattern = Pattern.compile("^[., a-zA-Z0-9ㄱ-ㅎ가-힣]+$");
        Matcher matcher = pattern.matcher(raw.trim());
        return matcher.find();
    }

    public static boolean isUrl(String url) {
        return !isBlank(url) && URLUtil.isValidUrl(url);
    }

    public static String toSpaceSeparated(String source) {
        // Replaces every capital T in the text, not just the date-time separator.
        return source.replace("T", " ");
    }

    /**
     * Turns an ISO-style timestamp into Korean relative text measured from the device clock; text
     * that does not parse is returned unchanged.
     */
    public static String toRelativeTime(String source) {
        final String format = "yyyy-MM-dd'T'HH:mm:ss";
        SimpleDateFormat inputSDF = new SimpleDateFormat(format, Locale.getDefault());
        long curTime = new Date().getTime();
        String result = source;
        try {
            long inputDateTemp = inputSDF.parse(source).getTime();
            long dif = curTime - inputDateTemp;
            long min = dif / (60 * 1000);
            // Under one day, 0 minutes gives "최근", 45 minutes gives "45분 전", and 150 minutes gives
            // 150/60 = "2시간 전".
            if (dif / (1000 * 60 * 60 * 24) == 0) {
                if (min / 60 == 0) {
                    if (min == 0) result = "최근";
                    else result = "" + min + "분 전";
                }
                else {
                    result = "" + min / 60 + "시간 전";
                }
            }
            else {
                // A day or more counts whole days, so 50 hours gives "2일 전".
                result = "" + (int) (dif / (1000 * 60 * 60 * 24)) + "일 전";
            }
        }
        catch (ParseException e) {
            result = source;
        }
        return result;
    }

    public static long parseDateMillis(String format, String date) {
        long result = 0;
        SimpleDateFormat inputSDF = new SimpleDateFormat(format, Locale.getDefault());
        try {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over; a failure leaves the result at 0.
            inputSDF.setLenient(false);
            result = inputSDF.parse(date).getTime();
        }
        catch (ParseException e) {

        }
        return result;
    }

    public static boolean isSameText(String str1, String str2) {
        return (str1 != null && str2 != null && str1.equals(str2));
    }

    /**
     * 문자열을 long 형식으로 변환. 실패시 0 반환.
     */
    public static long parseLong(String message) {
        return parseLongOr(message, 0);
    }

    /**
     * 문자열을 long 형식으로 변환. 실패시 defaultValue 반환.
     */
    private static long parseLongOr(String message, int defaultValue) {
        try {
            return Long.valueOf(message);
        }
        catch (Exception e) {
            // no operation.
        }
        return defaultValue;
    }

    public static String toShortDate(String source) {
        String retDate = source;
        try {
            // On a parse failure the stack trace is printed and source is returned as is.
            Date date = isoDateTimeFormat.parse(source);
            retDate = shortDateFormat.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return retDate;
    }

    public static String convertDate(String source, String fromFormat, String toFormat) {
        // Both patterns use the default locale, unlike the shared formats, which use Locale.KOREA.
        return convertDateWithFormats(source, new SimpleDateFormat(fromFormat), new SimpleDateFormat(toFormat));
    }

    public static String convertDateWithFormats(String source, DateFormat fromFormat, DateFormat toFormat) {
        String retDate = source;
        try {
            Date date = fromFormat.parse(source);
            retDate = toFormat.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return retDate;
    }

    public static String toDateTimeLines(String source) {
        StringBuilder ret = new StringBuilder();
        String retDate = source;
        try {
            Date date = isoDateTimeFormat.parse(source);
            // Puts the date part on the first line and the time part on the next.
            ret.append(dateFormat.format(date)).append("\n\r").append(timeFormat.format(date));
            retDate = ret.toString();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return retDate;
    }

    public static String toDateTime(String source) {
        String retDate = source;
        try {
            Date date = isoDateTimeFormat.parse(source);
            retDate = dateTimeFormat.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return retDate;
    }

    public static String convertIsoDate(String source, DateFormat outputFormat) {
        String retDate = source;
        try {
            Date date = isoDateTimeFormat.parse(source);
            retDate = outputFormat.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return retDate;
    }

    public static String convertYyyymmdd(String date) {
        String retDate = date;
        try {
            DateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            // Reads eight-digit year-month-day text and inserts dashes; unparseable input is
            // returned unchanged.
            retDate = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(inputFormat.parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return retDate;
    }

    public static void setHtmlText(TextView textView, String html) {
        // Platforms from N call the flag-based fromHtml directly; older ones go through
        // UiUtil.fromHtmlCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            textView.setText(Html.fromHtml(html, 0));
        else
            textView.setText(UiUtil.fromHtmlCompat(html));
    }
}
