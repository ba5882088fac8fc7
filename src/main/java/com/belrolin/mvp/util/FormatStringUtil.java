package com.belrolin.mvp.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

// Chat text markup: *bold*, _italic_, ~strike~.
public class FormatStringUtil {
    private static final String[][] MARKS = {{"\\*", "b"}, {"_", "i"}, {"~", "strike"}};

    public static class FormatString {
        // [0]: the text as HTML with the markup turned into tags; [1]: the text with the markup
        // removed (for previews and plain views).
        public static String[] getFormattedString(String text) {
            if (text == null) text = "";
            String html = TextUtils.htmlEncode(text);
            String plain = text;
            for (String[] mark : MARKS) {
                Pattern pattern = Pattern.compile(mark[0] + "(\\S(?:.*?\\S)?)" + mark[0]);
                html = pattern.matcher(html).replaceAll("<" + mark[1] + ">$1</" + mark[1] + ">");
                plain = pattern.matcher(plain).replaceAll("$1");
            }
            return new String[]{html.replace("\n", "<br>"), plain};
        }
    }
}
