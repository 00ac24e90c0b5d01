// Stand-in for Cobblemon 1.5.2's MoLang extension functions: only the members this project calls.
package com.cobblemon.mod.common.util

import com.bedrockk.molang.MoLang
import com.bedrockk.molang.runtime.MoLangRuntime
import com.bedrockk.molang.runtime.MoParams
import com.bedrockk.molang.runtime.value.DoubleValue
import com.bedrockk.molang.runtime.value.MoValue
import com.bedrockk.molang.runtime.value.StringValue
import com.cobblemon.mod.common.api.molang.ExpressionLike
import com.cobblemon.mod.common.api.molang.ObjectValue

// Parses now (throwing on a syntax error); the result runs the statements on each resolve.
fun String.asExpressionLike(): ExpressionLike {
    val expressions = MoLang.parse(this)
    return object : ExpressionLike {
        override fun resolve(runtime: MoLangRuntime): MoValue = runtime.execute(expressions)
    }
}

fun MoLangRuntime.resolve(expression: ExpressionLike): MoValue = expression.resolve(this)

fun MoLangRuntime.resolveDouble(expression: ExpressionLike): Double = resolve(expression).asDouble()

// Same truth rule as the expression tree: true when asDouble() != 0.0.
fun MoLangRuntime.resolveBoolean(expression: ExpressionLike): Boolean = resolve(expression).asDouble() != 0.0

fun MoLangRuntime.resolveObject(expression: ExpressionLike): ObjectValue<*> {
    val value = resolve(expression)
    return value as? ObjectValue<*> ?: throw IllegalStateException("expression gave '${value.asString()}', not an object")
}

fun MoParams.getDoubleOrNull(index: Int): Double? = if (contains(index)) (get(index) as? DoubleValue)?.value else null

fun MoParams.getStringOrNull(index: Int): String? = if (contains(index)) (get(index) as? StringValue)?.value else null
