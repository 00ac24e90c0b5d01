// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: a minimal expression tree of its own design.
package com.bedrockk.molang.ast

import com.bedrockk.molang.runtime.MoLangRuntime
import com.bedrockk.molang.runtime.MoParams
import com.bedrockk.molang.runtime.struct.MoStruct
import com.bedrockk.molang.runtime.value.DoubleValue
import com.bedrockk.molang.runtime.value.MoValue
import com.bedrockk.molang.runtime.value.StringValue

interface Expression {
    fun evaluate(runtime: MoLangRuntime): MoValue
}

// Truth rule: a value is true when asDouble() != 0.0 (so strings and objects count as false).
private fun isTrue(value: MoValue): Boolean = value.asDouble() != 0.0

class ConstantExpression(val value: MoValue) : Expression {
    override fun evaluate(runtime: MoLangRuntime): MoValue = value
}

// struct.names[0].names[1]...; args is null when the last name has no parentheses.
class NameExpression(val struct: String, val names: List<String>, val args: List<Expression>?) : Expression {
    override fun evaluate(runtime: MoLangRuntime): MoValue {
        val owner = owner(runtime)
        val params = MoParams(args.orEmpty().map { it.evaluate(runtime) })
        return owner.get(names.last(), params)
    }

    // The struct that holds the last name.
    fun owner(runtime: MoLangRuntime): MoStruct {
        var current: MoValue = runtime.environment.structs[struct]
            ?: throw IllegalStateException("no struct '$struct' in the environment")
        for (name in names.dropLast(1)) {
            current = asStruct(current, name).get(name, MoParams(emptyList()))
        }
        return asStruct(current, names.last())
    }

    private fun asStruct(value: MoValue, name: String): MoStruct =
        value as? MoStruct ?: throw IllegalStateException("cannot look up '$name' on non-struct value '${value.asString()}'")
}

class AssignExpression(val target: NameExpression, val value: Expression) : Expression {
    override fun evaluate(runtime: MoLangRuntime): MoValue {
        val result = value.evaluate(runtime)
        target.owner(runtime).set(target.names.last(), result)
        return result
    }
}

class UnaryExpression(val operator: String, val operand: Expression) : Expression {
    override fun evaluate(runtime: MoLangRuntime): MoValue {
        val value = operand.evaluate(runtime)
        return if (operator == "!") DoubleValue(!isTrue(value)) else DoubleValue(-value.asDouble())
    }
}

class BinaryExpression(val operator: String, val left: Expression, val right: Expression) : Expression {
    override fun evaluate(runtime: MoLangRuntime): MoValue {
        val a = left.evaluate(runtime)
        if (operator == "&&") return DoubleValue(isTrue(a) && isTrue(right.evaluate(runtime)))
        if (operator == "||") return DoubleValue(isTrue(a) || isTrue(right.evaluate(runtime)))
        val b = right.evaluate(runtime)
        val x = a.asDouble()
        val y = b.asDouble()
        return when (operator) {
            "*" -> DoubleValue(x * y)
            "/" -> DoubleValue(x / y)
            "+" -> DoubleValue(x + y)
            "-" -> DoubleValue(x - y)
            "<" -> DoubleValue(x < y)
            "<=" -> DoubleValue(x <= y)
            ">" -> DoubleValue(x > y)
            ">=" -> DoubleValue(x >= y)
            "==" -> DoubleValue(equal(a, b))
            "!=" -> DoubleValue(!equal(a, b))
            else -> throw IllegalStateException("unknown operator '$operator'")
        }
    }

    private fun equal(a: MoValue, b: MoValue): Boolean =
        if (a is StringValue && b is StringValue) a.value == b.value else a.asDouble() == b.asDouble()
}

// a ? b : c, or a ? b (0 when a is false).
class ConditionalExpression(val condition: Expression, val then: Expression, val otherwise: Expression?) : Expression {
    override fun evaluate(runtime: MoLangRuntime): MoValue =
        if (isTrue(condition.evaluate(runtime))) then.evaluate(runtime)
        else otherwise?.evaluate(runtime) ?: DoubleValue.ZERO
}
