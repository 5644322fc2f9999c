package com.britelix.gate.data

import kotlin.comparisons.compareValues

/** Orders weigh-ins ascending by date. */
class WeighInDateComparator : Comparator<WeighIn> {
    /**
     * Ascending: earlier dates come first, and equal dates compare as 0.
     */
    override fun compare(a: WeighIn, b: WeighIn) = compareValues(a.date, b.date)
}
