// Stand-in for DanmakuFlameMaster's Bilibili XML parser: reads <d p="seconds,type,size,color,...">text</d> items.
package master.flame.danmaku.danmaku.parser.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class BiliDanmukuParser extends BaseDanmakuParser {
    private static final Pattern ITEM = Pattern.compile("<d p=\"([^\"]*)\">([^<]*)</d>");

    @Override
    protected Danmakus parse() {
        Danmakus result = new Danmakus();
        Object text = mDataSource == null ? null : mDataSource.data();
        if (text == null) {
            return result;
        }
        Matcher m = ITEM.matcher(text.toString());
        while (m.find()) {
            String[] p = m.group(1).split(",");
            if (p.length < 4) {
                continue;
            }
            BaseDanmaku item = new BaseDanmaku(Integer.parseInt(p[1]));
            item.time = (long) (Float.parseFloat(p[0]) * 1000);
            item.textSize = Float.parseFloat(p[2]);
            item.textColor = (int) Long.parseLong(p[3]) | 0xFF000000;
            item.text = m.group(2);
            result.items.add(item);
        }
        return result;
    }
}
