// Stand-in for the maker's engine library: a per-frame FAS result as the liveness detect request lists it.
package com.solsato.enginelib.engine

class FASServiceResult(
    val status: FASStatus,
    val stage: FASStage
)
