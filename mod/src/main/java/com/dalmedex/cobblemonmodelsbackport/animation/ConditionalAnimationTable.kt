package com.dalmedex.cobblemonmodelsbackport.animation

import com.cobblemon.mod.common.api.molang.ExpressionLike
import com.cobblemon.mod.common.client.render.models.blockbench.PoseableEntityState
import com.cobblemon.mod.common.util.asExpressionLike
import com.cobblemon.mod.common.util.resolveBoolean
import com.dalmedex.cobblemonmodelsbackport.CobblemonModelsBackport
import com.dalmedex.cobblemonmodelsbackport.diagnostics.PackCompatibilityReport
import java.util.concurrent.ConcurrentHashMap

/**
 * Registro global de las expresiones de condicion (q.cond_bedrock) parseadas como [ExpressionLike].
 *
 * Cada condicion se parsea una sola vez y despues se evalua con `resolveBoolean`.
 */
object ConditionalAnimationTable {

    /**
     * These three collections are only touched under this object's lock. An id is an index into
     * both expressions and texts, which stay aligned because they grow together.
     */
    private val expressions = ArrayList<ExpressionLike>()
    private val texts = ArrayList<String>()
    private val ids = HashMap<String, Int>()

    /** Condiciones que ya reportaron un fallo de evaluacion (para loguear una sola vez). */
    private val reportedFailures: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Devuelve el id de la condicion [condition], parseando e interniendola si es nueva. -1 si falla. */
    @Synchronized
    fun intern(condition: String): Int {
        // A repeated text returns its existing id, so each condition is parsed only once.
        ids[condition]?.let { return it }
        // A parse failure adds nothing and returns -1, which test() treats as false. The failure
        // is not cached, so the same text is parsed again on the next call.
        return try {
            expressions.add(condition.asExpressionLike())
            texts.add(condition)
            (expressions.size - 1).also { ids[condition] = it }
        } catch (e: Exception) {
            -1
        }
    }

    @Synchronized
    fun textOf(id: Int): String = texts.getOrNull(id) ?: "?"

    /**
     * Evalua la condicion [id] contra el contexto de render [state]. Devuelve false si el id es
     * invalido o la evaluacion falla (en ese caso la animacion condicional simplemente no se
     * reproduce, igual que una condicion falsa).
     */
    fun test(id: Int, state: PoseableEntityState<*>): Boolean {
        // Only the lookup holds the lock; the evaluation below runs outside it.
        val expression = synchronized(this) { expressions.getOrNull(id) } ?: return false
        return try {
            state.runtime.resolveBoolean(expression)
        } catch (e: Exception) {
            // add() returns true only the first time for an id, so a failing condition warns and
            // records a note once, however many frames fail.
            if (reportedFailures.add(id)) {
                val text = textOf(id)
                CobblemonModelsBackport.LOGGER.warn(
                    "[{}] la condicion de animacion '{}' no se pudo evaluar ({}); la animacion queda inerte",
                    CobblemonModelsBackport.MOD_NAME,
                    text,
                    e.message?.substringBefore('\n') ?: e.javaClass.simpleName,
                )
                PackCompatibilityReport.recordNote(
                    "condicion '$text'",
                    "no se pudo evaluar; animacion inerte",
                )
            }
            false
        }
    }
}
