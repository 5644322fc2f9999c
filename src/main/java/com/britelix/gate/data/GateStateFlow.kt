/*
 * Adapts a flow of preferences snapshots into a flow of GateState, converting lazily on each
 * collection.
 */
package com.britelix.gate.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each stored preferences snapshot to a [GateState]. */
class GateStateFlow(
    private val upstream: Flow<Preferences>,
    private val store: WeightStore,
) : Flow<GateState> {
    override suspend fun collect(collector: FlowCollector<GateState>) {
        // Each upstream emission is converted through WeightStore and emitted in order.
        upstream.collect { prefs -> collector.emit(store.toGateState(prefs)) }
    }
}
