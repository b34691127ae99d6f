package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow

// Kind 0 forwards an upstream flow, kind 1 runs a flow block, any other kind combines an array of flows.
class FlowWrapper(
    private val kind: Int,
    private val delegate: Any
) : Flow<Any?> {
    /**
     * Delegate casts are unchecked, so a delegate that does not match its kind throws
     * ClassCastException at collection. Combine emits only after every flow has emitted.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            0 -> (delegate as Flow<Any?>).collect { value -> collector.emit(value) }
            1 -> flow(delegate as suspend FlowCollector<Any?>.() -> Unit).collect(collector)
            else -> combine(*(delegate as Array<Flow<Any?>>)) { values -> values.toList() }.collect(collector)
        }
    }
}
