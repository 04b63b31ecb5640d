/*
 * Keeps a fixed yearly table of 24 solar terms with gardening captions, and picks the term in
 * effect today from the device's local calendar. Callers first get a Term from currentTerm, then
 * pass it to the subtitle helpers, which put the current month number before its flower or
 * vegetable subtitle.
 */
package com.example.androidemptyproject.data

import java.util.Calendar

/**
 * 24 个节气静态文案（本地数据）。
 */
object SolarTermTips {

    /**
     * One term's texts plus the month and day it starts each year; startMonth counts from 1.
     */
    data class Term(
        val name: String,
        /** 花期副标题 */
        val flowerSubtitle: String,
        /** 花期金句 */
        val flowerQuote: String,
        /** 果蔬副标题 */
        val vegSubtitle: String,
        /** 果蔬金句 */
        val vegQuote: String,
        val startMonth: Int,
        val startDay: Int,
    )

    /**
     * Entries must stay sorted by start date, because currentTerm keeps the last entry whose start
     * has passed.
     */
    private val terms: List<Term> = listOf(
        Term("小寒", "花期和风", "腊梅暗香，兰叶缓慢生长别贪肥。", "田园札记", "花期前不躁土，温室换气避开冷风直扑。", 1, 5),
        Term("大寒", "花期和风", "年关冷峰值，休眠盆植停肥少浇。", "田园札记", "检查加固棚膜，记录最低温以便春播。", 1, 20),
        Term("立春", "花期和风", "萌芽动，花期临近的株可薄施磷。", "田园札记", "覆膜暖床，试播豌豆、生菜。", 2, 4),
        Term("雨水", "花期和风", "雨润万物，透水孔淤堵先疏通。", "田园札记", "花芽膨大期避免猛灌，叶面喷清水冲洗尘土。", 2, 19),
        Term("惊蛰", "花期和风", "万物复苏，白粉病初现及早剪叶。", "田园札记", "修畦理沟，给春播留出半日照地块。", 3, 6),
        Term("春分", "花期和风", "光温皆宜，铁线莲、绣球可分株。", "田园札记", "瓜类播于育苗盘，出真叶再定植。", 3, 21),
        Term("清明", "花期和风", "气清景明，球根收尾，宿根初醒。", "田园札记", "采茶季兼采豌豆尖，盆菊摘心。", 4, 5),
        Term("谷雨", "花期和风", "雨足谷生，藤本月季第一次绑枝。", "田园札记", "夏草莓果后梳除老叶，施钾。", 4, 20),
        Term("立夏", "花期和风", "长夏始，花期重叠注意疏蕾疏枝。", "田园札记", "搭藤架引丝瓜，防强风扫落小花。", 5, 6),
        Term("小满", "花期和风", "籽稳花谢，及时剪残花促复花。", "田园札记", "疏过密小果，叶果平衡很重要。", 5, 21),
        Term("芒种", "花期和风", "收粮忙，梅雨季花卉通风降湿。", "田园札记", "抢晴天喷叶面保护剂。", 6, 6),
        Term("夏至", "花期和风", "光至长，单瓣月季全日照，绣球午后遮。", "田园札记", "深浇缓释根，薄肥勤施防烧根。", 6, 21),
        Term("小暑", "花期和风", "薰风至，傍晚浇水最宜，避开正午。", "田园札记", "防蓟马、防霉，高湿不堆叶。", 7, 7),
        Term("大暑", "花期和风", "酷暑蒸，花期短的花及时抓拍记录。", "田园札记", "瓜果下午采收，减少植株失水。", 7, 23),
        Term("立秋", "花期和风", "金气来，白露花可再短截催秋梢。", "田园札记", "秋播三色堇、桔梗育苗。", 8, 8),
        Term("处暑", "花期和风", "昼夜温差扩，变色灌液可安排绣球。", "田园札记", "结球甘蓝定植，雨季高畦。", 8, 23),
        Term("白露", "花期和风", "白露凝，秋花开，增磷钾稳花序。", "田园札记", "桂香渐起，盆栽搬全日照促花。", 9, 8),
        Term("秋分", "花期和风", "昼夜平，球根上盆、水仙剥皮分盆。", "田园札记", "丰收观果期，拍照记入花期档案。", 9, 23),
        Term("寒露", "花期和风", "露似霜，秋花入室，防骤冷伤苞。", "田园札记", "播菠菜、乌塌菜，三十日可采。", 10, 8),
        Term("霜降", "花期和风", "木黄落，未开雪莲莲可移向阳。", "田园札记", "大棵菜入窖，盆植垫高防霜脚。", 10, 23),
        Term("立冬", "花期和风", "冬钟敲，休眠种球阴干入库。", "田园札记", "温室校准温控，来年花期表修订。", 11, 7),
        Term("小雪", "花期和风", "蛰隐期，观花温室控湿防病斑。", "田园札记", "冬储菜分批食，留种球检查。", 11, 22),
        Term("大雪", "花期和风", "雪花叠，南阳台补光满六小时。", "田园札记", "雪压花盆先托移，防冰冻裂。", 12, 7),
        Term("冬至", "花期和风", "岁轮转，室内催花石斛可上温床。", "田园札记", "整理花期统计，规划下一季主题色。", 12, 22),
    )

    fun currentTerm(): Term {
        val cal = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so one is added to compare it with the 1-based startMonth.
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        // 年初首个节气之前，仍处于上一年的冬至
        var best = terms.last()
        for (t in terms) {
            // Example: on March 10 the check passes for 惊蛰 (3, 6) but fails for 春分 (3, 21), so 惊蛰
            // is returned; on January 3 nothing passes and 冬至 remains.
            if (m > t.startMonth || (m == t.startMonth && d >= t.startDay)) {
                best = t
            }
        }
        return best
    }

    fun subtitleForFlower(term: Term): String {
        // The month is read again from the clock rather than taken from the term, so on January 3
        // a 冬至 term still gets the prefix 1月.
        val m = Calendar.getInstance().get(Calendar.MONTH) + 1
        return "${m}月 · ${term.flowerSubtitle}"
    }

    fun subtitleForVeg(term: Term): String {
        val m = Calendar.getInstance().get(Calendar.MONTH) + 1
        return "${m}月 · ${term.vegSubtitle}"
    }
}
