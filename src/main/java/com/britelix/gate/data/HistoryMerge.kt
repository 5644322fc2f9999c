package com.britelix.gate.data

import java.time.LocalDate

/**
 * Spajanje weigh-ina — čista logika bez Android ovisnosti.
 */
object HistoryMerge {

    /** Unija po datumu; na koliziji ostaje najnoviji [WeighIn.epochMs]. Sort po datumu asc. */
    fun union(vararg lists: List<WeighIn>): List<WeighIn> {
        val map = LinkedHashMap<LocalDate, WeighIn>()
        for (list in lists) {
            for (w in list) {
                val prev = map[w.date]
                // With equal epochMs the later list wins, so argument order breaks ties.
                if (prev == null || w.epochMs >= prev.epochMs) map[w.date] = w
            }
        }
        // Insertion order follows first appearance, not date, so sorting is required.
        return map.values.sortedBy { it.date }
    }

    /**
     * true ako lokalnim podacima izgleda da nedostaje ono što je u oblaku:
     * lokalno je prazno dok oblak nije, ili lokalno nedostaje previše datuma iz oblaka.
     */
    fun looksLikeDataLoss(local: List<WeighIn>, cloud: List<WeighIn>): Boolean {
        // Empty cloud is never data loss, even when local is empty.
        if (cloud.isEmpty()) return false
        if (local.isEmpty()) return true
        val cloudDates = cloud.map { it.date }.toSet()
        val localDates = local.map { it.date }.toSet()
        // E.g. 4 cloud dates, 2 missing: 2*2 >= 4 flags loss.
        val missing = cloudDates - localDates
        // nedostaje >=3 datuma ili barem pola od broja zapisa u oblaku
        return missing.size >= 3 || missing.size * 2 >= cloud.size
    }
}
