// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: only the members this project calls.
package com.bedrockk.molang.runtime

import com.bedrockk.molang.ast.Expression
import com.bedrockk.molang.runtime.value.DoubleValue
import com.bedrockk.molang.runtime.value.MoValue

class MoLangRuntime {
    val environment = MoLangEnvironment()

    // Runs the statements in order and returns the value of the last one.
    fun execute(expressions: List<Expression>): MoValue {
        var result: MoValue = DoubleValue.ZERO
        for (expression in expressions) {
            result = expression.evaluate(this)
        }
        return result
    }
}
