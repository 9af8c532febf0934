package com.bitmovin.player.core.deficiency

internal object ExceptionUnwrapper {
    /**
     * Returns the root cause: the last throwable in the chain of causes, or [throwable] itself when
     * it has no cause. A chain that loops ends at the last throwable before the loop closes.
     */
    fun unwrap(throwable: Throwable): Throwable {
        val seen = mutableSetOf<Throwable>()
        var current = throwable
        // [seen] ends chains that loop back; without it such a chain would be followed forever.
        while (seen.add(current)) {
            val cause = current.cause ?: return current
            // For example, with A caused by B and B caused by A, unwrap(A) returns B.
            if (cause in seen) {
                return current
            }
            current = cause
        }
        return current
    }
}
