package com.garvaro.mobilesurvey

/**
 * A day as a yyyymmdd integer. `a..b` walks day by day, across month and year ends, up to b.
 */
class YyyyMmDd(private val ymd: Int) {

    fun toInt(): Int = ymd

    fun toLong(): Long = ymd.toLong()

    operator fun rangeTo(end: YyyyMmDd): Iterable<YyyyMmDd> =
        generateSequence(ymd) { Time.addDays(it, 1) }
            .takeWhile { it <= end.ymd }
            .map { YyyyMmDd(it) }
            .asIterable()
}
