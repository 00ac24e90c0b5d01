// Stand-in for the bedrockk Molang runtime used by Cobblemon 1.5.2: only the members this project calls.
package com.bedrockk.molang.runtime.value

interface MoValue {
    fun value(): Any

    fun asString(): String = value().toString()

    fun asDouble(): Double = 0.0

    companion object {
        @JvmStatic
        fun of(value: Any?): MoValue = when (value) {
            is MoValue -> value
            is Number -> DoubleValue(value.toDouble())
            is Boolean -> DoubleValue(value)
            is String -> StringValue(value)
            null -> DoubleValue.ZERO
            else -> throw IllegalArgumentException("cannot turn ${value.javaClass.name} into a Molang value")
        }
    }
}

class DoubleValue(val value: Double) : MoValue {
    constructor(value: Boolean) : this(if (value) 1.0 else 0.0)

    override fun value(): Any = value

    override fun asDouble(): Double = value

    override fun equals(other: Any?): Boolean = other is DoubleValue && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value.toString()

    companion object {
        @JvmField
        val ONE = DoubleValue(1.0)

        @JvmField
        val ZERO = DoubleValue(0.0)
    }
}

class StringValue(val value: String) : MoValue {
    override fun value(): Any = value

    override fun equals(other: Any?): Boolean = other is StringValue && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
}
